/*
 * First page of the pension flow: it collects name, surname, birth date and sex into the shared
 * CalcoloPensione model. newInstance puts the model in the arguments and sets the page listener.
 * onCreateView builds the four input fields, onViewCreated sets up the shared intro text and
 * buttons, and onStart loads saved values into the fields. Tapping the date field opens a date
 * picker, and the chosen date comes back through onDateSet. onNextPressed validates the fields,
 * works out the age from the birth date and writes it to the model with the four field values;
 * going back saves nothing.
 */
package it.axa.previsio.fragment;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Formatter;
import it.axa.previsio.util.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import roboguice.inject.InjectView;

/**
 * Paragarfo 1 - Introduzione e Anagrafica
 * 
 */
public class CalcoloPensione1Fragment extends CalcoloPensioneFragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * Injected by RoboGuice from the shared layout; this page hides it in initView.
	 */
	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;	
	
	

	// inputs
	private AxaInputField mNomeField;
	/**
	 * Like mNomeField, these are created in onCreateView, so onStart and the navigation handlers
	 * need the view to exist before they run.
	 */
	private AxaInputField mCognomeField;
	private AxaInputField mDataField;
	private AxaInputField mSessoField;

	public static CalcoloPensione1Fragment newInstance(CalcoloPensione calcoloPensione, OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener) {
		
		final CalcoloPensione1Fragment calcoloPensioneFragment = new CalcoloPensione1Fragment();
		// The listener is kept on the instance, not in the arguments, so a fragment the system
		// recreates from its arguments does not get it back.
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(onCalcoloPensioneFragmentListener);
		
		final Bundle args = new Bundle();
		// The model travels in the arguments Bundle under the same key all three pages use, so it
		// must be Serializable.
		args.putSerializable("it.axa.previsio.calcolo_pensione", calcoloPensione);
		calcoloPensioneFragment.setArguments(args);
		return calcoloPensioneFragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Filled on the first start of a new view only, so a later start keeps unsaved edits
		if (!campiDaRiempire())
			return;
		mNomeField.setValue(mCalcoloPensione.getValue("NOME"));
		mCognomeField.setValue(mCalcoloPensione.getValue("COGNOME"));
		mDataField.setValue(mCalcoloPensione.getValue("DATANASC"));
		// "M" unless "F" was chosen: the first button starts styled as selected
		mSessoField.setValue(mCalcoloPensione.getValue("SESSO").equals("F") ? "F" : "M");
		//restore value only if are found
		if(mCalcoloPensione.getValue("DATANASC").length() > 0)
			mDataField.setValue(mCalcoloPensione.getValue("DATANASC"));
		else{
			//set minDate and set a default value		
			Calendar currentDate = new GregorianCalendar();		
			// January 1st of the year 83 years back (Calendar month 0 is January), the same lower
			// bound the picker uses in showTimePickerDialog.
			Calendar startDate = new GregorianCalendar(currentDate.get(Calendar.YEAR)-83, 0, 1);		
			
			// Appending "" turns the CharSequence from DateFormat.format into a String, giving
			// 01-01- followed by the current year minus 83.
			mDataField.setValue(DateFormat.format("dd-MM-yyyy", startDate.getTime())+"");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so the layout params of the XML root are not resolved against
		// container.
		View mRoot = inflater.inflate(R.layout.calcolo_pensione_fragment, null);
		editFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_fields_layout);
		mRoot.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
					// A touch that reaches the root, outside any text field, closes the soft
					// keyboard; returning false lets the event go on to other handlers.
					if (!(v instanceof EditText)) {
						Utils.hideInputKeyboard(getActivity());
					}
					return false;
			}
		});

		// Name and surname use the same string validator from Utils and reject suggestions from
		// the keyboard.
		mNomeField = AxaInputField.inflateInputEditText(getActivity(), "NOME", getString(R.string.nome_info), getString(R.string.nome_hint), null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(0));
		mCognomeField = AxaInputField.inflateInputEditText(getActivity(), "COGNOME", getString(R.string.congome_info), getString(R.string.cognome_hint), null, false, true, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Utils.getStringRegexValidator(0));
		mDataField = AxaInputField.inflateInputEditText(getActivity(), "DATANASC", getString(R.string.data_info), getString(R.string.data_hint), null, true, false, InputType.TYPE_DATETIME_VARIATION_DATE, null);
		mSessoField = AxaInputField.inflateInputRadioGroup(getActivity(), "SESSO", getString(R.string.sesso_info), getString(R.string.sesso_M), getString(R.string.sesso_F));

		editFieldsLayout.addView(mNomeField.getView());
		editFieldsLayout.addView(mCognomeField.getView());
		editFieldsLayout.addView(mDataField.getView());
		editFieldsLayout.addView(mSessoField.getView());

		// The birth date is picked only through the dialog, which opens when the field is clicked.
		mDataField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePickerDialog();
			}
		});

		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView();
	}

	private void initView() {
		// This is the first step, so there is no previous page and the back button is hidden.
		prevButton.setVisibility(View.GONE);

		//set bold only for titles
		SpannableString span = new SpannableString(getString(R.string.trattamento_dati));
		// Bolds the first 30 characters; the string resource must be at least 30 characters long,
		// or setSpan throws.
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		introText.setText(span);
		// The cast needs the host activity to be a DrawerLayoutActivity; off tablets the long
		// privacy text shrinks to 12sp.
		if(! ((DrawerLayoutActivity) getActivity()).isTablet())		
				introText.setTextSize(12);
		
		calcoloPensioneGraph.setVisibility(View.GONE);

		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openInfoDialog(getString(R.string.informazioni_dialog_title), getString(R.string.informazioni_dialog_text), getString(R.string.chi_sei_dialog_title), getString(R.string.chi_sei_dialog_text));
			}
		});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// DatePicker passes a zero-based month, which goes to Formatter.getFormatDate unchanged;
		// onNextPressed later parses the resulting text back.
		String date = Formatter.getFormatDate(dayOfMonth, monthOfYear, year);

		mDataField.setValue(date);

	}

	@Override
	public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
		mCalcoloPensione = calcolaPensione;
	}

	public void showTimePickerDialog() {
		
		//set minDate and maxDate of the picker
		Calendar currentDate = new GregorianCalendar();		
		// The picker range runs from January 1st of the year 83 years back to January 1st of the
		// year 14 years back.
		Calendar endDate = new GregorianCalendar(currentDate.get(Calendar.YEAR) - 14, 0, 1);
		Calendar startDate = new GregorianCalendar(currentDate.get(Calendar.YEAR)-83, 0, 1);
		
		final DatePickerFragment datePicker = new DatePickerFragment(startDate,endDate);		
		// The chosen date comes back to this fragment through onDateSet.
		datePicker.setListener(this);
		datePicker.show(getFragmentManager(), "datePicker");
	}

	@Override
	public boolean onNextPressed() {

		if (validateFields()) {

			try {
				// The date is read back from the field text; if it cannot be parsed, control goes
				// to the catch below.
				Calendar calendar = Formatter.parseDate(mDataField.getValue());

				Calendar now = Calendar.getInstance();
				int curYear = now.get(Calendar.YEAR);
				int curMonth = now.get(Calendar.MONTH);
				int curDay = now.get(Calendar.DAY_OF_MONTH);

				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// Example: with the birth year 40 years back, a birthday in June (month 5) and
				// today in March (month 2), curMonth < month, so the age drops from 40 to 39.
				int age = curYear - year;

				if (curMonth < month || (month == curMonth && curDay < day)){
					// birthday not yet reached this year
					age--;
				}				

				
				// The age is stored as text under ETA; the four field values are stored under each
				// field's input name.
				mCalcoloPensione.putValue("ETA", String.valueOf(age));
				mCalcoloPensione.putValue(mNomeField.getInputName(), mNomeField.getValue());
				mCalcoloPensione.putValue(mCognomeField.getInputName(), mCognomeField.getValue());
				mCalcoloPensione.putValue(mDataField.getInputName(), mDataField.getValue());
				mCalcoloPensione.putValue(mSessoField.getInputName(), mSessoField.getValue());
				return true;

			} catch (Exception e) {
				// Duration 1 is Toast.LENGTH_LONG; this message shows only when the date fails to
				// parse, not when validation fails.
				Toast t = Toast.makeText(getActivity(),"Impostare la data di nascita",1);
				t.setGravity(Gravity.CENTER, 0, 0);
				
				t.show();

			}

		}

		return false;
	}

	@Override
	public boolean onPrevPressed() {
		// Going back from the first page saves nothing.
		return true;
	}

	public boolean validateFields() {
		boolean result;
		// && short-circuits, so a field is checked only if the ones before it passed; the sex
		// field is never checked.
		result = mNomeField.checkContentContraints(getString(R.string.field_error));
		result = result && mCognomeField.checkContentContraints(getString(R.string.field_error));
		result = result && mDataField.checkContentContraints(getString(R.string.field_error));		
		
		return result;
	}
	
	

}
