/*
 * Static helpers shared by the form tests: build records, store them through SaveServiceHelper,
 * read them back from the Store, open forms on stored bills and list the ids an F7 offers. The
 * builders return the object they were given, so obj, row and save nest into one expression, with
 * the innermost row call adding its row first.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds records for the form tests. */
final class Seed {
	static DynamicObject obj(String entity, Object... fieldValues) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
	}

	/**
	 * Takes alternating field names and values; an odd-length list throws
	 * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
	 */
	static DynamicObject set(DynamicObject obj, Object... fieldValues) {
		for (int i = 0; i < fieldValues.length; i += 2) {
			obj.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return obj;
	}

	/**
	 * Adds one row to the named entry and returns the parent rather than the row, so calls can
	 * wrap each other.
	 */
	static DynamicObject row(DynamicObject obj, String entry, Object... fieldValues) {
		set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
		return obj;
	}

	static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[]{obj});
		return obj;
	}

	/**
	 * Looks the record up by entity name and key, so a test sees what was stored rather than the
	 * object it holds.
	 */
	static DynamicObject stored(DynamicObject obj) {
		return Store.find(obj.getDynamicObjectType().getName(), obj.getPkValue());
	}

	static Date day(int days) {
		// The L suffix makes the product long, so large day counts do not overflow int; negative
		// days give past times at the current time of day.
		return new Date(System.currentTimeMillis() + days * 86_400_000L);
	}

	/** Opens a form on a stored bill. */
	static FormView open(String formId, DynamicObject bill) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		// The key makes the form load that bill; no parent view is passed.
		parameter.setPkId(bill.getPkValue());
		return FormView.open(parameter, null);
	}

	/** The ids an F7 list offers: its entity's records that pass all its filters. */
	static List<Object> offered(ListShowParameter list) {
		// Copied so that adding the main filter below leaves the list parameter's own filter list
		// untouched.
		List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
		filters.add(list.getListFilterParameter().getFilter());
		List<Object> ids = new ArrayList<>();
		QueryServiceHelper.query(list.getBillFormId(), "id", filters.toArray(new QFilter[0])).forEach(row -> ids.add(row.get("id")));
		return ids;
	}

	/** Waits for work the form started on another thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms up to 500 times, about five seconds, and returns silently on timeout,
		// so the caller must still check the condition.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}
}
