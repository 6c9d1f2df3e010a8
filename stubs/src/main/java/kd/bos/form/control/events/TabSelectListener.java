// Stand-in for the kd.bos platform: hears tab page selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent e);
}
