/*
 * Edits the task settings of one workflow node in a dialog and stores them as a JSON map in the
 * t_hrcs_activitynodeconf table on the hmp route. On opening, afterCreateNewData first lets
 * initProperty prefill the business objects, theme and page lists from the built-in activity and
 * the process scheme, then overrides them with any settings the caller passed. propertyChanged
 * marks the form dirty in the page cache and rebuilds the page lists when the task bill changes.
 * OK writes or updates a row and returns its id to the parent; cancel asks for confirmation while
 * the form is dirty. Clicking the theme field opens a picker whose answer arrives in
 * closedCallBack.
 */
package kd.hr.hrcs.formplugin.web.activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.design.graph.model.GraphModel;
import kd.bos.workflow.design.plugin.AbstractWorkflowDesignerPlugin;
import kd.bos.workflow.design.util.DesignerModelUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.servicehelper.activity.ActivitySchemeServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务配置界面插件
 */
public class ActivityNodeConfigPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOGGER = LogFactory.getLog(ActivityNodeConfigPlugin.class);
    /**
     * Custom parameter from the caller; its extAttrValue.taskconfig.saveValue holds either an
     * all-digit row id returned by an earlier OK, or a settings JSON string.
     */
    private static final String KEY_CALL_BACK = "hractivityconfigValue";
    private static final String ACTION_ID_THEME = "themeActionId";
    /**
     * Callback id of the cancel confirmation, matched again in confirmCallBack.
     */
    private static final String CALL_BACK_ID_IS_CHANGED = "isChangedCallBack";
    /**
     * Page-cache dirty flag: "1" after any property change; "0" or absent means nothing to confirm
     * on cancel.
     */
    private static final String KEY_IS_CHANGED = "isChanged";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    private static final String KEY_TASK_VALUE = "taskvalue";
    private static final String KEY_TASK_BILL = "taskbill";
    private static final String KEY_THEME = "theme";
    private static final String KEY_TERMINAL = "terminal";
    private static final String KEY_PC_PAGE = "pcpage";
    private static final String KEY_MOBILE_PAGE = "mobilepage";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_SSC_BILL = "sscbill";
    private static final String KEY_TASK_LEVEL = "tasklevel";
    private static final String KEY_CIRCULATE = "circulatewhenmatch";
    /**
     * Columns used: fid (row id), fnodenumber (the itemId of the node) and fsetting (the JSON
     * settings map).
     */
    private static final String TABLE_NODE_CONF = "t_hrcs_activitynodeconf";
    /**
     * These two page-cache entries are filled only when the settings were loaded from a stored
     * row.
     */
    private static final String CACHE_NODE_CONF_ID = "t_hrcs_activitynodeconf_id";
    /**
     * Holds the fnodenumber of the loaded row; OK compares it with the current itemId to choose
     * between update and insert.
     */
    private static final String CACHE_NODE_CONF_ITEM = "t_hrcs_activitynodeconf_item";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The theme field is registered for clicks too, so click receives it through the TextEdit
        // branch and opens the theme picker.
        this.addClickListeners(new String[]{KEY_BTN_OK, KEY_BTN_CANCEL, KEY_THEME});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            if (evt.getSource() instanceof Button) {
                String operationKey = ((Button)evt.getSource()).getKey();
                if (HRStringUtils.equals(KEY_BTN_OK, operationKey)) {
                    String taskValue = (String) this.getModel().getValue(KEY_TASK_VALUE);
                    String showValue = "";
                    // showValue is the label the parent shows; only task values "2" and "3" have
                    // one, so any other value returns an empty label.
                    switch (taskValue) {
                        case "2":
                            showValue = ResManager.loadKDString("生成任务待办", "ActivityNodeConfigPlugin_2", "hrmp-hrcs-formplugin");
                            break;
                        case "3":
                            showValue = ResManager.loadKDString("生成共享工单", "ActivityNodeConfigPlugin_3", "hrmp-hrcs-formplugin");
                            break;
                        default: break;
                    }
                    // The two base-data fields are stored as primary keys, not objects, so
                    // afterCreateNewData can later pass the id back to setValue and to the
                    // bos_entityobject lookup.
                    Map<String, Object> saveValue = new HashMap<>();
                    saveValue.put(KEY_TASK_VALUE, this.getModel().getValue(KEY_TASK_VALUE));
                    saveValue.put(KEY_TASK_BILL, Optional
                            .ofNullable((DynamicObject) this.getModel().getValue(KEY_TASK_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    saveValue.put(KEY_THEME, this.getModel().getValue(KEY_THEME));
                    saveValue.put(KEY_TERMINAL, this.getModel().getValue(KEY_TERMINAL));
                    saveValue.put(KEY_PC_PAGE, this.getModel().getValue(KEY_PC_PAGE));
                    saveValue.put(KEY_MOBILE_PAGE, this.getModel().getValue(KEY_MOBILE_PAGE));
                    saveValue.put(KEY_CHANNEL, this.getModel().getValue(KEY_CHANNEL));
                    saveValue.put(KEY_SSC_BILL, Optional
                            .ofNullable((DynamicObject) this.getModel().getValue(KEY_SSC_BILL))
                            .map(DataEntityBase::getPkValue).orElse(null));
                    saveValue.put(KEY_TASK_LEVEL, this.getModel().getValue(KEY_TASK_LEVEL));
                    saveValue.put(KEY_CIRCULATE, this.getModel().getValue(KEY_CIRCULATE));
                    // Present only when the dialog was opened with a stored row id that matched a
                    // row.
                    String confId = getPageCache().get(CACHE_NODE_CONF_ID);
                    Object itemId = getView().getFormShowParameter().getCustomParam("itemId");
                    // A missing itemId becomes "" so that the equals and toString calls below
                    // still work.
                    if (itemId == null) {
                        itemId = "";
                        LOGGER.info("ActivityNodeConfigPlugin_itemId is null");
                    }
                    String saveValueStr;
                    // Updates in place only when the loaded row belongs to this same node. For
                    // example, a row loaded with fnodenumber "A" while itemId is "B" leads to a
                    // new row, and the row of "A" is left untouched.
                    if (StringUtils.isNotBlank(confId)
                            && itemId.equals(getPageCache().get(CACHE_NODE_CONF_ITEM))) {
                        saveValueStr = confId;
                        DB.update(new DBRoute("hmp"),"update " + TABLE_NODE_CONF
                                + " set fsetting = ? where fid = ?",
                                new Object[]{SerializationUtils.toJsonString(saveValue), Long.parseLong(confId)});
                    } else {
                        // A fresh id for the new row; its string form is what the parent receives
                        // and later hands back as saveValue.
                        long id = DB.genLongId(TABLE_NODE_CONF);
                        DB.execute(new DBRoute("hmp"),
                                "insert into " + TABLE_NODE_CONF
                                        + "(fid,fnodenumber,fsetting) values(?,?,?)",
                                new Object[]{id, itemId.toString(),
                                        SerializationUtils.toJsonString(saveValue)});
                        saveValueStr = String.valueOf(id);
                    }
                    // The parent stores saveValue (the row id) and shows showValue; reopening the
                    // dialog reads that id through KEY_CALL_BACK.
                    Map<String, String> returnData = new HashMap<>();
                    returnData.put("showValue", showValue);
                    returnData.put("saveValue", saveValueStr);
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                } else if (HRStringUtils.equals(operationKey, KEY_BTN_CANCEL)) {

                    // Confirms only when the dirty flag is exactly "1"; with no change since
                    // opening, the dialog closes at once.
                    if (HRStringUtils.equals("1", getPageCache().get(KEY_IS_CHANGED))) {
                        String tips = ResManager.loadKDString("信息发生变化，确认是否取消？", "ActivityNodeConfigPlugin_4", "hrmp-hrcs-formplugin");
                        this.getView().showConfirm(tips, MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALL_BACK_ID_IS_CHANGED, this));
                    } else {
                        this.getView().close();
                    }
                }
            }else if (evt.getSource() instanceof TextEdit){
                String operationKey = ((TextEdit)evt.getSource()).getKey();
                // Text fields other than the theme are ignored here.
                if (!HRStringUtils.equals(KEY_THEME,operationKey))
                return;
                DynamicObject taskBill = (DynamicObject) this.getModel().getValue(KEY_TASK_BILL);
                // The picker needs the task bill's key as its entity number, so without a chosen
                // task bill the click does nothing.
                if (null != taskBill) {
                    this.showTheme((String) this.getModel().getValue(KEY_THEME),
                            (String) taskBill.getPkValue());
                }
            }
        } catch (Exception exception) {
            // Any failure, for example in the database write, is only logged; the dialog then
            // stays open and nothing is returned to the parent.
            LOGGER.error("error:" , exception);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        try {
            // Defaults come first so that stored settings loaded below can overwrite them.
            this.initProperty();
            JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter()
                    .getCustomParam(KEY_CALL_BACK);
            if (null != jsonObject) {
                JSONObject extAttrValue = jsonObject.getJSONObject("extAttrValue");
                if (null != extAttrValue) {
                    JSONObject values = extAttrValue.getJSONObject("taskconfig");
                    String saveValue = values.getString("saveValue");
                    if (HRStringUtils.isNotEmpty(saveValue)) {
                        LOGGER.info("ActivityNodeConfigPlugin.afterCreateNewData_customParam:{}",
                                getView().getFormShowParameter().getCustomParams());
                        // An all-digit saveValue is taken as a row id and swapped for that row's
                        // fsetting JSON; any other value is parsed as the settings JSON itself.
                        if (Pattern.compile("[0-9]+").matcher(saveValue).matches()) {
                            try (DataSet dataSet = DB.queryDataSet(
                                    "ActivityNodeConfigPlugin_" + TABLE_NODE_CONF + "_query",
                                    new DBRoute("hmp"), "select fsetting,fnodenumber from "
                                            + TABLE_NODE_CONF + " where fid = ?",
                                    new Object[]{Long.parseLong(saveValue)})) {
                                // Each matched row refills the cache; with no row the cache stays
                                // empty, so a later OK inserts instead of updating.
                                while (dataSet.hasNext()) {
                                    Row row = dataSet.next();
                                    getPageCache().put(CACHE_NODE_CONF_ID, saveValue);
                                    getPageCache().put(CACHE_NODE_CONF_ITEM, row.getString(1));
                                    saveValue = row.getString(0);
                                }
                            }
                        }
                        // Values are read back under the same keys the OK branch wrote.
                        final Map<String, String> saveValueMap = (Map<String, String>) SerializationUtils
                                .fromJsonString(saveValue, Map.class);
                        if (!saveValueMap.isEmpty()) {
                            // Resolves the stored task bill id to its dentityid; when nothing
                            // matches, "0" is used, and because it is not empty updatePage still
                            // runs a query with it.
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_entityobject");
                            String entityId = Optional.ofNullable(serviceHelper.queryOne("dentityid",
                                            new QFilter[]{new QFilter("id", "=", saveValueMap.get(KEY_TASK_BILL))
                                            }))
                                    .map(it -> it.getString("dentityid")).orElse("0");
                            // Runs before the values are restored, so the page combos already hold
                            // their items when the stored PC and mobile pages are set over the
                            // defaults it picks.
                            this.updatePage(entityId);
                            // The stored values are set inside beginInit and endInit, so they do
                            // not go through propertyChanged and do not rebuild the page lists
                            // again.
                            this.getModel().beginInit();
                            this.getModel().setValue(KEY_TASK_VALUE, saveValueMap.get(KEY_TASK_VALUE));
                            this.getModel().setValue(KEY_TASK_BILL, saveValueMap.get(KEY_TASK_BILL));
                            this.getModel().setValue(KEY_THEME, saveValueMap.get(KEY_THEME));
                            this.getModel().setValue(KEY_TERMINAL, saveValueMap.get(KEY_TERMINAL));
                            this.getModel().setValue(KEY_PC_PAGE, saveValueMap.get(KEY_PC_PAGE));
                            this.getModel().setValue(KEY_MOBILE_PAGE, saveValueMap.get(KEY_MOBILE_PAGE));
                            this.getModel().setValue(KEY_CHANNEL, saveValueMap.get(KEY_CHANNEL));
                            this.getModel().setValue(KEY_SSC_BILL, saveValueMap.get(KEY_SSC_BILL));
                            this.getModel().setValue(KEY_TASK_LEVEL, saveValueMap.get(KEY_TASK_LEVEL));
                            this.getModel().setValue(KEY_CIRCULATE, saveValueMap.get(KEY_CIRCULATE));
                            this.getModel().endInit();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error:" , exception);
        }
        // The values set while the dialog opens are no changes.
        getPageCache().remove(KEY_IS_CHANGED);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Every property change after opening marks the form dirty, whatever the field.
        this.getPageCache().put(KEY_IS_CHANGED, "1");
        // Only a task-bill change reloads the page lists; clearing the bill empties both lists and
        // their values.
        String propertyName = args.getProperty().getName();
        if (HRStringUtils.equals(KEY_TASK_BILL, propertyName)) {
            DynamicObject taskBill = (DynamicObject) this.getModel().getValue(KEY_TASK_BILL);
            if (null != taskBill) {
                // The chosen bill's dentityid selects which form designs become page options.
                String entityId = taskBill.getString("dentityid");
                this.updatePage(entityId);
            } else {
                this.updatePage(null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the theme picker's result is handled; an empty or null return keeps the current
        // theme.
        if (HRStringUtils.equals(ACTION_ID_THEME, actionId)) {
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent
                    .getReturnData();
            if (null != returnData && !returnData.isEmpty()) {
                String theme = returnData.get("customSubject");
                // Setting the theme goes through propertyChanged, so an accepted theme also marks
                // the form dirty.
                this.getModel().setValue(KEY_THEME, theme);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(CALL_BACK_ID_IS_CHANGED, callBackId)) {
            // Only Yes clears the flag and closes; any other answer leaves the dialog open and
            // still dirty.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put(KEY_IS_CHANGED, "0");
                this.getView().close();
            }
        }
    }

    /**
     * 弹出创建标题界面
     * @param value 默认的任务主题
     * @param entityNumber 选择的业务实体
     */
    private void showTheme(String value, final String entityNumber) {
        // Opens hrcs_actschemetheme as a modal window; its result comes back to closedCallBack
        // under ACTION_ID_THEME with the new theme in customSubject.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(
                new CloseCallBack(this, ActivityNodeConfigPlugin.ACTION_ID_THEME));
        parameter.setFormId("hrcs_actschemetheme");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        // The caller passes the task bill's primary key here, and the current theme goes in as
        // "value" for the picker to start from.
        parameter.getCustomParams().put("entityNumber", entityNumber);
        parameter.getCustomParams().put("FROM", "MSG");
        parameter.getCustomParams().put("value", value);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        this.getView().showForm(parameter);
    }

    /**
     * 初始化 "任务主题" 和 "任务归属的业务实体"
     */
    private void initProperty() {
        JSONArray params = (JSONArray) this.getView().getFormShowParameter()
                .getCustomParam("customParams");
        JSONObject callbackData = (JSONObject) this.getView().getFormShowParameter()
                .getCustomParam(KEY_CALL_BACK);
        LOGGER.info("Got custom params: {} and callbackData: {}.", params, callbackData);
        // Nothing is prefilled without custom params from the caller.
        if (null == params || params.isEmpty()) {
            return;
        }
        // When the caller already passed stored settings, afterCreateNewData loads those, so no
        // defaults are computed here.
        if (null != callbackData && !callbackData.isEmpty() && null != callbackData.getJSONObject(
                "extAttrValue")) {
            return;
        }
        // Uses the id of a built-in entry in the params; 0 when none is built in, which ends the
        // prefill.
        long activityId = params.stream()
                .filter(Objects::nonNull)
                .map(it -> (JSONObject)it)
                .filter(it -> it.getBooleanValue("builtIn"))
                .map(it -> it.getLongValue("id"))
                .findAny()
                .orElse(0L);
        LOGGER.info("Got activity id: {}.", activityId);
        if (0L == activityId) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activity");
        // Loads only the bizobj field of the activity.
        DynamicObject item = serviceHelper.queryOne("bizobj", activityId);
        if (null == item) {
            LOGGER.info("Can not got hrcs_activity by id: {}.", activityId);
            return;
        }
        // The activity's business object becomes both the task bill and the shared-service bill,
        // and its dentityid drives the page lists.
        DynamicObject app = item.getDynamicObject("bizobj");
        String entityId = app.getString("dentityid");
        this.getModel().setValue(KEY_TASK_BILL, app);
        this.getModel().setValue(KEY_SSC_BILL, app);
        this.updatePage(entityId);

        // 获取当前配置好的值
        IFormView ideFormView = this.getView().getParentView().getParentView().getParentView();
        AbstractWorkflowDesignerPlugin idePlugin = DesignerModelUtil
                .getWorkflowDesignerPlugin(ideFormView);
        // The properties of cell "node_1" are read to find the process variables.
        GraphModel graphModel = idePlugin.getGraphModel();
        JSONObject processProperties = (JSONObject) JSON
                .toJSON(graphModel.getCellProperties("node_1"));
        LOGGER.info("Got process properties: {}.", processProperties);
        JSONArray variables = processProperties.getJSONObject("variableGroup")
                .getJSONArray("variables");
        // Takes the default value of the variable named hr_scheme; "" when no such variable
        // exists.
        String activitySchemeStr = variables.stream()
                .filter(it -> HRStringUtils.equals(((JSONObject)it).getString("name"), "hr_scheme"))
                .map(it -> ((JSONObject)it).getString("defaultvalue"))
                .findAny()
                .orElse("");
        // Expects "number$$version": "S001$$2" splits into S001 and 2, while "" splits into one
        // part and skips the theme lookup.
        String[] activitySchemeArray = activitySchemeStr.split("\\$\\$");
        if (activitySchemeArray.length == 2) {
            LOGGER.info("Got activity scheme number: {} and version: {} and activity id: {}.",
                    activitySchemeArray[0], activitySchemeArray[1], activityId);
            // Only the tasktheme field is loaded; the first scheme entry and its first actinfo row
            // supply the default theme.
            DynamicObject activitySchemeItem = ActivitySchemeServiceHelper
                    .getByNumberAndVersionAndActivityId("actschemeentry.tasktheme",
                            activitySchemeArray[0], activitySchemeArray[1], activityId);
            if (null != activitySchemeItem && !activitySchemeItem
                    .getDynamicObjectCollection("actschemeentry").isEmpty()) {
                DynamicObject actSchemeEntry = activitySchemeItem
                        .getDynamicObjectCollection("actschemeentry").get(0);
                DynamicObjectCollection actInfos = actSchemeEntry
                        .getDynamicObjectCollection("actinfo");
                if (!actInfos.isEmpty()) {
                    String taskTheme = actInfos.get(0).getString("tasktheme");
                    this.getModel().setValue(KEY_THEME, taskTheme);
                    LOGGER.info("Got theme: {}.", taskTheme);
                } else {
                    LOGGER.info("Can not got act info.");
                }
            } else {
                LOGGER.info("Can not got theme.");
            }
        }
    }

    /**
     * 设置PC和移动端页面
     */
    private void updatePage(String entityId) {
        // An empty or null entity id clears both combos and their values.
        if (HRStringUtils.isEmpty(entityId)) {
            ((ComboEdit) this.getControl(KEY_PC_PAGE)).setComboItems(new ArrayList<>());
            this.getModel().setValue(KEY_PC_PAGE, null);
            ((ComboEdit) this.getControl(KEY_MOBILE_PAGE)).setComboItems(new ArrayList<>());
            this.getModel().setValue(KEY_MOBILE_PAGE, null);
        } else {
            // Looks up the form designs bound to the entity through basedatafield, leaving out
            // print models.
            QFilter[] filters = new QFilter[]{new QFilter("basedatafield", "=", entityId),
                    new QFilter("modeltype", "!=", "PrintModel")};
            DesignerMetaDao dao = new DesignerMetaDao();
            DynamicObject[] items = dao.getFormDesignMeta("id,name,number,modeltype", filters);

            // A design whose modeltype starts with "Mob" goes to the mobile list and every other
            // one goes to the PC list, so each design lands in exactly one of them.
            List<ComboItem> pcPages = Arrays.stream(items)
                    .filter(it -> !it.getString("modeltype").startsWith("Mob"))
                    .map(it -> new ComboItem(new LocaleString(it.getString("name")), it.getString("id")))
                    .collect(Collectors.toList());
            ((ComboEdit) this.getControl(KEY_PC_PAGE)).setComboItems(pcPages);
            // The first option is preselected, so changing the task bill always replaces the
            // previous page choice.
            if (!pcPages.isEmpty()) {
                this.getModel().setValue(KEY_PC_PAGE, pcPages.get(0).getValue());
            } else {
                this.getModel().setValue(KEY_PC_PAGE, null);
            }

            List<ComboItem> mobilePages = Arrays.stream(items)
                    .filter(it -> it.getString("modeltype").startsWith("Mob"))
                    .map(it -> new ComboItem(new LocaleString(it.getString("name")), it.getString("id")))
                    .collect(Collectors.toList());
            ((ComboEdit) this.getControl(KEY_MOBILE_PAGE)).setComboItems(mobilePages);
            if (!mobilePages.isEmpty()) {
                this.getModel().setValue(KEY_MOBILE_PAGE, mobilePages.get(0).getValue());
            } else {
                this.getModel().setValue(KEY_MOBILE_PAGE, null);
            }
        }
        // Both controls are refreshed so that the new option lists appear on the client.
        this.getView().updateView(KEY_PC_PAGE);
        this.getView().updateView(KEY_MOBILE_PAGE);

    }
}
