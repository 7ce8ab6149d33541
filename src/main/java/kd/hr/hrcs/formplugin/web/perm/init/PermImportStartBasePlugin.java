package kd.hr.hrcs.formplugin.web.perm.init;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.impt.SheetHandler;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.init.PermInitImportService;
import kd.hr.hrcs.bussiness.service.perm.init.PermRoleInitImportService;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RecordExcelWriter;
import kd.hr.hrcs.formplugin.web.perm.init.excel.RoleTemplateExcelWriter;

/**
 * Base of the permission import forms. The start button checks the permission, the uploaded file's
 * sheets and columns (the URL is in the field serverUrl), imports it and shows the counts; the
 * download button gives the failure file of the import's record. The form's panels: uploadpanel,
 * importingpanel, finishedpanel. The role import's form imports roles, the other one users' permissions.
 */
public abstract class PermImportStartBasePlugin extends HRDynamicFormBasePlugin {
    /** The data rows of the file's main sheet, counted while its template is checked. */
    protected int count;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnstart", "btndownload");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        statusControlDisplay("upload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnstart".equals(key)) {
            try {
                startImport();
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
            }
        } else if ("btndownload".equals(key) && this instanceof HRPermRoleImportStartPlugin) {
            RoleTemplateExcelWriter.downloadFailures(Long.valueOf(getPageCache().get("recordId")), getPageCache().get("number"), getView());
        } else if ("btndownload".equals(key)) {
            RecordExcelWriter.downloadRecordExcel(Long.valueOf(getPageCache().get("recordId")), getPageCache().get("number"),
                    true, false, getView());
        }
    }

    private void startImport() throws Exception {
        if (!checkPermission()) {
            return;
        }
        String url = (String) getModel().getValue("serverUrl");
        if (HRStringUtils.isEmpty(url)) {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "PermImportStartBasePlugin_0", "hrmp-hrcs-formplugin"));
            return;
        }
        PermInitImportService service = this instanceof HRPermRoleImportStartPlugin ? new PermRoleInitImportService() : new PermInitImportService();
        Set<String> sheetSet = service.getSheetNames();
        Map<String, Set<String>> sheetFieldMap = new HashMap<>(8);
        Map<String, List<Map<Integer, String>>> sheetDimMap = new HashMap<>(8);
        Map<String, Map<Integer, String>> sheetIndexMap = new HashMap<>(8);
        count = 0;
        checkTemplate(url, sheetSet, sheetFieldMap, sheetDimMap, sheetIndexMap);
        if (!sheetSet.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("文件缺少“%s”页签，请下载最新模板。", "PermImportStartBasePlugin_1",
                    "hrmp-hrcs-formplugin", getSheetName(sheetSet)));
            return;
        }
        StringBuilder content = new StringBuilder();
        if (!validate(content, sheetFieldMap, sheetDimMap, sheetIndexMap)) {
            getView().showErrorNotification(content.toString());
            return;
        }
        statusControlDisplay("importing");
        this.<ProgressBar>getControl("progressbarap").start();
        JSONObject info = service.importData(url);
        getPageCache().put("recordId", info.getString("recordId"));
        getPageCache().put("number", info.getString("number"));
        handleBeforeEnd(info);
    }

    /** Takes row 1 of a sheet (the column keys) into the sheet's field set and column index map. */
    protected void initSheetData(SheetHandler.ParsedRow row, String sheetKey, Map<String, Set<String>> sheetFieldMap,
                                 Map<String, Map<Integer, String>> sheetIndexMap) {
        if (row.getRowNum() == 1) {
            sheetFieldMap.put(sheetKey, new HashSet<>(row.getData().values()));
            sheetIndexMap.put(sheetKey, row.getData());
        }
    }

    /** As {@link #initSheetData}, and counts the data rows (from row 5) of the user-role sheet. */
    protected void initFSheetData(SheetHandler.ParsedRow row, String sheetKey, Map<String, Set<String>> sheetFieldMap,
                                  Map<String, Map<Integer, String>> sheetIndexMap) {
        initSheetData(row, sheetKey, sheetFieldMap, sheetIndexMap);
        if (row.getRowNum() > 4) {
            count++;
        }
    }

    /** Shows the panel of the status: upload, importing or finished. */
    protected void statusControlDisplay(String status) {
        getView().setVisible("upload".equals(status), "uploadpanel");
        getView().setVisible("importing".equals(status), "importingpanel");
        getView().setVisible("finished".equals(status), "finishedpanel");
    }

    protected void hideDownLoadBtn() {
        getView().setVisible(false, "btndownload");
    }

    /** Reads the file's sheets: takes the names found out of sheetSet and fills the column maps. */
    protected abstract void checkTemplate(String localPath, Set<String> sheetSet, Map<String, Set<String>> sheetFieldMap,
                                          Map<String, List<Map<Integer, String>>> sheetDimMap,
                                          Map<String, Map<Integer, String>> sheetIndexMap) throws Exception;

    /** Whether the file's columns fit; when not, content says why. */
    protected abstract boolean validate(StringBuilder content, Map<String, Set<String>> sheetFieldMap,
                                        Map<String, List<Map<Integer, String>>> sheetDimMap,
                                        Map<String, Map<Integer, String>> sheetIndexMap);

    protected abstract boolean checkPermission();

    /** Shows the counts of the import: per sheet key the rows succeeded, per key + "F" those failed. */
    protected abstract void handleBeforeEnd(JSONObject info);

    /** The sheet names as a person reads them. */
    protected abstract String getSheetName(Set<String> sheetSet);
}
