/*
 * Fills the role-member entry grid from the user-role relation records of the form's role,
 * replacing whatever rows the grid held before.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 角色成员列表：绑定数据时列出页面角色的分配关系，按创建时间排序
 */
public class RoleAssignMemberEntryGrid extends EntryGrid {

  @Override
  public void bindData() {
    // The column keys are positional: each addRow below supplies values in this order, so the
    // relation's customenable value lands in dataproperty and the user's forbidden flag lands in
    // isforbidden.
    TableValueSetter rows = new TableValueSetter("userrolerelateid", "user", "permfileid", "org", "validstart", "validend",
        "dataproperty", "isforbidden", "createtime", "sourcetype", "sourcebdtype", "sourcebd");
    QFilter roleFilter = new QFilter("role", QCP.equals, RoleServiceHelper.getRoleId(getView()));
    // The query is ordered by createtime, which fixes the order of the grid rows.
    for (DynamicObject relation : new HRBaseServiceHelper("hrcs_userrolerelat").query("", new QFilter[]{roleFilter}, "createtime")) {
      rows.addRow(relation.getPkValue(), relation.get("user"), relation.getLong("permfile.id"), relation.get("permfile.org"),
          relation.get("validstart"), relation.get("validend"), relation.get("customenable"), relation.getBoolean("user.isforbidden"),
          relation.get("createtime"), relation.get("sourcetype"), relation.get("sourcebdtype"), relation.get("sourcebd"));
    }
    IDataModel model = getModel();
    // Clearing the entry first keeps a repeated bind from appending a second copy of the same
    // relations.
    model.deleteEntryData(getEntryKey());
    model.batchCreateNewEntryRow(getEntryKey(), rows);
  }
}
