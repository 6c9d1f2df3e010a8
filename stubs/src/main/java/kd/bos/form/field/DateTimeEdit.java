// Stand-in for the kd.bos platform: a date field's control.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateTimeEdit extends Control {
	public DateTimeEdit(String key, IFormView view) {
		super(key, view);
	}

	public void setMaxDate(Date maxDate) {
		// the stand-in host keeps no date limit
	}
}
