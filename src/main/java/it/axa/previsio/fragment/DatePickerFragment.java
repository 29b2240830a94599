/*
 * Builds a date picker dialog bounded by the two calendars given at construction. It opens on the
 * maximum date and reports the chosen date to the listener passed to setListener.
 */
package it.axa.previsio.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Selettore della data limitato all'intervallo minDate..maxDate; la data scelta va al listener.
 */
public class DatePickerFragment extends DialogFragment {

	private Calendar mMinDate;
	private Calendar mMaxDate;
	private DatePickerDialog.OnDateSetListener mListener;

	public DatePickerFragment(Calendar minDate, Calendar maxDate) {
		mMinDate = minDate;
		mMaxDate = maxDate;
	}

	/**
	 * Must be called before the dialog is created, because onCreateDialog hands the current value
	 * to the dialog. A null listener means the chosen date is reported to nobody.
	 */
	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The picker opens on the latest date allowed.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener,
				mMaxDate.get(Calendar.YEAR), mMaxDate.get(Calendar.MONTH), mMaxDate.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setMinDate(mMinDate.getTimeInMillis());
		dialog.getDatePicker().setMaxDate(mMaxDate.getTimeInMillis());
		return dialog;
	}
}
