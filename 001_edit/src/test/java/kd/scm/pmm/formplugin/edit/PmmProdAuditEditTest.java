/*
 * Tests the goods audit bill form. It covers confirming results into material mappings, goods and
 * pool records; defaults and control states on bind; row refills on supplier, goods and tax price
 * changes; F7 filters; quick goods creation; batch picture import; links and fuzzy search; import
 * checks; and submit. Each test starts from one org and one user set as the request's current
 * ones, and from supplier S1. It also uses effective protocol P1, which has one org row and the
 * material rows Bolt and Nut. Five goods, N0 to N4, are priced at 100 net and 113 gross at 13%
 * tax.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.edit.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

class PmmProdAuditEditTest {
	private DynamicObject org;
	private DynamicObject supplier;
	private DynamicObject protocol;
	private DynamicObject goodsClass;
	private DynamicObject[] goods;

	@BeforeEach
	void seed() {
		Store.clear();
		org = save(obj("bos_org"));
		DynamicObject user = save(obj("bos_user"));
		RequestContext.get().setOrgId((Long) org.getPkValue());
		RequestContext.get().setCurrUserId((Long) user.getPkValue());
		supplier = save(obj("bd_supplier", "number", "S1", "bizpartner", save(obj("bd_bizpartner"))));
		protocol = save(row(row(row(obj("pmm_protocol", "billno", "P1", "partyb", supplier, "org", org, "confirmstatus", "C",
				"billstatus", "C", "protocolstatus", "B", "effectdate", date("2026-01-01"), "invaliddate", date("2030-12-31")),
				"entryentity", "orgname", org), "entryentity1", "materialname", "Bolt"), "entryentity1", "materialname", "Nut"));
		goodsClass = save(obj("mdr_goodsclass"));
		goods = new DynamicObject[5];
		for (int i = 0; i < goods.length; i++) {
			goods[i] = save(obj("pmm_prodmanage", "number", "N" + i, "name", "G" + i, "supplier", supplier, "status", "C",
					"taxrate", 13, "taxprice", 113, "price", 100, "category", goodsClass));
		}
	}

	/** Named on the goods save by refuseGoodsSaves, it fails every goods save. */
	public static class Refuse extends AbstractOperationServicePlugIn {
		@Override
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
			// Cancelling before the transaction fails the save, which the tests expect to surface
			// as KDBizException.
			e.setCancel(true);
			e.setCancelMessage("refused");
		}
	}

	private static void refuseGoodsSaves() {
		Metadata.operation("pmm_prodmanage", "save").put("plugins", Collections.singletonList(Refuse.class.getName()));
	}

	@AfterEach
	void allowGoodsSaves() {
		// Removing the plugin after each test keeps a refusal from carrying into the next test.
		Metadata.operation("pmm_prodmanage", "save").remove("plugins");
	}

	private static java.util.Date date(String text) {
		return DateUtil.string2date(text, "yyyy-MM-dd");
	}

	/**
	 * Takes goods and entry results in pairs and builds one row per pair; for example, goods[0],
	 * "1", goods[2], "0" gives a passing row and a failing row. Each row also gets the goods
	 * class, tax price 10 and a new material.
	 */
	private DynamicObject bill(String biztype, String cfmstatus, Object... goodsAndResults) {
		DynamicObject bill = obj("pmm_prodaudit", "biztype", biztype, "cfmstatus", cfmstatus, "protocolid", protocol,
				"supplier", supplier, "bizpartner", supplier.get("bizpartner"), "org", org);
		for (int i = 0; i < goodsAndResults.length; i += 2) {
			row(bill, "entryentity", "goods", goodsAndResults[i], "entryresult", goodsAndResults[i + 1], "class", goodsClass,
					"taxprice", 10, "material", save(obj("bd_material")));
		}
		return save(bill);
	}

	private static String num(IDataModel model, String field, int row) {
		// Strips the stored scale so that a value such as 200.00 compares as "200".
		return ((BigDecimal) model.getValue(field, row)).stripTrailingZeros().toPlainString();
	}

	private static EntryGrid select(FormView view, int... rows) {
		EntryGrid grid = view.getControl("entryentity");
		for (int row : rows) {
			grid.selectRows(row, false);
		}
		return grid;
	}

	private String pools() {
		StringBuilder s = new StringBuilder();
		// Yields the goods number plus the mall status for each pool, separated by spaces, for
		// example "N0A N1A".
		for (DynamicObject pool : QueryServiceHelper.query("pmm_prodpool", "goods.number,mallstatus", null)) {
			s.append(pool.getString("goods.number")).append(pool.getString("mallstatus")).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void confirmSavesTheResultMapsMaterialsAndListsThenDelistsTheGoods() {
		DynamicObject upload = bill("1", "A", goods[0], "1", goods[1], "1", goods[2], "0");
		FormView view = open("pmm_prodaudit", upload);
		view.clickItem("confirm", "confirm");
		assertEquals("C", stored(upload).getString("cfmstatus"));
		// Only the two passing rows get material mappings and pool records; the failing goods N2
		// gets neither.
		assertEquals(2, QueryServiceHelper.query("pmm_prodmatmapping", "id", null).size());
		assertEquals(goodsClass.getPkValue(), stored(goods[0]).getLong("category_id"));
		assertEquals("N0A N1A", pools());
		// Listing added one protocol row that links goods N0 to its new pool.
		assertEquals(1, stored(goods[0]).getDynamicObjectCollection("protocolentry").size());

		view = open("pmm_prodaudit", bill("2", "A", goods[0], "1", goods[1], "0"));
		view.clickItem("confirm", "confirm");
		// The delist bill marks only the passing N0 as sold out; N1's failing row leaves its pool
		// at A.
		assertEquals("N0C N1A", pools());
		view.clickItem("confirm", "confirm");
		// A second confirm on the now-confirmed bill is refused.
		assertEquals("tip: 只有审批状态等于待审批的单据才能录入审批结果", view.getNotifications().get(1));

		DynamicObject approved = bill("1", "A", goods[3], "1");
		view = open("pmm_prodaudit", approved);
		view.clickItem("confirm", "confirm");
		// This time confirm opens the pmm_prodauditcfm dialog instead of confirming at once;
		// closing the dialog reloads the bill and picks up the status saved in the meantime.
		FormShowParameter dialog = view.getShownForms().get(0);
		assertEquals("pmm_prodauditcfm", dialog.getFormId());
		save(set(stored(approved), "cfmstatus", "C"));
		view.closeChild(dialog, null);
		assertEquals("C", view.getModel().getValue("cfmstatus"));
		view = open("pmm_prodaudit", bill("1", "A", goods[4], "0"));
		// A workflow instance keyed by the bill id blocks confirmation.
		save(obj("wf_procinst", "businesskey", String.valueOf(view.getModel().getDataEntity().getPkValue())));
		view.clickItem("confirm", "confirm");
		assertEquals(Collections.singletonList("tip: 单据已在流程中流转，不能审批。"), view.getNotifications());
		refuseGoodsSaves();
		DynamicObject failing = bill("1", "A", goods[3], "1", goods[4], "0");
		FormView failingView = open("pmm_prodaudit", failing);
		assertThrows(KDBizException.class, () -> failingView.clickItem("confirm", "confirm"));
		// The refused goods save aborts the confirm, and the bill stays pending.
		assertEquals("A", stored(failing).getString("cfmstatus"));
	}

	@Test
	void bindSetsCurrencyButtonsColumnsOrgAndClearsRowsWithoutGoods() {
		DynamicObject cny = save(obj("bd_currency"));
		// The mall parameter's currency becomes the new bill's default currency.
		save(obj("mal_param", "currency", cny));
		FormView view = FormView.open("pmm_prodaudit");
		assertEquals(cny.getPkValue(), view.getModel().getDataEntity().getLong("curr_id"));
		assertEquals(org.getPkValue(), view.getModel().getDataEntity().getLong("org_id"));
		assertFalse(view.isVisible("entryresult") || view.isVisible("confirm") || view.isVisible("submitandaudit"));
		// With an enabled workflow definition for the bill, the result column and the confirm and
		// submit-and-audit buttons are shown, and submit-and-audit is disabled.
		save(obj("wf_procdef", "entitynumber", "pmm_prodaudit", "enable", true));
		view = open("pmm_prodaudit", save(set(bill("2", "A", null, "0"), "org", null)));
		assertEquals(org.getPkValue(), view.getModel().getDataEntity().getLong("org_id"));
		assertTrue(view.isVisible("entryresult") && view.isVisible("confirm") && view.isVisible("submitandaudit"));
		assertFalse(view.isEnabled("submitandaudit"));
		// The row without goods has its seeded tax price of 10 cleared to 0.
		assertEquals("0", num(view.getModel(), "taxprice", 0));
	}

	@Test
	void supplierGoodsAndTaxPriceChangesRefillTheRow() {
		DynamicObject entry = protocol.getDynamicObjectCollection("entryentity1").get(0);
		// A pool for goods N0 on the protocol, with its own tax price, lead time and Bolt protocol
		// row.
		save(obj("pmm_prodpool", "goods", goods[0], "protocol", protocol, "taxprice", 226, "leadtime", 3, "protocolentry", entry.getPkValue()));
		FormView view = open("pmm_prodaudit", bill("1", "", null, "0", null, "0"));
		IDataModel model = view.getModel();
		model.setValue("goods", goods[0], 0);
		model.setValue("goods", goods[1], 1);
		// N0 takes its prices from the pool: 226 / 1.13 = 200 net, and 226 as both the tax price
		// and the shop price.
		assertEquals("200,226,226", num(model, "price", 0) + "," + num(model, "taxprice", 0) + "," + num(model, "shopprice", 0));
		assertEquals(3, model.getValue("leadtime", 0));
		assertEquals("Bolt", ((DynamicObject) model.getValue("protocolentry", 0)).getString("materialname"));
		// N1 has no pool, so its tax price comes from the goods record.
		assertEquals("113", num(model, "taxprice", 1));
		assertEquals(goodsClass.getPkValue(), model.getEntryRowEntity("entryentity", 1).getLong("class_id"));
		model.setValue("taxprice", 339, 1);
		// 339 at the goods' 13% tax gives 339 / 1.13 = 300.
		assertEquals("300", num(model, "price", 1));
		model.setValue("supplier", save(obj("bd_supplier", "bizpartner", save(obj("bd_bizpartner")))));
		// Changing the supplier clears the rows down to a single empty one and takes the new
		// supplier's business partner.
		assertEquals(1, model.getEntryEntity("entryentity").size());
		assertNull(model.getValue("goods", 0));
		assertNotEquals(supplier.getLong("bizpartner_id"), model.getDataEntity().getLong("bizpartner_id"));
	}

	@Test
	void f7ListsOfferOnlyFreeGoodsTheUsersOrgsAndOpenProtocols() {
		FormView view = FormView.open("pmm_prodaudit");
		assertNull(view.openF7("goods"));
		// Without a supplier, the goods F7 does not open and instead asks for the merchant first.
		assertEquals(Collections.singletonList("请先录入“商家”，再录入商品明细"), view.getConfirms());
		DynamicObject other = save(row(obj("pmm_protocol", "partyb", supplier, "protocolstatus", "A", "effectdate", date("2026-06-01"),
				"invaliddate", date("2026-12-31")), "entryentity", "orgname", org));
		save(row(obj("pmm_prodpool", "goods", goods[1], "protocol", protocol, "mallstatus", "A"), "entryentity", "orgname", org));
		save(row(obj("pmm_prodpool", "goods", goods[2], "protocol", other, "mallstatus", "A", "salestatus", "A"), "entryentity", "orgname", org));
		bill("1", "A", goods[3], "0");
		view = open("pmm_prodaudit", bill("1", "", goods[0], "0"));
		// Goods N0 to N3 are excluded: N0 is already in this bill, N1 and N2 have pools, and N3 is
		// in another pending audit bill.
		assertEquals(Collections.singletonList(goods[4].getPkValue()), offered(view.openF7("goods")));
		save(obj("perm_userpurorg", "user", RequestContext.get().getCurrUserId(), "org", org));
		// Only orgs granted to the current user as purchasing orgs are offered.
		assertEquals(Collections.singletonList(org.getPkValue()), offered(view.openF7("org")));
		DynamicObject open = save(set(obj("pmm_protocol"), "partyb", supplier, "org", org, "confirmstatus", "C", "billstatus", "C", "protocolstatus", "A"));
		// Only the protocol in status A with confirm and bill status C is offered; P1 is in status
		// B and the other protocol is unconfirmed.
		assertEquals(Collections.singletonList(open.getPkValue()), offered(view.openF7("protocolid")));
	}

	@Test
	void quickCreateMakesGoodsFromTheProtocolRowsAndSaves() {
		DynamicObjectCollection entries = protocol.getDynamicObjectCollection("entryentity1");
		// An empty first row, followed by two rows that point at the protocol's Bolt and Nut rows.
		DynamicObject bill = row(bill("1", ""), "entryentity");
		row(bill, "entryentity", "protocolentry", entries.get(0).getPkValue());
		row(bill, "entryentity", "protocolentry", entries.get(1).getPkValue());
		FormView view = open("pmm_prodaudit", save(bill));
		// With no rows selected, the operation returns no result.
		assertNull(view.invokeOperation("quickcreategoods"));
		select(view, 1, 2);
		view.invokeOperation("quickcreategoods");
		// The second notification says that quick creation needs a goods code rule for
		// ent_prodmanage.
		assertEquals("tip: 请先启用商品编码规则。", view.getNotifications().get(1));
		save(obj("bos_coderule", "bizobject", "ent_prodmanage"));
		view.invokeOperation("quickcreategoods");
		ListShowParameter picker = (ListShowParameter) view.getShownForms().get(0);
		assertEquals("mdr_goodsclass", picker.getBillFormId());
		ListSelectedRowCollection picked = new ListSelectedRowCollection();
		picked.add(new ListSelectedRow(goodsClass.getPkValue()));
		// Picking the class creates goods named after the protocol material rows and files them
		// under that class; the empty row 0 is left without goods.
		view.closeChild(picker, picked);
		List<String> names = new ArrayList<>();
		for (DynamicObject row : stored(bill).getDynamicObjectCollection("entryentity")) {
			names.add(row.getString("goods.name") + "/" + row.getLong("goods.category_id"));
		}
		assertEquals(Arrays.asList("null/0", "Bolt/" + goodsClass.getPkValue(), "Nut/" + goodsClass.getPkValue()), names);
		view.invokeOperation("quickcreategoods");
		assertEquals(Collections.singletonList("部分行中已存在商品，是否覆盖？"), view.getConfirms());
		// Agreeing to overwrite opens the class picker again.
		view.answerConfirm(MessageBoxResult.Yes);
		assertEquals(2, view.getShownForms().size());
		refuseGoodsSaves();
		// With goods saves refused, creating goods from the second pick throws.
		assertThrows(KDBizException.class, () -> view.closeChild(view.getShownForms().get(1), picked));
	}

	@Test
	void batchImageImportNeedsOneSupplierAndOpensThePictureImport() {
		goods[4].set("supplier", save(obj("bd_supplier")));
		FormView view = open("pmm_prodaudit", bill("1", "", goods[0], "0", goods[1], "0", save(goods[4]), "0"));
		view.invokeOperation("batchimportimage");
		select(view, 0, 1, 2);
		view.invokeOperation("batchimportimage");
		// The first call had no selection; the second selection spanned N4's other supplier.
		assertEquals(Arrays.asList("tip: 请选择一条数据。", "tip: 请选择同一个供应商的商品。"), view.getNotifications());
		select(view).selectRows(0, true);
		select(view, 1);
		// The selection is now rows 0 and 1, both of supplier S1.
		view.invokeOperation("batchimportimage");
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("ent_importpicture", shown.getFormId());
		assertEquals(Arrays.asList(goods[0].getPkValue(), goods[1].getPkValue()), shown.getCustomParams().get("goodsIds"));
	}

	@Test
	void linksOpenTheGoodsAndProtocolAndFuzzySearchDropsRepeatedNumbers() {
		FormView view = open("pmm_prodaudit", bill("1", "", goods[0], "0"));
		view.clickHyperLink("entryentity", "goods", 0);
		view.viewDetail("protocolid");
		assertEquals(Arrays.asList("pmm_prodmanage", "pmm_protocol"), Arrays.asList(view.getShownForms().get(0).getFormId(), view.getShownForms().get(1).getFormId()));
		// The goods link opens the goods record read-only, and the protocol detail opens P1 by id.
		assertEquals(OperationStatus.VIEW, view.getShownForms().get(0).getStatus());
		assertEquals(protocol.getPkValue(), view.getShownForms().get(1).getPkId());
		List<Object> found = new ArrayList<>(JSON.parseArray("[{'number':'N1'},{'number':'N1'},{'number':'N2'}]"));
		// Results that repeat number N1 are reduced to one, leaving two.
		assertEquals(2, view.fuzzySearch("goods", found).size());
	}

	@Test
	void importMustMatchTheRequestAndRefillsItsRows() {
		save(obj("pmm_prodaudit", "billno", "R1", "supplier", supplier, "protocolid", protocol));
		FormView view = FormView.open("pmm_prodaudit");
		String head = "{'billno':'R1','supplier':{'number':'S1'},'protocolid':{'billno':'%s'},'entryentity':[{'goods':{'number':'N0'},"
				+ "'taxprice':226,'priceeffectdate':'%s'}]}";
		// Protocol P9 does not match the request's P1.
		assertFalse(view.importData(JSON.parseObject(String.format(head, "P9", "2026-02-01"))));
		// The price effect date falls before P1's effect date.
		assertFalse(view.importData(JSON.parseObject(String.format(head, "P1", "2025-12-31"))));
		assertEquals(Arrays.asList("error: 引入失败：引入协议编码与当前单据协议编码不一致。", "error: 价格生效日期不能早于协议生效日期。"), view.getNotifications());
		assertTrue(view.importData(JSON.parseObject(String.format(head, "P1", "2026-02-01"))));
		IDataModel model = view.getModel();
		assertEquals(goods[0].getPkValue(), model.getEntryRowEntity("entryentity", 0).getLong("goods_id"));
		// Import fills goods N0 by number and derives the price as 226 / 1.13 = 200, with a shop
		// price of 226.
		assertEquals("200,226", num(model, "price", 0) + "," + num(model, "shopprice", 0));
	}

	@Test
	void aSuccessfulSubmitRefreshesThePage() {
		FormView view = open("pmm_prodaudit", bill("1", "", goods[0], "0"));
		DynamicObject shown = view.getModel().getDataEntity();
		assertTrue(view.invokeOperation("submit").isSuccess());
		// A successful submit reloads the bill, so the model holds a new data entity in bill
		// status B.
		assertNotSame(shown, view.getModel().getDataEntity());
		assertEquals("B", view.getModel().getValue("billstatus"));
	}
}
