/*
 * Backs a dialog where a user enters a custom variable as JSON text in "textfield", next to
 * "textabove" and "textlater". When the "validattext" operation runs, the JSON is checked for the
 * keys cloudId, appId, serviceName, methodName and param, and the named business service is then
 * called with param as its only argument. A successful call sends the three field values to the
 * parent form and closes the dialog. If the call throws KDException, the operation is cancelled
 * and a confirm box asks whether to save anyway. Answering Yes returns the data and re-runs the
 * operation with the "afterconfirm" option variable set, so that pass skips the service call.
 */
package kd.hr.hrcs.formplugin.web.prompt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class PromptCustomVarPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PromptCustomVarPlugin.class);
    /**
     * Callback id shared by the confirm box in beforeDoOperation and the check in confirmCallBack;
     * both must use this value.
     */
    private static final String CONFIRM_SAVE_CUST_VAR = "confirmSaveCustVar";
    /**
     * Option variable that marks a re-run started from confirmCallBack; when it is present,
     * beforeDoOperation does not call the service again.
     */
    private static final String AFTERCONFIRM = "afterconfirm";

    /**
     * 功能描述: 运营操作之前的监听事件，主要对业务云进行判断。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate fo = (FormOperate) args.getSource();
        super.beforeDoOperation(args);
        String operateKey = fo.getOperateKey();
        switch (operateKey) {
            case "validattext":
                // Invalid or unparsable JSON shows a tip inside setValidatParam and then cancels
                // the operation in the else branch below.
                if (setValidatParam()) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // tryGetVariableValue returns false for a run the user started, because that
                    // run carries no such variable.
                    if (!fo.getOption().tryGetVariableValue(AFTERCONFIRM, afterConfirm)) {
                        try {
                            // The JSON is parsed a second time here; setValidatParam has already
                            // confirmed that all five keys exist with non-empty values.
                            Map<String, String> textfieldMap = (Map<String, String>) HRJSONUtils.cast((String) this.getModel().getValue("textfield"), Map.class);
                            // The service result is discarded; only whether the call throws
                            // decides what happens next.
                            HRMServiceHelper.invokeBizService(textfieldMap.get("cloudId"), textfieldMap.get("appId"),
                                    textfieldMap.get("serviceName"), textfieldMap.get("methodName"), new Object[]{textfieldMap.get("param")});
                            returnParentData();
                        } catch (KDException e) {
                            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CONFIRM_SAVE_CUST_VAR, this);
                            this.getView().showConfirm(ResManager.loadKDString("获取微服务失败。确定保存吗？", "PromptCustomVarPlugin_12", "hrmp-hrcs-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
                            // Cancelling stops the operation from finishing while the user
                            // decides; the answer arrives in confirmCallBack.
                            args.setCancel(true);
                        } catch (Exception e) {
                            // Any other failure is only logged: the operation is not cancelled,
                            // and no data is returned to the parent.
                            LOGGER.error(e);
                        }
                    }
                } else {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Callbacks with other ids get only the superclass handling.
        if (event.getCallBackId().equals(CONFIRM_SAVE_CUST_VAR)) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                // Data is returned before the re-run, so the parent receives the fields even
                // though the service call failed.
                returnParentData();
                // This flag makes the re-entered beforeDoOperation validate again but skip the
                // service call.
                operateOption.setVariableValue(AFTERCONFIRM, "true");
                this.getView().invokeOperation("validattext", operateOption);
            }
        }
    }

    /**
     * Sends the raw field strings, not the parsed JSON, to the parent and closes this view.
     */
    private void returnParentData() {
        Map<String, String> returnData = new HashMap<>(16);
        String textabove = (String) this.getModel().getValue("textabove");
        String textfield = (String) this.getModel().getValue("textfield");
        String textlater = (String) this.getModel().getValue("textlater");
        returnData.put("textabove", textabove);
        returnData.put("textfield", textfield);
        returnData.put("textlater", textlater);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Returns true only when the JSON parses and every required key has a non-empty value;
     * otherwise it shows a tip and returns false.
     */
    private boolean setValidatParam() {
        try {
            StringBuffer sb = new StringBuffer();
            Map<String, String> textfield = (Map<String, String>) HRJSONUtils.cast((String) this.getModel().getValue("textfield"), Map.class);
            validatText(textfield, "cloudId", ResManager.loadKDString("请填写业务云“ID”值。", "PromptCustomVarPlugin_1", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("业务云ID键有误。", "PromptCustomVarPlugin_2", "hrmp-hrcs-formplugin", new Object[0]), sb);
            validatText(textfield, "appId", ResManager.loadKDString("应用ID值不能为空。", "PromptCustomVarPlugin_3", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("应用ID键有误。", "PromptCustomVarPlugin_4", "hrmp-hrcs-formplugin", new Object[0]), sb);
            validatText(textfield, "serviceName", ResManager.loadKDString("服务名值不能为空", "PromptCustomVarPlugin_5", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("服务名键有误", "PromptCustomVarPlugin_6", "hrmp-hrcs-formplugin", new Object[0]), sb);
            validatText(textfield, "methodName", ResManager.loadKDString("方法名值不能为空", "PromptCustomVarPlugin_7", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("方法名键有误", "PromptCustomVarPlugin_8", "hrmp-hrcs-formplugin", new Object[0]), sb);
            validatText(textfield, "param", ResManager.loadKDString("参数值不能为空", "PromptCustomVarPlugin_9", "hrmp-hrcs-formplugin", new Object[0]),
                    ResManager.loadKDString("参数键有误", "PromptCustomVarPlugin_10", "hrmp-hrcs-formplugin", new Object[0]), sb);
            // Each message ends with a full-width comma. For example, a missing appId key plus an
            // empty param leave two messages and a trailing comma; the last character is cut and
            // "！" is appended, giving one tip line.
            String sbStr = sb.toString();
            if (HRStringUtils.isNotEmpty(sbStr)) {
                sbStr = sbStr.substring(0, sbStr.length() - (sbStr.length() >= 1 ? 1 : 0));
                this.getView().showTipNotification(sbStr + "！");
                return false;
            }
            return true;
        } catch (IOException e) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求录入自定义变量{\"cloudId\":\"\",\"appId\":\"\",\"serviceName\":\"\",\"methodName\":\"\",\"param\":\"\"}", "PromptCustomVarPlugin_13", "hrmp-hrcs-formplugin", new Object[0]));
            LOGGER.error(e);
        }
        return false;
    }

    /**
     * Adds at most one message per key: keyDes when the key is absent, and des when the key maps
     * to an empty value.
     */
    private void validatText(Map textfield, String key, String des, String keyDes, StringBuffer sb) {
        if (!textfield.containsKey(key)) {
            sb.append(keyDes).append("，");
        } else if (HRStringUtils.isEmpty((String) textfield.get(key))) {
            sb.append(des).append("，");
        }
    }
}
