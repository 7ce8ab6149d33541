package kd.bos.mvc.form;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.Store;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in of the platform's form view. A form is opened from its metadata (fields, entries,
 * plug-ins; "controls" gives the kind of non-field controls, or [kind, bound operation] for a button,
 * "operations" the type of operations).
 * The view records what a person would see: notifications, messages, confirms, forms shown, data
 * returned to the parent, downloads, closing, and the states of its controls.
 */
public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();
    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();
    private final String pageId;
    private final FormShowParameter showParameter;
    private final JSONObject meta;
    private final IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, AbstractGrid.GridState> gridStates = new LinkedHashMap<>();
    private final List<Object> records = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private AbstractFormDataModel model;
    private boolean closed;

    private FormView(FormShowParameter showParameter, IFormView parentView) {
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : "page" + PAGES.incrementAndGet();
        JSONObject found = EntityMetadataCache.readMeta(showParameter.getFormId());
        this.meta = found == null ? new JSONObject() : found;
    }

    /** Opens the form as the platform does: plug-ins made from the metadata, then the opening events in order. */
    public static FormView open(FormShowParameter showParameter, IFormView parentView) {
        FormView view = new FormView(showParameter, parentView);
        OPEN.put(view.pageId, view);
        MainEntityType type = EntityMetadataCache.find(showParameter.getFormId());
        if (type == null) {
            type = new MainEntityType(showParameter.getFormId());
        }
        for (String plugin : type.getPlugins()) {
            try {
                AbstractFormPlugin instance = (AbstractFormPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance();
                instance.setView(view);
                view.plugins.add(instance);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + plugin + " cannot be made", e);
            }
        }
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, type);
        view.fire(p -> p.getEntityType(typeArgs));
        view.model = new AbstractFormDataModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type,
                args -> view.fire(p -> p.propertyChanged(args)));
        view.fire(p -> p.registerListener(event));
        LoadCustomControlMetasArgs metaArgs = new LoadCustomControlMetasArgs(showParameter);
        view.fire(p -> p.loadCustomControlMetas(metaArgs));
        metaArgs.getItems().forEach(item -> view.controlState(String.valueOf(item.get("id"))).put("columns", item.get("columns")));
        BizDataEventArgs dataArgs = new BizDataEventArgs(view);
        view.fire(p -> p.createNewData(dataArgs));
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject stored = pkId == null ? null : Store.loadOne(view.model.getDataEntityType().getName(), pkId);
        if (stored != null) {
            view.model.createNewData(stored);
        }
        view.fire(stored != null ? p -> p.afterLoadData(event) : p -> p.afterCreateNewData(event));
        view.bind(event);
        return view;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public static void closeAll() {
        OPEN.clear();
    }

    /** Adds what a person would see, in order. */
    public void record(String kind, Object value, Object... more) {
        JSONObject item = new JSONObject(true);
        item.put(kind, value);
        for (int i = 0; i + 1 < more.length; i += 2) {
            if (more[i + 1] != null) {
                item.put(more[i].toString(), more[i + 1]);
            }
        }
        records.add(item);
    }

    /** What was recorded since the last call. */
    public List<Object> takeRecords() {
        List<Object> taken = new ArrayList<>(records);
        records.clear();
        return taken;
    }

    public Map<String, Object> controlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public Map<String, Map<String, Object>> getControlStates() {
        return controlStates;
    }

    public List<FormShowParameter> getShown() {
        return shown;
    }

    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            fire(p -> p.onGetControl(args));
            control = args.getControl();
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        JSONObject kinds = meta.getJSONObject("controls");
        Object design = kinds == null ? null : kinds.get(key);
        String kind = design instanceof JSONArray ? ((JSONArray) design).getString(0) : (String) design;
        if (kind != null) {
            for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container."}) {
                try {
                    Control control = (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
                    if (control instanceof FieldEdit) {
                        ((FieldEdit) control).setProperty(findProperty(key));
                    }
                    if (control instanceof Button && design instanceof JSONArray) {
                        ((Button) control).setOperationKey(((JSONArray) design).getString(1));
                    }
                    return control;
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
            throw new IllegalStateException("unknown control kind " + kind);
        }
        IDataEntityProperty prop = findProperty(key);
        if (prop instanceof EntryProp) {
            return new EntryGrid();
        }
        if (prop != null) {
            FieldEdit edit = prop instanceof BasedataProp ? new BasedataEdit() : new TextEdit();
            edit.setProperty(prop);
            return edit;
        }
        return new Control();
    }

    private IDataEntityProperty findProperty(String key) {
        MainEntityType type = model.getDataEntityType();
        IDataEntityProperty prop = type.getProperties().get(key);
        for (IDataEntityProperty entry : type.getProperties()) {
            if (prop == null && entry instanceof EntryProp) {
                prop = ((EntryProp) entry).getItemType().getProperties().get(key);
            }
        }
        return prop;
    }

    @Override
    public Control getRootControl() {
        Container root = new Container();
        root.setKey(showParameter.getFormId());
        root.setView(this);
        return root;
    }

    /** Plug-ins get onGetControl for every key here, so a custom control needs no registration. */
    @Override
    public void addCustomControls(String... keys) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IDataModel.class) {
            return (T) model;
        }
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    record("action", action, "param", param);
                }

                @Override
                public AbstractGrid.GridState getEntryState(String key) {
                    return gridStates.computeIfAbsent(key, k -> new AbstractGrid.GridState());
                }
            };
        }
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + PAGES.incrementAndGet());
        }
        shown.add(parameter);
        record("showForm", parameter.getFormId(), "params", parameter.getCustomParams().isEmpty() ? null : parameter.getCustomParams(),
                "showType", parameter.getOpenStyle().getShowType(), "caption", parameter.getCaption(),
                "closeCallBack", parameter.getCloseCallBack() == null ? null : parameter.getCloseCallBack().getActionId(),
                "status", parameter.getStatus(), "details", kd.bos.stub.Forms.describe(parameter));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        confirms.add(listener);
        record("message", message, "callBackId", listener == null ? null : listener.getCallBackId());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(listener);
        record("confirm", message, "callBackId", listener == null ? null : listener.getCallBackId(), "options", options);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controlState(key).put("enabled", enable);
        }
    }

    /** An entry field's state in one row, shown as "key#row". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            controlState(key + "#" + row).put("enabled", enable);
        }
    }

    @Override
    public void updateView() {
        bind(new EventObject(this));
    }

    /** Binds the data: beforeBindData, then each control made so far binds, then afterBindData. */
    private void bind(EventObject event) {
        fire(p -> p.beforeBindData(event));
        new ArrayList<>(controls.values()).forEach(Control::bindData);
        fire(p -> p.afterBindData(event));
    }

    /**
     * Refreshes nothing in this stub, whereas the platform's view sends that control's current
     * value to the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only recorded here, so no parent plug-in receives the data; on the platform it reaches the
     * parent's closedCallBack as the return data once this view closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        record("returnData", data);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            record("close", true);
            fire(p -> p.pageRelease(new EventObject(this)));
            OPEN.remove(pageId);
        }
    }

    /** A close as a person makes it: beforeClosed, then the view closes. */
    public void closeByUser() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(event));
        close();
    }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's pending client
     * actions along with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void download(String url) {
        Path file = TempFileCache.pathOf(url);
        record("download", url, "file", file == null ? null : file.toString());
    }

    @Override
    public void createControlIndex(List<Control> controls) {
        for (Control control : controls) {
            control.setView(this);
            this.controls.put(control.getKey(), control);
        }
    }

    /** The platform's check of required fields on save: the message for the first blank one, or null. */
    private static String blankRequired(DynamicObject data, String row) {
        for (IDataEntityProperty prop : data.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                for (int i = 0; i < rows.size(); i++) {
                    String blank = blankRequired(rows.get(i), "第" + (i + 1) + "行");
                    if (blank != null) {
                        return blank;
                    }
                }
            } else if (((DynamicProperty) prop).isMustInput() && StringUtils.isBlank(Objects.toString(Store.plain(data.get(prop.getName())), ""))) {
                return row + "“" + prop.getDisplayName() + "”不能为空。";
            }
        }
        return null;
    }

    /** The views open now. */
    public static List<FormView> getOpenViews() {
        return new ArrayList<>(OPEN.values());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * An operation as the platform runs it: beforeDoOperation; unless cancelled, the platform's own
     * part of its type (save, which refuses blank required fields, delete, deleteentry, close,
     * donothing); then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(operateKey);
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec != null ? spec.toString()
                : operateKey.equals("save") || operateKey.equals("delete") || operateKey.equals("deleteentry") ? operateKey : "donothing";
        FormOperate operate = "save".equals(type) ? new Save() : "donothing".equals(type) ? new Donothing() : new FormOperate();
        operate.setOperateKey(operateKey);
        operate.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("operation", operateKey, "cancelled", true);
            return null;
        }
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        String blank = "save".equals(type) ? blankRequired(data, "") : null;
        if (blank != null) {
            showErrorNotification(blank);
            result.setSuccess(false);
        } else if ("save".equals(type)) {
            result.getSuccessPkIds().add(Store.save(data));
        } else if ("close".equals(type)) {
            closeByUser();
        } else if ("delete".equals(type)) {
            result.setSuccess(Store.delete(model.getDataEntityType().getName(), data.getPkValue()));
        } else if ("deleteentry".equals(type)) {
            String entry = ((JSONObject) spec).getString("entry");
            int[] rows = this.<EntryGrid>getControl(entry).getSelectRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
        }
        record("operation", operateKey, "success", result.isSuccess());
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
        return result;
    }
}
