/*
 * Produces the blank user-permission initialization template as an Excel file and reports a
 * one-time download link for it. doExecute applies the optional client context path to the request
 * context and then calls downloadTemplate. downloadTemplate obtains the writer from the no-data
 * overload of PermSheetHelper.getTemplateExcelWriter, writes the file under the localized template
 * title without a date, turns the path into a full URL and then a disposable URL bound to
 * hrcs_perminitrecord, and feeds it back under exportUrl.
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

public class PermTemplateExportTask extends AbstractPermTask {
    @Override
    public void doExecute(RequestContext rc, Map<String, Object> params, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            String clientFullPath = (String) params.get("clientFullContextPathFromContext");
            if (HRStringUtils.isNotEmpty(clientFullPath)) {
                rc.setClientFullContextPath(clientFullPath);
            }
            downloadTemplate(feedbackProgress);
        } catch (IOException e) {
            // IOException is wrapped in a business exception that keeps only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成Excel模板
     */
    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress) throws IOException {
        // This overload takes only the progress consumer, so the template is written without any
        // member-role rows.
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress);
        String sheetName = ResManager.loadKDString("用户权限初始化模板", "PermInitTemplatePlugin_1", "hrmp-hrcs-formplugin");
        String fileUrl = writer.writeFile(sheetName);

        //获取公网地址
        String fullUrl = AttachmentUtil.genFullUrl(fileUrl);
        //转换为弱校验
        String urlDisposable = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_perminitrecord", "3QKWAFDYU=GV");

        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        result.put("exportUrl", urlDisposable);
        feedbackCustomdata(result);
    }
}
