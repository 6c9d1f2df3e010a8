// Stand-in for the kd.bos platform: hears entry row clicks (no row click is fired by the stand-in).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
