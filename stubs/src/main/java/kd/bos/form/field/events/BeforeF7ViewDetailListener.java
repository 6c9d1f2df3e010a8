// Stand-in for the kd.bos platform: hears a basedata field's record about to be shown.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
	void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
