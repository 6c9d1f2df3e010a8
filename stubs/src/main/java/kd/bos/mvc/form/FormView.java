// Stand-in for the kd.bos platform: the form host: opens a form with its plugins, keeps what a user would see, and acts as the user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugIn;
import kd.bos.host.Metadata;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
	private final FormShowParameter parameter;
	private final IFormView parentView;
	private final String pageId = UUID.randomUUID().toString();
	private final BillModel model;
	private final JSONObject form;
	private final List<AbstractFormPlugIn> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> pageCache = new HashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<String> notifications = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private final List<String> confirms = new ArrayList<>();
	private ConfirmCallBackListener confirmListener;
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<String> urls = new ArrayList<>();
	private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

	private FormView(FormShowParameter parameter, IFormView parentView) {
		this.parameter = parameter;
		this.parentView = parentView;
		this.form = Metadata.form(parameter.getFormId());
		this.model = new BillModel(form.getString("entity"));
	}

	public static FormView open(String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		return open(parameter, null);
	}

	/** Opens the form: new data, or the stored bill of the parameter's pk; fires the events the platform fires. */
	public static FormView open(FormShowParameter parameter, IFormView parentView) {
		FormView view = new FormView(parameter, parentView);
		try {
			for (Object name : view.form.getJSONArray("plugins")) {
				AbstractFormPlugIn plugin = (AbstractFormPlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance();
				plugin.setView(view);
				view.plugins.add(plugin);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		view.model.setChangeListener(e -> view.fire(p -> p.propertyChanged(e)));
		EventObject event = new EventObject(view);
		view.fire(p -> p.registerListener(event));
		if (parameter.getPkId() != null) {
			view.model.load(parameter.getPkId());
			view.fire(p -> p.afterLoadData(event));
		} else {
			view.model.createNewData();
			view.fire(p -> p.afterCreateNewData(event));
		}
		view.fire(p -> p.afterBindData(event));
		return view;
	}

	private void fire(Consumer<AbstractFormPlugIn> event) {
		for (AbstractFormPlugIn plugin : new ArrayList<>(plugins)) {
			event.accept(plugin);
		}
	}

	@Override
	public BillModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			if (form.getJSONArray("tabs") != null && form.getJSONArray("tabs").contains(k)) {
				return new Tab(k, this);
			}
			DynamicObjectType type = model.getDataEntityType();
			DynamicObjectType owner = type.getFieldType(k) != null || type.getEntries().containsKey(k) ? type : type.findEntryOf(k);
			if (owner != null && owner.getEntries().containsKey(k)) {
				return new EntryGrid(k, this);
			}
			if (owner != null && owner.isRef(k)) {
				return new BasedataEdit(k, this);
			}
			if (owner != null && "date".equals(owner.getFieldType(k))) {
				return new DateTimeEdit(k, this);
			}
			return new Control(k, this);
		});
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return pageCache.get(key);
			}

			@Override
			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			@Override
			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IFormView getParentView() {
		return parentView;
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	/**
	 * Visibility and enabled state are only kept in maps that isVisible and isEnabled read; on the
	 * platform, they are applied to the controls the user sees.
	 */
	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String key : keys) {
			visible.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String key : keys) {
			enabled.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, int rowIndex, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + rowIndex, value);
		}
	}

	/**
	 * Notifications are only added to a list with a "tip: ", "error: " or "success: " prefix, and
	 * nothing is displayed; on the platform, these calls show the user a notification.
	 */
	@Override
	public void showTipNotification(String message) {
		notifications.add("tip: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		notifications.add("error: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		notifications.add("success: " + message);
	}

	/**
	 * The stub ignores the message type. It joins the message and content with a newline and
	 * records the result, where the platform shows a message box.
	 */
	@Override
	public void showMessage(String message, String content, MessageTypes type) {
		messages.add(content == null ? message : message + "\n" + content);
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options) {
		showConfirm(message, options, ConfirmTypes.Default, null);
	}

	/**
	 * The stub records the message, keeps only the newest listener and ignores the options and
	 * confirm type. No box appears, so the callback runs only when answerConfirm is called; on the
	 * platform, the user's answer to a shown box triggers it.
	 */
	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
		confirms.add(message);
		confirmListener = listener;
	}

	/**
	 * The parameter is only recorded. Unlike on the platform, no form opens and its plugins never
	 * run, so a close callback fires only through closeChild.
	 */
	@Override
	public void showForm(FormShowParameter shown) {
		shownForms.add(shown);
	}

	/**
	 * The url is only recorded, not opened as it would be on the platform.
	 */
	@Override
	public void openUrl(String url) {
		urls.add(url);
	}

	/**
	 * This is empty in the stub, while on the platform it refreshes the form's display on the
	 * client.
	 */
	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	/**
	 * Properties are only merged, per key, into a map that getControlMetadata reads; the platform
	 * sends them to the control on the client.
	 */
	@Override
	public void updateControlMetadata(String key, Map<String, Object> properties) {
		controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(properties);
	}

	/** Runs a form operation as a user would: beforeDoOperation, the operation unless cancelled (null then), afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		FormOperate operate = new FormOperate(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		fire(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			return null;
		}
		JSONObject operation = Metadata.operation(model.getDataEntityType().getName(), operateKey);
		String type = operation == null ? null : operation.getString("type");
		OperationResult result;
		EventObject event = new EventObject(this);
		if ("refresh".equals(type)) {
			result = new OperationResult();
			model.load(model.getPKValue());
			fire(p -> p.afterLoadData(event));
			fire(p -> p.afterBindData(event));
		} else if ("copy".equals(type)) {
			result = new OperationResult();
			model.copyData();
			fire(p -> p.afterCopyData(event));
			fire(p -> p.afterBindData(event));
		} else {
			result = OperationServiceHelper.executeOperate(operateKey, model.getDataEntityType().getName(),
					new DynamicObject[] { model.getDataEntity() }, OperateOption.create());
		}
		for (OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
			showErrorNotification(error.getMessage());
		}
		fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, result)));
		return result;
	}

	/** Clicks a toolbar item: beforeItemClick, then its operation unless cancelled. */
	public void clickItem(String itemKey, String operationKey) {
		BeforeItemClickEvent event = new BeforeItemClickEvent(this, itemKey, operationKey);
		fire(p -> p.beforeItemClick(event));
		if (!event.isCancel() && operationKey != null) {
			invokeOperation(operationKey);
		}
	}

	/** Clicks the hyperlink cell of a grid's column in a row. */
	public void clickHyperLink(String gridKey, String fieldName, int rowIndex) {
		EntryGrid grid = getControl(gridKey);
		for (HyperLinkClickListener listener : grid.getHyperLinkListeners()) {
			listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, rowIndex));
		}
	}

	/** Opens the F7 list of a basedata field: the list it would show, or null when a plugin cancels it. */
	public ListShowParameter openF7(String fieldName) {
		BasedataEdit edit = getControl(fieldName);
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		DynamicObjectType type = model.getDataEntityType();
		list.setBillFormId((model.entryOf(fieldName) == null ? type : type.findEntryOf(fieldName)).getFieldType(fieldName));
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, () -> fieldName, list);
		for (BeforeF7SelectListener listener : edit.getF7Listeners()) {
			listener.beforeF7Select(event);
		}
		if (event.isCancel()) {
			return null;
		}
		showForm(list);
		return list;
	}

	/** Answers the last confirm box: its callback hears the result. */
	public void answerConfirm(MessageBoxResult result) {
		if (confirmListener != null) {
			MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result);
			confirmListener = null;
			fire(p -> p.confirmCallBack(event));
		}
	}

	/** Closes a form this one showed, returning data to its close callback. */
	public void closeChild(FormShowParameter child, Object returnData) {
		CloseCallBack callBack = child.getCloseCallBack();
		if (callBack != null) {
			ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
			fire(p -> p.closedCallBack(event));
		}
	}

	/** Types into a basedata field: the entries found, as the field's listeners leave them. */
	public List<Object> fuzzySearch(String fieldName, List<Object> found) {
		BasedataEdit edit = getControl(fieldName);
		for (BasedataFuzzySearchListener listener : edit.getFuzzySearchListeners()) {
			listener.handleData(new BasedataFuzzySearchEvent(edit, found));
		}
		return found;
	}

	/** Views the record of a basedata field: its form is shown unless a listener cancels. */
	public void viewDetail(String fieldName) {
		BasedataEdit edit = getControl(fieldName);
		DynamicObject value = (DynamicObject) model.getValue(fieldName);
		BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(edit, value == null ? null : value.getPkValue());
		for (BeforeF7ViewDetailListener listener : edit.getViewDetailListeners()) {
			listener.beforeF7ViewDetail(event);
		}
		if (!event.isCancel()) {
			FormShowParameter detail = new FormShowParameter();
			detail.setFormId(value == null ? null : value.getDynamicObjectType().getName());
			detail.setPkId(event.getPkId());
			showForm(detail);
		}
	}

	/** Imports a bill's source data into the form: beforeImportData, the values (basedata found by the key given), afterImportData. */
	public boolean importData(Map<String, Object> sourceData) {
		BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData);
		fire(p -> p.beforeImportData(before));
		if (before.isCancel()) {
			before.getCancelMessages().forEach(this::showErrorNotification);
			return false;
		}
		importValues(model.getDataEntity(), sourceData);
		if (before.isFireAfterImportData()) {
			fire(p -> p.afterImportData(new ImportDataEventArgs(sourceData)));
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void importValues(DynamicObject target, Map<String, Object> values) {
		DynamicObjectType type = target.getDynamicObjectType();
		for (Map.Entry<String, Object> value : values.entrySet()) {
			String key = value.getKey();
			if (type.getEntries().containsKey(key)) {
				DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
				for (Object row : (List<Object>) value.getValue()) {
					importValues(rows.addNew(), (Map<String, Object>) row);
				}
			} else if (type.isRef(key) && value.getValue() instanceof Map) {
				target.set(key, findImported(type.getFieldType(key), key, (Map<String, Object>) value.getValue()));
			} else if (type.getFieldType(key) != null) {
				target.set(key, value.getValue());
			}
		}
	}

	/** The id of an imported basedata value: what the plugins find, else the first record whose search key has the value. */
	private Object findImported(String entity, String fieldKey, Map<String, Object> search) {
		Map.Entry<String, Object> by = search.entrySet().iterator().next();
		BasedataItem item = new BasedataItem(entity, fieldKey, by.getKey(), String.valueOf(by.getValue()));
		Map<BasedataItem, List<Object>> searchResult = new HashMap<>();
		searchResult.put(item, new ArrayList<>());
		fire(p -> p.queryImportBasedata(new QueryImportBasedataEventArgs(searchResult)));
		if (!searchResult.get(item).isEmpty()) {
			return searchResult.get(item).get(0);
		}
		DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter(by.getKey(), "=", by.getValue()).toArray());
		return found == null ? null : found.get("id");
	}

	public boolean isVisible(String key) {
		return visible.getOrDefault(key, true);
	}

	public boolean isEnabled(String key) {
		return enabled.getOrDefault(key, true);
	}

	public boolean isEnabled(String key, int rowIndex) {
		return enabled.getOrDefault(key + "#" + rowIndex, isEnabled(key));
	}

	public List<String> getNotifications() {
		return notifications;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getConfirms() {
		return confirms;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public List<String> getUrls() {
		return urls;
	}

	public Map<String, Object> getControlMetadata(String key) {
		return controlMetadata.get(key);
	}
}
