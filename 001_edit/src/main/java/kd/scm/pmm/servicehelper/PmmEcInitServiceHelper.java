/*
 * Runs a stored initialization task's subtask rows in order and persists the progress. Both public
 * entries load the task and pass it to run. run marks the task as running, then for each row that
 * still needs work it checks a tenant-scoped suspend flag in the app cache, executes the row's
 * operation on every record of the row's entity, and marks either the row as succeeded or the task
 * as failed. setStatus saves the whole task, so statuses set directly on rows are written by the
 * next setStatus call.
 */
package kd.scm.pmm.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pmm.common.enums.TaskStatusEnum;

/**
 * 采购门户端初始化任务：按顺序执行子任务，记录进度
 */
public class PmmEcInitServiceHelper {
	private static final String TASK = "pmm_ecinittask";
	private static final IAppCache redisBdCache = AppCache.get("scm");

	/**
	 * 从第一条未完成的子任务起重新执行
	 */
	public static void retryEcInitialize(Long taskId) {
		run(BusinessDataServiceHelper.loadSingle(taskId, TASK));
	}

	/**
	 * 失败的子任务标记为成功，从下一条起执行
	 */
	public static void retryBySkipCurrFailedTask(Long taskId) {
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK);
		for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
			if (TaskStatusEnum.TASK_FAIL.getValue().equals(row.getString("substatus"))) {
				row.set("substatus", TaskStatusEnum.TASK_SUCCESS.getValue());
				// Only the first failed row is passed; the change is saved by run's first status
				// update.
				break;
			}
		}
		run(task);
	}

	private static void run(DynamicObject task) {
		setStatus(task, task, TaskStatusEnum.TASK_DOING);
		String suspendKey = RequestContext.get().getTenantId() + "_" + "isSuspending";
		DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			// 已成功或无子任务（无需执行）的行跳过
			if (TaskStatusEnum.TASK_SUCCESS.getValue().equals(row.getString("substatus")) || null == row.getDynamicObject("subtask")) {
				// Skipped rows keep whatever status they had, so a row without a subtask stays
				// "A".
				continue;
			}
			// 页面发出终止指令时，余下的子任务保持未执行
			if ("true".equals(redisBdCache.get(suspendKey, String.class))) {
				redisBdCache.remove(suspendKey);
				// Rows from the current one onward go back to not started, so a later retry
				// resumes here; for example, with rows C, D, A, A and the flag seen at row 1, the
				// task ends as D with rows C, A, A, A.
				for (int j = i; j < rows.size(); j++) {
					rows.get(j).set("substatus", TaskStatusEnum.TASK_NOSTART.getValue());
				}
				setStatus(task, task, TaskStatusEnum.TASK_FAIL);
				return;
			}
			setStatus(task, row, TaskStatusEnum.TASK_DOING);
			DynamicObject subtask = row.getDynamicObject("subtask");
			String entity = subtask.getString("entitynumber");
			// With no filter, every record of the entity is selected, so the operation covers the
			// whole entity.
			DynamicObjectCollection records = QueryServiceHelper.query(entity, "id", null);
			Object[] ids = new Object[records.size()];
			for (int j = 0; j < ids.length; j++) {
				ids[j] = records.get(j).get("id");
			}
			OperationResult result = OperationServiceHelper.executeOperate(subtask.getString("operationkey"), entity, ids, OperateOption.create());
			if (!result.isSuccess()) {
				row.set("substatus", TaskStatusEnum.TASK_FAIL.getValue());
				setStatus(task, task, TaskStatusEnum.TASK_FAIL);
				return;
			}
			row.set("substatus", TaskStatusEnum.TASK_SUCCESS.getValue());
		}
		setStatus(task, task, TaskStatusEnum.TASK_SUCCESS);
	}

	private static void setStatus(DynamicObject task, DynamicObject target, TaskStatusEnum status) {
		target.set(target == task ? "status" : "substatus", status.getValue());
		SaveServiceHelper.save(new DynamicObject[]{task});
	}
}
