// Stand-in for the kd.bos platform: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No
}
