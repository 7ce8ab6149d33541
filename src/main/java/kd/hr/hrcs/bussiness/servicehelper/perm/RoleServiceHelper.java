/*
 * Page-side helpers for role forms. They take and release data locks for a form view, read the
 * role id from the page parameters, open child forms, and check whether a permission file already
 * holds a role. A lock taken with handleLock stays tied to the view until releaseLock is called
 * for that view.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色服务
 */
public class RoleServiceHelper {
    /**
     * 为页面加数据锁；其他页面持有该锁时提示并返回false
     */
    public static boolean handleLock(String dataId, String entityKey, IFormView view, String operationKey, String lockedMessage) {
        // require returns true when this view now holds the lock.
        if (MutexHelper.require(view, entityKey, dataId, operationKey)) {
            return true;
        }
        // The tip is shown only when another page holds the lock.
        view.showTipNotification(lockedMessage);
        return false;
    }

    /**
     * 页面参数中的角色id
     */
    public static String getRoleId(IFormView view) {
        // Returns null when the page was opened without a "roleId" parameter.
        return (String) view.getFormShowParameter().getCustomParam("roleId");
    }

    /**
     * 释放页面持有的数据锁
     */
    public static void releaseLock(IFormView view) {
        MutexHelper.release(view);
    }

    /**
     * Fills the given parameter object in place and opens it from the view.
     */
    public static void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
            FormShowParameter parameter, IFormView view) {
        parameter.setFormId(formId);
        // A null params leaves the parameter's existing custom params untouched instead of
        // clearing them.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }

    /**
     * 权限档案是否已分配该角色
     */
    public static boolean checkRoleMemberExist(Long permFileId, String roleId) {
        // Both conditions go into one filter, so a match needs the same permission file and the
        // same role on a single relation row.
        return new HRBaseServiceHelper("hrcs_userrolerelat").isExists(
                new QFilter("permfile", QCP.equals, permFileId).and("role", QCP.equals, roleId));
    }
}
