/*
 * Builds an empty bos_operationlog row, fills it from the arguments plus the current user and the
 * current time, and saves it at once.
 */
package kd.hr.hrcs.bussiness.service.perm;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色服务
 */
public class RoleService {
    /**
     * 记录操作日志（无操作编码对应的操作）
     */
    public static void commonWriteLogNoOpKey(String opKey, MultiLangEnumBridge opName, boolean success, String entityNumber,
            String appId) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("bos_operationlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("opkey", opKey);
        // The operation name is resolved to text in the current language when the log is written,
        // and that text is what the row stores.
        log.set("opname", opName.loadKDString());
        log.set("success", success);
        log.set("bizobj", entityNumber);
        log.set("bizapp", appId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        logHelper.saveOne(log);
    }
}
