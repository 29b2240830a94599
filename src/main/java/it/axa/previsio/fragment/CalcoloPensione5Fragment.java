/*
 * Shows a read-only summary of the pension calculation from the inherited mCalcoloPensione model:
 * retirement age, TFR share with its euro value, employer contribution, monthly payment,
 * investment line and tax saving. onCreateView builds the six display fields, and onViewCreated
 * shows the graph and the result area. onStart refills the fields on every start and draws the bar
 * from PENSIONE, REDDITOPENSIONE and RENDITAFIP. onNextPressed writes the values back without
 * validation, restoring the model's own raw values for the two fields whose text is formatted only
 * for display.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.activity.DrawerLayoutActivity;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Utils;

import roboguice.inject.InjectView;

public class CalcoloPensione5Fragment extends CalcoloPensioneFragment {

	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;

	@InjectView(R.id.calcolo_pensione_contribuzionefip)
	protected TextView contribuzioneFip;

	@InjectView(R.id.calcolo_pensione_risparmiofip)
	protected TextView risparmioFip;

	@InjectView(R.id.calcolo_pensione_result_layout)
	protected ViewGroup resultLayout;


	// Fields specific for this screen
	private AxaInputField mEtaPensioneField;
	private AxaInputField mQuotaAnnuaTfrField;
	private AxaInputField mContributoAnnuoField;
	private AxaInputField mVersamentoMensileField;
	private AxaInputField mLineaInvestimentoField;
	private AxaInputField mVantaggioFiscaleField;

	public static CalcoloPensione5Fragment newInstance(CalcoloPensione calcoloPensione,
			OnCalcoloPensioneFragmentListener listener) {
		CalcoloPensione5Fragment calcoloPensioneFragment = new CalcoloPensione5Fragment();
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(listener);
		Bundle args = new Bundle();
		args.putSerializable("it.axa.previsio.calcolo_pensione", calcoloPensione);
		calcoloPensioneFragment.setArguments(args);
		return calcoloPensioneFragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Unlike the editable screens, the fields are refilled from the model on every start;
		// there is no user input here to preserve.
		mEtaPensioneField.setValue(mCalcoloPensione.getValue("ETAPENS"));
		// The TFR field combines percentage and euro amount: VERSTFRFIP "6,91" and VERSTFRVAFIP
		// "1.200" display as "6,91% (1.200 €)". Because of this, onNextPressed does not save this
		// text.
		mQuotaAnnuaTfrField.setValue(mCalcoloPensione.getValue("VERSTFRFIP") + "% (" + mCalcoloPensione.getValue("VERSTFRVAFIP") + " \u20ac)");
		mContributoAnnuoField.setValue(mCalcoloPensione.getValue("VERSDATFIP"));
		mVersamentoMensileField.setValue(mCalcoloPensione.getValue("VERSDIPFIP"));
		// hardcoded investment line
		mLineaInvestimentoField.setValue("100% obbligazionario");
		mVantaggioFiscaleField.setValue(mCalcoloPensione.getValue("RISPARMIOFIP"));
		// employer-related fields only for non self-employed users
		if(mCalcoloPensione.getValue("AUTONOMO").equals("N")){
			mQuotaAnnuaTfrField.setVisibility(View.VISIBLE);
			mContributoAnnuoField.setVisibility(View.VISIBLE);
		}
		else{
			// For self-employed users the two employer fields are only hidden; their model values
			// are left as they are.
			mQuotaAnnuaTfrField.setVisibility(View.GONE);
			mContributoAnnuoField.setVisibility(View.GONE);
		}

		// The three amounts use Italian formatting: dots are dropped and the comma becomes the
		// decimal point, so "1.234,56" parses as 1234.56.
		double svilpen = Double.parseDouble(mCalcoloPensione.getValue("PENSIONE").replace(".", "").replace(",", "."));
		double svilredpen = Double.parseDouble(mCalcoloPensione.getValue("REDDITOPENSIONE").replace(".", "").replace(",", "."));
		double renditafip = Double.parseDouble(mCalcoloPensione.getValue("RENDITAFIP").replace(".", "").replace(",", "."));

		// controlloPensione1 is the share of income not covered by the pension, and
		// controlloPensione2 the share still uncovered after the fund's annuity; a negative value
		// means the covered part exceeds the income. For example, pension 1000, income 2000 and
		// annuity 300 give 50 and 35.
		double controlloPensione1 = (1 - svilpen / svilredpen) * 100;
		double controlloPensione2 = (1 - svilpen / svilredpen - renditafip / svilredpen) * 100;
		// The segments are ratios of absolute values to the income. With the same numbers,
		// pensione is 50, fondoPensione is 15 and gap is 35, so the three add up to 100.
		Double pensione = Math.abs(svilpen) / Math.abs(svilredpen) * 100;
		Double fondoPensione = Math.abs(renditafip)/ Math.abs(svilredpen) * 100;
		Double gap = 100 - pensione - fondoPensione;

		// When neither check is negative, the pension and fund segments are animated together over
		// 500 and the intro text is hidden.
		if(!(controlloPensione1 < 0) && !(controlloPensione2 < 0)){
			calcoloPensioneGraph.animateValue(pensione.floatValue(), fondoPensione.floatValue(), 500);

			// When the two filled segments reach 80%, the gap segment gets extra room by moving
			// weight from the fund segment: 10 on tablets, 20 on phones, at most the fund's own
			// weight. E.g. 50 + 35 on a phone gives weights 15 and 35; 78 + 5 gives 0 and 22.
			if(pensione + fondoPensione >= 80){
				calcoloPensioneGraph.mBloccaLayout = true;
				double weight;
				if(((DrawerLayoutActivity)getActivity()).isTablet())
					weight = 10d;
				else
					weight = 20d;
				weight = Math.min(weight, fondoPensione);
				TextView tv = (TextView) calcoloPensioneGraph.findViewById(R.id.percentuale_2);
				tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) (fondoPensione - weight)));
				TextView tv1 = (TextView) calcoloPensioneGraph.findViewById(R.id.percentuale_3);
				tv1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) (gap + weight)));
			}

			introText.setVisibility(View.GONE);
		}else{
			// Reached when the pension, or the pension plus the annuity, exceeds the income. For
			// example, 1500 + 700 against 2000 gives controlloPensione2 = -10. Only the pension
			// segment is drawn, the intro shows the fondo_copre_gap text in blue, and
			// setSpecialInfoSpan gets the pension share and its complement to 100.
			calcoloPensioneGraph.animateValue(pensione.floatValue(), 0.0f, 500);
			introText.setVisibility(View.VISIBLE);
			introText.setText(R.string.fondo_copre_gap);
			introText.setTextColor(getResources().getColor(R.color.blue));
			calcoloPensioneGraph.setSpecialInfoSpan(pensione, 100 - pensione);
		}

		// The result area shows the tax saving and the fund contribution exactly as stored in the
		// model, with a euro sign appended.
		risparmioFip.setText(mCalcoloPensione.getValue("RISPARMIOFIP") + " \u20ac");
		contribuzioneFip.setText(mCalcoloPensione.getValue("CONTRIBUZIONEFIP") + " \u20ac");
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

		// All six fields are built with both flags false, input type 0 and no validator. The
		// editable screens instead pass true, a decimal input type and the decimal validator.
		mEtaPensioneField = AxaInputField.inflateInputEditText(getActivity(),
				"ETAPENS",
				getString(R.string.eta_pensione),
				null,
				null,
				false,
				false,
				0,
				null);

		mQuotaAnnuaTfrField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSTFRFIP",
				getString(R.string.quota_annua),
				null,
				null,
				false,
				false,
				0,
				null);

		mContributoAnnuoField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDATFIP",
				getString(R.string.contributo_annuo_datore),
				null,
				getString(R.string.euro),
				false,
				false,
				0,
				null);

		mVersamentoMensileField = AxaInputField.inflateInputEditText(getActivity(),
				"VERSDIPFIP",
				getString(R.string.versamento_mensile),
				null,
				getString(R.string.euro),
				false,
				false,
				0,
				null);

		mLineaInvestimentoField = AxaInputField.inflateInputEditText(getActivity(),
				"LINEAFIP",
				getString(R.string.linea_investimento),
				null,
				null,
				false,
				false,
				0,
				null);


		mVantaggioFiscaleField = AxaInputField.inflateInputEditText(getActivity(),
				"RISPARMIOFIP",
				getString(R.string.vantaggio_fiscale),
				null,
				getString(R.string.euro),
				false,
				false,
				0,
				null);


		// The fields are added in this order, which is their order inside the fields layout.
		editFieldsLayout.addView(mEtaPensioneField.getView());
		editFieldsLayout.addView(mQuotaAnnuaTfrField.getView());
		editFieldsLayout.addView(mContributoAnnuoField.getView());
		editFieldsLayout.addView(mVersamentoMensileField.getView());
		editFieldsLayout.addView(mLineaInvestimentoField.getView());
		editFieldsLayout.addView(mVantaggioFiscaleField.getView());


		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView(){

		prevButton.setVisibility(View.VISIBLE);
		calcoloPensioneGraph.setVisibility(View.VISIBLE);
		// initView shows the graph and the result area that holds the saving and contribution
		// texts set in onStart.
		resultLayout.setVisibility(View.VISIBLE);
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
		// unvalidated because page is read only
		mCalcoloPensione.putValue(mEtaPensioneField.getInputName(), mEtaPensioneField.getValue());
		// The TFR field holds the combined "x% (y €)" text, so the model's own VERSTFRFIP is
		// written back instead, keeping the plain percentage.
		mCalcoloPensione.putValue(mQuotaAnnuaTfrField.getInputName(), mCalcoloPensione.getValue("VERSTFRFIP"));
		mCalcoloPensione.putValue(mContributoAnnuoField.getInputName(), mContributoAnnuoField.getValue());
		mCalcoloPensione.putValue(mVersamentoMensileField.getInputName(), mVersamentoMensileField.getValue());
		// Likewise LINEAFIP keeps its model value rather than the fixed "100% obbligazionario"
		// label shown in the field.
		mCalcoloPensione.putValue(mLineaInvestimentoField.getInputName(), mCalcoloPensione.getValue("LINEAFIP"));
		mCalcoloPensione.putValue(mVantaggioFiscaleField.getInputName(), mVantaggioFiscaleField.getValue());
		return true;
	}

	@Override
	public boolean onPrevPressed() {
		// Going back always proceeds; this screen writes nothing on the way back.
		return true;
	}

}
