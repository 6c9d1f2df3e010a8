/*
 * Tests the initialization-result form together with PmmEcInitServiceHelper: the panels shown for
 * each task status, retrying, manually passing the failed row, stopping, and the row links. The
 * seeded task has failed and has four rows: a succeeded save on the monitor page, a failed submit
 * on the protocol list, a not-started row without a subtask, and a not-started save without a
 * handle page. Progress is read back as the head status followed by each row's substatus.
 */
package kd.scm.pmm.formplugin.edit;

import static kd.scm.pmm.formplugin.edit.Seed.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.pmm.servicehelper.PmmEcInitServiceHelper;

class PmmInitResultEditTest {
	private DynamicObject protocol;
	private DynamicObject task;

	@BeforeEach
	void seed() {
		Store.clear();
		AppCache.get("scm").clear();
		// submit fails on a protocol without org rows, until one is added
		protocol = save(obj("pmm_protocol", "purmode", "2"));
		DynamicObject monitor = save(obj("bos_formmeta", "number", "dts_monitor"));
		DynamicObject list = save(obj("bos_formmeta", "number", "pmm_protocol"));
		// Row order matters, because the tests index rows 0 to 3 and expect status strings such as
		// "CCCAC".
		task = save(row(row(row(row(obj("pmm_ecinittask", "status", "D"),
				"entryentity", "substatus", "C", "subtask", subtask(monitor, "save")),
				"entryentity", "substatus", "D", "subtask", subtask(list, "submit")), "entryentity", "substatus", "A"),
				"entryentity", "substatus", "A", "subtask", subtask(null, "save")));
	}

	private static DynamicObject subtask(DynamicObject page, String operation) {
		return save(obj("pmm_ecinitsubtask", "handlepage", page, "entitynumber", "pmm_protocol", "operationkey", operation));
	}

	private FormView open() {
		return Seed.open("pmm_ecinittask", task);
	}

	private String statuses() {
		StringBuilder s = new StringBuilder(stored(task).getString("status"));
		for (DynamicObject row : stored(task).getDynamicObjectCollection("entryentity")) {
			s.append(row.getString("substatus"));
		}
		return s.toString();
	}

	@Test
	void bindShowsThePanelsOfTheStatus() {
		FormView view = open();
		assertTrue(view.isVisible("faildpanel") && view.isVisible("manualhandle") && view.isVisible("baritemap"));
		assertFalse(view.isVisible("successpanel") || view.isVisible("stop"));
		save(set(task, "status", "B"));
		view.invokeOperation("refresh");
		assertTrue(view.isVisible("partsuccesspanel") && view.isVisible("stop"));
		assertFalse(view.isVisible("faildpanel"));
		save(set(task, "status", "A"));
		view.invokeOperation("refresh");
		assertTrue(view.isVisible("successpanel") && view.isVisible("viewindex"));
	}

	@Test
	void retryRunsTheFailedSubtaskAgainAndTheRefreshedFormShowsIt() throws InterruptedException {
		// The org row lets the protocol submit pass, so the rerun of row 1 succeeds, row 2 without
		// a subtask keeps "A", and row 3's save succeeds, giving "CCCAC".
		save(row(protocol, "entryentity", "orgname", save(obj("bos_org"))));
		FormView view = open();
		view.invokeOperation("retry");
		assertEquals("success: 重试成功,请刷新查看进度", view.getNotifications().get(0));
		// The retry runs in the background, so the test waits for the head status to reach
		// success.
		await(() -> statuses().startsWith("C"));
		assertEquals("CCCAC", statuses());
		assertEquals("B", stored(protocol).getString("billstatus"));
		view.invokeOperation("refresh");
		assertTrue(view.isVisible("successpanel"));
	}

	@Test
	void manualHandleMarksTheFailedSubtaskDoneAndRunsTheNext() throws InterruptedException {
		FormView view = open();
		view.invokeOperation("manualhandle");
		await(() -> statuses().startsWith("C"));
		assertEquals("CCCAC", statuses());
		// The failed submit was never rerun, so the protocol keeps bill status A; a further retry
		// finds nothing left to run and changes no status.
		assertEquals("A", stored(protocol).getString("billstatus"));
		PmmEcInitServiceHelper.retryEcInitialize((Long) task.getPkValue());
		assertEquals("CCCAC", statuses());
	}

	@Test
	void stopSetsTheFlagThatStopsARunningTaskBeforeItsNextRow() {
		FormView view = open();
		view.invokeOperation("stop");
		assertEquals("true", AppCache.get("scm").get("tenant_isSuspending", String.class));
		// Row 0 is skipped as succeeded; row 1 then sees the flag, clears it, resets rows 1 to 3
		// to "A" and fails the task.
		PmmEcInitServiceHelper.retryEcInitialize((Long) task.getPkValue());
		assertEquals("DCAAA", statuses());
		assertNull(AppCache.get("scm").get("tenant_isSuspending", String.class));
	}

	@Test
	void linksOpenTheSubtaskPagesAndViewindexThePortal() {
		FormView view = open();
		// Row 2 has no subtask, so its link only gives a not-executed tip.
		view.clickHyperLink("entryentity", "handlepage", 2);
		assertEquals(Collections.singletonList("tip: 当前任务未执行"), view.getNotifications());
		view.clickHyperLink("entryentity", "handlepage", 0);
		view.clickHyperLink("entryentity", "handlepage", 1);
		assertEquals("dts_monitor", view.getShownForms().get(0).getFormId());
		assertEquals("pmm_protocol", ((ListShowParameter) view.getShownForms().get(1)).getBillFormId());
		// The view-index button opens the portal main page as a URL rather than as a form.
		view.clickItem("viewindex", null);
		assertEquals(Arrays.asList("http://localhost:8080/ierp/kingdee/scm/mainpagenew/mainpage.html#/"), view.getUrls());
	}
}
