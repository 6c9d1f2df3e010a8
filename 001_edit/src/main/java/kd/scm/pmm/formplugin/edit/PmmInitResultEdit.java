/*
 * Drives a form that shows the progress of a background initialization task and its sub-task rows.
 * afterBindData shows or hides panels and buttons according to the header status. afterDoOperation
 * handles three operations: retry and manual handling are submitted to a thread pool, and stop
 * writes a tenant-keyed flag into the "scm" app cache; each then shows a notice and refreshes the
 * form. A toolbar item opens the portal home page, and a hyperlink on a sub-task row opens that
 * sub-task's handling page.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.BillFormUtil;
import kd.scm.pmm.common.enums.TaskStatusEnum;
import kd.scm.pmm.servicehelper.PmmEcInitServiceHelper;

/**
 * Project: SCM(Supply Chain Management)
 * Description：采购门户端初始化后台任务进度查看
 *
 */
public class PmmInitResultEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

	/**
	 * Shared across requests; only the stop operation writes to it here, under a key built from
	 * the tenant id, e.g. tenant "t1" gives "t1_isSuspending".
	 */
	private static final IAppCache redisBdCache =  AppCache.get("scm");


	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		EntryGrid grid = this.getView().getControl("entryentity");
		// Without this registration, clicks on the "handlepage" link column would not reach
		// hyperLinkClick.
		grid.addHyperClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
		String status = this.getModel().getDataEntity().getString("status");
		// Any status other than doing or failed, including null or an unknown value, falls into
		// the success layout.
		if (StringUtils.equals(TaskStatusEnum.TASK_DOING.getValue(), status)) {
			this.getView().setVisible(false, new String[]{"baritemap", "viewindex", "successpanel", "faildpanel","manualhandle"});
			this.getView().setVisible(true, new String[]{"partsuccesspanel", "stop"});
		} else if (StringUtils.equals(TaskStatusEnum.TASK_FAIL.getValue(), status)) {
			this.getView().setVisible(false, new String[]{"viewindex", "successpanel", "partsuccesspanel", "stop"});
			this.getView().setVisible(true, new String[]{"faildpanel", "baritemap","manualhandle"});
		} else {
			this.getView().setVisible(false, new String[]{"baritemap", "partsuccesspanel", "faildpanel", "stop","manualhandle"});
			this.getView().setVisible(true, new String[]{"successpanel", "viewindex"});
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		// The task runs on a pool thread, so the notice only says the retry was submitted; the
		// refresh that follows may still show the old status.
		if (StringUtils.equals("retry", opKey)) {
			// 单独线程处理初始化任务,避免前端等待
			ThreadPools.executeOnce("http-request-pool-PmmEcInitServiceHelper-PmmEcInitServiceHelper", () ->
			         PmmEcInitServiceHelper.retryEcInitialize(Parser.toLong(this.getModel().getDataEntity().getPkValue())));
			this.getView().showSuccessNotification(ResManager.loadKDString("重试成功,请刷新查看进度", "PmmInitResultEdit_0",
					"scm-pmm-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		}

		// Marks the current failed sub-task as done and restarts from the next one, on a pool
		// thread like retry.
		if (StringUtils.equals("manualhandle", opKey)) {
			// 单独线程手工订标记的,任务将从当前标记成功的下一条开始执行
			ThreadPools.executeOnce("http-request-pool-PmmEcInitServiceHelper-PmmEcInitServiceHelper", () ->
					PmmEcInitServiceHelper.retryBySkipCurrFailedTask(Parser.toLong(this.getModel().getDataEntity().getPkValue())));
			this.getView().showTipNotification(ResManager.loadKDString("手工标过成功，任务将从当前标记成功的下一条开始执行",
					"PmmInitResultEdit_2",
					"scm-pmm-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		}

		// Only sets the flag; this form does not stop the running task itself.
		if (StringUtils.equals("stop", opKey)) {
			// 此处可以为后台job增加判断
			redisBdCache.put(RequestContext.get().getTenantId() + "_" + "isSuspending",
					"true");
			this.getView().showSuccessNotification(ResManager.loadKDString("已向后台发送终止指令，请刷新等待运行终止",
					"PmmInitResultEdit_3",
					"scm-pmm-formplugin", new Object[0]));
			this.getView().invokeOperation("refresh");
		}

	}


	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if (StringUtils.equals("viewindex", key)) {
			// The home page path is appended to the deployment's domain context URL.
			this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpagenew/mainpage.html#/");
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent args) {
		IEntryOperate entryOperate = this.getModel();
		int selectRowIndex=args.getRowIndex();
		if (StringUtils.equals("handlepage",args.getFieldName())) {

			String subtaskStatus = entryOperate.getEntryRowEntity("entryentity", selectRowIndex).getString("substatus");
			// Sub-tasks that have not started have no page worth opening, so the user gets a tip
			// and nothing opens.
			if(TaskStatusEnum.TASK_NOSTART.getValue().equals(subtaskStatus)){
				//未执行提示
				this.getView().showTipNotification(ResManager.loadKDString("当前任务未执行",  "PmmInitResultEdit_1",
						"scm-pmm-formplugin", new Object[0]));
				return;
			}
			DynamicObject taskDyo=entryOperate.getEntryRowEntity("entryentity", selectRowIndex).getDynamicObject("subtask");

			// Rows without a sub-task or without a configured handling page are ignored without
			// any message.
			if(null==taskDyo || StringUtils.isBlank(taskDyo.getString("handlepage.number"))) return;

			String  entity=taskDyo.getString("handlepage.number");
			FormShowParameter param  = null;

			// "dts_monitor" is opened as a dynamic form; every other page number is opened as a
			// list, both in a new main tab.
			if(StringUtils.equals("dts_monitor",entity)){
				param=BillFormUtil.assembleShowDynamicFormParam(entity, null, null, ShowType.MainNewTabPage);
			}else{
				param=BillFormUtil.assembleShowListFormParam(entity, null, null, ShowType.MainNewTabPage);
			}
			getView().showForm(param);
		}
	}
}
