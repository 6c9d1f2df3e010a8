// Stand-in for the kd.bos platform: hears hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent e);
}
