package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** The sheets of the role-permission workbook: each sheet's key and its name, in the workbook's order. */
public class PermRoleTemplateFieldMap {
    /** Sheet key -> sheet name. */
    public static Map<String, String> getRoleTemplateNames() {
        Map<String, String> names = new LinkedHashMap<>(8);
        names.put("importRoleList", ResManager.loadKDString("角色基本信息", "PermRoleTemplateFieldMap_0", "hrmp-hrcs-formplugin"));
        names.put("importRoleFunc", ResManager.loadKDString("角色功能权限", "PermRoleTemplateFieldMap_1", "hrmp-hrcs-formplugin"));
        names.put("importRoleDim", ResManager.loadKDString("角色维度", "PermRoleTemplateFieldMap_2", "hrmp-hrcs-formplugin"));
        names.put("importRoleDataRange", ResManager.loadKDString("角色数据范围", "PermRoleTemplateFieldMap_3", "hrmp-hrcs-formplugin"));
        names.put("importRoleFp", ResManager.loadKDString("角色字段权限", "PermRoleTemplateFieldMap_4", "hrmp-hrcs-formplugin"));
        return names;
    }

    /** The name of the sheet with the key, or null. */
    public static String getRoleTemplateName(String key) {
        return getRoleTemplateNames().get(key);
    }

    /** The key of the sheet with the name, or null. */
    public static String getRoleTemplateSheetName(String sheetName) {
        return getRoleTemplateNames().entrySet().stream().filter(it -> it.getValue().equals(sheetName))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
