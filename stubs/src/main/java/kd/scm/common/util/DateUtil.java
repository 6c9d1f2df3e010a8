// Small replacement for kd.scm.common: date parsing and formatting.
package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static Date string2date(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The date's day with the time of its last second, as "yyyy-MM-dd 23:59:59". */
	public static String getFormatEndDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date) + " 23:59:59";
	}

	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}
}
