/*
 * Status codes A to D, shared by the task head's status and each subtask row's substatus.
 */
package kd.scm.pmm.common.enums;

/**
 * 初始化任务及子任务状态
 */
public enum TaskStatusEnum {
	TASK_NOSTART("A"), TASK_DOING("B"), TASK_SUCCESS("C"), TASK_FAIL("D");

	private final String value;

	TaskStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
