/*
 * Second page of the pension flow: it collects worker category, profession, last income and
 * contribution years into the shared CalcoloPensione model. onCreateView builds the four fields.
 * Choosing a category reloads the profession list from Macros and selects the saved profession
 * again. onStart copies saved values into the fields, and both navigation handlers write the
 * fields back through savePageValues, but only onNextPressed validates first and shows a toast
 * when validation fails.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Macros;
import it.axa.previsio.util.Utils;

import roboguice.inject.InjectView;

/**
 * Paragarfo 2 - Il Tuo Lavoro
 * 
 */
public class CalcoloPensione2Fragment extends CalcoloPensioneFragment {

	/**
	 * Injected by RoboGuice from the shared layout and hidden in initView.
	 */
	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;

	private AxaInputField mCategoriaField;
	private AxaInputField mProfessioneField;
	private AxaInputField mRedditoField;
	private AxaInputField mAnniLavoroField;

	public static CalcoloPensione2Fragment newInstance(CalcoloPensione calcoloPensione, OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener) {
		final CalcoloPensione2Fragment calcoloPensioneFragment = new CalcoloPensione2Fragment();
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(onCalcoloPensioneFragmentListener);
		final Bundle args = new Bundle();
		// Same argument key as the other pages, so each page reads the same Serializable model.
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
		// Category is stored under AUTONOMO and profession under NUMEROFONDO, the same keys the
		// fields are created with.
		mCategoriaField.setValue(mCalcoloPensione.getValue("AUTONOMO"));
		mProfessioneField.setValue(mCalcoloPensione.getValue("NUMEROFONDO"));
		mRedditoField.setValue(mCalcoloPensione.getValue("ULTIMOREDDITO"));
		mAnniLavoroField.setValue(mCalcoloPensione.getValue("ANNIDICONTRIBUZIONE"));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mRoot = inflater.inflate(R.layout.calcolo_pensione_fragment, null);
		editFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_fields_layout);
		mRoot.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (!(v instanceof EditText)) {
					Utils.hideInputKeyboard(getActivity());
				}
				return false;
			}
		});

		mCategoriaField = AxaInputField.inflateInputSpinner(getActivity(), "AUTONOMO", getString(R.string.categoria_info), null, true, Macros.PROFESSIONI_DIPENDENTI_AUTONOMI);
		// Starts with the employee list; the category listener below can replace it.
		mProfessioneField = AxaInputField.inflateInputSpinner(getActivity(), "NUMEROFONDO", getString(R.string.professione_info), null, true, Macros.PROFESSIONI_DIPENDENTI_SPINNER);
		// Income takes decimal input, checked by the decimal regex validator, and shows the euro
		// string as its unit.
		mRedditoField = AxaInputField.inflateInputEditText(getActivity(), "ULTIMOREDDITO", getString(R.string.reddito_info), getString(R.string.reddito_hint), getString(R.string.euro), false, true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL, Utils.getDecimalRegexValidator());
		// The third page parses this value with Integer.parseInt, so whatever the spinner stores
		// here must be a whole number.
		mAnniLavoroField = AxaInputField.inflateInputSpinner(getActivity(), "ANNIDICONTRIBUZIONE", getString(R.string.anni_info), null, true, Utils.getSpinnerPairIntegeList(1, 40));

		editFieldsLayout.addView(mCategoriaField.getView());
		editFieldsLayout.addView(mProfessioneField.getView());
		editFieldsLayout.addView(mRedditoField.getView());
		editFieldsLayout.addView(mAnniLavoroField.getView());

		mCategoriaField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 1 switches the professione list to employees and position 2 to
				// self-employed. Any other position keeps whatever list is already loaded.
				// A new list starts at the placeholder, so the saved profession is selected again
				// when the list holds it.
				if (position == 1) {
					mProfessioneField.setSpinnerValues(getActivity(), Macros.PROFESSIONI_DIPENDENTI_SPINNER);
					mProfessioneField.setValue(mCalcoloPensione.getValue("NUMEROFONDO"));
				} else if (position == 2) {
					mProfessioneField.setSpinnerValues(getActivity(), Macros.PROFESSIONI_AUTONOMI_SPINNER);
					mProfessioneField.setValue(mCalcoloPensione.getValue("NUMEROFONDO"));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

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
		// Unlike the first page, the back button is shown here and the intro text is hidden.
		prevButton.setVisibility(View.VISIBLE);
		introText.setVisibility(View.GONE);
		calcoloPensioneGraph.setVisibility(View.GONE);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInfoDialog(getString(R.string.il_tuo_lavoro_dialog_title), getString(R.string.il_tuo_lavoro_dialog_text), null, null);
			}
		});
	}

	@Override
	public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
		mCalcoloPensione = calcolaPensione;
	}

	@Override
	public boolean onNextPressed() {
		// Any exception from validating or saving is swallowed, and the page refuses to advance.
		try {
			if (validateFields()) {
				//set all values
				savePageValues(mCalcoloPensione);
				return true;
			} else {
				// Shown only when validation fails; duration 1 is Toast.LENGTH_LONG.
				Toast t = Toast.makeText(getActivity(), "\t\t\tAttenzione!\nCi sono dei campi non compilati", 1);
				t.setGravity(Gravity.CENTER, 0, 0);

				t.show();
				return false;
			}
		} catch (Exception e) {

		}

		return false;
	}

	@Override
	public boolean onPrevPressed() {
		// Saving before going back keeps this page's edits in the model even when they would not
		// pass validation.
		savePageValues(mCalcoloPensione);
		return true;
	}

	public void savePageValues(CalcoloPensione calcolaPensione) {
		// Each field's current value overwrites the model entry under the field's input name.
		mCalcoloPensione.putValue(mCategoriaField.getInputName(), mCategoriaField.getValue());
		mCalcoloPensione.putValue(mProfessioneField.getInputName(), mProfessioneField.getValue());
		mCalcoloPensione.putValue(mRedditoField.getInputName(), mRedditoField.getValue());
		mCalcoloPensione.putValue(mAnniLavoroField.getInputName(), mAnniLavoroField.getValue());
	}

	public boolean validateFields() {
		// Starts false so that an exception inside the checks still gives false; && stops at the
		// first failing field, the spinners pass an empty error text, and the contribution years
		// spinner is not checked.
		boolean result = false;
		try {
			result = mRedditoField.checkContentContraints(getString(R.string.field_error));
			result = result && mProfessioneField.checkContentContraints("");
			result = result && mCategoriaField.checkContentContraints("");
		} catch (Exception e) {

		}

		return result;
	}
}
