package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** The sheets of the user-permission template, by key, and the column keys each sheet writes in its hidden row 1. */
public class PermTemplateFieldMap {
    /** Sheet key -> sheet name, in the template's order. */
    static Map<String, String> templateNames() {
        Map<String, String> names = new LinkedHashMap<>(8);
        names.put("importUserR", ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin"));
        names.put("importUserDr", ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin"));
        names.put("importUserBD", ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin"));
        names.put("importUserFp", ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin"));
        return names;
    }

    /** The sheet name of a sheet key. */
    public static String getTemplateName(String sheetKey) {
        return templateNames().get(sheetKey);
    }

    /** The sheet key of a sheet name, or null. */
    public static String getTemplateSheetName(String sheetName) {
        return templateNames().entrySet().stream().filter(it -> it.getValue().equals(sheetName))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The columns of the user-role sheet; the key is the name in lower case. */
    public enum UserRole {
        USERNUM, USERNAME, ORGNUM, ORGNAME, ROLENUM, ROLENAME, STARTTIME, ENDTIME, DATASCOPE, BUTYPE, BUORG;

        public String getKey() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The columns of the data rule sheet; the key is the name in lower case. */
    public enum UserDr {
        USERNUM, USERNAME, ORGNUM, ORGNAME, ROLENUM, ROLENAME, APPNUM, APPNAME, ENTITYNUM, ENTITYNAME, PERM, RULENUM, RULENAME;

        public String getKey() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The columns of the base data sheet; the key is the name in lower case. */
    public enum UserBD {
        USERNUM, USERNAME, ORGNUM, ORGNAME, ROLENUM, ROLENAME, APPNUM, APPNAME, ENTITYNUM, ENTITYNAME, BASEDATAPROP,
        BASEDATANAME, RULENUM, RULENAME;

        public String getKey() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The columns of the field sheet; the key is the name in lower case. */
    public enum UserField {
        USERNUM, USERNAME, ORGNUM, ORGNAME, ROLENUM, ROLENAME, APPNUM, APPNAME, ENTITYNUM, ENTITYNAME, FIELDPROP,
        FIELDNAME, VIEW, EDIT;

        public String getKey() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
