/*
 * Static helpers shared across screens, all reading only their arguments and the Context or
 * Activity they are given. One group builds spinner lists and regular-expression strings for
 * validating numeric, decimal and free-text input. Another reads dates, returning the day and an
 * Italian month abbreviation. The rest deal with the device: a network check, a screen-metrics
 * dump sent to Log.log, and hiding the soft keyboard.
 */
package it.axa.previsio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import it.axa.previsio.model.SpinnerPair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utils {

	public static List<SpinnerPair<String, String>> getSpinnerPairIntegeList(int min, int max) {

		final List<SpinnerPair<String, String>> spinnerPairList = new ArrayList<SpinnerPair<String, String>>();

		// max is exclusive: (1, 4) gives "1", "2", "3", and min >= max gives an empty list.
		for (int i = min; i < max; i++) {
			spinnerPairList.add(new SpinnerPair<String, String>(String.valueOf(i),String.valueOf(i)));
		}

		return spinnerPairList;
	}

	public static String getNumericRegexValidator(int lenght) {

		String regex = "";
		if (lenght != 0) {
			// Length 3 gives "[0-9]{0,3}", which also matches an empty string. Length 0 means no
			// upper limit but at least one digit.
			regex = "[0-9]{0," + lenght + "}";
		} else {
			regex = "[0-9]+";
		}

		return regex;
	}

	public static String getDecimalRegexValidator() {

		// Needs at least one leading digit and accepts either "." or "," as separator, so both
		// "12,50" and "12.50" match.
		String regex = "[0-9]+[.,]*[0-9]*[.,]*[0-9]*";
		return regex;
	}

	public static String getStringRegexValidator(int lenght) {

		String regex = "";
		if (lenght != 0) {
			// Accepts any character except "$". Length 5 allows 1 to 5 characters; length 0 allows
			// one or more.
			regex = "[^$]{1," + lenght + "}";
		} else {
			regex = "[^$]+";
		}

		return regex;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active. A network that is still
		// connecting counts as online.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}

	public static int getDay(Date date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// DAY_OF_MONTH starts at 1, while MONTH below starts at 0.
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public static String getMonth(Date date) {

		String month = null;
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// MONTH is 0-based, so January (0) maps to "GEN". Any other value leaves month null.
		switch (cal.get(Calendar.MONTH)) {
		case 0:
			month = "GEN";
			break;
		case 1:
			month = "FEB";
			break;
		case 2:
			month = "MAR";
			break;
		case 3:
			month = "APR";
			break;
		case 4:
			month = "MAG";
			break;
		case 5:
			month = "GIU";
			break;
		case 6:
			month = "LUG";
			break;
		case 7:
			month = "AGO";
			break;
		case 8:
			month = "SET";
			break;
		case 9:
			month = "OTT";
			break;
		case 10:
			month = "NOV";
			break;
		case 11:
			month = "DIC";
			break;
		default:
			break;
		}
		return month;
	}

	// LOGGA TUTTE LE DIMENSIONI DELLO SCHERMO DEL DISPOSITIVO UTILIZZATO
	public static void getLayoutConfig(Context context){

		// Everything computed here goes only to Log.log; nothing is returned.
		String s = "";

		// 	SCREEN SIZE
		int screenLayout = context.getResources().getConfiguration().screenLayout; 
		// The mask keeps only the size bits of screenLayout, dropping the other layout flags.
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			s = "Extra large screen";
		}
		else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			s = "Large screen";
		}
		else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			s = "Normal screen";
		}
		else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			s = "Small screen";
		}
		else {
			s = "Screen size is undefined";
		}
		Log.log("SCREEN SIZE: " + s);


		// DISPLAY DENSITY
		s="";
		int DENSITY_XXHIGH=480;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		// Only exact bucket values match, so a device at, say, 213 dpi is reported as undefined.
		if (density==DENSITY_XXHIGH){
			s="Xxhigh (xxhdpi, default: 480, 3.0x)";
		}
		else if (density==DisplayMetrics.DENSITY_XHIGH){
			s="Xhigh (xhdpi, default: 320, 2.0x)";
		}
		else if (density==DisplayMetrics.DENSITY_HIGH){
			s="High (hdpi, default: 240, 1.5x)";
		}
		else if (density==DisplayMetrics.DENSITY_MEDIUM){
			s="Medium (mdpi, default: 160, baseline) -";
		}
		else if (density==DisplayMetrics.DENSITY_LOW){
			s="Low (ldpi, default: 120, 0.75x)";
		}
		else {
			s="Density is undefined;";
		}
		Log.log("DENSITY: " + s + " [device: " + String.valueOf(density) + " dpi]");
		Log.log("METRICS: " + metrics.toString());
		// dp = pixels / (dpi / 160). A width of 1080 px at 480 dpi gives 1080 / 3 = 360 dp.
		Log.log("WIDTH:  " + (int)(metrics.widthPixels/(density/(float) DisplayMetrics.DENSITY_MEDIUM)) + " dp");
		Log.log("HEIGHT: " + (int)(metrics.heightPixels/(density/(float) DisplayMetrics.DENSITY_MEDIUM)) + " dp");
	}

	public static void hideInputKeyboard(Activity activity) {  
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);  
		View focus = activity.getCurrentFocus();
		// nothing focused, so no keyboard to hide
		if (focus == null) {
			return;
		}
		// Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);  
	}  
}
