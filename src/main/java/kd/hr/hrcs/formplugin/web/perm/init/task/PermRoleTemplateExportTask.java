/*
 * Produces the blank role-permission initialization template as an Excel file and reports a
 * one-time download link for it. doExecute applies the optional client context path to the request
 * context and then calls downloadTemplate. downloadTemplate takes its writer from PermSheetHelper
 * with no role data, writes the file under the localized template title with no date suffix,
 * converts the stored path to a full URL and then to a disposable URL bound to
 * hrcs_perminitrecord, and returns it under exportUrl.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

public class PermRoleTemplateExportTask extends AbstractPermTask {


    @Override
    protected void doExecute(RequestContext rc, Map<String, Object> params, Consumer<Triple<String,Long,Long>> feedbackProgress) throws KDException {
        try {
            String clientFullPath = (String)params.get("clientFullContextPathFromContext");
            if(HRStringUtils.isNotEmpty(clientFullPath)){
                rc.setClientFullContextPath(clientFullPath);
            }
            downloadTemplate(feedbackProgress);
        } catch (IOException e) {
            // IOException from writing the file becomes a business exception carrying only its
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成Excel模板
     */
    private void downloadTemplate(Consumer<Triple<String,Long,Long>> feedbackProgress) throws  IOException {
        TemplateExcelWriter writer = PermSheetHelper.getRoleTemplateExcelWriter(feedbackProgress);
        String sheetName = ResManager.loadKDString("角色权限初始化模板", "PermRoleInitTemplatePlugin_0", "hrmp-hrcs-formplugin");
        // Unlike the data exports, the file name has no date, so each run is named the same way.
        String fileUrl = writer.writeFile(sheetName);

        //获取公网地址
        String fullUrl = AttachmentUtil.genFullUrl(fileUrl);
        //转换为弱校验
        String urlDisposable = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_perminitrecord", "3QKWCYD5RFYD");
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", urlDisposable);
        feedbackCustomdata(result);
    }


}
