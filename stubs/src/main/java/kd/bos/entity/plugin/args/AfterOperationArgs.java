// Stand-in for the kd.bos platform: the bills an operation has done its work on.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends BeginOperationTransactionArgs {
	public AfterOperationArgs(DynamicObject[] dataEntities) {
		super(dataEntities);
	}
}
