// Stand-in for the kd.bos platform: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
