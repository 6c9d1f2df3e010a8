/*
 * Covers the goods pool sold operation, pushing a change bill with infochange, and submitting
 * change bills, on a Store holding three orgs. withOrgs attaches the first count orgs as rows
 * before saving. goods stores an audited goods record (status C) whose number doubles as its name.
 * Checks read records back and compare messages joined with newlines in bill order.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

class PmmProdPoolOpTest {
    private DynamicObject[] orgs;

    @BeforeEach
    void seed() {
        Store.clear();
        orgs = new DynamicObject[]{save(obj("bos_org")), save(obj("bos_org")), save(obj("bos_org"))};
    }

    /**
     * count must not exceed 3, the size of orgs.
     */
    private DynamicObject withOrgs(DynamicObject obj, int count) {
        for (int i = 0; i < count; i++) {
            row(obj, "entryentity", "orgname", orgs[i]);
        }
        return save(obj);
    }

    private DynamicObject goods(String number, Object... fieldValues) {
        return save(set(obj("pmm_prodmanage", "number", number, "name", number, "status", "C"), fieldValues));
    }

    @Test
    void soldSetsEachPoolsSaleStatusAndStampsItsGoods() {
        // limited is open to all three orgs; shared is open to one and has isgoodvisible set.
        DynamicObject limited = withOrgs(obj("pmm_protocol"), 3);
        DynamicObject shared = withOrgs(obj("pmm_protocol", "isgoodvisible", true), 1);
        DynamicObject visible = save(obj("pmm_prodpool", "mallstatus", "A", "isgoodvisible", true, "goods", goods("G1")));
        DynamicObject noOrgs = save(obj("pmm_prodpool", "mallstatus", "B", "protocol", limited));
        DynamicObject allOrgs = withOrgs(obj("pmm_prodpool", "mallstatus", "A", "protocol", limited), 3);
        DynamicObject someOrgs = withOrgs(obj("pmm_prodpool", "mallstatus", "A", "protocol", limited), 2);
        DynamicObject sharedProtocol = withOrgs(obj("pmm_prodpool", "mallstatus", "A", "protocol", shared), 1);
        DynamicObject soldOut = save(obj("pmm_prodpool", "mallstatus", "C", "goods", goods("G2")));
        // Expected sale status per pool: visible A, no org rows B, all three of the protocol's
        // orgs A, two of three C, under shared C, sold out (mallstatus C) left empty.
        assertTrue(run("sold", visible, noOrgs, allOrgs, someOrgs, sharedProtocol, soldOut).isSuccess());
        StringBuilder statuses = new StringBuilder();
        for (DynamicObject pool : new DynamicObject[]{visible, noOrgs, allOrgs, someOrgs, sharedProtocol, soldOut}) {
            statuses.append(stored(pool).getString("salestatus")).append(',');
        }
        assertEquals("A,B,A,C,C,,", statuses.toString());
        // The visible pool stamps its goods with an upload date; the sold-out pool's goods gets
        // none.
        assertNotNull(stored(visible).getDate("goods.uploaddate"));
        assertNull(stored(soldOut).getDate("goods.uploaddate"));
    }

    @Test
    void infoChangePushesAChangeBillForAuditedGoodsOnly() {
        DynamicObject protocol = save(obj("pmm_protocol"));
        // The audited goods has a protocol link and an order row, so a change bill can be pushed
        // but its prices stay locked.
        DynamicObject audited = save(row(goods("G1", "price", 10, "taxprice", 11), "protocolentry", "protocol", protocol));
        save(row(obj("mal_order"), "entryentity", "goods", audited));
        DynamicObject draft = goods("G2", "status", "A");
        DynamicObject requested = goods("G3");
        save(row(obj("pmm_prodaudit", "billno", "R1", "cfmstatus", "A"), "entryentity", "goods", requested));
        DynamicObject delisted = save(row(goods("G4"), "protocolentry", "prodpool", save(obj("pmm_prodpool", "mallstatus", "C"))));
        // Draft, requested and delisted goods each get one refusal in input order; only audited
        // yields a change bill, with changetype 2.
        OperationResult result = run("infochange", audited, draft, requested, delisted);
        assertEquals("未审核的数据无需走变更，请直接修改。\n存在未完结的上架申请单:R1，不允许发起变更。\n请反审核后进行修改。", messages(result));
        DynamicObjectCollection bills = QueryServiceHelper.query("pmm_prodchange_manage", "id,prod,changetype", null);
        assertEquals(1, bills.size());
        assertEquals(audited.getPkValue(), bills.get(0).getLong("prod"));
        assertEquals("2", bills.get(0).getString("changetype"));
        DynamicObject pushed = Store.find("pmm_prodchange_manage", bills.get(0).getLong("id"));
        // Raising taxprice from 11 to 12 on ordered goods is refused; resubmitting at 11 succeeds.
        assertEquals("商品已关联订单，部分信息不能修改，无法提交。", messages(run("submit", save(set(pushed, "taxprice", 12)))));
        assertTrue(run("submit", save(set(pushed, "taxprice", 11))).isSuccess());
    }

    @Test
    void changeSubmitRefusesTwinBillsOpenChangesAndOrderedGoods() {
        DynamicObject twin = goods("NA", "mallstatus", "A");
        DynamicObject open = goods("NB");
        DynamicObject ordered = goods("NC", "price", 10, "mallstatus", "A");
        DynamicObject clean = goods("ND", "price", 10, "mallstatus", "A");
        DynamicObject requested = goods("NE", "mallstatus", "A");
        save(row(obj("pmm_prodaudit", "cfmstatus", "A"), "entryentity", "goods", requested));
        save(obj("pmm_prodchange_manage", "prod", open, "cfmstatus", "A"));
        save(row(obj("mal_order"), "entryentity", "goods", ordered));
        DynamicObject[] bills = {
            save(obj("pmm_prodchange_manage", "prod", twin)), save(obj("pmm_prodchange_manage", "prod", twin)),
            save(obj("pmm_prodchange_manage", "prod", open)), save(obj("pmm_prodchange_manage", "prod", ordered, "price", 12)),
            save(obj("pmm_prodchange_manage", "prod", clean, "price", 10)), save(obj("pmm_prodchange_manage", "prod", requested))};
        // Both NA bills are refused, NB has an open change, NC is ordered with price moving from
        // 10 to 12, and NE has a pending listing; only ND, unchanged at 10, reaches billstatus B.
        OperationResult result = run("submit", bills);
        assertEquals("不允许对商品NA的多个变更单同时进行提交操作。\n不允许对商品NA的多个变更单同时进行提交操作。\n"
                + "该商品NB存在未完结的变更单，无法发起新的信息变更。\n商品已关联订单，部分信息不能修改，无法提交。\n存在未完结的上架申请，不允许提交。", messages(result));
        assertEquals("B", stored(bills[4]).getString("billstatus"));
    }
}
