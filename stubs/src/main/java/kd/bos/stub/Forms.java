package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** The runner's form part: opens a form (and its parent) and applies each step as the platform would. */
public final class Forms {
    private Forms() {
    }

    /**
     * Opens {"open": formId, "params": {...}, "pkId": id, "status": "VIEW"}; with "values" (an entry as a
     * list of rows) and "pageCache" set without events.
     */
    public static FormView open(JSONObject spec, FormView parent) {
        FormShowParameter parameter = spec.containsKey("pkId") ? new BillShowParameter() : new FormShowParameter();
        parameter.setFormId(spec.getString("open"));
        if (spec.containsKey("pkId")) {
            ((BillShowParameter) parameter).setPkId(spec.get("pkId"));
        }
        if (spec.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(spec.getString("status")));
        }
        JSONObject params = spec.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        // a "parent" inside the parent's spec opens a longer chain, the farthest view first
        FormView view = FormView.open(parameter, parent == null && spec.containsKey("parent") ? open(spec.getJSONObject("parent"), null) : parent);
        JSONObject values = spec.getJSONObject("values");
        if (values != null) {
            view.getModel().beginInit();
            values.forEach((key, value) -> view.getModel().setValue(key, value instanceof JSONArray
                    ? Store.fromJson(spec.getString("open"), new JSONObject(Map.of(key, value))).get(key) : value));
            view.getModel().endInit();
        }
        JSONObject cache = spec.getJSONObject("pageCache");
        if (cache != null) {
            cache.forEach((k, v) -> view.getPageCache().put(k, v == null ? null : v.toString()));
        }
        return view;
    }

    /** What a show parameter says beyond form and params: a picker's entity and filters, a bill's row. */
    public static Map<String, Object> describe(FormShowParameter parameter) {
        Map<String, Object> details = new LinkedHashMap<>();
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            details.put("billFormId", list.getBillFormId());
            details.put("filters", list.getListFilterParameter().getQFilters().toString());
        } else if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            details.put("pkId", ((BillShowParameter) parameter).getPkId());
        }
        return details.isEmpty() ? null : details;
    }

    /** Applies one step to the open form. */
    public static void step(FormView view, JSONObject step) {
        if (step.containsKey("set")) {
            view.getModel().setValue(step.getString("set"), step.get("value"), step.getIntValue("row"));
        } else if (step.containsKey("click")) {
            view.getControl(step.getString("click")).click();
        } else if (step.containsKey("item")) {
            String[] path = step.getString("item").split("/");
            Toolbar toolbar = view.getControl(path[0]);
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, path[1], step.getString("operation"));
            for (ItemClickListener listener : toolbar.getItemListeners()) {
                listener.beforeItemClick(before);
            }
            if (!before.isCancel()) {
                for (ItemClickListener listener : toolbar.getItemListeners()) {
                    listener.itemClick(new ItemClickEvent(toolbar, path[1], step.getString("operation")));
                }
                if (step.containsKey("operation")) {
                    view.invokeOperation(step.getString("operation"));
                }
            }
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("select")) {
            int[] rows = step.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            view.<EntryGrid>getControl(step.getString("select")).selectRows(rows);
            view.getModel().setEntryCurrentRowIndex(step.getString("select"), rows.length > 0 ? rows[0] : -1);
        } else if (step.containsKey("hyperlink")) {
            String[] path = step.getString("hyperlink").split("\\.");
            EntryGrid grid = view.getControl(path[0]);
            view.getModel().setEntryCurrentRowIndex(path[0], step.getIntValue("row"));
            for (HyperLinkClickListener listener : grid.getHyperLinkListeners()) {
                listener.hyperLinkClick(new HyperLinkClickEvent(grid, path[1], step.getIntValue("row")));
            }
        } else if (step.containsKey("f7")) {
            f7(view, step.getString("f7"), step.getIntValue("row"));
        } else if (step.containsKey("f7detail")) {
            f7Detail(view, step.getString("f7detail"), step.getIntValue("row"));
        } else if (step.containsKey("closeChild")) {
            closeChild(view, step.getString("closeChild"), step.get("returnData"));
        } else if (step.containsKey("answer")) {
            answer(view, step.getString("answer"), MessageBoxResult.valueOf(step.getString("result")));
        } else if (step.containsKey("runDuePlans")) {
            Object time = step.get("runDuePlans");
            Scheduler.runDue(time instanceof String ? com.alibaba.fastjson.util.TypeUtils.castToDate(time) : new java.util.Date());
        } else if (step.containsKey("upload")) {
            upload(view, step.getString("upload"), Paths.get(step.getString("file")));
        } else if (step.containsKey("close")) {
            view.closeByUser();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** An upload as the platform makes it: the file goes into the temp file cache and the field gets its URL. */
    private static void upload(FormView view, String field, Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            view.getModel().setValue(field, CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(file.getFileName().toString(), in, 7200));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void f7(FormView view, String field, int row) {
        BasedataEdit edit = view.getControl(field);
        ListShowParameter picker = (ListShowParameter) kd.bos.form.ShowFormHelper.createShowListForm(
                ((BasedataProp) edit.getProperty()).getBaseEntityId(), false, 0, true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, picker, row);
        for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
            listener.beforeF7Select(event);
        }
        event.getCustomQFilters().forEach(picker.getListFilterParameter().getQFilters()::add);
        view.showForm(picker);
    }

    private static void f7Detail(FormView view, String field, int row) {
        BasedataEdit edit = view.getControl(field);
        String entry = ((AbstractFormDataModel) view.getModel()).entryOf(field);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        Object value = view.getModel().getValue(field, row);
        Object pk = value instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, pk, row);
        for (BeforeF7ViewDetailListener listener : edit.getViewDetailListeners()) {
            listener.beforeF7ViewDetail(event);
        }
        if (!event.isCancel() && edit.getProperty() instanceof BasedataProp) {
            BillShowParameter detail = new BillShowParameter();
            detail.setFormId(((BasedataProp) edit.getProperty()).getBaseEntityId());
            detail.setPkId(pk);
            detail.setStatus(OperationStatus.VIEW);
            view.showForm(detail);
        }
    }

    private static void closeChild(FormView view, String actionId, Object returnData) {
        if (returnData instanceof JSONObject && ((JSONObject) returnData).containsKey("pks")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : (JSONArray) ((JSONObject) returnData).get("pks")) {
                rows.add(new ListSelectedRow(pk));
            }
            returnData = rows;
        }
        for (FormShowParameter shown : view.getShown()) {
            CloseCallBack callBack = shown.getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                ClosedCallBackEvent event = new ClosedCallBackEvent(view, actionId, returnData);
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    if (plugin == callBack.getPlugin()) {
                        plugin.closedCallBack(event);
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no form shown with close callback " + actionId);
    }

    private static void answer(FormView view, String callBackId, MessageBoxResult result) {
        for (ConfirmCallBackListener listener : view.getConfirms()) {
            if (listener != null && callBackId.equals(listener.getCallBackId())) {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, callBackId, result);
                if (listener.getPlugin() instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
                } else {
                    view.fire(p -> p.confirmCallBack(event));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no confirm with callback " + callBackId);
    }

    /** The view's part of a snapshot: what it recorded in the step, its controls' states, its model. */
    public static void describe(FormView view, String name, JSONObject snapshot) {
        JSONObject part = new JSONObject(true);
        part.put("form", view.getEntityId());
        Collection<Object> records = view.takeRecords();
        if (!records.isEmpty()) {
            part.put("shows", records);
        }
        if (!view.getControlStates().isEmpty()) {
            Map<String, Object> controls = new LinkedHashMap<>();
            view.getControlStates().forEach((key, state) -> controls.put(key, new LinkedHashMap<>(state)));
            part.put("controls", controls);
        }
        JSONObject model = Store.toJson(view.getModel().getDataEntity());
        model.values().removeIf(v -> v == null || "".equals(v) || (v instanceof Collection && ((Collection<?>) v).isEmpty()));
        part.put("model", model);
        if (view.getModel().getDataChanged()) {
            part.put("dataChanged", true);
        }
        snapshot.put(name, part);
    }
}
