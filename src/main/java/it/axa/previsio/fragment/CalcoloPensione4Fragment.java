/*
 * Edits the three payment inputs of the pension calculation on the inherited mCalcoloPensione
 * model: monthly amount (VERSDIPFIP), percentage to the fund (VERSTFRFIP) and employer
 * contribution (VERSDATFIP). onCreateView builds the input fields and onViewCreated sets the intro
 * text and info dialog. onStart fills the fields, adapts them to the AUTONOMO flag and animates
 * the bar from SCOPENSEL. onNextPressed copies the fields into the model only after validateFields
 * accepts them, while onPrevPressed leaves the model untouched.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Utils;

import roboguice.inject.InjectView;

public class CalcoloPensione4Fragment extends CalcoloPensioneFragment {

	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;

	@InjectView(R.id.calcolo_pensione_contribuzionefip)
	protected TextView contribuzioneFip;

	@InjectView(R.id.calcolo_pensione_risparmiofip)
	protected TextView risparmioFip;

	// Fields specific for this screen
	private AxaInputField mImportoMensileField;
	private AxaInputField mFondoPercField;
	private AxaInputField mContributoField;

	/**
	 * Builds the fragment with its listener and stores the model as a serializable argument under
	 * the key it.axa.previsio.calcolo_pensione, the same key the other screens' factories use.
	 */
	public static CalcoloPensione4Fragment newInstance(CalcoloPensione calcoloPensione,
			OnCalcoloPensioneFragmentListener listener) {
		CalcoloPensione4Fragment calcoloPensioneFragment = new CalcoloPensione4Fragment();
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(listener);
		Bundle args = new Bundle();
		args.putSerializable("it.axa.previsio.calcolo_pensione", calcoloPensione);
		calcoloPensioneFragment.setArguments(args);
		return calcoloPensioneFragment;
	}

	@Override
	public void onStart() {
		// This runs on every start, but the fields get the model values only on the first start of
		// a new view, so an edit not saved through Next survives a later start.
		super.onStart();
		// populate fields
		if(campiDaRiempire()){
			mImportoMensileField.setValue(mCalcoloPensione.getValue("VERSDIPFIP"));
			mFondoPercField.setValue(mCalcoloPensione.getValue("VERSTFRFIP"));
			mContributoField.setValue(mCalcoloPensione.getValue("VERSDATFIP"));
		}
		// employer-related fields only for non self-employed users
		if(mCalcoloPensione.getValue("AUTONOMO").equals("N")){
			mFondoPercField.setVisibility(View.VISIBLE);
			mContributoField.setVisibility(View.VISIBLE);
		}
		else{
			// For self-employed users (AUTONOMO not "N") the employer fields are hidden and set to
			// "0", in the model and in the fields, so that their validation passes.
			mFondoPercField.setVisibility(View.GONE);
			mContributoField.setVisibility(View.GONE);
			mFondoPercField.setValue("0");
			mContributoField.setValue("0");
			mCalcoloPensione.putValue("VERSTFRFIP", "0");
			mCalcoloPensione.putValue("VERSDATFIP", "0");
		}
		try{
			// SCOPENSEL is in Italian number format: dots (thousands) are dropped and the decimal
			// comma becomes a dot. So "35,5" parses to 35.5, and the bar animates 64.5 for the
			// pension with 0 for the second segment over 1000.
			float gap = Float.parseFloat(mCalcoloPensione.getValue("SCOPENSEL").replace(".", "").replace(",", "."));
			float pensione = 100.0f - gap;
			calcoloPensioneGraph.animateValue(pensione, 0, 1000);
		}
		catch(Exception e){
			// Any failure while reading or parsing SCOPENSEL hides the graph, so onStart still
			// completes.
			calcoloPensioneGraph.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.calcolo_pensione_fragment, null);
		editFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_fields_layout);

		// Touching the root when the touched view is not an EditText hides the soft keyboard;
		// returning false does not consume the touch, so other handlers still receive it.
		mRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!(v instanceof EditText))
					Utils.hideInputKeyboard(getActivity());
				return false;
			}
		});

		// Each field is a decimal-number input checked by the shared decimal validator, with its
		// model key, label and unit; onNextPressed later stores the value under the field's
		// getInputName().
		mImportoMensileField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDIPFIP",
				getString(R.string.importo_mensile),
				null,
				getString(R.string.euro),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());

		mFondoPercField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSTFRFIP",
				getString(R.string.destinazione_fondo_perc),
				null,
				getString(R.string.perc),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());

		mContributoField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDATFIP",
				getString(R.string.contributo_annuo_datore),
				null,
				getString(R.string.euro),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());

		// The fields are added in this order, which is the order they take inside the fields
		// layout.
		editFieldsLayout.addView(mImportoMensileField.getView());
		editFieldsLayout.addView(mFondoPercField.getView());
		editFieldsLayout.addView(mContributoField.getView());

		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView works on inherited views (prevButton, introText, infoButton) and on the
		// @InjectView graph, so it must run after super.onViewCreated.
		initView();
	}

	private void initView(){

		prevButton.setVisibility(View.VISIBLE);
		// set strings
		introText.setText(getResources().getString(R.string.risparmio_text));
		calcoloPensioneGraph.setVisibility(View.VISIBLE);
		// init buttons onClickListener
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInfoDialog(getString(R.string.la_tua_pensione_dialog_title),
						getString(R.string.la_tua_pensione_dialog_text),
						null,
						null);
			}
		});
	}

	@Override
	public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
		mCalcoloPensione = calcolaPensione;
	}

	@Override
	public boolean onNextPressed() {
		// save values in model only if they are valid
		if(validateFields()){
			mCalcoloPensione.putValue(mImportoMensileField.getInputName(), mImportoMensileField.getValue());
			mCalcoloPensione.putValue(mFondoPercField.getInputName(), mFondoPercField.getValue());
			mCalcoloPensione.putValue(mContributoField.getInputName(), mContributoField.getValue());
			return true;
		}
		// On invalid input nothing is written, so the model keeps its earlier values for these
		// three keys.
		return false;
	}

	@Override
	public boolean onPrevPressed() {
		// Going back always proceeds and saves nothing, so unsaved edits on this screen are not
		// written to the model.
		return true;
	}

	public boolean validateFields(){
		// The && chain stops at the first failing field, so later fields are not checked and show
		// no error until the earlier ones pass.
		boolean result;
		// start with field level validation
		result = mImportoMensileField.checkContentContraints(getString(R.string.field_error))
				&& mFondoPercField.checkContentContraints(getString(R.string.field_error))
				&& mContributoField.checkContentContraints(getString(R.string.field_error));

		if (result){
			String quotaAnnuaTfr = mFondoPercField.getValue();
			// The percentage may use either separator. With a comma present, dots count as
			// thousands separators and are dropped, so "1.050,5" becomes "1050.5" and is rejected
			// as over 100. Without a comma a dot stays decimal, so "12.5" is read as 12.5.
			if (quotaAnnuaTfr.indexOf(',') != -1){
				quotaAnnuaTfr = quotaAnnuaTfr.replace(".", "");
			}
			quotaAnnuaTfr = quotaAnnuaTfr.replace(',', '.');
			try {
				if (Double.parseDouble(quotaAnnuaTfr) > 100){
					Toast t = Toast.makeText(getActivity(), "La quota annua del TFR non pu\u00f2 essere maggiore del 100%", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
					result = false;
				}
			} catch (Exception e) {
				// A value that still does not parse as a number shows a centred format error and
				// fails validation.
				e.printStackTrace();
				Toast t = Toast.makeText(getActivity(), "Formato non valido", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				result = false;
			}
		}

		return result;
	}

}
