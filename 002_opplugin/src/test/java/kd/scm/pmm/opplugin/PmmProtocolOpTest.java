/*
 * Tests the protocol operations audit, delete, submit and unaudit by running each one by id
 * through the platform helpers against the in-memory store. Before each test the store is emptied
 * and a supplier, an org and a material are saved, and each test's protocols refer to these.
 * Operations change the stored records, not the local objects, so every assertion reads the stored
 * copy through `stored`. Where one bill fails, `messages` joins the errors in bill order, one per
 * line.
 */
package kd.scm.pmm.opplugin;

import static kd.scm.pmm.opplugin.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class PmmProtocolOpTest {
    private DynamicObject supplier;
    private DynamicObject org;
    private DynamicObject material;

    @BeforeEach
    void seed() {
        // An empty store keeps counts such as the four supplier-audit records from picking up rows
        // that other tests saved.
        Store.clear();
        supplier = save(obj("bd_supplier", "name", "S1", "mallstatus", "A"));
        org = save(obj("bos_org", "name", "Org1"));
        material = save(obj("bd_material", "number", "M001"));
    }

    /**
     * Builds an unsaved protocol valid from `from` days after now until `to` days after now, or
     * with no invalid date when `to` is null, with protocolstatus B and billstatus A.
     */
    private DynamicObject protocol(String billno, int from, Integer to) {
        return obj("pmm_protocol", "billno", billno, "partyb", supplier, "org", org, "prosource", "1", "purmode", "2",
                "effectdate", day(from), "invaliddate", to == null ? null : day(to), "protocolstatus", "B", "billstatus", "A");
    }

    @Test
    void auditSetsStatusesAndMovesTheSupplierToTheMall() {
        // The four protocols are: open-ended, valid for the next 30 days, flagged issrm, and one
        // whose invalid date was two days ago.
        DynamicObject open = save(protocol("P1", -1, null));
        DynamicObject dated = save(protocol("P2", -1, 30));
        DynamicObject srm = save(set(protocol("P3", -1, 30), "issrm", true));
        DynamicObject expired = save(protocol("P4", -30, -2));
        OperationResult audit = run("audit", open, dated, srm, expired);
        assertTrue(audit.isSuccess(), messages(audit));
        // Joins three fields so one assertion checks them all: "BAC" means protocolstatus B,
        // confirmstatus A and billstatus C.
        assertEquals("BAC", stored(open).getString("protocolstatus") + stored(open).getString("confirmstatus") + stored(open).getString("billstatus"));
        assertEquals("BA", stored(dated).getString("protocolstatus") + stored(dated).getString("confirmstatus"));
        // With issrm set, the statuses come out as protocolstatus A and confirmstatus B, unlike
        // the otherwise equal P2.
        assertEquals("AB", stored(srm).getString("protocolstatus") + stored(srm).getString("confirmstatus"));
        assertEquals("C", stored(expired).getString("protocolstatus"));
        assertEquals("B", stored(supplier).getString("mallstatus"));
        assertNotNull(stored(supplier).getDate("malldate"));
        // All four protocols share one supplier, and the audit leaves one pmm_supplieraudit record
        // per audited protocol.
        assertEquals(4, QueryServiceHelper.query("pmm_supplieraudit", "id", new QFilter("supplier", "=", supplier.getPkValue()).toArray()).size());
    }

    @Test
    void deleteClearsTheRenewalReferenceOnAuditedProtocolsOnly() {
        // P2 (audited, billstatus C) and P3 (draft) both point their continueprobillno at P1,
        // which is then deleted.
        DynamicObject deleted = save(protocol("P1", 0, 10));
        DynamicObject audited = save(set(protocol("P2", 11, 20), "billstatus", "C", "continueprobillno", deleted));
        DynamicObject draft = save(set(protocol("P3", 11, 20), "continueprobillno", deleted));
        assertTrue(run("delete", deleted).isSuccess());
        assertNull(stored(deleted));
        assertNull(stored(audited).get("continueprobillno"));
        // The draft still holds the deleted id, and the `_id` read returns it without needing the
        // referenced record to exist.
        assertEquals(deleted.getPkValue(), stored(draft).getLong("continueprobillno_id"));
    }

    @Test
    void submitChecksOrgRowsRepeatedMaterialsAndOverlaps() {
        // P1 has material rows but no org row; P2 has an org row and enters Bolt_M6 twice, while
        // Nut and Nut_M6 appear once each.
        DynamicObject noOrg = save(row(protocol("P1", 0, 10), "entryentity1", "material", material, "materialname", "Nut"));
        DynamicObject twice = save(row(row(row(row(row(protocol("P2", 100, 110), "entryentity", "orgname", org),
                "entryentity1", "materialname", "Bolt_M6"), "entryentity1", "materialname", "Bolt_M6"),
                "entryentity1", "materialname", "Nut"), "entryentity1", "material", material, "materialname", "Nut_M6"));
        OperationResult result = run("submit", noOrg, twice);
        // The expected text has one error per bill in bill order: the empty org scope for P1, then
        // the repeated goods for P2, naming only Bolt_M6.
        assertEquals("采购组织范围不能为空\n这些商品重复录入，请修改：Bolt_M6", messages(result));
        // Neither bill passes, so no id is reported as a success.
        assertTrue(result.getSuccessPkIds().isEmpty());

        // P3 (days 5 to 20) is saved but not submitted and still counts for the overlap check. P4
        // (days 8 to 30) shares its org and material, so it clashes. P6 has the same dates but a
        // new material, so it passes.
        save(row(row(protocol("P3", 5, 20), "entryentity", "orgname", org), "entryentity1", "material", material, "materialname", "Nut"));
        DynamicObject overlap = save(row(row(protocol("P4", 8, 30), "entryentity", "orgname", org), "entryentity1", "material", material, "materialname", "Nut"));
        DynamicObject other = save(row(row(protocol("P6", 8, 30), "entryentity", "orgname", org), "entryentity1", "material", save(obj("bd_material")), "materialname", "Bolt"));
        // Only P4 fails, and the message names P3 as the protocol it overlaps.
        assertEquals("协议有效期内存在按组织隔离及物料清单重复的协议（P3），不允许交叉。", messages(run("submit", overlap, other)));
        assertEquals("B", stored(other).getString("billstatus"));
        // P5 starts on day 31, after P3 and P4 have both ended, so it has no overlap.
        DynamicObject later = save(row(row(protocol("P5", 31, 40), "entryentity", "orgname", org), "entryentity1", "material", material, "materialname", "Nut"));
        assertTrue(run("submit", later).isSuccess());
        assertEquals("B", stored(later).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedForAReferencedOrConfirmedProtocol() {
        // P1 is referenced by a product pool record, P2 has confirmstatus C, and P3 has
        // confirmstatus A and billstatus C with nothing referring to it.
        DynamicObject pooled = save(set(protocol("P1", 0, 10), "confirmstatus", "A"));
        save(obj("pmm_prodpool", "protocol", pooled));
        DynamicObject confirmed = save(set(protocol("P2", 0, 10), "confirmstatus", "C"));
        DynamicObject free = save(set(protocol("P3", 0, 10), "confirmstatus", "A", "billstatus", "C"));
        OperationResult result = run("unaudit", pooled, confirmed, free);
        // One error for each refused bill, in bill order. The free protocol is unaudited back to
        // billstatus A.
        assertEquals("协议已被下游单据引用，不支持反审核操作\n仅支持对已审核未生效的协议进行反审核", messages(result));
        assertEquals("A", stored(free).getString("billstatus"));
    }
}
