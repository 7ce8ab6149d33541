/*
 * Shows a confirmation dialog telling the user to set up an ES sync scheme and run data sync
 * first. Before binding, the message label is filled with that text. A click on btnok opens the
 * sync scheme form in the parent view and passes on the caller's queryentityid and bizapplytype.
 * Any click that reaches the handler then closes the dialog.
 */
package kd.hr.hrcs.formplugin.web.query;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * EsConfigConfirmEdit
 * es配置确认框
 *
 */
public class EsConfigConfirmEditPlugin extends HRDataBaseEdit {
    private static final String BTNOK = "btnok";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Label message = (Label) getControl("message");
        message.setText(ResManager.loadKDString("请先设置ES同步方案，并执行数据同步。", "EsConfigConfirmEditPlugin_1", "hrmp-hrcs-formplugin",
                new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        if (BTNOK.equals(button.getKey())) {
            // 跳转至设置表单
            openEsConfigSchemeForm();
        }
        // The dialog closes after every handled click, whether or not the form was opened, so the
        // user is never left on this prompt.
        this.getView().close();
    }

    /**
     * 跳转至设置表单
     */
    private void openEsConfigSchemeForm() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hrcs_essyncschemecfig");
        // 打开单据的页面形式为主页签显示
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 传递当前页面的自定义参数
        Object queryentityid = this.getView().getFormShowParameter().getCustomParam("queryentityid");
        Object bizapplytype = this.getView().getFormShowParameter().getCustomParam("bizapplytype");
        showParameter.setCustomParam("queryentityid", queryentityid);
        showParameter.setCustomParam("bizapplytype", bizapplytype);

        // The form is shown through the parent view because this dialog closes right after, and
        // the new tab must outlive it.
        this.getView().getParentView().showForm(showParameter);
        // Sends the parent's pending actions to the client so the show request queued on the
        // parent is carried out.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, so click sees this key unless the base class adds others.
        this.addClickListeners(new String[] { BTNOK });
    }
}
