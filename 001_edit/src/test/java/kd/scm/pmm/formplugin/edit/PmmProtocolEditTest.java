/*
 * Drives the pmm_protocol edit form through FormView, each test starting from the same seeded
 * records. These are a company whose accounting info sets its base currency and rate table, an org
 * under it, a user in two departments, a collaborative supplier, a material and a 13 percent tax
 * rate. Tests set values through the data model as a user would. They then check the fields the
 * form fills in, which controls are enabled or visible, the notifications raised and, for save,
 * copy and import, the operation results. The request context names the seeded user and org before
 * any form opens.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.edit.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.DateUtil;

class PmmProtocolEditTest {
	private DynamicObject org;
	private DynamicObject cny;
	private DynamicObject usd;
	private DynamicObject user;
	private DynamicObject[] depts;
	private DynamicObject supplier;
	private DynamicObject material;
	private DynamicObject vat;

	@BeforeEach
	void seed() {
		// Cleared before seeding so records from an earlier test cannot reach the overlap check at
		// save or the F7 lists, which query everything stored.
		Store.clear();
		DynamicObject company = save(obj("bos_org", "name", "Company"));
		org = save(obj("bos_org", "name", "Org1", "company", company));
		cny = save(obj("bd_currency", "amtprecision", 2));
		usd = save(obj("bd_currency", "amtprecision", 2));
		// Accounting info hangs on the company, not on org, yet a new bill for org takes cny as
		// both local and bill currency and gets a rate table, so the lookup goes through org's
		// company.
		save(obj("bd_accountinginfo", "org", company, "basecurrency", cny, "exratetable", save(obj("bd_exratetable"))));
		depts = new DynamicObject[]{save(obj("bos_adminorg")), save(obj("bos_adminorg"))};
		// The nested row calls add the depts[0] row, flagged as a part-time job, before the
		// depts[1] row; the first test expects depts[1], the unflagged row, as the default
		// department.
		user = save(row(row(obj("bos_user"), "entryentity", "dpt", depts[0], "ispartjob", true), "entryentity", "dpt", depts[1]));
		// Set after save has given the records their keys and before any form opens, because a new
		// bill reads both ids for its defaults.
		RequestContext.get().setCurrUserId((Long) user.getPkValue());
		RequestContext.get().setOrgId((Long) org.getPkValue());
		// issuppcolla true is what makes picking this supplier set issrm and show and tick
		// issupgood; a supplier saved without it hides and clears issupgood.
		supplier = save(obj("bd_supplier", "number", "S1", "issuppcolla", true, "bizpartner", save(obj("bd_bizpartner"))));
		material = save(obj("bd_material", "name", "Bolt", "number", "M001", "group", save(obj("bd_materialgroup")),
				"baseunit", save(obj("bd_measureunits"))));
		// The 13 percent rate drives the amount traces below, where a tax price of 113 splits into
		// a price of 100 and 13 of tax.
		vat = save(obj("bd_taxrate", "taxrate", 13));
	}

	/**
	 * Casts the raw value, so the field must hold a BigDecimal; callers compare with compareTo
	 * because the scale can differ, for example 113 against 113.00.
	 */
	private static BigDecimal dec(IDataModel model, String field, int row) {
		return (BigDecimal) model.getValue(field, row);
	}

	@Test
	void newBillTakesTheUserTheDepartmentAndTheCompanyCurrency() {
		IDataModel model = FormView.open("pmm_protocol").getModel();
		assertEquals(user.getPkValue(), model.getDataEntity().getLong("handlor_id"));
		assertEquals(depts[1].getPkValue(), model.getDataEntity().getLong("handledept_id"));
		assertEquals(cny.getPkValue(), model.getDataEntity().getLong("loccurr_id"));
		assertEquals(cny.getPkValue(), model.getDataEntity().getLong("curr_id"));
		assertNotNull(model.getValue("exratetable"));
	}

	@Test
	void supplierAndHandlerChangesFillTheirDependants() {
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		model.setValue("partyb", supplier);
		assertEquals(true, model.getValue("issrm"));
		assertEquals(supplier.getLong("bizpartner_id"), model.getDataEntity().getLong("bizpartner_id"));
		assertTrue(view.isVisible("issupgood") && (Boolean) model.getValue("issupgood"));
		model.setValue("partyb", save(obj("bd_supplier")));
		assertFalse(view.isVisible("issupgood") || (Boolean) model.getValue("issupgood"));
		// Clearing the handler both empties the department and locks it.
		model.setValue("handlor", null);
		assertNull(model.getValue("handledept"));
		assertFalse(view.isEnabled("handledept"));
	}

	@Test
	void anEffectiveDateAfterTheInvalidDateIsRefused() {
		FormView view = FormView.open("pmm_protocol");
		// Invalid date on day 10, then effective date on day 11: the later value is refused, put
		// back to null and one error notification is raised.
		view.getModel().setValue("invaliddate", day(10));
		view.getModel().setValue("effectdate", day(11));
		assertNull(view.getModel().getValue("effectdate"));
		assertEquals(Collections.singletonList("error: 生效日期不能晚于失效日期"), view.getNotifications());
		// The same day as the invalid date is accepted, so only an effective date strictly after
		// it is refused.
		view.getModel().setValue("effectdate", day(10));
		assertNotNull(view.getModel().getValue("effectdate"));
	}

	@Test
	void materialFillsTheRowAndARepeatedNameIsRefused() {
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity1");
		model.createNewEntryRow("entryentity1");
		// Choosing a material fills its name and base unit and locks the name; clearing it unlocks
		// the material group and empties the unit.
		model.setValue("material", material, 0);
		assertEquals("Bolt", model.getValue("materialname", 0));
		assertEquals(material.getLong("baseunit_id"), model.getEntryRowEntity("entryentity1", 0).getLong("unit_id"));
		assertFalse(view.isEnabled("materialname", 0));
		model.setValue("material", null, 0);
		assertTrue(view.isEnabled("materialgroup", 0));
		assertNull(model.getValue("unit", 0));
		// Row 0 takes the name first; the same name on row 1 is refused with a message naming row
		// 1, the 1-based number of row 0, and row 1 returns to null.
		model.setValue("materialname", "Nut", 0);
		model.setValue("materialname", "Nut", 1);
		assertEquals(Collections.singletonList("error: 在第1行存在相同的产品名称"), view.getNotifications());
		assertNull(model.getValue("materialname", 1));
		// createNewEntryRow returns the new row's index, 2 here, and a distinct name there is
		// kept.
		model.setValue("materialname", "Washer", model.createNewEntryRow("entryentity1"));
		assertEquals("Washer", model.getValue("materialname", 2));
	}

	@Test
	void amountsFollowQtyTaxPriceAndDiscountsAndBadDiscountsAreRestored() {
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		model.createNewEntryRow("entryentity1");
		model.createNewEntryRow("entryentity1");
		// Only row 0 gets a tax rate; row 1 has none, so its tax stays 0 in the last check.
		model.setValue("taxrateid", vat, 0);
		model.setValue("qty", 10, 0);
		model.setValue("taxprice", 113, 0);
		model.setValue("qty", 2, 1);
		model.setValue("taxprice", 50, 1);
		// Row 0: qty 10 at tax price 113 gives tax amount 1130; dividing by 1.13 gives amount 1000
		// and price 100, leaving tax 130.
		assertEquals("100,1130,130,1000", amounts(model, 0));
		// Type A treats dctrate as a percent of the tax amount: 10 percent of 1130 is 113, so tax
		// amount 1017, amount 900, tax 117, while price stays the undiscounted 100.
		model.setValue("discounttype", "A", 0);
		model.setValue("dctrate", 10, 0);
		assertEquals(0, new BigDecimal(113).compareTo(dec(model, "dctamount", 0)));
		assertEquals("100,1017,117,900", amounts(model, 0));
		// A new tax price re-runs the discount: 2260 less 10 percent is 2034, amount 1800, tax
		// 234, price 200.
		model.setValue("taxprice", 226, 0);
		assertEquals("200,2034,234,1800", amounts(model, 0));
		// 150 percent is refused under type A and the rate goes back to 10, raising the first
		// notification.
		model.setValue("dctrate", 150, 0);
		assertEquals(0, BigDecimal.TEN.compareTo(dec(model, "dctrate", 0)));
		// Type B is a per-unit amount capped at the tax price: 300 exceeds 226, so it goes back to
		// 10, the second notification.
		model.setValue("discounttype", "B", 0);
		model.setValue("dctrate", 300, 0);
		assertEquals(0, BigDecimal.TEN.compareTo(dec(model, "dctrate", 0)));
		assertEquals(2, view.getNotifications().size());
		// 150 is within 226 under type B; switching to A is then refused because 150 percent is
		// invalid there, so type B and rate 150 stay.
		model.setValue("dctrate", 150, 0);
		model.setValue("discounttype", "A", 0);
		assertEquals("B", model.getValue("discounttype", 0));
		assertEquals(0, new BigDecimal(150).compareTo(dec(model, "dctrate", 0)));
		// Row 1 without a tax rate: 2 × 50 = 100 for both tax amount and amount, tax 0, price 50.
		assertEquals("50,100,0,100", amounts(model, 1));
	}

	/**
	 * Joins price, taxamount, tax and amount with commas; stripTrailingZeros with toPlainString
	 * turns 100.00 into 100 rather than 1E+2.
	 */
	private static String amounts(IDataModel model, int row) {
		StringBuilder s = new StringBuilder();
		for (String field : new String[]{"price", "taxamount", "tax", "amount"}) {
			s.append(s.length() == 0 ? "" : ",").append(dec(model, field, row).stripTrailingZeros().toPlainString());
		}
		return s.toString();
	}

	@Test
	void purmodeAndCurrencyDecideVisibilityAndTheRateLock() {
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		// Purchase mode 1 turns isgoodvisible on.
		model.setValue("purmode", "1");
		assertEquals(true, model.getValue("isgoodvisible"));
		// The rate field is open only while the bill currency differs from the local one, cny
		// here.
		model.setValue("curr", usd);
		assertTrue(view.isEnabled("exchrate"));
		model.setValue("curr", cny);
		assertFalse(view.isEnabled("exchrate"));
		// With no local currency a currency change raises an error naming the org, Org1.
		model.setValue("loccurr", null);
		model.setValue("curr", usd);
		assertEquals("error: Org1未维护本位币，请前往【核算组织本位币设置】维护。", view.getNotifications().get(0));
	}

	@Test
	void saveIsCancelledByAnOverlappingProtocolSharingMaterials() {
		// P-OLD, status B and purmode 2, runs from day -10 to day 10 for the same supplier, org
		// and material the new bill takes.
		save(row(row(obj("pmm_protocol", "billno", "P-OLD", "partyb", supplier, "protocolstatus", "B", "purmode", "2",
				"effectdate", day(-10), "invaliddate", day(10)), "entryentity", "orgname", org), "entryentity1", "material", material));
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		set(model.getDataEntity(), "billno", "P-NEW", "partyb", supplier, "purmode", "2", "effectdate", day(0), "invaliddate", day(20));
		row(model.getDataEntity(), "entryentity", "orgname", org);
		row(model.getDataEntity(), "entryentity1", "material", material);
		// The new bill runs from day 0 to day 20 and so overlaps P-OLD; save returns no result and
		// one message names P-OLD and material M001.
		assertNull(view.invokeOperation("save"));
		assertEquals(Collections.singletonList("协议有效期内存在按组织隔离及物料清单重复的协议（P-OLD），不允许交叉。\n物料编码：M001\n"), view.getMessages());
		// Day 11 starts after P-OLD's invalid day 10, so the periods no longer meet and the bill
		// is saved and stored.
		model.setValue("effectdate", day(11));
		assertTrue(view.invokeOperation("save").isSuccess());
		assertNotNull(stored(model.getDataEntity()));
	}

	@Test
	void copyClearsDatesAndSourcesAndRecalculatesPrices() {
		DynamicObject renewed = save(obj("pmm_protocol"));
		// The source carries dates, a renewal link, a source bill number, source id 5 on its org
		// row and two priced material rows.
		DynamicObject stored = save(row(row(row(obj("pmm_protocol", "prosource", "1", "effectdate", day(0), "invaliddate", day(9),
				"srcbillbillno", "SRC", "continueprobillno", renewed), "entryentity", "srcbillid", 5),
				"entryentity1", "qty", 2, "taxprice", 113, "taxrate", 13), "entryentity1", "qty", 1, "taxprice", 226, "taxrate", 13));
		FormView view = open("pmm_protocol", stored);
		// Copy resets the id to 0 and clears both dates, the renewal link, the source bill number
		// and each org row's srcbillid.
		view.invokeOperation("copy");
		DynamicObject copy = view.getModel().getDataEntity();
		assertEquals(0L, copy.getLong("id"));
		assertTrue(copy.getDate("effectdate") == null && copy.getDate("invaliddate") == null && copy.get("continueprobillno") == null);
		assertNull(copy.getString("srcbillbillno"));
		assertEquals(0L, copy.getDynamicObjectCollection("entryentity").get(0).getLong("srcbillid"));
		// Copy sets taxtype 1 and recomputes prices: row 0 at 113 gives 100; row 1, qty 1 at 226,
		// gives price 200, tax amount 226, tax 26, amount 200.
		assertEquals("1", copy.getString("taxtype"));
		assertEquals(0, new BigDecimal(100).compareTo(copy.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("price")));
		assertEquals("200,226,26,200", amounts(view.getModel(), 1));
	}

	@Test
	void bindRenewsFromTheParentCacheAndSetsTheLocks() {
		DynamicObject renewed = save(obj("pmm_protocol", "effectdate", DateUtil.string2date("2026-03-01", "yyyy-MM-dd")));
		FormView parent = FormView.open("pmm_protocol");
		// The parent page's cache carries the renewal: continue set to true and protocolnum
		// holding the renewed bill's key as text.
		AppCache.get(parent.getPageId()).put("continue", "true");
		AppCache.get(parent.getPageId()).put("protocolnum", String.valueOf(renewed.getPkValue()));
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_protocol");
		// Opening under that parent links continueprobillno, sets effectdate one day after the
		// renewed bill's, removes continue from the cache and hides tabmain's navigation.
		FormView view = FormView.open(parameter, parent);
		assertEquals(renewed.getPkValue(), view.getModel().getDataEntity().getLong("continueprobillno_id"));
		assertEquals(DateUtil.string2date("2026-03-02", "yyyy-MM-dd"), view.getModel().getValue("effectdate"));
		assertNull(AppCache.get(parent.getPageId()).get("continue", String.class));
		assertEquals(true, view.getControlMetadata("tabmain").get("hideNav"));
		// An option of copy in the parent's cache is likewise removed once a child opens.
		AppCache.get(parent.getPageId()).put("option", "copy");
		FormView.open(parameter, parent);
		assertNull(AppCache.get(parent.getPageId()).get("option", String.class));

		// A protocol with prosource 2, purmode 2, a plain supplier and a reject record opens with
		// department, attachment panel and new button locked, issupgood hidden and hideNav false.
		DynamicObject converted = save(row(obj("pmm_protocol", "prosource", "2", "purmode", "2", "partyb", save(obj("bd_supplier"))),
				"entryentity", "orgname", org));
		save(obj("ent_reject", "priceproid", converted.getPkValue()));
		view = open("pmm_protocol", converted);
		assertFalse(view.isEnabled("handledept") || view.isEnabled("attachmentpanel") || view.isEnabled("tb_new") || view.isVisible("issupgood"));
		assertEquals(false, view.getControlMetadata("tabmain").get("hideNav"));
	}

	@Test
	void f7ListsLeaveOutChosenRowsAndFollowTheHandler() {
		// A second material kept off every row, so it is the only one the material list may offer.
		DynamicObject other = save(obj("bd_material"));
		FormView view = FormView.open("pmm_protocol");
		IDataModel model = view.getModel();
		row(model.getDataEntity(), "entryentity", "orgname", org);
		row(model.getDataEntity(), "entryentity1", "material", material);
		// The org list leaves out org, already on an org row, and the material list leaves out
		// material, already on a material row.
		assertFalse(offered(view.openF7("orgname")).contains(org.getPkValue()));
		assertEquals(Collections.singletonList(other.getPkValue()), offered(view.openF7("material")));
		// The department list follows the handler: both of the user's departments, in the order of
		// the user's rows.
		assertEquals(Arrays.asList(depts[0].getPkValue(), depts[1].getPkValue()), offered(view.openF7("handledept")));
		// Another user is stored, yet the handler list still offers only the current user.
		save(obj("bos_user"));
		assertEquals(Collections.singletonList(user.getPkValue()), offered(view.openF7("handlor")));
	}

	@Test
	void aStoredBillShowsItsRejectRecordsWithAttachments() {
		DynamicObject bill = save(obj("pmm_protocol"));
		for (String uid : new String[]{"u1", "u2"}) {
			// Each reject record points at bill and has an attachment under key attachmentpanelap1
			// with uid u1 or u2.
			DynamicObject reject = save(obj("ent_reject", "priceproid", bill.getPkValue(), "rejector", "R-" + uid));
			save(obj("bos_attachment", "entity", "ent_reject", "billid", reject.getPkValue(), "attachkey", "attachmentpanelap1", "uid", uid));
		}
		// Only u1 has a bd_attachment beforehand; the reopened bill is still expected to show one
		// attachment per reject row, u1 and u2 in record order.
		save(obj("bd_attachment", "uid", "u1"));
		assertTrue(open("pmm_protocol", bill).invokeOperation("save").isSuccess());
		DynamicObjectCollection rows = open("pmm_protocol", bill).getModel().getEntryEntity("entryentity2");
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("R-u" + (i + 1), rows.get(i).getString("rejector"));
			assertEquals("u" + (i + 1), rows.get(i).getDynamicObjectCollection("rejectattachment").get(0).getString("fbasedataid.uid"));
		}
	}

	@Test
	void importChecksDatesAndDiscountsThenRunsTheRowHandlers() {
		DynamicObject box = save(obj("bd_measureunits", "name", "Box"));
		save(obj("bd_measureunitconv", "material", material, "unit", box, "desunit", material.get("baseunit"), "convrate", 12));
		FormView view = FormView.open("pmm_protocol");
		// Effective date after invalid date makes the import fail with a notification.
		assertFalse(view.importData(JSON.parseObject("{'effectdate':'2026-01-10','invaliddate':'2026-01-01'}")));
		// A type B discount of 11 over tax price 10 fails too; the two notifications keep the
		// order of the failed imports.
		assertFalse(view.importData(JSON.parseObject("{'effectdate':'2026-01-01','invaliddate':'2026-01-10',"
				+ "'entryentity1':[{'discounttype':'B','taxprice':10,'dctrate':11}]}")));
		assertEquals(Arrays.asList("error: 生效日期大于失效日期", "error: 折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。"), view.getNotifications());
		// References are matched on the given property: supplier and material by number, unit by
		// name, tax rate by value, and the row handlers then run as in manual entry.
		assertTrue(view.importData(JSON.parseObject("{'purmode':'1','partyb':{'number':'S1'},'entryentity1':["
				+ "{'material':{'number':'M001'},'unit':{'name':'Box'},'taxrateid':{'taxrate':13},'qty':10,'taxprice':113},{'materialname':'Nut','qty':1,'taxprice':5}]}")));
		IDataModel model = view.getModel();
		assertEquals(true, model.getValue("isgoodvisible"));
		assertEquals(true, model.getValue("issrm"));
		assertEquals("Bolt", model.getValue("materialname", 0));
		// Row 0 repeats the manual trace: qty 10 at 113 with 13 percent gives 100, 1130, 130,
		// 1000.
		assertEquals("100,1130,130,1000", amounts(model, 0));
		// Base qty is 10 boxes × conversion rate 12 = 120, while the row keeps Box as its unit.
		assertEquals("120", model.getValue("baseqty", 0).toString());
		assertEquals(box.getPkValue(), model.getEntryRowEntity("entryentity1", 0).getLong("unit_id"));
		// Row 1 has only a name and no tax rate, so 1 × 5 gives 5, 5, 0, 5.
		assertEquals("5,5,0,5", amounts(model, 1));
	}
}
