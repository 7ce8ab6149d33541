/*
 * Backs the page that lists and edits the members of one role: the role id and its "roleProperty"
 * come from the opener's custom params, and members appear as rows of the "memberentry" grid, each
 * pointing to an hrcs_userrolerelat record. Adding starts in beforeItemClick (disabled-role, lock
 * and permission checks), opens a permission-file list in itemClick, and finishes in
 * closedCallBack. There, already-assigned files are split off: new ones are either saved at once
 * or passed to a detail or validity form, and repeats wait for a "repeatAdd" confirmation whose
 * ids are kept in the page cache. Deleting runs inside beforeDoOperation for "deleteentry": it
 * builds log parameters from the relation records before removing them, then deletes through the
 * save service and writes the logs. After a save, delete or detail close, the client grid state is
 * stored under MEMBERENTRY_STATE before updateView. A "roleProperty" of "1" and the validity-time
 * switch decide which columns show and which add path runs.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IRoleAssignMemCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.PermFilesServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * 角色成员分配
 */
public class RoleMemberAssignNewPlugin extends HRDynamicFormBasePlugin implements IRoleAssignMemCusPlugin, Consumer<BeforeF7ViewDetailEvent> {

  private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignNewPlugin.class);

  /**
   * Key used both as the grid control key and as the entry entity key of the member rows.
   */
  private static final String MEMBERENTRY = "memberentry";

  /**
   * Page-cache key that holds the client grid state as JSON, written just before each updateView
   * that follows a save, delete or detail close.
   */
  private static final String MEMBERENTRY_STATE = "memberentryState";

  @Override
  public void initialize() {
    super.initialize();
    // Registers memberentry as a custom control, the same key that onGetControl swaps for the
    // extended grid.
    this.getView().addCustomControls(new String[]{"memberentry"});
  }

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    // Toolbar clicks on this bar reach beforeItemClick and itemClick; afterBindData hides it
    // unless viewStatus is "1".
    super.addItemClickListeners(new String[]{"advcontoolbarap"});
    BasedataEdit sourceBd = this.getControl("sourcebd");
    // This plugin is the Consumer for the source field's view-detail event, so accept handles
    // clicks on that field.
    sourceBd.addBeforeF7ViewDetailListener(this);
  }

  /**
   * Only sets a model context variable; args is not read.
   */
  public void createNewData(BizDataEventArgs args) {
    // 将角色成员的存储结果设置为按排序字段保存
    this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.TRUE);
  }

  /**
   * 实体数据绑定之前处理
   *
   * @param event
   */
  @Override
  public void beforeBindData(EventObject event) {
    super.beforeBindData(event);
    this.getView().getControl("memberentry");
  }

  @Override
  public void afterBindData(EventObject eventObject) {
    super.afterBindData(eventObject);
    // Validity-time switch: when on, the validstart/validend columns are shown and adding goes
    // through a form instead of saving at once.
    boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
    String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
    String viewStatus = (String) this.getView().getFormShowParameter().getCustomParam("viewStatus");
    // Only viewStatus "1" shows the toolbar; any other value, including a missing one, hides it.
    Boolean viewEnable = HRStringUtils.equals("1", viewStatus);
    this.getView().setVisible(viewEnable, new String[]{"advcontoolbarap"});
    // A roleProperty of "1" marks a custom role, which makes the dataproperty column visible.
    showMember(enableTime, "1".equals(customEnable));
  }

  @Override
  public void onGetControl(OnGetControlArgs args) {
    super.onGetControl(args);
    String key = args.getKey();
    // The instanceof test stops a control that has already been replaced from being wrapped again
    // on later lookups.
    if (HRStringUtils.equals(MEMBERENTRY, key)
        && !(args.getControl() instanceof RoleAssignMemberEntryGrid)) {
      // 用扩展的单据体控件替换原控件，并替换其在父容器中的位置
      EntryGrid oldEntryGrid = (EntryGrid) args.getControl();
      // The new grid copies the items, keys, model and view of the old one, so it reads and binds
      // the same entry data.
      RoleAssignMemberEntryGrid newEntryGrid = new RoleAssignMemberEntryGrid();
      newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
      newEntryGrid.setKey(oldEntryGrid.getKey());
      newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
      newEntryGrid.setModel(oldEntryGrid.getModel());
      newEntryGrid.setView(oldEntryGrid.getView());
      args.setControl(newEntryGrid);
      // Searches the whole control tree from the root; if the panel is not found, only the control
      // handed back through args changes.
      Container entryParentAp = (Container)findControl(((Container)getView().getRootControl()).getItems(), "advconchildpanelap");
      if (null != entryParentAp) {
        List<Control> subItems = entryParentAp.getItems();
        // Only direct children of the panel are searched; an index of -1 leaves the layout list
        // unchanged.
        int index = findControlIndex(subItems, MEMBERENTRY);
        if (index >= 0) {
          subItems.set(index, newEntryGrid);
        }
      }

    }
  }

  @ExcludeFromJacocoGeneratedReport
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    FormOperate operate = (FormOperate) args.getSource();
    String operateKey = operate.getOperateKey();

    if ("deleteentry".equals(operateKey)) {

      DynamicObjectCollection coll = this.getModel().getEntryEntity(MEMBERENTRY);
      EntryGrid eg = (EntryGrid) this.getControl(MEMBERENTRY);
      int[] selectRows = eg.getSelectRows();
      Map<Long, String> relationAndCustom = Maps.newHashMapWithExpectedSize(selectRows.length);
      Set<Long> permFileIds = Sets.newHashSetWithExpectedSize(selectRows.length);
      ArrayList<UserRoleAssignParam> permLogParams = Lists.newArrayListWithCapacity(16);

      //一次性查出来
      List<Long> userRoleRelateIdList = coll.stream().map(memberDy -> memberDy.getLong("userrolerelateid")).collect(Collectors.toList());
      final HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
      DynamicObject[] relateDyBeforeArr = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", QCP.in, userRoleRelateIdList)});
      // Grouping by primary key gives at most one record per list, so get(0) below picks that
      // record.
      Map<Object, List<DynamicObject>> userRelateMap = Arrays.stream(relateDyBeforeArr).collect(Collectors.groupingBy(userRelate -> userRelate.getPkValue()));
      for (int index : selectRows) {
        // An out-of-range index stops the loop, but deletion still runs below for the rows
        // collected so far.
        if (coll.size() <= index) {
          args.setCancel(true);
          break;
        }
        DynamicObject member = coll.get(index);
        permFileIds.add(member.getLong("permfileid"));
        relationAndCustom.put(member.getLong("userrolerelateid"), member.getString("dataproperty"));
        // prepare log params before remove user role
        try {
          // If the relation record is gone, the lookup yields null and the exception is only
          // logged; the row stays in permFileIds and relationAndCustom, so it is still deleted but
          // gets no log entry.
          DynamicObject relateDyBefore = userRelateMap.get(member.getLong("userrolerelateid")).get(0);
          String customenable = relateDyBefore.getString("customenable");
          // Custom-permission assignments take their before-state from the builder; the others are
          // rebuilt here from the stored permission file, the validity dates and the current user.
          if (HRStringUtils.equals("1", customenable)) {
            // 自定义权限，记录自定义权限的差异信息
            permLogParams.add(RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(getRoleId(), member.getLong("userrolerelateid")));

          } else {
            long permFileId = relateDyBefore.getLong("permfile.id");
            Date validStart = relateDyBefore.getDate("validstart");
            Date validEnd = relateDyBefore.getDate("validend");
            UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, this.getRoleId(),
                validStart, validEnd, RequestContext.get().getCurrUserId());
            beforeParam.getAssignSource().setRelateId(member.getLong("userrolerelateid"));
            permLogParams.add(beforeParam);
            // The same object already sits in permLogParams, so the source type and scheme name
            // set here are present when the logs are written.
            RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), member.getLong("userrolerelateid"));
          }
        } catch (Exception exception) {
          LOGGER.error("RoleMemberAssignNewPlugin generate UserRoleAssignParam error", exception);
        }
      }

      // The service receives the role, the permission files and a map from relation id to the
      // row's dataproperty; on false, no logs are written and the view is not refreshed.
      boolean result = RoleMemberAssignSaveService.deleteRoleMember(this.getRoleId(), permFileIds, relationAndCustom);
      if (!result) {
        this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "RoleMemberAssignNewPlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
      } else {
        // save role member success, record log
        try {
          DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
          // All log rows go into one shared collection, and the index tells roleAssignPermLog
          // which entry it handles; savePermLogs then stores them together. A failure here is only
          // logged and does not undo the deletion.
          for (int i = 0; i < permLogParams.size(); i++) {
            UserRoleAssignParam deleteParam = permLogParams.get(i);
            AssignSource assignSource = deleteParam.getAssignSource();
            assignSource.setObType("userRoleDelete");
            assignSource.setPageSource("hrcs_rolememassign");
            RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deleteParam, null, i, dynamicObjectCollection);
          }
          //write log to ORM
          PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception exception) {
          LOGGER.error("delete rolemember error", exception);
        }

        // 保存单据体状态并刷新页面
        try {
          // The grid state is read from the client and cached before updateView, because
          // updateView reloads the grid. Errors are logged at info level only.
          IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
          AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
          this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
          getView().updateView();
        } catch (Exception exception) {
          LOGGER.info("Got error.", exception);
        }
      }

      // The standard deleteentry operation is always cancelled, because the rows were already
      // removed through the service above.
      args.setCancel(true);
    } else if ("donothing_setup".equals(operateKey)) {
      // The detail form is opened for the grid's current row, not for the selected rows.
      int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERENTRY);
      DynamicObject dy = this.getModel().getEntryRowEntity(MEMBERENTRY, rowIndex);
      //打开下一级，传递参数
      FormShowParameter fsp = new FormShowParameter();
      Long userRoleRelateId = dy.getLong("userrolerelateid");
      final HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
      // The relation may have been removed since the grid loaded; confirmCallBack then refreshes
      // the view through "relatNoExistBackId".
      if (!relateHelper.isExists(userRoleRelateId)) {
        this.getView().showMessage(
            ResManager.loadKDString("当前分配记录已取消，页面将自动刷新。", "RoleMemberAssignNewPlugin_7", "hrmp-hrcs-formplugin", new Object[0]),
            MessageTypes.Default, new ConfirmCallBackListener("relatNoExistBackId", this));
        return;
      }

      Map<String, Object> params = new HashMap<>(16);
      params.put("roleId", this.getRoleId());
      params.put("roleProperty", this.getView().getFormShowParameter().getCustomParam("roleProperty"));
      //标识从分配页面打开
      params.put("isUpdate", "1");
      params.put("relationId", userRoleRelateId);
      params.put("isforbidden", dy.get("isforbidden"));
      //设置管理权限不让设置自己
      Long userId = PermFilesServiceHelper.getUserIdByPermFile(dy.getLong("permfileid"));
      if (RequestContext.get().getCurrUserId() == userId) {
        params.put("setupMyself", "true");
      }
      //将按钮传来的参数也传递给下一级界面
      Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
      // The opener's custom params are merged last, so any of their keys that match the ones set
      // above, such as roleId or roleProperty, win.
      params.putAll(originalCustParams);
      fsp.setCustomParams(params);
      fsp.setFormId("hrcs_rolememassigndetail");
      // The page id joins role id, relation id, row create time and this page's id; for role "100"
      // and relation 55 it reads "100|55|<createtime>|<pageId>".
      String newPageId = this.getRoleId()+"|"+userRoleRelateId+"|"+dy.get("createtime")+"|"+this.getView().getPageId();
      fsp.setPageId(newPageId);
      fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      // Closing the detail form lands in closedCallBack under "assigndetail", which refreshes the
      // grid.
      fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
      this.getView().showForm(fsp);
    }
  }

  @ExcludeFromJacocoGeneratedReport
  @Override
  public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    super.confirmCallBack(messageBoxClosedEvent);
    String callBackId = messageBoxClosedEvent.getCallBackId();
    // Refreshes the view whatever button closed the "record cancelled" message.
    if (StringUtils.equals("relatNoExistBackId", callBackId)) {
      this.getView().updateView();
    } else if (StringUtils.equals("repeatAdd", callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
      //确认重复分配角色
      String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
      // Ids were cached by closedCallBack when the confirmation was shown; nothing happens if the
      // cache is empty.
      String repeatPermFileIdStr = this.getPageCache().get("repeatPermFileIds");
      if (HRStringUtils.isEmpty(repeatPermFileIdStr)) {
        return;
      }
      List<Long> repeatPermFileIds = SerializationUtils.fromJsonString(repeatPermFileIdStr, List.class);
      boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
      // Same choice as in closedCallBack: a non-custom role with the validity switch off is saved
      // at once, and anything else opens a form.
      if (!"1".equals(customEnable) && !enableTime) {
        saveRoleMem(repeatPermFileIds, "userRoleAdd");
      } else {
        showMemDetail(repeatPermFileIds, customEnable, enableTime);
      }
      MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定",
          "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
      RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true,
          "hrcs_userpermfile",
          "15NPDX/GJFOO");
    }
  }

  @ExcludeFromJacocoGeneratedReport
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    String itemKey = evt.getItemKey();
    // A disabled role blocks every toolbar item, not only add and delete.
    if (checkRoleForBidden()) {
      this.getView().showTipNotification(ResManager.loadKDString("该角色已禁用，无法修改角色。", "RoleMemberAssignNewPlugin_5", "hrmp-hrcs-formplugin", new Object[0]));
      evt.setCancel(true);
      return;
    }
    if ("add".equals(itemKey)) {

      //判断当前角色分配成员锁，检查分配成员锁。
      RoleMemberAssignServiceHelper.roleAssignMembHandleLock(this.getView());

      //判断当前角色是否有修改锁，有锁住的话不能进行分配成员操作。
      boolean roleModifyDataLock = RoleMemberAssignServiceHelper.isMutexDataLock(RoleServiceHelper.getRoleId(this.getView()), "perm_role", "modify");
      if (roleModifyDataLock) {
        this.getView().showTipNotification(ResManager.loadKDString("当前角色正在修改中，不允许分配成员。", "RoleMemberAssignNewPlugin_1", "hrmp-hrcs-formplugin", new Object[0]));
        evt.setCancel(true);
      }

      // 判断当前前用户是否有角色分配页面的操作权限,按钮层面控制
      boolean hasRight = PermissionServiceHelper.checkPermission(
          RequestContext.get().getCurrUserId(), "hrcs", "hrcs_rolequery", "80513208000000ac"
      );
      if (!hasRight) {
        this.getView().showErrorNotification(ResManager.loadKDString("您无权进行角色管理中的“分配”操作。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        evt.setCancel(true);
      }
    } else if ("delete".equals(itemKey)) {
      // 判断当前前用户是否有角色分配页面的操作权限,按钮层面控制
      boolean hasRight = PermissionServiceHelper.checkPermission(
          RequestContext.get().getCurrUserId(), "hrcs", "hrcs_rolequery", "80513208000000ac"
      );
      if (!hasRight) {
        this.getView().showErrorNotification(ResManager.loadKDString("您无权进行角色管理中的“分配”操作。", "RoleMemberAssignNewPlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
        evt.setCancel(true);
      }
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    if ("add".equals(itemKey)) {
      openPermFileF7();
    }
  }

  /**
   * 打开权限档案列表
   */
  private void openPermFileF7() {
    ListShowParameter listShowParameter = new ListShowParameter();
    String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");
    // Multi-select is enabled only when roleProperty is "0"; "1", a missing value or any other
    // value gives single select.
    listShowParameter.setMultiSelect("0".equals(customEnable));
    listShowParameter.setBillFormId("hrcs_userpermfile");
    listShowParameter.setFormId("bos_listf7");
    OpenStyle style = new OpenStyle();
    StyleCss cssValue = new StyleCss();
    cssValue.setWidth("900px");
    cssValue.setHeight("600px");
    style.setInlineStyleCss(cssValue);
    style.setShowType(ShowType.Modal);
    listShowParameter.setOpenStyle(style);
    listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    listShowParameter.setLookUp(true);
    //列表弹框的标题，可设置不展示标题
    listShowParameter.setShowTitle(false);
    listShowParameter.setCaption(ResManager.loadKDString("权限档案", "RoleMemberAssignNewPlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
    listShowParameter.setCloseCallBack(new CloseCallBack(this, "permFileF7"));
    // The user's own permission files are excluded, and so are files whose user is disabled.
    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user", QCP.not_equals, RequestContext.get().getCurrUserId()));
    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("user.isforbidden", "=", "0"));
    listShowParameter.setCustomParam("roleId", this.getRoleId());
    // Extension plugins get the list parameter after the standard filters; the org filter below is
    // added after they run.
    HRPluginProxy<IRoleAssignMemCusPlugin> proxy = new HRPluginProxy<>(this,
        IRoleAssignMemCusPlugin.class, RoleMemberAssignNewPlugin.class.getName() + "#openPermFileF7", null);
    proxy.callAfter(plugin -> {
      plugin.customPermFileF7(listShowParameter);
      return null;
    });
    long level = HRPermServiceHelper.getUserGroupMinLevel();
    // A minimum group level of -1 or above 2 limits the list to the orgs from getUserPermFile;
    // levels 0 to 2 add no org filter.
    if (-1 == level || level > 2) {
      List<Long> userOrg = HRPermServiceHelper.getUserPermFile();
      listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", QCP.in, userOrg));
    }
    this.getView().showForm(listShowParameter);
  }

  /**
   * 回调
   *
   * @param closedCallBackEvent
   */
  @ExcludeFromJacocoGeneratedReport
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
    String customEnable = (String) this.getView().getFormShowParameter().getCustomParam("roleProperty");

    if ("permFileF7".equals(actionId)) {
      // The lock is released as soon as the list closes, including when nothing was picked and the
      // method returns below.
      RoleServiceHelper.releaseLock(getView());
      ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
      if (null == returnData) {
        return;
      }
      //使用关联分配关系表，筛出来已经分配过当前角色的权限档案。
      List<Long> permFileIds = Arrays.stream(returnData.getPrimaryKeyValues()).map(it -> (Long) it).collect(Collectors.toList());
      //筛选已经分配这个角色的权限档案
      final HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
      // Finds which of the picked files already hold this role and labels each as "user(org)";
      // when a file appears twice, the label already in the map is kept.
      QFilter relateFilter = new QFilter("role", QCP.equals, this.getRoleId()).and(new QFilter("permfile", QCP.in, returnData.getPrimaryKeyValues()));
      DynamicObjectCollection permFileColl = relateHelper.queryOriginalCollection("permfile.id,permfile.org.name,user.name", new QFilter[]{relateFilter});
      Map<Long, String> existPermFiles = permFileColl.stream().collect(Collectors.toMap(it -> it.getLong("permfile.id"),
          it -> it.getString("user.name") + "(" + it.getString("permfile.org.name") + ")", (newVal, oldVal) -> newVal));
      // This copy is taken before removeIf, so it holds the whole selection, while permFileIds
      // keeps only the files not yet assigned.
      List<Long> toAddPermFileIds = Lists.newArrayList(permFileIds.iterator());
      permFileIds.removeIf(existPermFiles::containsKey);

      // No repeats: every picked file goes straight to the save or form path.
      if (existPermFiles.size() <= 0) {
        if (!"1".equals(customEnable) && !enableTime) {
          saveRoleMem(permFileIds, "userRoleAdd");
        } else {
          showMemDetail(permFileIds, customEnable, enableTime);
        }
        MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定",
            "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
        RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true,
            "hrcs_userpermfile",
            "15NPDX/GJFOO");
      } else {
        // With picks [1,2,3] where 2 is assigned: on the direct-save path, [1,3] are saved now and
        // only [2] is cached for the confirmation. On the form path, nothing opens yet and all of
        // [1,2,3] are cached, so a Cancel adds none of them.
        if (!ObjectUtils.isEmpty(permFileIds)) {
          if (!"1".equals(customEnable) && !enableTime) {
            saveRoleMem(permFileIds, "userRoleAdd");
            toAddPermFileIds = Lists.newArrayList(existPermFiles.keySet().iterator());
          }
          MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定",
              "RoleMemberAssignNewPlugin_4", "hrmp-hrcs-formplugin");
          RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true,
              "hrcs_userpermfile",
              "15NPDX/GJFOO");
        }
        if (existPermFiles.size() > 0) {
          // The separator between names comes from a localized resource.
          String userStr = existPermFiles.values().stream().collect(Collectors.joining(ResManager.loadKDString("、", "RoleMemberAssignNewPlugin_8", "hrmp-hrcs-formplugin", new Object[0])));
          this.getView().showConfirm(ResManager.loadKDString("“%s”已分配过当前角色，确定继续分配吗？", "RoleMemberAssignNewPlugin_9", "hrmp-hrcs-formplugin", new Object[]{userStr}),
              MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
          // The ids are cached for confirmCallBack, which reads them when the user answers Yes.
          this.getPageCache().put("repeatPermFileIds", SerializationUtils.toJsonString(toAddPermFileIds));
        }
      }

    } else if ("assigndetail".equals(actionId)) {
      // Runs after the detail or validity form closes, so newly saved members and their columns
      // are shown.
      showMember(enableTime, "1".equals(customEnable));

      try {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
        this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
        getView().updateView();
      } catch (Exception exception) {
        LOGGER.info("Got error.", exception);
      }
    }
  }

  /**
   * 保存角色成员
   *
   * @param permFileIds
   */
  private void saveRoleMem(List<Long> permFileIds, String operationType) {
    Date date = new Date();
    // New members get a validity period from now until 36 months later.
    Date endDate = PermRoleUtil.dateIncreaseByMonth(date, 36);
    // The list is turned into a Long array for the service; the trailing arguments fix the source
    // id and page source of the assignment.
    RoleMemberAssignSaveService.saveRoleMember(PermRoleUtil.convertArray(Long.class, permFileIds.toArray()), getRoleId(), date, endDate,
            operationType, 0L, "hrcs_rolememassign");
    // Both columns are hidden here; in this class saveRoleMem is only reached when the role is not
    // custom and the validity switch is off.
    showMember(false, false);

    try {
      IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
      AbstractGrid.GridState entryState = proxy.getEntryState(MEMBERENTRY);
      this.getView().getPageCache().put(MEMBERENTRY_STATE, SerializationUtils.toJsonString(entryState.getState()));
      getView().updateView();
    } catch (Exception exception) {
      LOGGER.info("Got error.", exception);
    }
  }

  /**
   * 打开分配详情界面
   *
   * @param permFileIds
   * @param customEnable
   * @param enableTime
   */
  @ExcludeFromJacocoGeneratedReport
  private void showMemDetail(List<Long> permFileIds, String customEnable, boolean enableTime) {
    Map<String, Object> params = new HashMap<>(16);
    params.put("roleId", this.getRoleId());
    params.put("roleProperty", customEnable);
    params.put("permFileIds", permFileIds);
    FormShowParameter fsp = new FormShowParameter();
    Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
    // Closing either form returns to closedCallBack as "assigndetail".
    fsp.setCloseCallBack(new CloseCallBack(this, "assigndetail"));
    params.putAll(originalCustParams);
    fsp.setCustomParams(params);
    // Only a non-custom role with the validity switch on gets the batch validity form; a custom
    // role always gets the detail form, whatever the switch says.
    if (!"1".equals(customEnable) && enableTime) {
      fsp.setFormId("hrcs_batchsetvalidity");
    } else {
      fsp.setFormId("hrcs_rolememassigndetail");
    }
    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(fsp);
  }


  /**
   * 回显角色成员
   */
  private void showMember(boolean enableTime, boolean custom) {
    String roleId = getRoleId();
    // Without a role id, column visibility is left as it is.
    if (HRStringUtils.isEmpty(roleId)) {
      return;
    }

    if (!enableTime) {
      this.getView().setVisible(Boolean.FALSE, new String[]{"validstart", "validend"});
    } else {
      this.getView().setVisible(Boolean.TRUE, new String[]{"validstart", "validend"});
    }
    if (!custom) {
      this.getView().setVisible(Boolean.FALSE, new String[]{"dataproperty"});

    } else {
      this.getView().setVisible(Boolean.TRUE, new String[]{"dataproperty"});
    }

    LOGGER.info("End show role member.");
  }

  /**
   * 获取父页面的角色id
   *
   * @return
   */
  private String getRoleId() {
    return (String) this.getView().getFormShowParameter().getCustomParam("roleId");
  }

  private boolean checkRoleForBidden() {
    String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
    final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
    // True only when a role with this id exists and its enable flag is "0"; a missing role counts
    // as not disabled.
    return roleHelper.isExists(new QFilter("id", QCP.equals, roleId).and(new QFilter("enable", QCP.equals, "0")));
  }

  /**
   * <p>
   * 递归查找特定key的控件。 如果存在同key，则取第一个找到的。
   * </p>
   *
   * @param controls 控件列表
   * @param key      特点key值
   * @return 控件 or null
   */
  public static Control findControl(List<Control> controls, String key) {
    // Depth-first search: a control whose own key matches is returned before its children are
    // searched.
    for (Control control : controls) {
      String target = control.getKey();
      if (StringUtils.equals(target, key)) {
        return control;
      }
      // 如果有子项，需要递归寻找
      if (control instanceof Container) {
        Control subResult = findControl(((Container) control).getItems(), key);
        if (subResult != null) {
          return subResult;
        }
      }
    }
    return null;
  }

  /**
   * Checks direct children only and returns the first match, or -1 when there is none.
   */
  public static int findControlIndex(List<Control> controls, String key) {
    int index = -1;
    for (int i = 0; i < controls.size(); i++) {
      String target = controls.get(i).getKey();
      if (StringUtils.equals(target, key)) {
        index = i;
        break;
      }
    }

    return index;
  }

  /*
  点击来源基础资料时，取消默认查看并打开对应实体的详情页面
   */
  @Override
  public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
    // The row key is used as the row index when the field value is read.
    int rowKey = beforeF7ViewDetailEvent.getRowKey();
    // The default view is cancelled before the null check, so an empty cell opens nothing.
    beforeF7ViewDetailEvent.setCancel(true);
    BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
    Object pkObject = this.getViewDetailPkId(rowKey, source);
    if (pkObject == null) {
      return;
    }

    //得到当前实体的名称
    String sourceEntity = this.getViewDetailEntity(rowKey, source);
    BaseShowParameter parameter = new BaseShowParameter();
    parameter.setFormId(sourceEntity);

    /*
      如果是权限的初始化记录则设置传入类型。
     */
    if(HRStringUtils.equals(sourceEntity, "hrcs_perminitrecord")) {
      parameter.getCustomParams().put("recordId", pkObject.toString());
      parameter.getCustomParams().put("inittype", "userrole");
    }else if (HRStringUtils.equals(sourceEntity, "hrcs_dynascheme")) {
      //说明打开的是 动态方案
      parameter.getCustomParams().put("hyperEnter", "1");
    }

    parameter.setPkId(pkObject);
    // Both form status and bill status are set to view, so the opened record cannot be edited from
    // here.
    parameter.setStatus(OperationStatus.VIEW);
    parameter.setBillStatus(BillOperationStatus.VIEW);
    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    this.getView().showForm(parameter);
  }

  /**
   * Reads the clicked row's base-data value and returns its primary key, or null when the cell is
   * empty.
   */
  private Object getViewDetailPkId(int rowIndex, BasedataEdit source) {
    IDataModel model = source.getView().getService(IDataModel.class);
    IDataEntityProperty property = source.getProperty();
    DynamicObject baseObject = (DynamicObject) model.getValue(property.getName(), rowIndex);
    return baseObject == null ? null : baseObject.getPkValue();
  }

  /**
   * The cast to ItemClassProp means this works only when the source field is an item-class field.
   */
  private String getViewDetailEntity(int rowIndex, BasedataEdit source) {
    IDataModel model = source.getView().getService(IDataModel.class);
    IDataEntityProperty property = source.getProperty();
    // The entity id is read from the item-class type property of the clicked row.
    return (String) model.getValue(((ItemClassProp) property).getTypePropName(), rowIndex);
  }


}
