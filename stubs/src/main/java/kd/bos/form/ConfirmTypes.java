// Stand-in for the kd.bos platform: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
	Default
}
