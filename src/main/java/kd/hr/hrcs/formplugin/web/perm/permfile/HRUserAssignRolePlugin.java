/*
 * Shows one permission file's user (picture, name, number, forbidden flag, group, business unit,
 * main department) and the roles assigned to that file, and lets the operator add, remove and open
 * those assignments. The file id comes from the form's custom parameters, and every lookup goes
 * through getPermFileId. Adding runs the assign operation, then showRoleF7 opens a role picker,
 * then closedCallBack takes a role lock, checks for an existing assignment (confirmed in
 * confirmCallBack) and either saves directly or opens the detail form. Removal runs deleteentry
 * and then delRoleData, which deletes and then writes permission logs. The page cache carries the
 * forbidden flag and the pending repeated role id between events, and closing a child form
 * rebuilds the grid through refresh.
 */
package kd.hr.hrcs.formplugin.web.perm.permfile;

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
import java.util.Objects;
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.extpoint.permission.role.IMemAssignRoleCusPlugin;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hrcs.bussiness.service.perm.RoleService;
import kd.hr.hrcs.bussiness.service.perm.common.RoleAssignParamBuilder;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.HRRolePermHelper;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;

/**
 * @description:用户分配角色 界面插件
 */
public class HRUserAssignRolePlugin extends HRDynamicFormBasePlugin implements IMemAssignRoleCusPlugin, Consumer<BeforeF7ViewDetailEvent> {

    private static final Log LOGGER = LogFactory.getLog(HRUserAssignRolePlugin.class);
    /**
     * Key of the role entry; the same string names both the model entry and the EntryGrid control,
     * so it serves getEntryEntity, getEntryRowEntity and getControl alike.
     */
    private static final String ROLE_LIST_ENTRY = "rolelist";

    /**
     * Loads the permission file once and fills the header before the role grid. The forbidden flag
     * is stored in the page cache as the text "true" or "false", because beforeDoOperation reads
     * it back from there instead of reloading the file. When the file has no group, the group
     * panel and its label are hidden rather than showing an empty field.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        Long permFileId = this.getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        this.getModel().setValue("picturefield", permFile.get("user.picturefield"));
        Label lblName = this.getView().getControl("lblname");
        lblName.setText(permFile.getString("user.name"));
        Label lblNumber = this.getView().getControl("lblnumber");
        lblNumber.setText(permFile.getString("user.number"));
        Label lblIsForbidden = this.getView().getControl("isforbidden");
        boolean isForbidden = permFile.getBoolean("user.isforbidden");
        this.getPageCache().put("isForbidden", String.valueOf(isForbidden));
        lblIsForbidden.setText(isForbidden ? ResManager.loadKDString("是", "HRUserAssignRolePlugin_1", "hrmp-hrcs-formplugin", new Object[0]) : ResManager.loadKDString("否", "HRUserAssignRolePlugin_4", "hrmp-hrcs-formplugin", new Object[0]));
        DynamicObject group = RoleMemberAssignServiceHelper.getGrpByPermFile(permFileId);
        if (Objects.nonNull(group)) {
            this.getModel().setValue("permfilegrp", group.getLong("permfilegrp.id"));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexgroup", "labelap2"});
        }

        this.getModel().setValue("hrbu", permFile.get("org.id"));
        this.getModel().setValue("maindep", RoleMemberAssignServiceHelper.getMainDepIdByUser(permFile.getLong("user.id")));
        this.fillRoleList();
        // Called here only to show the tip as soon as the page opens when the user is forbidden or
        // the file is disabled; the returned flag is not used on this path.
        this.checkRoleForBidden();
    }

    /**
     * Routes toolbar clicks to beforeItemClick, grid hyperlinks to the listener built by
     * getHyperClickListener, and the sourcebd field's view-detail event to accept, which this
     * class provides as a Consumer.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Toolbar roletoolbar = (Toolbar) this.getView().getControl("roletoolbar");
        roletoolbar.addItemClickListener(this);
        EntryGrid roleList = this.getControl("rolelist");
        roleList.addHyperClickListener(getHyperClickListener());
        BasedataEdit sourceBd = this.getControl("sourcebd");
        sourceBd.addBeforeF7ViewDetailListener(this);
    }

    /**
     * Only the add and delete buttons are guarded. The file state is checked first, then the
     * current user's permission on the permission-file query app. Either check cancels the click,
     * so the matching operation never reaches beforeDoOperation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baradd".equals(itemKey) || "bardel".equals(itemKey)) {
            // The state check comes first, so a forbidden user sees only the state tip and the
            // permission check is not run.
            if (this.checkRoleForBidden()) {
                evt.setCancel(true);
                return;
            }

            boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "hrcs", "hrcs_permfilequery", "80513208000000ac");
            if (!hasRight) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“用户权限档案”的“分配”权限，请联系管理员。", "HRUserAssignRolePlugin_9", "hrmp-hrcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 检查角色是否可添加
     */
    private boolean checkRoleForBidden() {
        Long permFileId = this.getPermFileId();
        DynamicObject permFile = RoleMemberAssignServiceHelper.getPermFileById(permFileId);
        if (permFile.getBoolean("user.isforbidden") || HRStringUtils.equals(permFile.getString("permfileenable"), "0")) {
            this.getView().showTipNotification(ResManager.loadKDString("该用户为禁用状态或权限档案为失效状态，不允许分配角色。", "RoleFuntionAssignEdit_27", "hrmp-hrcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Only clicks on the roleid column do anything. The role page's id is recorded in the session
     * when its tab is opened, so a later click on the same role from this page activates that tab
     * instead of opening a second one.
     */
    private HyperLinkClickListener getHyperClickListener() {
        return event -> {
            String key = event.getFieldName();
            int rowIndex = event.getRowIndex();
            DynamicObject row = this.getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
            if(key.equals("roleid")){
                String roleId = row.getString("bosrole.id");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hrcs_modifyrole");
                Map<String,Object> params = new HashMap<>(16);
                params.put("roleId", roleId);

                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_role");
                // The role record is loaded only for the caption of a newly opened tab.
                DynamicObject role = serviceHelper.queryOne(roleId);
                // The key joins file id, role id and this page's id with "|", for example
                // "1001|2002|" followed by the page id, so the same role opened from another page
                // or for another file gets its own tab.
                String newPageId = getPermFileId() + "|" + roleId + "|" + getView().getPageId();
                String pageId = SessionManager.getCurrent().get(newPageId);
                if(HRStringUtils.isNotEmpty(pageId)){
                    IClientViewProxy service = getView().getService(IClientViewProxy.class);
                    service.addAction("activate",newPageId);
                }else{
                    showParameter.setCaption(role.getString("name"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParams(params);
                    showParameter.setPageId(newPageId);
                    SessionManager.getCurrent().put(newPageId,newPageId);
                    this.getView().showForm(showParameter);
                }
            }
        };
    }

    /**
     * Handles three operation keys; any other key passes through unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String isForbidden = this.getPageCache().get("isForbidden");
        switch (operateKey) {
            // The assign operation only opens the role picker, and the save happens later in
            // closedCallBack. A forbidden user is stopped here using the flag cached by
            // beforeBindData.
            case "assign":
                if (HRStringUtils.equals(isForbidden, "true")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前用户为禁用状态，不允许分配角色。", "HRUserAssignRolePlugin_8", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("option", "newrole");
                // These params carry no roleId, so showAssignForm skips its existence check and
                // goes straight to the role picker.
                showAssignForm(params);
                break;
            case "deleteentry":
                // An empty selection cancels the operation before anything is deleted.
                if (this.ifNoOneSelected()) {
                    args.setCancel(true);
                    return;
                }

                // The deletion itself runs here, before the operation proceeds; a false result
                // cancels the operation and shows an error.
                boolean result = this.delRoleData();
                if (!result) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("删除失败！", "HRUserAssignRolePlugin_0", "hrmp-hrcs-formplugin", new Object[0]));
                    return;
                }
                break;
            case "donothing_setup":
                // donothing_setup opens the detail of the current row. The relation id is checked
                // against the database first because the assignment may have been removed
                // elsewhere; in that case the message's callback reloads the view.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ROLE_LIST_ENTRY);
                DynamicObject row = this.getModel().getEntryRowEntity(ROLE_LIST_ENTRY, rowIndex);
                String roleId = row.getString("bosrole.id");
                Long userRoleRelateId = Long.valueOf(row.getString("userrolerelateid"));
                //判断分配关系是否存在，已取消分配
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                if(!relateHelper.isExists(userRoleRelateId)){
                    this.getView().showMessage(ResManager.loadKDString("当前分配记录已取消，页面将自动刷新。","RoleMemberAssignNewPlugin_7", "hrmp-hrcs-formplugin", new Object[0]), MessageTypes.Default, new ConfirmCallBackListener("relatNoExistBackId", this));
                    return;
                }

                boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
                String property = row.getString("hrrole.property");
                Map<String,Object> paramMap = new HashMap<>(16);
                Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
                // The detail form receives this form's own custom params plus the row's values;
                // the puts come after putAll, so keys such as permfileId and roleId override any
                // same-named inherited ones.
                paramMap.putAll(originalCustParams);

                paramMap.put("permfileId",getPermFileId());
                paramMap.put("property",property);
                // isUpdate and userRoleRelateId set this path apart from saveUserRole, which opens
                // the same form without them.
                paramMap.put("isUpdate","1");
                paramMap.put("enableTime",enableTime);
                paramMap.put("roleId",roleId);
                paramMap.put("isforbidden",isForbidden);
                paramMap.put("userRoleRelateId",userRoleRelateId);

                FormShowParameter fsp = new FormShowParameter();
                //设置pageID作为key
                String newPageId = getPermFileId() + "|" + roleId + "|" + row.get("createtime") + "|"
                        + this.getView().getPageId();
                fsp.setPageId(newPageId);
                // Closing the detail form returns to closedCallBack under this action id, which
                // refreshes the grid.
                fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
                fsp.setCustomParams(paramMap);
                fsp.setFormId("hrcs_userassignroledetail");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("relatNoExistBackId", callBackId)) {
            this.getView().updateView();
        } else if (StringUtils.equals("repeatAdd", callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String roleId = this.getPageCache().get("repeatRoleId");
            if (HRStringUtils.isEmpty(roleId)) {
                return;
            }
            this.saveUserRole(roleId);

            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定", "HRUserAssignRolePlugin_10", "hrmp-hrcs-formplugin");
            RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true, "hrcs_rolelist", "15NPDX/GJFOO");
        }
        // The role lock taken when the repeated role was picked is released once the user answers.
        if (StringUtils.equals("repeatAdd", callBackId)) {
            RoleServiceHelper.releaseLock(this.getView());
        }
    }

    /**
     * Collects, for the selected rows, the role ids and a map from relation id to customenable for
     * the delete call. It also builds before-state log params from the relation records as they
     * are before deletion, which is why every relation in the grid is loaded first in one query.
     */
    private boolean delRoleData() {
        boolean result;
        DynamicObjectCollection coll = this.getModel().getEntryEntity(ROLE_LIST_ENTRY);
        EntryGrid eg = (EntryGrid) this.getControl(ROLE_LIST_ENTRY);
        int[] selectedRowsIndex = eg.getSelectRows();

        Set<String> roleSet = Sets.newHashSetWithExpectedSize(selectedRowsIndex.length);
        Map<Long,String> userRoleRelateIdCustMap = Maps.newHashMapWithExpectedSize(selectedRowsIndex.length);
        ArrayList<UserRoleAssignParam> permLogParams = Lists.newArrayListWithCapacity(16);
        //查分配前的分配关系
        List<Long> userRoleRelateIdList = coll.stream().map(memberDy->memberDy.getLong("userrolerelateid")).collect(Collectors.toList());
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] relateDyBeforeArr = userRoleRelateHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", userRoleRelateIdList)});
        // Grouping by primary key gives each relation id a one-element list, so get(0) below takes
        // its record.
        Map<Object, List<DynamicObject>> userRelateMap = Arrays.stream(relateDyBeforeArr).collect(Collectors.groupingBy(userRelate -> userRelate.getPkValue()));

        for (int index : selectedRowsIndex) {
            DynamicObject member = coll.get(index);
            roleSet.add(member.getString("bosrole.id"));
            userRoleRelateIdCustMap.put(member.getLong("userrolerelateid"), member.getString("customenable"));
            // An error while building one row's log param, such as a relation missing from the
            // query, is only logged; the row is still deleted because its role and relation id
            // were collected before the try.
            try {
                //移除角色-日志
                DynamicObject relateDyBefore = userRelateMap.get(member.getLong("userrolerelateid")).get(0);
                String customenable = relateDyBefore.getString("customenable");
                // Custom-scope assignments ("1") get their before-state from
                // RoleAssignParamBuilder. Others are rebuilt from the relation's file id and
                // validity dates with customData false.
                if(HRStringUtils.equals("1", customenable)){
                    UserRoleAssignParam userRoleAssignParam = RoleAssignParamBuilder.buildBeforeUserRoleAssignParams(member.getString("bosrole.id"), member.getLong("userrolerelateid"));
                    permLogParams.add(userRoleAssignParam);
                }else{//不用自定义，要记录历史条数数+动态范围方案
                    long permFileId = relateDyBefore.getLong("permfile.id");
                    Date validStart = relateDyBefore.getDate("validstart");
                    Date validEnd = relateDyBefore.getDate("validend");
                    UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileId, member.getString("bosrole.id"), validStart, validEnd, RequestContext.get().getCurrUserId());
                    beforeParam.setCustomData(false);
                    permLogParams.add(beforeParam);
                    // This runs after the param is already in the list; the list holds the same
                    // object, so the log still sees the source type and scheme name.
                    RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(beforeParam.getAssignSource(), member.getLong("userrolerelateid"));
                }
            } catch (Exception e) {
                LOGGER.error("kd.hr.hrcs.formplugin.web.perm.permfile.HRUserAssignRolePlugin.delRoleData error", e);
            }
        }

        // One call deletes all selected roles for this file. roleSet drops repeated role ids,
        // while the map keeps one entry per relation.
        result = RoleMemberAssignSaveService.deleteMemberRole(roleSet.toArray(new String[0]), this.getPermFileId(), userRoleRelateIdCustMap);

        // Logs are written only after a successful delete, in a separate try, so a logging failure
        // never changes the returned result.
        if (!result) {
            return false;
        }
        try {
            //移除角色-日志
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            // Each param is tagged as a userRoleDelete from this page and written into the shared
            // collection with its index. All logs are saved together in one call after the loop.
            for(int i =0;i<permLogParams.size();i++){
                UserRoleAssignParam deleteParam = permLogParams.get(i);
                AssignSource assignSource = deleteParam.getAssignSource();
                assignSource.setObType("userRoleDelete");
                assignSource.setPageSource("hrcs_userassignrole");
                RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", deleteParam, null, i, dynamicObjectCollection);
            }
            PermLogServiceHelper.savePermLogs(dynamicObjectCollection);
        } catch (Exception e) {
            LOGGER.error("delRoleData error", e);
        }
        return result;
    }

    /**
     * A null roleId does nothing. Property "1" opens the edit form, whose close refreshes the
     * grid; any other property saves at once with a validity window from now to 36 months later.
     */
    private void doSaveRoleOrSkip(String roleId, String property) {
        if (Objects.isNull(roleId)) {
            return;
        }
        if ("1".equals(property)) {
            this.showDynamicForm("hrcs_userassignrole4edit", null, new CloseCallBack(this, "hrcs_userassignrole4edit"), ShowType.MainNewTabPage);
        } else {
            Date validStart = new Date();
            Date validEnd = PermRoleUtil.dateIncreaseByMonth(validStart, 36);
            RoleMemberAssignSaveService.saveUserRole(new String[]{roleId}, this.getPermFileId(), validStart, validEnd, "userRoleAdd", 0L, "hrcs_userassignrole");
        }

    }

    /**
     * The entry is cleared here because fillRoleList returns without clearing when there are no
     * relations; without this step a removed last role would stay in the grid.
     */
    private void refresh() {
        this.getModel().deleteEntryData(ROLE_LIST_ENTRY);
        this.fillRoleList();
    }

    /**
     * When a roleId is passed and the role no longer lists this file as a member, shows a
     * data-deleted error and refreshes instead of opening the picker. With no roleId, as in the
     * assign case, it goes straight to the picker.
     */
    private void showAssignForm(Map<String, Object> params){
        Long permfileId = (Long) params.get("permfileId");
        Object roleIdInParam = params.get("roleId");
        String roleId = Objects.nonNull(roleIdInParam) ? roleIdInParam.toString() : "";
        if (HRStringUtils.isNotEmpty(roleId) && !RoleServiceHelper.checkRoleMemberExist(permfileId, roleId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已删除。", "HRUserAssignRolePlugin_2", "hrmp-hrcs-formplugin", new Object[0]));
            this.refresh();
        } else {
            showRoleF7();
        }
    }

    /**
     * Opens a modal, single-select list of enabled roles that the current user may view, and
     * passes the permission file id along. Custom plugins may adjust the parameter through
     * customRoleF7 after the filter is set, but the form id, title, right flag, caption and
     * callback are set afterwards, so those settings override theirs.
     */
    private void showRoleF7(){
        String entityName = "hrcs_rolelist";
        ListShowParameter fsp = (ListShowParameter) ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setMultiSelect(false);
        Set<String> roleIds = HRRolePermHelper.queryViewableRoles(RequestContext.get().getCurrUserId());
        QFilter filter = new QFilter("perm_role.enable", "=", "1");
        fsp.getListFilterParameter().setFilter(filter.and("id", "in", roleIds));
        fsp.setCustomParam("permfileId", this.getPermFileId());
        HRPluginProxy<IMemAssignRoleCusPlugin> proxy = new HRPluginProxy(this, IMemAssignRoleCusPlugin.class, HRUserAssignRolePlugin.class.getName() + "#showRoleF7", null);
        proxy.callAfter((cusPlugin) -> {
            cusPlugin.customRoleF7(fsp);
            return null;
        });
        fsp.setFormId("hrcs_roletreelistf7");
        fsp.setShowTitle(false);
        fsp.setHasRight(true);
        fsp.setCaption(ResManager.loadKDString("请选择角色", "HRUserAssignRolePlugin_7", "hrmp-hrcs-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "showRoleF7"));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (HRStringUtils.equals(actionId, "showRoleF7")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // An empty return, where the picker closed without a choice, skips the save but still
            // writes the confirm log below.
            if (!ObjectUtils.isEmpty(returnData)) {
                String roleId = returnData.get(0).getPrimaryKeyValue().toString();
                //判断角色是否被修改
                if (!RoleServiceHelper.handleLock(roleId, "perm_role", this.getView(), "modify", ResManager.loadKDString("当前角色正在修改中，不允许分配成员。", "HRUserAssignRolePlugin_6", "hrmp-hrcs-formplugin", new Object[0]))){
                    return;
                }
                //判断分配关系是否存在
                HRBaseServiceHelper relateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
                QFilter relateFilter =new QFilter("role", "=", roleId).and("permfile", "=", getPermFileId());
                DynamicObject existRelateDy = relateHelper.queryOriginalOne("permfile.id,role.name", relateFilter);
                // An existing relation for this role and file asks for confirmation. The role id
                // goes into the page cache for confirmCallBack, and the early return leaves the
                // lock in place until the user answers there.
                if (null != existRelateDy) {
                    this.getView().showConfirm(ResManager.loadKDString("当前用户已分配过“%s”，确定继续分配吗？","HRUserAssignRolePlugin_12", "hrmp-hrcs-formplugin", new Object[]{existRelateDy.getString("role.name")}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("repeatAdd", this));
                    this.getPageCache().put("repeatRoleId", roleId);
                    return;
                }
                saveUserRole(roleId);
            }
            MultiLangEnumBridge langEnumBridge = new MultiLangEnumBridge("确定", "HRUserAssignRolePlugin_10", "hrmp-hrcs-formplugin");
            RoleService.commonWriteLogNoOpKey("confirm", langEnumBridge, true, "hrcs_rolelist", "15NPDX/GJFOO");
        } else if (HRStringUtils.equals(actionId, "hrcs_userassignrole4edit")) {
            this.refresh();
        } else if (HRStringUtils.equals(actionId, "hrcs_userassignroledetail")) {
            this.refresh();
        }

        // Reached on every other path, including the refreshes after the edit and detail forms
        // close.
        RoleServiceHelper.releaseLock(this.getView());
    }

    /**
     * Opens the detail form when validity time is enabled or the role's property is not "0",
     * passing file, role, property and the time flag. Otherwise it saves through doSaveRoleOrSkip
     * and refreshes at once. For example, property "0" with time disabled saves now, while
     * property "0" with time enabled still opens the detail form.
     */
    @ExcludeFromJacocoGeneratedReport
    private void saveUserRole(String roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        DynamicObject hrcsRole = serviceHelper.queryOne("id,property", new QFilter("id", "=", roleId));
        String property = hrcsRole.getString("property");
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (enableTime || !HRStringUtils.equals(property, "0")) {
            Map<String,Object> params = new HashMap<>(16);
            params.put("permfileId",getPermFileId());
            params.put("property",property);
            params.put("roleId",roleId);
            params.put("enableTime",enableTime);

            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParams(params);
            fsp.setCloseCallBack(new CloseCallBack(this, "hrcs_userassignroledetail"));
            fsp.setFormId("hrcs_userassignroledetail");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(fsp);
        } else {
            this.doSaveRoleOrSkip(roleId, property);
            this.refresh();
        }
    }

    /**
     * Hands a fresh FormShowParameter and this view to RoleServiceHelper.showForm, which opens the
     * form with the given params, callback and show type.
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
        ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        RoleServiceHelper.showForm(formId, params, closeCallBack, showType, fsp, this.getView());
    }

    /**
     * Returns true, after showing a tip, when no row of the role grid is selected.
     */
    private boolean ifNoOneSelected() {
        EntryGrid roleList = this.getControl(ROLE_LIST_ENTRY);
        int[] rows = roleList.getSelectRows();
        boolean result = false;
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "HRUserAssignRolePlugin_3", "hrmp-hrcs-formplugin", new Object[0]));
            result = true;
        }

        return result;
    }

    /**
     * Column visibility is set on every call, even when there are no relations.
     */
    private void fillRoleList() {
        boolean enableTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        if (!enableTime) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"validstart", "validend"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"validstart", "validend"});
        }


        List<Map<String, Object>> relations = RoleMemberAssignServiceHelper.getRelationGroupByPermFile(this.getPermFileId());
        // With no relations, any rows already in the grid stay as they are; refresh clears them
        // beforehand.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }

        this.getModel().deleteEntryData(ROLE_LIST_ENTRY);
        // Rows are created in one batch and then filled by index, in the order the service
        // returned them.
        this.getModel().batchCreateNewEntryRow(ROLE_LIST_ENTRY, relations.size());

        for(int index = 0; index < relations.size(); ++index) {
            Map<String, Object> userRole = relations.get(index);
            String roleId = userRole.get("role").toString();
            // The same role id fills three role fields; the rest of this class reads bosrole.id
            // for the role id and hrrole.property for the role's property.
            this.getModel().setValue("bosrole", roleId, index);
            this.getModel().setValue("hrrole", roleId, index);
            this.getModel().setValue("permrole", roleId, index);
            this.getModel().setValue("customenable", userRole.get("customenable"), index);

            this.getModel().setValue("userrolerelateid", userRole.get("userrolerelateid"), index);
            // Validity dates are copied only when validity time is enabled, matching the column
            // visibility set above.
            if (enableTime) {
                this.getModel().setValue("validstart", userRole.get("validstart"), index);
                this.getModel().setValue("validend", userRole.get("validend"), index);
            }

            // This converted create time is the value donothing_setup later puts into the detail
            // page id.
            this.getModel().setValue("createtime",
                        PermRoleUtil.date2LocalTime((Date)userRole.get("createtime")), index);
            this.getModel().setValue("creator", userRole.get("creator"), index);
            String sourceType = (String)userRole.get("sourcetype");
            this.getModel().setValue("sourcetype", sourceType, index);
            // Source types "3" and "4" also carry a source record. An empty object of the entity
            // named by sourcebdtype is given only the source id and set into sourcebd. accept
            // later opens that record using the same two values.
            if (HRStringUtils.equals(sourceType, "3") || HRStringUtils.equals(sourceType, "4")) {
                String sourceBdType = (String)userRole.get("sourcebdtype");
                this.getModel().setValue("sourcebdtype", sourceBdType, index);
                HRBaseServiceHelper helper = new HRBaseServiceHelper(sourceBdType);
                DynamicObject dyna = helper.generateEmptyDynamicObject();
                dyna.set("id", userRole.get("sourcebd"));
                this.getModel().setValue("sourcebd", dyna, index);
            }
        }

    }

    /**
     * Reads the id from the custom params the form was opened with; the cast expects a Long.
     */
    private Long getPermFileId() {
        return (Long)this.getView().getFormShowParameter().getCustomParams().get("permfileId");
    }

    /**
     * Releases any mutex this view still holds when the page goes away.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        MutexHelper.release(this.getView());
    }

    /**
     * Replaces the default detail view of sourcebd. It opens the referenced record read-only in a
     * new tab, using the entity held in the row's type property. Init records also get the record
     * id and inittype, and dynamic schemes get hyperEnter.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        int rowKey = beforeF7ViewDetailEvent.getRowKey();
        // The default view is cancelled before the null check, so a row with no source opens
        // nothing at all.
        beforeF7ViewDetailEvent.setCancel(true);
        BasedataEdit source = (BasedataEdit) beforeF7ViewDetailEvent.getSource();
        Object pkObject = getViewDetailPkId(rowKey, source);
        if (pkObject == null) {
            return;
        }
        String sourceEntity = getViewDetailEntity(rowKey, source);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(sourceEntity);
        if (HRStringUtils.equals(sourceEntity, "hrcs_perminitrecord")){
            parameter.getCustomParams().put("recordId", pkObject.toString());
            parameter.getCustomParams().put("inittype", "userrole");
        }else if(HRStringUtils.equals(sourceEntity, "hrcs_dynascheme")){
            parameter.getCustomParams().put("hyperEnter", "1");
        }
        parameter.setPkId(pkObject);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * Reads the field's value in the given row through the view's data model and returns that
     * record's primary key, or null when the field is empty.
     */
    private Object getViewDetailPkId(int rowIndex, BasedataEdit source) {
        IDataModel model = source.getView().getService(IDataModel.class);
        IDataEntityProperty property = source.getProperty();
        String name = property.getName();
        DynamicObject baseObject = (DynamicObject) model.getValue(name, rowIndex);
        return baseObject == null ? null : baseObject.getPkValue();
    }

    /**
     * Uses the same row index as getViewDetailPkId, so the entity and the key come from the same
     * row.
     */
    private String getViewDetailEntity(int rowIndex, BasedataEdit source) {
        IDataModel model = source.getView().getService(IDataModel.class);
        IDataEntityProperty property = source.getProperty();
        // The entity name comes from the row's type property, which holds the entity of the
        // referenced source.
        return (String) model.getValue(((ItemClassProp) property).getTypePropName(), rowIndex);
    }
}
