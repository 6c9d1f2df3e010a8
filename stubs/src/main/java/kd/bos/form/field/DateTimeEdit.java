// Stand-in for the kd.bos platform: a date field's control and the latest date it takes.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateTimeEdit extends Control {
	private Date maxDate;

	public DateTimeEdit(String key, IFormView view) {
		super(key, view);
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
}
