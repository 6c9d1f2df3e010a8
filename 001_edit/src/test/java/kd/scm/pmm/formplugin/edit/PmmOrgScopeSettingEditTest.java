/*
 * Tests the saleable-organization setting form, opened with a list of pool ids. It checks that the
 * form loads the first pool's org rows and that the org F7 leaves out orgs held by the same goods'
 * other pools. It also checks that ticking group-wide visibility is refused when isolated
 * protocols overlap and otherwise clears the rows, and that confirm writes the rows to every pool.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.edit.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class PmmOrgScopeSettingEditTest {
	private DynamicObject[] orgs;
	private DynamicObject goods;

	@BeforeEach
	void seed() {
		Store.clear();
		orgs = new DynamicObject[]{save(obj("bos_org")), save(obj("bos_org")), save(obj("bos_org")), save(obj("bos_org", "id", 7L))};
		goods = save(obj("pmm_prodmanage"));
	}

	private DynamicObject withOrgs(DynamicObject obj, int... indexes) {
		for (int i : indexes) {
			row(obj, "entryentity", "orgname", orgs[i]);
		}
		return save(obj);
	}

	/**
	 * Builds an effective protocol whose effect and invalid dates are day offsets, with org rows
	 * picked by index into orgs.
	 */
	private DynamicObject protocol(boolean shared, int from, int to, int... orgIndexes) {
		return withOrgs(obj("pmm_protocol", "isgoodvisible", shared, "protocolstatus", "B", "effectdate", day(from), "invaliddate", day(to)), orgIndexes);
	}

	private DynamicObject pool(DynamicObject protocol, int... orgIndexes) {
		return withOrgs(obj("pmm_prodpool", "goods", goods, "protocol", protocol, "mallstatus", "A"), orgIndexes);
	}

	/**
	 * The pool ids reach the form as the custom parameter prodPoolIds, a list of Long.
	 */
	private FormView open(DynamicObject... pools) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("pmm_orgscopesetting");
		List<Long> ids = new ArrayList<>();
		for (DynamicObject pool : pools) {
			ids.add((Long) pool.getPkValue());
		}
		parameter.setCustomParam("prodPoolIds", ids);
		return FormView.open(parameter, null);
	}

	private List<Object> orgRows(DynamicObject obj) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
			ids.add(row.get("orgname_id"));
		}
		return ids;
	}

	@Test
	void openingFillsTheFirstPoolAndTheF7OffersOnlyFreeProtocolOrgs() {
		DynamicObject limited = protocol(false, -10, 100, 0, 1, 2, 3);
		DynamicObject first = pool(limited, 0);
		pool(limited, 0, 1);
		pool(protocol(false, 0, 50, 1), 1);
		pool(protocol(false, 0, 50, 3), 3);
		DynamicObject undated = pool(save(obj("pmm_protocol", "protocolstatus", "B")), 2);
		// A pending listing audit for the same goods on the undated protocol.
		save(row(obj("pmm_prodaudit", "cfmstatus", "A", "biztype", "1", "protocolid", undated.get("protocol")), "entryentity", "goods", goods));
		FormView view = open(first);
		assertEquals(Collections.singletonList(orgs[0].getPkValue()), orgRows(view.getModel().getDataEntity()));
		assertFalse(view.isEnabled("isgoodvisible"));
		// Orgs 0, 1 and 3 are held by pools on dated protocols, so only org 2, whose pool sits on
		// the undated protocol, is offered.
		assertEquals(Collections.singletonList(orgs[2].getPkValue()), offered(view.openF7("orgname")));
		// Without pool ids there is nothing to exclude, so all four orgs are offered.
		assertEquals(orgs.length, offered(FormView.open("pmm_orgscopesetting").openF7("orgname")).size());
		FormView shared = open(save(obj("pmm_prodpool", "goods", goods, "protocol", protocol(true, -10, 100), "mallstatus", "A", "isgoodvisible", true)));
		assertEquals(true, shared.getModel().getValue("isgoodvisible"));
		// A pool that is already visible group-wide shows the box ticked, with no org rows and no
		// message.
		assertTrue(orgRows(shared.getModel().getDataEntity()).isEmpty() && shared.getNotifications().isEmpty());
	}

	@Test
	void tickingGroupVisibilityIsRefusedOnAClashAndOtherwiseClearsTheRows() {
		DynamicObject shared = protocol(true, -10, 100, 0);
		DynamicObject first = pool(shared, 0);
		// An org-isolated protocol for the same goods, whose dates overlap those of the shared
		// protocol.
		DynamicObject clash = pool(protocol(false, 0, 50, 1), 1);
		FormView view = open(first);
		view.getModel().setValue("isgoodvisible", true);
		assertEquals(Collections.singletonList("error: 该生效期间，商品已关联多个组织隔离的协议，不支持将可售组织改为全集团共享。"), view.getNotifications());
		assertEquals(false, view.getModel().getValue("isgoodvisible"));
		// The refusal puts the box back to false and keeps the existing org row.
		assertEquals(1, orgRows(view.getModel().getDataEntity()).size());
		Store.delete("pmm_prodpool", clash.getPkValue());
		view.getModel().setValue("isgoodvisible", true);
		assertTrue(orgRows(view.getModel().getDataEntity()).isEmpty());
	}

	@Test
	void confirmWritesTheOrgsToEveryPoolAndSellsThem() {
		DynamicObject limited = protocol(false, -10, 100, 0, 1, 2);
		DynamicObject first = pool(limited, 0);
		DynamicObject second = pool(limited, 1);
		FormView view = open(first, second);
		// Adds org 2 to the rows and then an empty row, which the confirm drops.
		view.getModel().setValue("orgname", orgs[2], view.getModel().createNewEntryRow("entryentity"));
		view.getModel().createNewEntryRow("entryentity");
		assertTrue(view.invokeOperation("confirm").isSuccess());
		for (DynamicObject pool : new DynamicObject[]{first, second}) {
			// The second pool's own org 1 is replaced, since every pool receives the form's rows.
			assertEquals(Arrays.asList(orgs[0].getPkValue(), orgs[2].getPkValue()), orgRows(stored(pool)));
			assertEquals("C", stored(pool).getString("salestatus"));
		}
	}
}
