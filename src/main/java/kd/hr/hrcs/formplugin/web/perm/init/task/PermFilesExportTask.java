/*
 * Exports the member-role assignments of a chosen set of permission files as an Excel workbook and
 * reports a one-time download link for it. doExecute applies the optional client context path to
 * the request context and reads permFileIds from the task parameters. downloadTemplate then loads
 * member-role rows, writes them through a template writer, turns the stored file path into a full
 * URL and then a disposable URL, and passes it back under the key exportUrl through
 * feedbackCustomdata.
 */
package kd.hr.hrcs.formplugin.web.perm.init.task;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.lang3.tuple.Triple;

public class PermFilesExportTask extends AbstractPermTask {
    @Override
    public void doExecute(RequestContext rc, Map<String, Object> params, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
        try {
            // The context path is applied before downloadTemplate so that the later URL building
            // runs after it; a missing or empty value leaves the request context unchanged.
            String clientFullPath = (String) params.get("clientFullContextPathFromContext");
            if (HRStringUtils.isNotEmpty(clientFullPath)) {
                rc.setClientFullContextPath(clientFullPath);
            }
            // The JSON array's elements are handed on unchanged as a plain Object array.
            JSONArray permFileIds = (JSONArray) params.get("permFileIds");
            downloadTemplate(feedbackProgress, permFileIds.toArray());
        } catch (IOException e) {
            // An IOException is rethrown as a business exception that keeps only its message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 生成Excel权限文件模板
     */
    private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] permFileIds) throws IOException {
        List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByPermFileIds(feedbackProgress, permFileIds);
        TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
        String sheetName = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin");
        // The file name is the localized sheet title, an underscore and the current date as eight
        // digits in yyyyMMdd form.
        String fileUrl = writer.writeFile(sheetName + "_" + HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
        // Only the exportUrl entry is ever put into this map before it is fed back.
        HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
        //获取公网地址
        String fullUrl = AttachmentUtil.genFullUrl(fileUrl);
        //转换为弱校验
        String urlDisposable = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_rolequery", "3728=2A7G7T2");
        result.put("exportUrl", urlDisposable);
        feedbackCustomdata(result);
    }
}
