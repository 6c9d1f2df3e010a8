/*
 * Runs save and submit on goods listing requests against a Store reset for each test. The shared
 * protocol P is in force from day -10 to day 100 for one org; goods G1 already sits in P's pool
 * while G2 is free. Each request has biztype 1, cfmstatus E and one row per goods with a class and
 * tax price 10. Results are checked as newline-joined messages in bill order, success ids and
 * fields read back from the Store.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PmmProdAuditOpTest {
    private DynamicObject org;
    private DynamicObject protocol;
    private DynamicObject listed;
    private DynamicObject free;
    private DynamicObject goodsClass;

    @BeforeEach
    void seed() {
        Store.clear();
        org = save(obj("bos_org", "name", "Org1"));
        protocol = save(row(obj("pmm_protocol", "billno", "P", "protocolstatus", "B", "effectdate", day(-10), "invaliddate", day(100)),
                "entryentity", "orgname", org));
        listed = save(obj("pmm_prodmanage", "name", "G1", "number", "N1"));
        free = save(obj("pmm_prodmanage", "name", "G2", "number", "N2"));
        goodsClass = save(obj("mdr_goodsclass", "name", "C"));
        save(obj("pmm_prodpool", "goods", listed, "protocol", protocol, "mallstatus", "A"));
    }

    private DynamicObject bill(DynamicObject protocol, DynamicObject... goods) {
        // Stores the bill first, so the operation sees a stored bill, unlike firstSave.
        return save(unsaved(protocol, goods));
    }

    private DynamicObject unsaved(DynamicObject protocol, DynamicObject... goods) {
        DynamicObject bill = obj("pmm_prodaudit", "biztype", "1", "protocolid", protocol, "cfmstatus", "E");
        for (DynamicObject g : goods) {
            row(bill, "entryentity", "goods", g, "class", goodsClass, "taxprice", 10);
        }
        return bill;
    }

    /** The first save of a new bill, as the form runs it: the bill is not stored yet. */
    private static String firstSave(DynamicObject bill) {
        // Runs save on a bill that is not stored yet, through OperationServiceHelper.
        return messages(OperationServiceHelper.executeOperate("save", "pmm_prodaudit", new DynamicObject[]{bill}, OperateOption.create()));
    }

    @Test
    void saveRefusesListedAndRepeatedGoodsAndMarksTheRestE() {
        DynamicObject listedBill = bill(protocol, listed);
        DynamicObject repeated = bill(protocol, free, free);
        DynamicObject good = bill(protocol, free);
        OperationResult result = run("save", listedBill, repeated, good);
        // G1 is refused for sitting in P's pool and G2 for being on two rows; only good passes and
        // keeps cfmstatus E.
        assertEquals("商品G1已关联商城协议P或正在上架申请中\n这些商品重复录入，请修改：G2", messages(result));
        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("E", stored(good).getString("cfmstatus"));
    }

    @Test
    void saveRefusesGoodsOfAnOverlappingProtocolOrPendingRequest() {
        // Q runs from day 50 to day 200 on the same org, overlapping P, and its pool holds G2.
        DynamicObject other = save(row(obj("pmm_protocol", "billno", "Q", "protocolstatus", "A", "effectdate", day(50),
                "invaliddate", day(200)), "entryentity", "orgname", org));
        save(row(obj("pmm_prodpool", "goods", free, "protocol", other, "mallstatus", "B", "salestatus", "C"), "entryentity", "orgname", org));
        // R ended before P starts and its pool row names another org, so it raises nothing.
        DynamicObject past = save(row(obj("pmm_protocol", "billno", "R", "protocolstatus", "A", "effectdate", day(-100), "invaliddate", day(-50)), "entryentity", "orgname", org));
        save(row(obj("pmm_prodpool", "goods", free, "protocol", past, "mallstatus", "B", "salestatus", "C"), "entryentity", "orgname", save(obj("bos_org"))));
        assertEquals("商品编号N2，该生效期间已关联协议Q，不支持关联多个。", messages(run("save", bill(protocol, free))));
        // A protocol with no dates still collides with Q on a first save.
        DynamicObject undated = save(row(obj("pmm_protocol", "billno", "U", "protocolstatus", "B"), "entryentity", "orgname", org));
        assertEquals("商品编号N2，该生效期间已关联协议Q，不支持关联多个。", firstSave(unsaved(undated, free)));

        DynamicObject pending = save(obj("pmm_prodmanage", "name", "G3", "number", "N3"));
        // R1 is an unfinished request (cfmstatus A) for G3 under Q, so both a first save and a
        // resave of another G3 request are refused.
        save(row(obj("pmm_prodaudit", "billno", "R1", "cfmstatus", "A", "biztype", "1", "protocolid", other), "entryentity", "goods", pending));
        assertEquals("商品编号N3协议有效期内存在未审批的上架申请R1，不支持重复申请。", firstSave(unsaved(protocol, pending)));
        assertEquals("商品编号N3协议有效期内存在未审批的上架申请R1，不支持重复申请。", messages(run("save", bill(protocol, pending))));
        save(row(obj("pmm_prodaudit", "billno", "R2", "cfmstatus", "A", "biztype", "1", "protocolid", undated), "entryentity", "goods", listed));
        // Only the end of the message is fixed, since G1 also sits in P's pool.
        assertTrue(firstSave(unsaved(protocol, listed)).endsWith("商品编号N1协议有效期内存在未审批的上架申请R2，不支持重复申请。"));
        // Under Q itself, G3's message starts with the pool-or-pending refusal naming Q.
        assertTrue(firstSave(unsaved(other, pending)).startsWith("商品G3已关联商城协议Q或正在上架申请中"));
    }

    @Test
    void submitChecksEachRowAndTheProtocolStatus() {
        // One row fails four checks: no class, tax price 0, price dates reversed and a sub row
        // from 10 to 5; the goods is set, so no goods message.
        DynamicObject bad = bill(protocol, free);
        set(bad.getDynamicObjectCollection("entryentity").get(0), "class", null, "taxprice", 0,
                "priceeffectdate", day(5), "priceinvaliddate", day(1));
        row(bad.getDynamicObjectCollection("entryentity").get(0), "subentryentity", "qtyfrom", 10, "qtyto", 5);
        // Saved again because the row changed after bill() stored it.
        save(bad);
        // Protocol E has status C and is refused however good its rows are.
        DynamicObject ended = bill(save(obj("pmm_protocol", "billno", "E", "protocolstatus", "C", "effectdate", day(-10), "invaliddate", day(-5))), free);
        DynamicObject good = bill(protocol, free);
        OperationResult result = run("submit", bad, ended, good);
        assertEquals("第1行：商品类别不能为空。\n第1行：含税单价必须大于0。\n第1行：价格生效日期不能晚于价格失效日期。\n"
                + "第1行：数量起不能大于数量至。\n协议E不是有效状态，不能提交。", messages(result));
        // Only the clean bill is submitted and stored with billstatus B.
        assertEquals("B", stored(good).getString("billstatus"));
    }
}
