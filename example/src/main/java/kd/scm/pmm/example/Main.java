/*
 * Saves a supplier, two orgs and a protocol covering both orgs, then audits it and prints its
 * protocol status and the supplier's mall status. Next it saves a product pool for that protocol
 * limited to the first org and opens the org-scope form for the pool. On the form it adds the
 * second org as a new row, runs confirm, and prints the pool's sale status as stored afterwards.
 */
package kd.scm.pmm.example;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Does the platform's part: starts the stand-in host with the project's metadata, stores a few
 * records, opens a form and acts on it, runs an operation, and prints what came back.
 */
public class Main {
	public static void main(String[] args) {
		DynamicObject supplier = save("bd_supplier", "name", "Supplier A", "mallstatus", "A");
		DynamicObject org1 = save("bos_org", "name", "Org 1");
		DynamicObject org2 = save("bos_org", "name", "Org 2");
		// The effective date is 86,400,000 ms, one day, before now, and no invalid date is set.
		DynamicObject protocol = BusinessDataServiceHelper.newDynamicObject("pmm_protocol");
		set(protocol, "billno", "P-001", "partyb", supplier, "prosource", "1", "purmode", "2",
				"effectdate", new Date(System.currentTimeMillis() - 86_400_000L));
		set(protocol.getDynamicObjectCollection("entryentity").addNew(), "orgname", org1);
		set(protocol.getDynamicObjectCollection("entryentity").addNew(), "orgname", org2);
		// The protocol must be saved before the audit, because the operation gets only its id and
		// works on the stored record.
		SaveServiceHelper.save(new DynamicObject[]{protocol});

		OperationResult audit = OperationServiceHelper.executeOperate("audit", "pmm_protocol",
				new Object[]{protocol.getPkValue()}, OperateOption.create());
		// Read from the store because the audit changed the stored record, not the local object.
		DynamicObject audited = Store.find("pmm_protocol", protocol.getPkValue());
		System.out.println("audit pmm_protocol P-001: success=" + audit.isSuccess() + ", protocolstatus="
				+ audited.getString("protocolstatus") + ", supplier mallstatus="
				+ Store.find("bd_supplier", supplier.getPkValue()).getString("mallstatus"));

		// The pool refers to a goods record saved inline and to the audited protocol, and its only
		// org row is the first org.
		DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
		set(pool, "goods", save("pmm_prodmanage", "name", "Goods A"), "protocol", protocol, "mallstatus", "A");
		set(pool.getDynamicObjectCollection("entryentity").addNew(), "orgname", org1);
		SaveServiceHelper.save(new DynamicObject[]{pool});

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_orgscopesetting");
		// The form gets the pool ids as a list in a custom parameter. The cast assumes the saved
		// primary key is a Long.
		parameter.setCustomParam("prodPoolIds", Arrays.asList((Long) pool.getPkValue()));
		FormView view = FormView.open(parameter, null);
		// Prints how many org rows the form loaded and whether the isgoodvisible field can be
		// edited.
		System.out.println("org scope form opened: org rows=" + view.getModel().getEntryEntity("entryentity").size()
				+ ", isgoodvisible enabled=" + view.isEnabled("isgoodvisible"));
		// Appends an empty org row and sets the second org on it, so the form now holds both orgs
		// before confirm.
		view.getModel().setValue("orgname", org2, view.getModel().createNewEntryRow("entryentity"));
		OperationResult confirm = view.invokeOperation("confirm");
		System.out.println("confirm: success=" + confirm.isSuccess() + ", pool salestatus="
				+ Store.find("pmm_prodpool", pool.getPkValue()).getString("salestatus"));
	}

	private static DynamicObject save(String entity, Object... fieldValues) {
		// Saves right after setting the fields, so the returned record is the one the calls above
		// pass as a reference.
		DynamicObject obj = set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
		SaveServiceHelper.save(new DynamicObject[]{obj});
		return obj;
	}

	private static DynamicObject set(DynamicObject obj, Object... fieldValues) {
		// Takes alternating name and value arguments; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fieldValues.length; i += 2) {
			obj.set((String) fieldValues[i], fieldValues[i + 1]);
		}
		return obj;
	}
}
