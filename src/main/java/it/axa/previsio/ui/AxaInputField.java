/*
 * Wraps one form row, an inflated layout plus its value widget, behind a single get, set and
 * validate interface. One of three static factories inflates an edit-text, spinner or two-button
 * radio layout and styles it. It records in widgetType which widget fieldView holds. getValue,
 * setValue, checkContentContraints and resetError all branch on that tag and cast fieldView to
 * match. Spinner items are SpinnerPair<String, String>, and their first element is the value read
 * and written. Each factory casts its Context to DrawerLayoutActivity to choose tablet text sizes.
 */
package it.axa.previsio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.SpinnerPair;

import java.util.List;

public class AxaInputField {

	/**
	 * Tags stored in widgetType; each one decides how fieldView is cast and read.
	 */
	private static final int WIDGET_EDIT_TEXT = 0;
	private static final int WIDGET_RADIO = 1;
	private static final int WIDGET_SPINNER = 2;

	/**
	 * Root of the inflated row, used for visibility changes and for later lookups by id.
	 */
	private View view;
	private String inputName;
	private int widgetType;
	/**
	 * The child that holds the value: an EditText, RadioGroup or Spinner, depending on widgetType.
	 */
	private View fieldView;
	/**
	 * Set only by inflateInputEditText; null means the text is not checked.
	 */
	private String validationRegex;

	public String getInputName() {
		return inputName;
	}

	public View getView() {
		return view;
	}

	/**
	 * Returns the value in the form setValue accepts. For an edit text that is its content. For
	 * the radio group it is "M" when radio 0 is checked and "F" otherwise, including when nothing
	 * is checked (id -1). For a spinner it is the first element of the selected pair. An unknown
	 * widgetType yields the empty string.
	 */
	public String getValue(){
		String ret = "";
		switch(widgetType){
		case WIDGET_EDIT_TEXT:
			EditText et = (EditText)fieldView;
			ret = et.getText().toString();
			break;
		case WIDGET_RADIO:
			RadioGroup rg = (RadioGroup)fieldView;
			ret = (rg.getCheckedRadioButtonId() == R.id.axa_input_field_radio_0) ? "M" : "F";
			break;
		case WIDGET_SPINNER:
			Spinner sp = (Spinner)fieldView;
			ret = ((SpinnerPair<String, String>)sp.getSelectedItem()).first;
			break;
		}
		return ret;
	}

	/**
	 * Null leaves the widget untouched. For the radio group, "M" checks button 0 and any other
	 * string checks button 1. For a spinner it scans every adapter entry and selects each one
	 * whose first element equals newValue. With duplicate keys the last match stays selected, and
	 * with no match the selection is unchanged.
	 */
	public void setValue(String newValue) {
		if (newValue == null) {
			return;
		}

		switch (widgetType) {
		case WIDGET_EDIT_TEXT:
			EditText et = (EditText)fieldView;
			et.setText(newValue);
			break;
		case WIDGET_RADIO:
			RadioGroup rg = (RadioGroup)fieldView;
			if (newValue.equals("M")){
				rg.check(R.id.axa_input_field_radio_0);
			}
			else {
				rg.check(R.id.axa_input_field_radio_1);
			}
			break;
		case WIDGET_SPINNER:
			Spinner sp = (Spinner)fieldView;
			for (int i=0; i < sp.getAdapter().getCount(); i++) {
				SpinnerPair<String, String> pair = (SpinnerPair<String, String>)sp.getAdapter().getItem(i);
				if (pair.first.equals(newValue)){
					sp.setSelection(i);
				}
			}
		}
	}

	/**
	 * Replaces the spinner's adapter the same way inflateInputSpinner does. If the list is null,
	 * or the layout has no spinner id, nothing happens. Entries are displayed through their
	 * toString.
	 */
	public void setSpinnerValues(Context context, List<SpinnerPair<String, String>> spinnerValuePair){

		Spinner fielValueSpinner = (Spinner)view.findViewById(R.id.axa_input_field_spinner);
		if ( (fielValueSpinner!=null) && (spinnerValuePair!=null) ) {
			ArrayAdapter<SpinnerPair<String, String>> adapter = new ArrayAdapter<SpinnerPair<String, String>>(
						context, R.layout.spinner_item_layout, spinnerValuePair);
			fielValueSpinner.setAdapter(adapter);
		}
	}

	/**
	 * Only the edit-text layout is looked up for axa_input_field_button here, and its factory
	 * hides the button unless showButton was true.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {

		ImageButton fielValueButton = (ImageButton)view.findViewById(R.id.axa_input_field_button);
		if ( fielValueButton!=null ) {
			fielValueButton.setOnClickListener(onClickListener);
		}

	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {

		Spinner fielValueSpinner = (Spinner)view.findViewById(R.id.axa_input_field_spinner);
		if ( fielValueSpinner!=null ) {
			fielValueSpinner.setOnItemSelectedListener(onItemSelectedListener);
		}
	}

	public void setVisibility(int aValue) {
		view.setVisibility(aValue);
	}

	/**
	 * For an edit text, it first clears any earlier error, so a field corrected since the last
	 * check loses its message. It then requires the whole text to match validationRegex, because
	 * String.matches anchors both ends: "\\d+" accepts "123" but not "12a". On failure it shows
	 * errorMessage on the field. For a spinner, a selected key of "-1" fails without any visible
	 * error. Radio fields always pass.
	 */
	public boolean checkContentContraints(String errorMessage) {
		if (widgetType == WIDGET_EDIT_TEXT) {
			boolean validate = true;
			resetError();
			if (validationRegex == null) {
				// no validation regex is defined
				return true;
			}
			EditText et = (EditText)fieldView;
			String text = et.getText().toString();
			validate = text.matches(validationRegex);
			if (!validate) {
				et.setError(errorMessage);
			}
			return validate;
		}
		if (widgetType == WIDGET_SPINNER) {
			Spinner sp = (Spinner)fieldView;
			if(((SpinnerPair<String, String>)sp.getSelectedItem()).first.equals("-1"))
			{
				return false;
			}
		}

		return true;
	}

	// *------------ Static methods ------------*


	public static AxaInputField inflateInputEditText(Context context, String inputName, String infoString, String hintString, String fieldString, boolean showButton, boolean editable, int inputType, String validationRegex) {

		AxaInputField axaInputField = new AxaInputField();

		// Inflated without a parent; the caller adds getView() to its own container.
		View view = LayoutInflater.from(context).inflate(R.layout.axa_input_field_layout, null);

		TextView infoText = (TextView)view.findViewById(R.id.axa_input_field_info_text);
		TextView fieldText = (TextView)view.findViewById(R.id.axa_input_field_text);
		EditText fielValueText = (EditText)view.findViewById(R.id.axa_input_field_edit_text);

		ImageButton fielValueButton = (ImageButton)view.findViewById(R.id.axa_input_field_button);

		infoText.setText((infoString==null) ? "" : infoString);
		fielValueText.setHint((hintString==null) ? "" : hintString);
		fielValueText.setInputType(inputType);
		// When the caller passes TYPE_TEXT_FLAG_CAP_WORDS, the raw input type set just above is
		// replaced by TYPE_CLASS_PHONE.
		if (inputType == InputType.TYPE_TEXT_FLAG_CAP_WORDS){
			fielValueText.setRawInputType(InputType.TYPE_CLASS_PHONE);
		}

		fielValueText.setEnabled(editable);
		fieldText.setText((fieldString==null) ? "" : fieldString);

		fielValueButton.setVisibility((showButton) ? View.VISIBLE : View.GONE);

		// The cast throws ClassCastException if context is not a DrawerLayoutActivity. On tablets,
		// the label, value and field texts take the calcola_pensione_content dimension, applied in
		// pixels.
		DrawerLayoutActivity homeBaseActivity = (DrawerLayoutActivity)context;
		if ((homeBaseActivity!= null ) && (homeBaseActivity.isTablet())) {
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
			fielValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
			fieldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
		}

		axaInputField.view = view;
		axaInputField.inputName = inputName;
		axaInputField.widgetType = WIDGET_EDIT_TEXT;
		axaInputField.fieldView = fielValueText;
		axaInputField.validationRegex = validationRegex;

		return axaInputField;
	}


	/**
	 * The enabled flag affects only the spinner. A null list leaves the spinner without an adapter
	 * until setSpinnerValues supplies one.
	 */
	public static AxaInputField inflateInputSpinner(Context context, String inputName, String infoString, String fieldString, boolean enabled, List<SpinnerPair<String, String>> spinnerValuePair) {

		AxaInputField axaInputField = new AxaInputField();

		View view = LayoutInflater.from(context).inflate(R.layout.axa_spinner_field_layout, null);

		TextView infoText = (TextView)view.findViewById(R.id.axa_input_field_info_text);
		TextView fieldText = (TextView)view.findViewById(R.id.axa_input_field_text);
		Spinner fielValueSpinner = (Spinner)view.findViewById(R.id.axa_input_field_spinner);

		if ( spinnerValuePair!=null ) {
			ArrayAdapter<SpinnerPair<String, String>> adapter = new ArrayAdapter<SpinnerPair<String, String>>(
						context, R.layout.spinner_item_layout, spinnerValuePair);
			fielValueSpinner.setAdapter(adapter);
		}

		fielValueSpinner.setEnabled(enabled);
		infoText.setText((infoString==null) ? "" : infoString);
		fieldText.setText((fieldString==null) ? "" : fieldString);

		DrawerLayoutActivity homeBaseActivity = (DrawerLayoutActivity)context;
		if ((homeBaseActivity!= null ) && (homeBaseActivity.isTablet())) {
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
			fieldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
		}

		axaInputField.view = view;
		axaInputField.inputName = inputName;
		axaInputField.widgetType = WIDGET_SPINNER;
		axaInputField.fieldView = fielValueSpinner;

		return axaInputField;
	}

	public static AxaInputField inflateInputRadioGroup(Context context, String inputName, String infoString, String radio0String, String radio1String) {

		AxaInputField axaInputField = new AxaInputField();

		View view = LayoutInflater.from(context).inflate(R.layout.axa_radio_button_layout, null);

		TextView infoText = (TextView)view.findViewById(R.id.axa_input_field_info_text);
		RadioButton radio0 = (RadioButton)view.findViewById(R.id.axa_input_field_radio_0);
		RadioButton radio1 = (RadioButton)view.findViewById(R.id.axa_input_field_radio_1);
		RadioGroup rgGroup  = (RadioGroup)view.findViewById(R.id.axa_input_field_radio_group);

		// The font is loaded from assets again on every call.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		radio0.setTypeface(font);
		radio1.setTypeface(font);

		infoText.setText((infoString==null) ? "" : infoString);
		radio0.setText((radio0String==null) ? "" : radio0String);
		radio1.setText((radio1String==null) ? "" : radio1String);

		DrawerLayoutActivity homeBaseActivity = (DrawerLayoutActivity)context;
		if ((homeBaseActivity!= null ) && (homeBaseActivity.isTablet())) {
			infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
			radio0.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
			radio1.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.calcola_pensione_content));
		}

		// Before anything is checked, the backgrounds show button 0 as focused. The listener below
		// swaps the focus and unfocus drawables on each check change, and a cleared group (id -1)
		// matches neither branch, so they stay as they were.
		radio0.setBackgroundResource(R.drawable.btn_focus_m);
		radio1.setBackgroundResource(R.drawable.btn_unfocus_f);

		rgGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb0 = (RadioButton)group.findViewById(R.id.axa_input_field_radio_0);
				RadioButton rb1 = (RadioButton)group.findViewById(R.id.axa_input_field_radio_1);

				if(checkedId == R.id.axa_input_field_radio_0) {
					rb0.setBackgroundResource(R.drawable.btn_focus_m);
					rb1.setBackgroundResource(R.drawable.btn_unfocus_f);
				} else if(checkedId == R.id.axa_input_field_radio_1) {
					rb0.setBackgroundResource(R.drawable.btn_unfocus_m);
					rb1.setBackgroundResource(R.drawable.btn_focus_f);
				}
			}
		});

		axaInputField.view = view;
		axaInputField.inputName = inputName;
		axaInputField.widgetType = WIDGET_RADIO;
		axaInputField.fieldView = rgGroup;

		return axaInputField;
	}

	/**
	 * Only edit texts carry an error message; for other widgets the call does nothing.
	 */
	public void resetError() {
		if (widgetType == WIDGET_EDIT_TEXT) {
			EditText et = (EditText)fieldView;
			et.setError(null);
		}
	}

}
