/*
 * Backs the edit form for one e-signature application configuration that is opened from a parent
 * service-provider form, and reads that parent's id, page cache and service-class entry rows. New
 * records are tied to the parent provider, or to a temporary provider id kept in the parent's page
 * cache, and may start with one prefilled extension-parameter row. Saving trims the inputs,
 * rejects a duplicate AppID under the same provider, and builds the provider's service classes to
 * check the AppID, secret and server URL. It then encrypts the secret. Binding and a failed save
 * decrypt the stored secret back into the visible field, so the secret is encrypted before each
 * save and decrypted for editing.
 */
package kd.hr.hrcs.formplugin.web.esign;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.EncryptionSchemeUtil;
import kd.hr.hrcs.formplugin.common.HrcsFormpluginRes;

import org.apache.commons.lang3.ObjectUtils;

public class ESignAppCfgEdit extends HRDataBaseEdit implements ESignAppCfgEditPage, BeforeF7SelectListener {

    /**
     * Records the full encryption response when the app secret cannot be encrypted.
     */
    private static Log logger = LogFactory.getLog(ESignAppCfgEdit.class);

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent view's id is the provider's primary key; zero or empty means the provider is
        // not saved yet, so the temporary provider id from the parent page cache is used instead.
        Object spId = this.getView().getParentView().getModel().getValue("id");
        if (ObjectUtils.isNotEmpty(spId) && (long) spId != 0L) {
            if (ESignSPMgrUtil.isFdd((long) spId)) {
                // For the provider type that isFdd matches, one extension row is created up front;
                // beforeBindData later locks its key and description cells and hides the entry
                // toolbar on that type, so users cannot change the key or add rows.
                int[] rowIndex = getModel().batchCreateNewEntryRow("entryentity", 1);
                IDataModel model = getModel();
                model.setValue("key", "businessId", rowIndex[0]);
                model.setValue("desc", ResManager.loadKDString("免验证签场景码",
                        HrcsFormpluginRes.ESignAppCfgEdit_1.resId(),
                        "hrmp-hrcs-formplugin",
                        new Object[0]), rowIndex[0]);
                // The value starts as a single space; entry values are trimmed and checked for
                // blanks before saving.
                model.setValue("value", " ", rowIndex[0]);
            }
        } else {
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            getModel().setValue("temprelspid", pageCache.get("temprelspid"));
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only cancel and close are handled in click below; the save button gets no branch of its
        // own there.
        addClickListeners("btnsave", "btncancel", "btnclose");
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("corporate");
        // Registering this plugin lets beforeF7Select narrow the corporate lookup list.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case "btncancel":
            case "btnclose":
                this.getView().close();
                break;
        }
    }

    /**
     * Moves the typed secret into the encrypted field and leaves the mask in the visible field. A
     * value that is already the mask is skipped, so the mask is never encrypted as if it were the
     * secret. With no secret or no encryption scheme (id 0), nothing changes and the plain value
     * is saved as typed. A failed encryption is only logged and also leaves the plain value in
     * place.
     */
    private void setEncodeAppSecret() {
        String appSecret = getModelValStr("appsecret");
        if ("******".equals(appSecret)) {
            return;
        }
        long enSchemeId = EncryptionSchemeUtil.getEncryptionSchemeId();
        if (HRStringUtils.isNotEmpty(appSecret) && enSchemeId != 0) {
            JSONObject encodeData = PermissionServiceHelper.encryptData(enSchemeId, appSecret);
            if (encodeData.getBoolean("success")) {
                this.getModel().setValue("appsecreten", encodeData.getString("data"));
                this.getModel().setValue("appsecret", "******");
            } else {
                logger.error("encodeData:{}", encodeData);
            }
        }
    }

    /**
     * Reverses setEncodeAppSecret for display and editing. It does nothing when there is no
     * ciphertext or scheme, and a failed decryption leaves the field as it was, with no log.
     */
    private void setAppSecret() {
        String encodeAppSecret = getModelValStr("appsecreten");
        long enSchemeId = EncryptionSchemeUtil.getEncryptionSchemeId();
        if (HRStringUtils.isNotEmpty(encodeAppSecret) && enSchemeId != 0) {
            JSONObject decodeData = PermissionServiceHelper.decryptData(enSchemeId, encodeAppSecret);
            if (decodeData.getBoolean("success")) {
                boolean dataChanged = this.getModel().getDataChanged();
                this.getModel().setValue("appsecret", decodeData.getString("data"));
                // Restoring the decrypted secret is not a user edit, so the form keeps the changed
                // state it had before.
                this.getModel().setDataChanged(dataChanged);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The provider reference can be empty when the record hangs off a temporary provider; the
        // code below then falls back to temprelspid.
        DynamicObject spDyn = (DynamicObject) getModelVal("esignsp");
        FormOperate formOperate = (FormOperate) args.getSource();

        switch (formOperate.getOperateKey()) {
            case "save":
                // 新增保存才校验是否已经存在
                boolean isNew = ! getModel().getDataEntity().getDataEntityState().getFromDatabase();
                // Records that already exist skip the required-field check, trimming and duplicate
                // check and go straight to the service-class check.
                if (isNew) {
                    if (!checkMustInput()) {
                        // A blank required field returns without cancelling, so this save goes on
                        // with no trimming, duplicate check, connectivity check or encryption done
                        // here.
                        return;
                    }
                    //去除页面填写字段的前后空格
                    for (String needClearBlankField : needClearBlankFields) {
                        String pageValue = getModelValStr(needClearBlankField);
                        pageValue = pageValue.trim();
                        getModel().setValue(needClearBlankField, pageValue);
                    }
                    this.clearEntryBlank();

                    String appId = getModelValStr("appid");
                    QFilter appIdQFilter = HRQFilterHelper.buildEql("appid", appId);
                    Object tempRelSpId = this.getModel().getValue("temprelspid");

                    // The duplicate lookup is scoped to the temporary provider id when one is set,
                    // otherwise to the saved provider's key. For example, AppID "A" under provider
                    // 100 conflicts only with another row having appid "A" and esignsp 100.
                    QFilter spIdQFilter = StringUtils.isNotBlank(tempRelSpId) ?
                            HRQFilterHelper.buildEql("temprelspid", tempRelSpId) : HRQFilterHelper.buildEql("esignsp", spDyn.getPkValue());
                    boolean exists = ESignDBServiceUtil.eSignAppCfgService.isExists(new QFilter[]{appIdQFilter, spIdQFilter});
                    if (exists) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "当前服务商已配置AppID为“%s”的应用，一个服务商下只支持配置一条。", HrcsFormpluginRes.ESignAppCfgEdit_2.resId(),
                                "hrmp-hrcs-formplugin",
                                new Object[0]), appId));
                        args.setCancel(true);
                        return;
                    }
                }

                // Service classes are registered on the parent form, so an unsaved change there
                // already counts here.
                DynamicObjectCollection eSignSPSrvClazzs = this.getView().getParentView().getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(eSignSPSrvClazzs)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册。",
                            HrcsFormpluginRes.ESignSPMgrEdit_1.resId(),
                            "hrmp-hrcs-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Maps each interface name to its plugin class; two rows with the same interface
                // make Collectors.toMap throw IllegalStateException and stop the save.
                Map<String, String> instanceMap = eSignSPSrvClazzs.stream().collect(
                        Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin")));
                DynamicObject corporate = (DynamicObject) this.getModel().getValue("corporate");
                String spId;
                // Uses the same provider id as the duplicate check, but looks at esignsp first.
                if(ObjectUtils.isNotEmpty(spDyn)){
                    spId = String.valueOf(spDyn.getPkValue());
                }else{
                    spId = getModelValStr("temprelspid");
                }
                // The plain secret from the form is passed here; encryption waits until after the
                // check so the provider is tested with the real secret and not the mask.
                ESignAppInfo eSignAppInfo = ESignAppInfo.build(
                        spId,
                        String.valueOf(corporate.getPkValue()),
                        getModelValStr("appid"),
                        getModelValStr("appsecret"),
                        getModelValStr("serverurl"),
                        getModelValStr("thirdcorpid"),
                        "",
                        0,
                        null
                );

                DynamicObjectCollection entryExtParams = this.getModel().getEntryEntity("entryentity");
                if (entryExtParams != null && entryExtParams.size() > 0) {
                    // Extension rows become a key-to-value map; a repeated key makes toMap throw,
                    // in the same way as duplicate service classes.
                    Map<String, String> extParams = entryExtParams.stream().collect(Collectors.toMap(dyn -> dyn.getString("key"), dyn -> dyn.getString("value")));
                    eSignAppInfo.setExtParams(extParams);
                }
                BaseESignSrvFactory srvFactory = new BaseESignSrvFactory(eSignAppInfo, instanceMap);
                CorporateSealQuery corporateSealQuery = srvFactory.getCorporateSealQuery();
                // An empty result means the registered classes do not provide a corporate-seal
                // query implementation, so the connection cannot be checked.
                if (ObjectUtils.isEmpty(corporateSealQuery)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先配置服务类注册。",
                            HrcsFormpluginRes.ESignSPMgrEdit_1.resId(),
                            "hrmp-hrcs-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 校验AppID、Secret和server地址
                ResponseData responseData = corporateSealQuery.check(eSignAppInfo);
                if (responseData.isFail()) {
                    // Throwing rather than cancelling aborts the save and shows the provider's own
                    // message.
                    throw new KDBizException(responseData.getMsg());
                }
                // 使用平台加密方案加密appsecret
                setEncodeAppSecret();

                break;
            default:
                // Other operations only trim entry cells; a blank cell stops the trimming at that
                // row, and both outcomes let the operation continue.
                if(!this.clearEntryBlank()){
                    return;
                }
                break;
        }
    }

    /**
     * Returns false on the first blank field from needClearBlankFields, on a missing corporate, or
     * on a blank entry cell listed in needClearBlankEntryFields; an empty entry passes.
     */
    private boolean checkMustInput(){
        for(String needClearBlankField : needClearBlankFields){
            String pageValue = getModelValStr(needClearBlankField);
            if(StringUtils.isBlank(pageValue)){
                return false;
            }
        }
        DynamicObject corporate = (DynamicObject) this.getModel().getValue("corporate");
        if (ObjectUtils.isEmpty(corporate)) {
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(entryEntity)){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                for(String needClearBlankField : needClearBlankEntryFields){
                    String pageValue = dyn.getString(needClearBlankField);
                    if(StringUtils.isBlank(pageValue)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Trims each listed entry cell in place, row by row. It returns false at the first blank cell,
     * and the rows before it stay trimmed.
     */
    private boolean clearEntryBlank(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(entryEntity)){
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dyn = entryEntity.get(i);
                for(String needClearBlankField : needClearBlankEntryFields){
                    String pageValue = dyn.getString(needClearBlankField);
                    if(StringUtils.isBlank(pageValue)){
                        return false;
                    }
                    pageValue = pageValue.trim();
                    getModel().setValue(needClearBlankField, pageValue, i);
                }
            }
        }
        return true;
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // Runs for new and existing records alike, so esignsp always follows the parent provider
        // when the parent has one.
        Object spId = this.getView().getParentView().getModel().getValue("id");
        if (ObjectUtils.isNotEmpty(spId) && (long) spId != 0L) {
            this.getModel().setValue("esignsp", spId);
            if (ESignSPMgrUtil.isFdd((long) spId)) {
                this.getView().setEnable(false, 0, "key");
                this.getView().setEnable(false, 0, "desc");
                this.getView().setVisible(false, "advcontoolbarap");
                // Entry row 0 is marked as changed in business terms with flag 1, probably so the
                // prefilled row is kept when saved even if the user leaves it as it is.
                DynamicObject entryEntity = this.getModel().getEntryEntity("entryentity").get(0);
                entryEntity.getDataEntityState().setBizChanged(true);
                entryEntity.getDataEntityState().setBizChangeFlags(new long[]{1L});
            }
        }
        // Clearing the changed flag after the setup above stops the form from reporting unsaved
        // edits that the user did not make.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // View mode hides the extension-row toolbar for every provider type, not only the one
        // handled in beforeBindData.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            view.setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
        }
        // Decryption runs after binding so the loaded ciphertext is shown as plain text and can be
        // edited.
        setAppSecret();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // A successful save clears the business-rule cache, hands the saved id back to the parent
        // under bdesignappcfg and closes the form.
        if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            OpBizRuleSetServiceHelper.clearCache();
            Map<String, Object> returnData = new HashMap<>(2);
            IDataModel model = getModel();
            returnData.put("bdesignappcfg", model.getValue("id"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (formOperate instanceof Save && StringUtils.equals("save", formOperate.getOperateKey())
                && args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            // beforeDoOperation has already replaced the visible secret with the mask; decrypting
            // it again lets the user correct the form and retry with the real value.
            setAppSecret();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the corporate field is filtered; other lookups pass through unchanged.
        String propertyName = evt.getProperty().getName();
        if("corporate".equals(propertyName)){
            DynamicObject spDyn = (DynamicObject) getModel().getValue("esignsp");
            Set<Long> corpIds;
            if(spDyn != null){
                // Corporate ids come from the saved provider when esignsp is set, otherwise from
                // the temporary provider id in the parent page cache.
                corpIds = ESignAppCfgUtil.getCorporateIdsBySPId(spDyn.getLong("id"));
            }else {
                IPageCache pageCache = this.getView().getParentView().getPageCache();
                corpIds = ESignAppCfgUtil.getCorporateIdsByTempSPId(pageCache.get("temprelspid"));
            }
            if(CollectionUtils.isNotEmpty(corpIds)){
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // An empty id set adds no filter, so every corporate stays selectable; otherwise
                // the returned ids are hidden from the lookup list.
                showParameter.getListFilterParameter().setFilter(new QFilter("id","not in", corpIds));
            }
        }
    }

}
