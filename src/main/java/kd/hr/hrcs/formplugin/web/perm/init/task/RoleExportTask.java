/*
 * Exports role definitions to an Excel workbook and reports a one-time download link. doExecute
 * builds the list of role ids, from the roleIds parameter or from every perm_role record when that
 * parameter is absent or empty, and applies the optional client context path. downloadTemplate
 * loads a RoleExcel for those ids, writes it through a role writer under a dated file name,
 * converts the path to a full URL and then a disposable URL, and feeds it back under exportUrl.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermRoleSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleExcel;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 描述：角色信息导出
 */
public class RoleExportTask extends AbstractPermTask {
    /**
     * Used only to record the stack trace of a failed export before it is rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleExportTask.class);

    @Override
    public void doExecute(RequestContext rc, Map<String, Object> params, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            String[] roleIds;
            JSONArray roleIdList = (JSONArray) params.get("roleIds");
            // A null or empty roleIds parameter means no selection was made, so every role is
            // exported.
            if (null == roleIdList || roleIdList.isEmpty()) {
                roleIds = getRoleIds();
            } else {
                // Each element is turned into its string form, e.g. [101, 102] becomes {"101",
                // "102"}, so both branches produce the same String[] shape.
                roleIds = roleIdList.stream().map(Object::toString).toArray(String[]::new);
            }
            String clientFullPath = (String) params.get("clientFullContextPathFromContext");
            if (HRStringUtils.isNotEmpty(clientFullPath)) {
                rc.setClientFullContextPath(clientFullPath);
            }
            downloadTemplate(feedbackProgress, roleIds);
        } catch (Exception e) {
            LOGGER.error("RoleExportTask error", e);
            throw new KDBizException(e, new ErrorCode("hrmp-hrcs-formplugin.export-role", e.getMessage()), e.getMessage());
        }
    }

    /**
     * 生成Excel角色模板
     */
    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress,String[] roleIds) throws IOException {
        RoleExcel roleExcel = PermRoleSheetHelper.getRole(feedbackProgress,roleIds);
        RoleTemplateExcelWriter writer = PermSheetHelper.getRoleTemplateExcelWriter(feedbackProgress,roleExcel);
        String sheetName = ResManager.loadKDString("角色权限", "PermSheetHelper_96", "hrmp-hrcs-formplugin");
        // The file name is the localized title, an underscore and the current date in yyyyMMdd
        // form.
        String fileUrl = writer.writeFile(sheetName + "_" + HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
        //获取公网地址
        String fullUrl = AttachmentUtil.genFullUrl(fileUrl);
        //转换为弱校验
        String urlDisposable = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_rolequery", "3GH71VH39OLA");
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", urlDisposable);
        feedbackCustomdata(result);
    }

    /**
     * 获取所有的角色
     */
    private String[] getRoleIds() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
        // The query uses an empty filter array, so it returns the id of every perm_role record
        // with no condition applied.
        return serviceHelper.queryOriginalCollection("id", new QFilter[0]).stream().map(it -> it.getString("id")).toArray(String[]::new);
    }
}
