/*
 * Runs the dialog in which a user sets up how an entity's data is synced: an immediate batch sync,
 * a sync at a scheduled time, cancelling that schedule, or stopping incremental sync.
 * afterCreateNewData fills the dialog model from the caller's show parameters. afterDoOperation
 * sends each button's operation key to a click method. That method checks the model values and
 * opens a confirm box tagged with a callback id. confirmCallBack then routes by that id to the
 * sync services and updates combostatus and fixedimportdatatime in the model. beforeClosed copies
 * those two values back to the parent view.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.multientity.IEntitySyncConfigReleaseService;
import kd.hr.hrcs.bussiness.service.multientity.IJobAndPlanService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EntitySyncConfigDataService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EntitySyncConfigReleaseService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EntitySyncDataJobAndPlanService;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 实体同步配置弹窗
 *
 */
public class EntitySyncConfigDialogPlugin extends HRDataBaseEdit {
    /**
     * Operation keys are compared with Donothing.getOperateKey() in afterDoOperation. They are a
     * separate namespace from the public callback ids, which confirmCallBack compares with
     * getCallBackId().
     */
    private static final String KEY_OK = "saveandsync";
    private static final String KEY_CANCEL = "btncancel";
    private static final String KEY_CANCEL_FIXED_TIME = "escancelfixedtime";
    /**
     * This holds the same string as STOP_INCREMENT. The two never meet, because one is matched
     * only against operation keys and the other only against confirm callback ids.
     */
    private static final String KEY_STOP_INCREMENT = "stopincrement";
    /**
     * 固定时间同步数据
     */
    public static final String IMPORT_DATA_FIXED_TIME = "importdatafixedtime";
    /**
     * 立即同步数据
     */
    public static final String IMPORT_DATA = "importdata";
    /**
     * 取消固定时间同步数据
     */
    public static final String CANCEL_FIXED_TIME = "cancelfixedtime";
    /**
     * 停止增量同步
     */
    public static final String STOP_INCREMENT = "stopincrement";

    /**
     * Only the cancel button gets a click listener here; the sync and cancel-schedule actions
     * reach this class as operations through afterDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_CANCEL);
    }

    /**
     * Pushes the dialog's outcome back to the parent on close, whichever path closes it, so a
     * status or time changed by a confirm callback reaches the parent.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Assumes the parent is a FormView; the cast throws ClassCastException for any other
        // parent view type.
        FormView parentView = (FormView) this.getView().getParentView();
        parentView.getModel().setValue("fixedimportdatatime", this.getModel().getValue("fixedimportdatatime"));
        // The parent stores the release status in its field "status", while the dialog keeps it in
        // "combostatus".
        parentView.getModel().setValue("status", this.getModel().getValue("combostatus"));
        // 刷新父页面
        this.getView().sendFormAction(parentView);
        // Marks the dialog model unchanged after the values are copied, so its programmatic edits
        // are not reported as unsaved changes when it closes.
        getModel().setDataChanged(false);
    }

    /**
     * The "id" parameter is unboxed to a primitive long, so a missing id throws
     * NullPointerException. The other parameters are strings, and an absent one is simply stored
     * as null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取页面参数
        long id = (long) this.getView().getFormShowParameter().getCustomParam("id");
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String strParamters = (String) this.getView().getFormShowParameter().getCustomParam("strParamters");
        String fixedimportdatatime = (String) this.getView().getFormShowParameter().getCustomParam("fixedimportdatatime");
        // 设置页面默认值
        this.getModel().setValue("combostatus", status);
        // prid keeps the id as text, so an id of 42 is stored as "42".
        this.getModel().setValue("prid", String.valueOf(id));
        this.getModel().setValue("entitynumber", entityNumber);
        this.getModel().setValue("paramters", strParamters);
        // Manual is the default mode. A non-empty scheduled time from the caller switches it to
        // fixedtime and fills the time field; for example "2030-01-01 10:00" gives fixedtime,
        // while "" or null stays manual.
        this.getModel().setValue("combosyncmode", "manual");
        if (StringUtils.isNotEmpty(fixedimportdatatime)) {
            this.getModel().setValue("combosyncmode", "fixedtime");
            this.getModel().setValue("fixedimportdatatime", fixedimportdatatime);
        } else {
            this.getModel().setValue("combosyncmode", "manual");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only Donothing operations are handled; any other source, or an unknown operation key, is
        // ignored.
        Object obj = afterDoOperationEventArgs.getSource();
        if (obj instanceof Donothing) {
            Donothing donothing = (Donothing) obj;
            if (KEY_OK.equals(donothing.getOperateKey())) {
                clickSaveAndImportData();
                return;
            } else if (KEY_CANCEL_FIXED_TIME.equals(donothing.getOperateKey())) {
                clickCancelFixedTime();
                return;
            } else if (KEY_STOP_INCREMENT.equals(donothing.getOperateKey())) {
                clickStopIncrement();
                return;
            }
        }
    }

    /**
     * 保存并同步数据
     * 
     */
    private void clickSaveAndImportData() {
        // Only the exact value "fixedtime" takes the scheduled branch; manual or any other value
        // goes to the immediate-sync confirm.
        String combosyncmode = (String) this.getModel().getValue("combosyncmode");
        if ("fixedtime".equals(combosyncmode)) {
            // 获取同步时间
            Date fixedimportdatatime = (Date) this.getModel().getValue("fixedimportdatatime");
            // An empty time stops the flow before any confirm box is shown.
            if (fixedimportdatatime == null) {
                this.getView().showTipNotification(ResManager.loadKDString("计划同步时间不能为空!", "EntitySyncConfigDialogPlugin_1",
                        "hrmp-hbss-formplugin", new Object[0]));
                return;
            }
            // The comparison is strict, so a time equal to the current millisecond passes. A time
            // even 1 ms in the past is rejected.
            if (fixedimportdatatime.getTime() < new Date().getTime()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("计划同步时间必须为未来时间点！",
                                "EntitySyncConfigDialogPlugin_2", "hrmp-hbss-formplugin", new Object[0]));
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT_DATA_FIXED_TIME, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("确定在计划时间同步数据吗？", "EntitySyncConfigDialogPlugin_3", "hrmp-hrcs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT_DATA, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("确定立即同步数据吗？", "EntitySyncConfigDialogPlugin_4", "hrmp-hrcs-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 取消固定时间同步数据
     * 
     */
    private void clickCancelFixedTime() {
        // 获取同步时间
        Date fixedimportdatatime = (Date) this.getModel().getValue("fixedimportdatatime");
        // This check does not look at combosyncmode; only the stored time decides whether there is
        // a schedule to cancel.
        if (fixedimportdatatime == null) {
            this.getView().showTipNotification(ResManager.loadKDString("没有设定计划同步时间同步数据，无需取消。",
                    "EntitySyncConfigDialogPlugin_5", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        // A past time is read as a schedule that has already run, so nothing is offered for
        // cancelling.
        if (fixedimportdatatime.getTime() < new Date().getTime()) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("计划同步任务已执行(时间为过去)，无需取消！",
                            "EntitySyncConfigDialogPlugin_6", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_FIXED_TIME, this);
        this.getView().showConfirm(
                ResManager.loadKDString("确定取消在计划时间同步数据吗？", "EntitySyncConfigDialogPlugin_7", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 停止增量同步
     * 
     */
    private void clickStopIncrement() {
        String strStatus = (String) this.getModel().getValue("combostatus");
        // Only the NONE status blocks the request; every other status, including batch importing,
        // goes on to the confirm box.
        if (EnumQueryEntityReleaseStatus.NONE.getStatus().equals(strStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据还未初始化，无需停止增量同步数据！",
                    "EntitySyncConfigDialogPlugin_8", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(STOP_INCREMENT, this);
        this.getView().showConfirm(
                ResManager.loadKDString("确定停止增量同步数据吗？", "EntitySyncConfigDialogPlugin_9", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The entity-number check runs before the callback id or the result is read, so an empty
        // entity number shows its tip even when the user answered Cancel.
        super.confirmCallBack(messageBoxClosedEvent);

        // 获取页面参数
        String entityNumber = (String) this.getModel().getValue("entitynumber");
        if (StringUtils.isEmpty(entityNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("实体编码为空，无法同步数据！",
                    "EntitySyncConfigDialogPlugin_16", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        String mappingRuleParm = (String) this.getModel().getValue("paramters");
        // Builds the rule key the services expect; for example, paramters "abc" gives
        // "hrentitysyncmapping#parm=abc". fixedImportData builds the same string itself, and
        // stopIncrement is given only the raw paramters value.
        String mappingRule = "hrentitysyncmapping#parm=" + mappingRuleParm;
        // 根据回调对话框key处理
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // 固定时间同步数据
            case IMPORT_DATA_FIXED_TIME:
                // In every branch, only a Yes result acts; any other answer leaves the model and
                // the services untouched.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 固定时间同步工具方法
                    fixedImportData(entityNumber, mappingRuleParm);
                }
                break;
            // 立即同步数据
            case IMPORT_DATA:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    IEntitySyncConfigReleaseService entitySyncConfigReleaseService =
                            EntitySyncConfigReleaseService.getInstance();
                    // While a full sync for this entity and rule is running, a second batch is
                    // refused before anything is started or saved.
                    if (entitySyncConfigReleaseService.isFullSync(entityNumber, mappingRule)) {
                        this.getView().showTipNotification(ResManager.loadKDString("批量同步数据中，目前无法再次同步数据。",
                                "EntitySyncConfigDialogPlugin_10", "hrmp-hrcs-formplugin", new Object[0]));
                        return;
                    }
                    // 立即同步工具方法
                    entitySyncConfigReleaseService.batchImportData(entityNumber, mappingRule);
                    // 保存执行结果
                    EntitySyncConfigDataService.updateEsReleaseStatus(mappingRuleParm,
                            EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus());
                    // 赋值同步状态
                    this.getModel().setValue("combostatus", EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus());
                    // After an immediate sync the dialog's scheduled time is cleared, and
                    // beforeClosed then passes that empty time to the parent.
                    this.getModel().setValue("fixedimportdatatime", null);
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("已开始同步数据。",
                                    "EntitySyncConfigDialogPlugin_14", "hrmp-hrcs-formplugin", new Object[0]));
                }
                break;
            // 取消固定时间同步数据
            case CANCEL_FIXED_TIME:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Job deletion and clearing the stored time happen in cancelFixedTime.
                    // Clearing the model field here keeps the dialog in step, and the success tip
                    // is shown whether or not a release record was found.
                    cancelFixedTime(entityNumber, mappingRuleParm);
                    // 赋值页面上同步时间为空
                    this.getModel().setValue("fixedimportdatatime", null);
                    // 提示成功
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("成功取消计划时间同步计划！",
                                    "EntitySyncConfigDialogPlugin_11", "hrmp-hbss-formplugin", new Object[0]));
                }
                break;
            // 停止增量同步
            case STOP_INCREMENT:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    IEntitySyncConfigReleaseService entitySyncConfigReleaseService =
                            EntitySyncConfigReleaseService.getInstance();
                    // Stopping is refused while a full sync is running, using the same check as
                    // immediate sync.
                    if (entitySyncConfigReleaseService.isFullSync(entityNumber, mappingRule)) {
                        this.getView().showTipNotification(ResManager.loadKDString("批量同步数据中，目前无法停止增量同步。",
                                "EntitySyncConfigDialogPlugin_12", "hrmp-hrcs-formplugin", new Object[0]));
                        return;
                    }
                    stopIncrement(entityNumber);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 固定时间同步工具方法
     */
    private void fixedImportData(String entityName, String mappingRuleParm) {
        // Rebuilds the rule key from the raw paramters value, matching the key that
        // confirmCallBack passes to the release service.
        String mappingRule = "hrentitysyncmapping#parm=" + mappingRuleParm;
        // Reads the time again from the model; clickSaveAndImportData has already checked it for
        // null and past values before the confirm box.
        Date fixedimportdatatime = (Date) this.getModel().getValue("fixedimportdatatime");
        // 创建定时任务
        IJobAndPlanService jobAndPlanService = new EntitySyncDataJobAndPlanService();
        // 删除已有任务
        jobAndPlanService.deleteJobAndPlanByQueryEntityName(entityName);
        // The scheduler receives a map with two entries, the entity name and the full rule key,
        // plus the run time.
        Map<String, Object> map = new HashMap<>(2);
        map.put("name", entityName);
        map.put("mappingRule", mappingRule);
        jobAndPlanService.fixedTimeRelease(map, fixedimportdatatime);
        DynamicObject dynamicObject = EntitySyncConfigDataService.getReleaseInfoByName(mappingRuleParm);
        // By this point the job is already scheduled, so a missing release record only means the
        // time is not saved on the record; the user sees a failure tip.
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存并设定计划时间同步失败。",
                    "EntitySyncConfigDialogPlugin_13", "hrmp-hrcs-formplugin", new Object[0]));
            return;
        }
        dynamicObject.set("fixedimportdatatime", fixedimportdatatime);
        Date modifyDate = new Date();
        // The modifier is the current request user, saved together with modifytime as audit fields
        // on the release record.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dynamicObject.set("modifytime", modifyDate);
        dynamicObject.set("modifier", userId);
        EntitySyncConfigDataService.saveOne(dynamicObject);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存并设定计划时间同步成功。",
                "EntitySyncConfigDialogPlugin_17", "hrmp-hrcs-formplugin", new Object[0]));
    }

    /**
     * 取消固定时间同步工具方法
     */
    private void cancelFixedTime(String entityName, String mappingRuleParm) {
        // 删除任务
        IJobAndPlanService jobAndPlanService = new EntitySyncDataJobAndPlanService();
        // The job is deleted first, so a missing release record below still leaves the schedule
        // removed.
        jobAndPlanService.deleteJobAndPlanByQueryEntityName(entityName);
        DynamicObject dynamicObject = EntitySyncConfigDataService.getReleaseInfoByName(mappingRuleParm);
        // With no release record there is no stored time to clear; the job is already deleted.
        if (dynamicObject == null) {
            return;
        }
        // Setting null clears the saved schedule, which matches the model field the confirm
        // callback clears.
        dynamicObject.set("fixedimportdatatime", null);
        Date modifyDate = new Date();
        dynamicObject.set("modifytime", modifyDate);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dynamicObject.set("modifier", userId);
        EntitySyncConfigDataService.saveOne(dynamicObject);
    }

    /**
     * 停止增量同步工具方法
     */
    private void stopIncrement(String entityName) {
        // 获取页面参数
        String mappingRuleParm = (String) this.getModel().getValue("paramters");
        // 赋值页面上同步时间为空
        this.getModel().setValue("fixedimportdatatime", null);
        // The rule value is read from the model here rather than passed in, so it is the same
        // paramters value the caller used for its isFullSync check.
        IEntitySyncConfigReleaseService entitySyncConfigReleaseService = EntitySyncConfigReleaseService.getInstance();
        entitySyncConfigReleaseService.stopIncrement(entityName, mappingRuleParm);
        // 赋值同步状态
        this.getModel().setValue("combostatus", EnumQueryEntityReleaseStatus.NONE.getStatus());
        this.getView().showSuccessNotification(ResManager.loadKDString("停止增量同步数据成功。",
                "EntitySyncConfigDialogPlugin_15", "hrmp-hrcs-formplugin", new Object[0]));
    }
}
