// Small replacement for kd.scm.common: an operation's error messages as one text.
package kd.scm.common.util;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExceptionUtil {
	public static String getErrorInfoDetails(List<OperateErrorInfo> infos) {
		StringBuilder details = new StringBuilder();
		for (OperateErrorInfo info : infos) {
			details.append(details.length() == 0 ? "" : "\n").append(info.getMessage());
		}
		return details.toString();
	}
}
