/*
 * Backs the detail form that sets up how one query entity is synced to ES and starts that sync,
 * either now or at a planned time. When the form opens in update mode, or when the user picks a
 * query entity, setEntityReleaseInfo fills the form from the stored release record. The
 * saveandsync operation runs clickSaveAndImportData, which checks the form and asks for
 * confirmation. confirmCallBack then sends the answer to esFixedImportData or esImportData; both
 * of these save through save(). The form model is the only state these methods share, so every
 * step reads its values from the model fields.
 */
package kd.hr.hrcs.formplugin.web.multientity;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.EntityEsConfigService;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.multientity.EsStrageBaseHelper;
import kd.hr.hrcs.bussiness.service.multientity.IJobAndPlanService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EsBatchImportDataJobAndPlanService;
import kd.hr.hrcs.bussiness.service.multientity.impl.EsQueryEntityReleaseService;
import kd.hr.hrcs.common.constants.multientity.EnumEntityRelationType;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class EsMultientityConfigDetailPlugin extends HRDynamicFormBasePlugin {

    /**
     * Operation key of the Donothing operation that starts the check-and-confirm flow in
     * afterDoOperation.
     */
    private static final String BUTTON_SAVE = "saveandsync";
    /**
     * Callback ids given to ConfirmCallBackListener and matched in confirmCallBack; being static
     * final string constants lets them serve as switch case labels.
     */
    public final static String IMPORT_DATA_FIXED_TIME = "importdatafixedtime";
    public final static String IMPORT_DATA = "importdata";
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object obj = afterDoOperationEventArgs.getSource();
        // Only a Donothing operation whose key is saveandsync starts the sync flow; every other
        // operation only gets the base class handling.
        if (obj instanceof Donothing) {
            Donothing donothing = (Donothing)obj;
            if (BUTTON_SAVE.equals(donothing.getOperateKey())) {
                clickSaveAndImportData();
                return;
            }
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取类型
        String type = (String)getView().getFormShowParameter().getCustomParam("type");
        // Only the "UPDATE" type loads a stored config, looked up by the "fid" parameter; any
        // other type leaves a blank form. Locking queryentity afterwards keeps the loaded config
        // tied to its entity.
        if (type.equals("UPDATE")) {
            Object fid = getView().getFormShowParameter().getCustomParam("fid");
            DynamicObject dynamicObject = EntityEsConfigService.loadSingle(fid);
            DynamicObject queryEntity = (DynamicObject)dynamicObject.get("queryentity");
            String queryEntityName = (String)queryEntity.get("number");
            setEntityReleaseInfo(queryEntityName);
            // 查询实体控件不可编辑
            this.getView().setEnable(false, new String[]{"queryentity"});
        }
    }
    
    /**
     * Shows the success message on the parent view and refreshes it, sends that parent form action
     * so the refresh reaches the client, and only then closes this view.
     */
    private void updateParentView() {
        FormView parentView = (FormView)getView().getParentView();
        parentView.showSuccessNotification(
            ResManager.loadKDString(
                "操作成功！",
                "EsMultientityConfigDetailPlugin_6",
                "hrmp-hbss-formplugin",
                new Object[0]));
        parentView.updateView();
        getView().sendFormAction(parentView);
        getView().close();
    }

    /**
     * First rebuilds the 1:N entity choices from the query entity's join entities, each labelled
     * "display name(entity name)", so a join entity shown as Staff with name emp_a appears as
     * "Staff(emp_a)". Then, if a release record exists, it copies the record into the form. With
     * no record, only the choices change and the other fields keep their values.
     */
    private void setEntityReleaseInfo(String queryEntityName) {
        QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(queryEntityName);
        ComboEdit comboEdit1n = (ComboEdit)getControl("onetomanyentity");
        List<ComboItem> data = Lists.newArrayListWithCapacity(16);
        String currLCId = Lang.get().toString();
        List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();
        for (JoinEntity joinEntity : joinEntities) {
            String joinEntityName = joinEntity.getEntityName();
            String displayName = joinEntity.getDisplayName();
            data.add(new ComboItem(new LocaleString(currLCId, displayName + "(" + joinEntityName + ")"), joinEntityName));
            // Each pass hands the whole list built so far to the combo, so the last pass leaves
            // every join entity listed; a query entity with no join entities leaves the earlier
            // choices in place.
            comboEdit1n.setComboItems(data);
        }
        
        // The release record is keyed by the query entity id; null means this entity has never
        // been configured.
        DynamicObject dynamicObject = EntityEsConfigService.getEntityReleaseInfoById(queryEntity.getId());
        if (dynamicObject == null) {
            return;
        }
        
        // 只读字段
        getModel().setValue("esversion", dynamicObject.get("version")); // 发布ES版本
        getModel().setValue("comboentityrelation", dynamicObject.get("relationtype")); // 实体关系
        getModel().setValue("essynctime", dynamicObject.get("essynctime")); // 最近同步时间
        
        //关联字段
        getModel().setValue("onetomanyentity", dynamicObject.get("onetomanyentity"));  //1：N实体名称
        getModel().setValue("fixedimportdatatime", dynamicObject.get("fixedimportdatatime"));  //计划同步时间
        getModel().setValue("combostatus", dynamicObject.get("status"));                   //ES同步状态
        getModel().setValue("combosyncmode", dynamicObject.get("syncmode"));               //同步模式
        // Set without the change event, which would take the entity's own config for another's.
        getModel().beginInit();
        getModel().setValue("queryentity", queryEntity.getId());
        getModel().endInit();
        getView().updateView("queryentity");
    }

    /**
     * Checks run in this order and stop at the first failure: a query entity is chosen, no batch
     * import is running, the 1:N entity is filled when the relation is one-to-many, and a future
     * planned time is set when the mode is fixedtime. Nothing is saved here; saving happens only
     * after the user confirms in confirmCallBack.
     */
    private void clickSaveAndImportData() {
        DynamicObject queryentity = (DynamicObject)getModel().getValue("queryentity");
        if (queryentity == null) {
            getView().showTipNotification(
                ResManager.loadKDString(
                    "请选择查询实体。",
                    "EsMultientityConfigDetailPlugin_18",
                    "hrmp-hrcs-formplugin",
                    new Object[0]));
            return;
        }
        String status = (String)getModel().getValue("combostatus");
        if (status != null && status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus())) {
            getView().showTipNotification(
                ResManager.loadKDString(
                    "正在同步该查询实体的ES数据，不允许重复操作。", 
                    "EsMultientityConfigDetailPlugin_7", 
                    "hrmp-hbss-formplugin", 
                    new Object[0]));
            return;
        }
        //同步模式
        String combosyncmode = (String)getModel().getValue("combosyncmode");
        String relationtype = (String)getModel().getValue("comboentityrelation");
        if (EnumEntityRelationType.ONE_TO_MANY.getType().equals(relationtype)) {
            String oneToManyEntity = (String)getModel().getValue("onetomanyentity");
            if (StringUtils.isEmpty(oneToManyEntity)) {
                getView().showTipNotification(
                    ResManager.loadKDString(
                        "1：请填写“N实体名称”。",
                        "EsMultientityConfigDetailPlugin_1",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));
                return;
            }
        }
        
        if ("fixedtime".equals(combosyncmode)) {
            Date fixedimportdatatime = (Date)getModel().getValue("fixedimportdatatime");
            if (fixedimportdatatime == null) {
                getView().showTipNotification(
                    ResManager.loadKDString(
                        "计划同步时间不能为空！",
                        "EsMultientityConfigDetailPlugin_19",
                        "hrmp-hrcs-formplugin",
                        new Object[0]));
                return;
            }
            
            // A planned time earlier than now, to the millisecond, is rejected; for example, 10:00
            // when the clock reads 10:05 fails, while any later time passes.
            if (fixedimportdatatime.getTime() < new Date().getTime()) {
                getView().showTipNotification(
                    ResManager.loadKDString(
                        "计划同步时间必须为未来时间点！",
                        "EsMultientityConfigDetailPlugin_3",
                        "hrmp-hbss-formplugin",
                        new Object[0]));
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT_DATA_FIXED_TIME, this);
            getView().showConfirm(
                ResManager.loadKDString(
                    "确定在计划时间同步ES数据吗？",
                    "EsMultientityConfigDetailPlugin_4",
                    "hrmp-hrcs-formplugin",
                    new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // Any mode other than fixedtime, including an empty one, is treated as an immediate
            // sync.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORT_DATA, this);
            getView().showConfirm(
                ResManager.loadKDString(
                    "确定立即同步ES数据吗？",
                    "EsMultientityConfigDetailPlugin_5",
                    "hrmp-hrcs-formplugin",
                    new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);     
        }
    }

    /**
     * Loads or creates the release record for the chosen entity and writes the form's relation,
     * 1:N entity, sync mode and planned time into it. The creator and create time are set only on
     * a new record; the modifier and modify time are set on every save.
     */
    private void save() {
        DynamicObject dynamicObject = (DynamicObject)getModel().getValue("queryentity");
        String queryEntityName = (String)dynamicObject.get("number");
        String queryEntityId = (String)dynamicObject.get("id");
        
        //是否存在当前查询实体同步配置
        DynamicObject dyReleaseInfo = EntityEsConfigService.getEntityReleaseInfoById(queryEntityId);
        Date modifyDate = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (dyReleaseInfo == null) {
            dyReleaseInfo = EntityEsConfigService.generateEmptyDynamicObject();
            dyReleaseInfo.set("queryentity", queryEntityId);
            dyReleaseInfo.set("createtime", modifyDate);
            dyReleaseInfo.set("creator", userId);
            dyReleaseInfo.set("modifytime", modifyDate);
            dyReleaseInfo.set("modifier", userId);
        }else{
            dyReleaseInfo.set("modifytime", modifyDate);
            dyReleaseInfo.set("modifier", userId);
        }
        
        //实体关系类型
        String relationtype = (String)getModel().getValue("comboentityrelation");
        dyReleaseInfo.set("relationtype", relationtype);

        if (EnumEntityRelationType.ONE_TO_MANY.getType().equals(relationtype)) {
            dyReleaseInfo.set("onetomanyentity", getModel().getValue("onetomanyentity"));
        }else{
            dyReleaseInfo.set("onetomanyentity", null);
        }
        
        //同步模式
        String syncmode = (String)getModel().getValue("combosyncmode");
        dyReleaseInfo.set("syncmode", syncmode);
        // In manual mode the stored planned time is cleared. If the form still holds a planned
        // time, the scheduled job is also removed through cancelFixedTime; it is the form value,
        // not the stored one, that decides this.
        if(syncmode.equals("manual")) {
            dyReleaseInfo.set("fixedimportdatatime", null);
            Date fixedimportdatatime = (Date)getModel().getValue("fixedimportdatatime");
            if (fixedimportdatatime != null) {
                cancelFixedTime(queryEntityName);
            }
        }else{
            //保存时间
            dyReleaseInfo.set("fixedimportdatatime", getModel().getValue("fixedimportdatatime"));
        }
        
        // A record with an empty status gets NONE, so new records always carry a status; an
        // existing status such as BATCH_IMPORTING is kept.
        String status = (String)dyReleaseInfo.get("status");
        if (StringUtils.isEmpty(status)) {
            dyReleaseInfo.set("status", EnumQueryEntityReleaseStatus.NONE.getStatus());
        }
        EntityEsConfigService.saveOne(dyReleaseInfo);
    }
    
    /**
     * Saves the config first, then replaces any job and plan registered under the entity name with
     * one that fires at the form's planned time. The scheduler receives the entity name under the
     * key "name".
     */
    private void esFixedImportData(String queryEntityName) {
        save();
        Date fixedimportdatatime = (Date) getModel().getValue("fixedimportdatatime");
        IJobAndPlanService jobAndPlanService = new EsBatchImportDataJobAndPlanService();
        // 先删除之前的批量任务和计划
        jobAndPlanService.deleteJobAndPlanByQueryEntityName(queryEntityName);
        // 重新注册
        Map<String, Object> map = new HashMap<>();
        map.put("name", queryEntityName);
        jobAndPlanService.fixedTimeRelease(map, fixedimportdatatime);
    }
    
    private void esImportData(String queryEntityName) {
        // A result of 1 means an import is already running for this entity, so nothing is saved. A
        // result of 0 means the import started. Any other value changes nothing in the form.
        int result = EsQueryEntityReleaseService.getInstance().batchImportData(queryEntityName);
        if (1 == result) {
            getView().showTipNotification(
                ResManager.loadKDString(
                    "正在同步该查询实体的ES数据，不允许重复操作。", 
                    "EsMultientityConfigDetailPlugin_7", 
                    "hrmp-hbss-formplugin", 
                    new Object[0]));
            return;
        }
        
        if (0 == result) {
            save();
            // Reloads the form from the record just saved, then shows the status as importing and
            // clears the planned time, since the sync is now running.
            setEntityReleaseInfo(queryEntityName);
            getModel().setValue("combostatus", EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus());
            getModel().setValue("fixedimportdatatime", null);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        DynamicObject dynamicObject = (DynamicObject)getModel().getValue("queryentity");
        String queryEntityName = (String)dynamicObject.get("number");
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case IMPORT_DATA_FIXED_TIME:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    esFixedImportData(queryEntityName);
                    updateParentView();
                }
                return;
            case IMPORT_DATA:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    esImportData(queryEntityName);
                    updateParentView();
                }
                return;
            default:
                return;
        }
    }
    
    /**
     * Removes the job and plan registered for the entity name; esFixedImportData makes the same
     * call before it registers a new one.
     */
    private void cancelFixedTime(String queryEntityName) {
        IJobAndPlanService jobAndPlanService = new EsBatchImportDataJobAndPlanService();
        jobAndPlanService.deleteJobAndPlanByQueryEntityName(queryEntityName);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("queryentity".equals(propertyName)) {
            DynamicObject dynamicObject = (DynamicObject)getModel().getValue("queryentity");
            if (dynamicObject != null) {
                String queryEntityId = (String)dynamicObject.get("id");
                boolean existEntity = EntityEsConfigService.existEntityRelease(queryEntityId);
                if (existEntity) {
                    String queryEntityName = (String)dynamicObject.get("number");
                    getView().showTipNotification(String
                        .format(ResManager.loadKDString("实体“%s”已有ES同步配置。", "EsMultientityConfigDetailPlugin_17", "hrmp-hbss-formplugin",new Object[0]), queryEntityName));
                    // Clearing the field fires this handler again with a null value, which the
                    // null check above turns into a no-op.
                    getModel().setValue("queryentity", null);
                    return;
                }
                
                // setEntityReleaseInfo sets queryentity inside beginInit/endInit, so loading the
                // info does not call this handler again.
                ChangeData[] changeData = e.getChangeSet();
                if (changeData != null && changeData.length > 0) {
                    for (int i = 0; i < changeData.length; i++) {
                        DynamicObject newEntityDynObj = (DynamicObject)changeData[i].getNewValue();
                        String queryEntityName = (String)newEntityDynObj.get("number");
                        setEntityReleaseInfo(queryEntityName);
                    }
                }
            }
        }
    }
    
}
