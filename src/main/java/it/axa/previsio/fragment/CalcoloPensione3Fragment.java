/*
 * Third page of the pension flow: it shows projected pension figures for a retirement year picked
 * from a spinner. The choices and figures come from the model's DatiInput lists, which are read as
 * parallel lists by position. onStart fills the spinner and shows the first entry, and each later
 * selection calls setPageValues with the chosen position. The contribution years shown are worked
 * out from the chosen year and the years entered on the previous page. onNextPressed copies the
 * shown figures into the model under new keys.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import it.axa.previsio.R;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.model.DatiInput;
import it.axa.previsio.model.SpinnerPair;
import it.axa.previsio.ui.AxaInputField;
import it.axa.previsio.ui.PercentageBarView;
import it.axa.previsio.util.Macros;
import it.axa.previsio.util.Utils;

import java.util.Calendar;
import java.util.List;

import roboguice.inject.InjectView;

public class CalcoloPensione3Fragment extends CalcoloPensioneFragment {

	/**
	 * Injected by RoboGuice from the shared layout and hidden in initView.
	 */
	@InjectView(R.id.calcolo_pensione_graph)
	protected PercentageBarView calcoloPensioneGraph;

	/**
	 * Only this spinner takes a choice; the other six fields use input type 0
	 * (InputType.TYPE_NULL) and show computed values.
	 */
	private AxaInputField mSviluppoField;
	private AxaInputField mAnniContribuzioneField;
	private AxaInputField mEtaPensioneField;
	private AxaInputField mPensionePubblicaLavoroField;
	private AxaInputField mRedditoAnnuoLordoField;
	private AxaInputField mGapValField;
	private AxaInputField mGapPercField;

	public static CalcoloPensione3Fragment newInstance(CalcoloPensione calcoloPensione, OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener) {
		final CalcoloPensione3Fragment calcoloPensioneFragment = new CalcoloPensione3Fragment();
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
		// Filled on the first start of a new view only, so a later start keeps the year chosen
		if (!campiDaRiempire())
			return;

		// The spinner is refilled on each new view. setPageValues(0) then resets the fields to the
		// first entry, whatever was chosen before.
		DatiInput di = mCalcoloPensione.getDatiInput("SVILANNPEN");
		// The spinner entries come from the SVILANNPEN list, so spinner position i matches index i
		// of each SVIL list that setPageValues reads.
		List<SpinnerPair<String, String>> spinnerList = DatiInput.getSpinnerPairList(di);
		mSviluppoField.setSpinnerValues(getActivity(), spinnerList);

		setPageValues(0);

		// Registered after the first fill, so each later selection refreshes all shown figures
		// through setPageValues.
		mSviluppoField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

				setPageValues(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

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

		// Macros.LINEA_INVESTIMENTO_SPINNER is only the first content; onStart replaces it with
		// the years from the model.
		mSviluppoField = AxaInputField.inflateInputSpinner(getActivity(), "SVILANNPEN", getString(R.string.anno_pensionamento), null, true, Macros.LINEA_INVESTIMENTO_SPINNER);
		mAnniContribuzioneField = AxaInputField.inflateInputEditText(getActivity(), "ANNIDICONTRIBUZIONECALC", getString(R.string.anni_contribuzione), null, null, false, false, 0, null);
		mEtaPensioneField = AxaInputField.inflateInputEditText(getActivity(), "SVILETAPEN", getString(R.string.eta_pensione), null, null, false, false, 0, null);
		mPensionePubblicaLavoroField = AxaInputField.inflateInputEditText(getActivity(), "SVILIMPPEN", getString(R.string.pensione_pubblica), null, getString(R.string.euro), false, false, 0, null);
		mRedditoAnnuoLordoField = AxaInputField.inflateInputEditText(getActivity(), "SVILREDPEN", getString(R.string.reddito_annuo_lordo_pensione), null, getString(R.string.euro), false, false, 0, null);
		mGapValField = AxaInputField.inflateInputEditText(getActivity(), "SVILSCOVAPEN", getString(R.string.scopertura), null, getString(R.string.euro), false, false, 0, null);
		mGapPercField = AxaInputField.inflateInputEditText(getActivity(), "SVILSCOPEN", getString(R.string.scopertura), null, getString(R.string.perc), false, false, 0, null);

		editFieldsLayout.addView(mSviluppoField.getView());
		editFieldsLayout.addView(mAnniContribuzioneField.getView());
		editFieldsLayout.addView(mEtaPensioneField.getView());
		editFieldsLayout.addView(mPensionePubblicaLavoroField.getView());
		editFieldsLayout.addView(mRedditoAnnuoLordoField.getView());
		editFieldsLayout.addView(mGapValField.getView());
		editFieldsLayout.addView(mGapPercField.getView());

		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		prevButton.setVisibility(View.VISIBLE);
		introText.setText(getResources().getString(R.string.variazione_anno_pensionamento));
		calcoloPensioneGraph.setVisibility(View.GONE);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openInfoDialog(getString(R.string.la_tua_pensione_dialog_title), getString(R.string.la_tua_pensione_dialog_text), null, null);
			}
		});
	}

	@Override
	public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
		mCalcoloPensione = calcolaPensione;
	}

	@Override
	public boolean onNextPressed() {
		// Stores the chosen year and the shown figures; the gap value and the computed
		// contribution years are not copied.
		mCalcoloPensione.putValue("ANNOPENS", mSviluppoField.getValue());
		mCalcoloPensione.putValue("PENSIONE", mPensionePubblicaLavoroField.getValue());
		mCalcoloPensione.putValue("REDDITOPENSIONE", mRedditoAnnuoLordoField.getValue());
		mCalcoloPensione.putValue("SCOPENSEL", mGapPercField.getValue());
		mCalcoloPensione.putValue("ETAPENS", mEtaPensioneField.getValue());
		
		// Copies the last income entered on page two under RETRIBUZIONE.
		mCalcoloPensione.putValue("RETRIBUZIONE", mCalcoloPensione.getValue("ULTIMOREDDITO"));
		return true;
	}

	@Override
	public boolean onPrevPressed() {
		// Going back saves nothing from this page.
		return true;
	}

	public void setPageValues(int index) {

		try {
	
			// index must be valid in every list read here; an out-of-range index throws, and the
			// fields set before the failure keep their new values while the rest keep their old
			// ones.
			mEtaPensioneField.setValue(mCalcoloPensione.getDatiInput("SVILETAPEN").getValue().get(index));
			mPensionePubblicaLavoroField.setValue(mCalcoloPensione.getDatiInput("SVILIMPPEN").getValue().get(index));
			mRedditoAnnuoLordoField.setValue(mCalcoloPensione.getDatiInput("SVILREDPEN").getValue().get(index));
			mGapValField.setValue(mCalcoloPensione.getDatiInput("SVILSCOVAPEN").getValue().get(index));
			mGapPercField.setValue(mCalcoloPensione.getDatiInput("SVILSCOPEN").getValue().get(index));

			int annoCorrente = Calendar.getInstance().get(Calendar.YEAR);
			// Contribution years entered on page two; if they do not parse as an integer, a
			// NumberFormatException goes to the catch.
			int anniLavorati = Integer.parseInt(mCalcoloPensione.getValue("ANNIDICONTRIBUZIONE"));
			String annoPensioneString = mCalcoloPensione.getDatiInput("SVILANNPEN").getValue().get(index);
			// The year is the text after the first "/"; with no "/", indexOf gives -1 and the
			// whole string is parsed.
			int annoPensione = Integer.parseInt(annoPensioneString.substring(annoPensioneString.indexOf("/")+1));
			
			// years left until retirement plus years already worked, plus one
			mAnniContribuzioneField.setValue(String.valueOf((annoPensione - annoCorrente + anniLavorati)+1));
		} catch (Exception e) {
			// Errors are only printed, and the page stays usable with whatever values were already
			// set.
			e.printStackTrace();

		}

	}
}
