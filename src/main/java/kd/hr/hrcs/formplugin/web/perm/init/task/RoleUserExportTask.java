/*
 * Exports the users assigned to chosen roles as an Excel workbook and reports a one-time download
 * link. doExecute reads roleIds and the optional client context path from the task parameters.
 * downloadTemplate asks the IExportRolePermCusPlugin extension point for extra filters, appends a
 * role-id filter, loads member-role rows with the combined filters, writes them under a dated file
 * name, and feeds back a disposable URL under exportUrl.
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.extpoint.permission.role.IExportRolePermCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.util.AttachmentUtil;
import kd.hr.hrcs.formplugin.web.perm.init.excel.MemberRoleSheet;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.PermSheetHelper;
import kd.hr.hrcs.formplugin.web.perm.init.excel.TemplateExcelWriter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

public class RoleUserExportTask extends AbstractPermTask {
	@Override
	public void doExecute(RequestContext rc, Map<String, Object> params, Consumer<Triple<String, Long, Long>> feedbackProgress) throws KDException {
		try {
			// roleIds is used as given, with no fallback to all roles when it is empty.
			JSONArray roleIds = (JSONArray) params.get("roleIds");
			String clientFullPath = (String) params.get("clientFullContextPathFromContext");
			if (HRStringUtils.isNotEmpty(clientFullPath)) {
				rc.setClientFullContextPath(clientFullPath);
			}
			downloadTemplate(feedbackProgress, roleIds.toArray());
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private void downloadTemplate(Consumer<Triple<String, Long, Long>> feedbackProgress, Object[] roleIds) throws IOException {
		// The proxy is keyed by this method's qualified name, which identifies the extension point
		// whose plugins are called.
		HRPluginProxy<IExportRolePermCusPlugin> proxy = new HRPluginProxy(null, IExportRolePermCusPlugin.class,
				"kd.hr.hrcs.formplugin.web.perm.init.task.RoleUserExportTask#downloadTemplate", null);
		// Extension plugins can supply their own permission-file filters here; the returned list
		// is edited in place below, so it must be modifiable.
		List<QFilter> qFilters = proxy.callReplace(p -> p.buildPermFileFilter());
		// 过滤掉空的filter
		qFilters.removeIf(ObjectUtils::isEmpty);
		QFilter roleFilter = new QFilter("role.id", "in", roleIds);
		QFilter[] finalFilterArr;
		// When extension filters remain, the role filter is added to them, e.g. [f1] becomes [f1,
		// roleFilter]; otherwise the query is limited by the role filter alone.
		if (CollectionUtils.isNotEmpty(qFilters)) {
			qFilters.add(roleFilter);
			finalFilterArr = qFilters.toArray(new QFilter[0]);
		} else {
			finalFilterArr = new QFilter[]{roleFilter};
		}
		// The role ids and the combined filter array are both passed on, and the rows come back in
		// the same MemberRoleSheet shape that PermFilesExportTask writes.
		List<MemberRoleSheet> memberRoleSheetList = PermHelper.getRoleMemberByRoleIds(feedbackProgress, roleIds, finalFilterArr);
		TemplateExcelWriter writer = PermSheetHelper.getTemplateExcelWriter(feedbackProgress, memberRoleSheetList, true);
		String sheetName = ResManager.loadKDString("用户权限", "PermSheetHelper_59", "hrmp-hrcs-formplugin");
		// The file name is the localized title, an underscore and the current date as eight
		// digits.
		String fileUrl = writer.writeFile(sheetName + "_" + HRDateTimeUtils.format(new Date(), "yyyyMMdd"));
		HashMap<String, Object> result = Maps.newHashMapWithExpectedSize(3);
		//获取公网地址
		String fullUrl = AttachmentUtil.genFullUrl(fileUrl);
		//转换为弱校验
		String urlDisposable = AttachmentUtil.genDisposableUrl(fullUrl, "hrcs_rolequery", "3728=2A7G7T2");
		result.put("exportUrl", urlDisposable);
		feedbackCustomdata(result);
	}
}
