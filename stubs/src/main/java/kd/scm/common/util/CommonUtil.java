// Small replacement for kd.scm.common: checks an operation's result.
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {
	/** Throws with the result's messages when the operation failed. */
	public static void check(OperationResult result) {
		if (!result.isSuccess()) {
			throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
		}
	}
}
