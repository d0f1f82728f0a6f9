package uk.co.garrilin.nfccarelogger.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static boolean isToday(Date date) {
		return isSameDay(date, Calendar.getInstance());
	}

	public static boolean isTomorrow(Date date) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		return isSameDay(date, tomorrow);
	}

	private static boolean isSameDay(Date date, Calendar day) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Days from one "dd/MM/yyyy" date to another; negative when the second comes first.
	 */
	public static long getDays(String from, String to) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		try {
			long diff = format.parse(to).getTime() - format.parse(from).getTime();
			return Math.round(diff / (24.0 * 60 * 60 * 1000));
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" date.
	 */
	public static Date parser(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * True when the "yyyy-MM-dd HH:mm:ss" time b is the later of the two, so a is not the last.
	 */
	public static boolean isLastDay(String a, String b) {
		Date da = parser(a);
		Date db = parser(b);
		return da != null && db != null && da.before(db);
	}
}
