/*
 * Edits the monthly amount, TFR share, employer contribution and investment line of the pension
 * calculation held in the inherited mCalcoloPensione model. onCreateView builds three decimal
 * inputs and a spinner filled from Macros.LINEA_INVESTIMENTO_SPINNER. initView hides the graph and
 * sets the intro text, and onStart loads the model values on the first start of a new view.
 * onNextPressed writes all four values back under each field's getInputName(), but only when
 * validateFields accepts the three text inputs.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.axa.previsio.R;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Macros;
import it.axa.previsio.util.Utils;

import roboguice.inject.InjectView;

public class CalcoloPensione6Fragment extends CalcoloPensioneFragment {

	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;

	// Fields specific for this screen
	private AxaInputField mImportoMensileField;
	private AxaInputField mQuotaAnnuaTfrField;
	private AxaInputField mContributoAnnuoDatoreField;
	private AxaInputField mLineaInvestimentoField;

	public static CalcoloPensione6Fragment newInstance(CalcoloPensione calcoloPensione,
			OnCalcoloPensioneFragmentListener listener) {
		CalcoloPensione6Fragment calcoloPensioneFragment = new CalcoloPensione6Fragment();
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(listener);
		Bundle args = new Bundle();
		args.putSerializable("it.axa.previsio.calcolo_pensione", calcoloPensione);
		calcoloPensioneFragment.setArguments(args);
		return calcoloPensioneFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// Field values are loaded from the model on the first start of a new view only, so unsaved
		// edits survive a later start.
		super.onStart();
		if(!campiDaRiempire())
			return;
		// Unlike the payment screen, AUTONOMO is not consulted here, so the employer contribution
		// field stays visible and keeps its stored value.
		mImportoMensileField.setValue(mCalcoloPensione.getValue("VERSDIPFIP"));
		mQuotaAnnuaTfrField.setValue(mCalcoloPensione.getValue("VERSTFRFIP"));
		mContributoAnnuoDatoreField.setValue(mCalcoloPensione.getValue("VERSDATFIP"));
		mLineaInvestimentoField.setValue(mCalcoloPensione.getValue("LINEAFIP"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.calcolo_pensione_fragment, null);
		editFieldsLayout = (ViewGroup) mRoot.findViewById(R.id.calcolo_pensione_fields_layout);

		mRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!(v instanceof EditText))
					Utils.hideInputKeyboard(getActivity());
				return false;
			}
		});

		// Each text field is a decimal input checked by the shared decimal validator; the TFR
		// share carries the percentage unit, and the other two carry the euro unit.
		mImportoMensileField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDIPFIP",
				getString(R.string.importo_mensile),
				null,
				getString(R.string.euro),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());

		mQuotaAnnuaTfrField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSTFRFIP",
				getString(R.string.quota_annua),
				null,
				getString(R.string.perc),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());

		mContributoAnnuoDatoreField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDATFIP",
				getString(R.string.contributo_annuo_datore),
				null,
				getString(R.string.euro),
				false,
				true,
				InputType.TYPE_NUMBER_FLAG_DECIMAL,
				Utils.getDecimalRegexValidator());


		// The investment line is a spinner whose choices come from
		// Macros.LINEA_INVESTIMENTO_SPINNER. Its selection is saved by onNextPressed without any
		// content check.
		mLineaInvestimentoField = AxaInputField.inflateInputSpinner(getActivity(),
				"LINEAFIP",
				getString(R.string.linea_investimento),
				null,
				true,
				Macros.LINEA_INVESTIMENTO_SPINNER);

		// The fields are added in this order, which is their order inside the fields layout.
		editFieldsLayout.addView(mImportoMensileField.getView());
		editFieldsLayout.addView(mQuotaAnnuaTfrField.getView());
		editFieldsLayout.addView(mContributoAnnuoDatoreField.getView());
		editFieldsLayout.addView(mLineaInvestimentoField.getView());


		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView(){

		prevButton.setVisibility(View.VISIBLE);
		// This screen hides the graph, while the payment and summary screens built from the same
		// layout show it.
		calcoloPensioneGraph.setVisibility(View.GONE);
		introText.setText(R.string.page_6_intro);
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
			mCalcoloPensione.putValue(mQuotaAnnuaTfrField.getInputName(), mQuotaAnnuaTfrField.getValue());
			mCalcoloPensione.putValue(mContributoAnnuoDatoreField.getInputName(), mContributoAnnuoDatoreField.getValue());
			mCalcoloPensione.putValue(mLineaInvestimentoField.getInputName(), mLineaInvestimentoField.getValue());
			return true;
		}
		// On invalid input nothing is saved, so the model keeps its earlier values for all four
		// keys, the spinner's included.
		return false;
	}

	@Override
	public boolean onPrevPressed() {
		// Going back never saves the fields, so unsaved edits here are not written to the model.
		return true;
	}

	public boolean validateFields(){
		// Each check runs only if the previous ones passed, so only the first invalid field
		// reports the field_error message; the spinner is not part of the check.
		boolean result = mImportoMensileField.checkContentContraints(getString(R.string.field_error));
		result = result && mQuotaAnnuaTfrField.checkContentContraints(getString(R.string.field_error));
		result = result && mContributoAnnuoDatoreField.checkContentContraints(getString(R.string.field_error));
		return result;
	}

}
