/*
 * Converts between Date or Calendar values and "dd-MM-yyyy" text, and formats floats with two
 * decimals. Each call builds its own SimpleDateFormat or DecimalFormat, so calls share no state.
 * Formatting and parsing errors are printed and returned as null instead of being thrown.
 */
package it.axa.previsio.util;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Silences the lint warning for SimpleDateFormat built without an explicit Locale, so the default
 * locale applies.
 */
@SuppressLint("SimpleDateFormat")
public class Formatter {

	public static String getFormatDate(Date dateToFormat) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String date = null;
		try {
			date = dateFormat.format(dateToFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static String getFormatDate(int day, int month, int year) {
		// The month is 0-based, as GregorianCalendar expects. Day 5 with month 0 formats as
		// "05-01-" followed by the year.
		final Calendar calendar = new GregorianCalendar(year, month, day);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		String date = null;
		try {
			date = dateFormat.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static Calendar parseDate(String dateString) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		Calendar calendar = null;
		try {
			// The default parser is lenient, so an out-of-range day such as "31-02" rolls over
			// into the next month instead of failing.
			final Date date = dateFormat.parse(dateString);
			calendar = new GregorianCalendar();
			calendar.setTime(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendar;
	}

	public static String parsePercentage(float percentage) {
		// Always prints two decimals: 3.14159f gives "3.14" and 0.5f gives "0.50". The decimal
		// separator follows the default locale.
		final DecimalFormat df = new DecimalFormat("#0.00");
		final String s = df.format(percentage);
		return s;
	}
	
	
}
