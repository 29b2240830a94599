/*
 * Base screen for the pages of a multi-page pension calculation form, where every page works on
 * one CalcoloPensione model read from the fragment arguments. Subclasses supply the checks through
 * onPrevPressed and onNextPressed, and onClick uses them as gates before it asks the registered
 * listener to move to another page. onStart draws the three header tabs from the step stored by
 * setHeader, so setHeader must run before the fragment starts. A flag set in onViewCreated is read
 * once through campiDaRiempire, so a page fills its fields only after its view is rebuilt.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.model.CalcoloPensione;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public abstract class CalcoloPensioneFragment extends RoboFragment implements
		View.OnClickListener {
	/**
	 * Argument key under which onCreate looks for the serialized model.
	 */
	public static final String CALCOLO_PENSIONE_ARG = "it.axa.previsio.calcolo_pensione";
	@InjectView(R.id.calcolo_pensione_header_info_button)
	protected ImageView infoButton;
	@InjectView(R.id.calcolo_pensione_intro_text)
	protected TextView introText;
	
	@InjectView(R.id.calcolo_pensione_scroll_view)
	protected ScrollView scrollView;
	
	@InjectView(R.id.axa_header_chi_sei)
	private LinearLayout headerChiSei;
	@InjectView(R.id.axa_header_il_tuo_lavoro)
	private LinearLayout headerIlTuoLavoro;
	@InjectView(R.id.axa_header_la_tua_pensione)
	private LinearLayout headerLaTuaPensione;
	
	/**
	 * The model passed to every listener call; on the thanks page it is reset in place before the
	 * form restarts.
	 */
	protected CalcoloPensione mCalcoloPensione;

	protected ViewGroup editFieldsLayout;
	
	@InjectView(R.id.calcolo_pensione_pre_button)
	protected Button prevButton;

	@InjectView(R.id.calcolo_pensione_next_button)
	protected Button nextButton;
	/**
	 * Starts at 0 and is compared in onStart with CALCOLA_PAGE_1 and CALCOLA_PAGE_2 to pick the
	 * header drawables.
	 */
	private int mPageStep = 0;
	/**
	 * Set when the page's view is created. The page fills its fields from mCalcoloPensione in the
	 * first onStart after that only, so a later start (the app back from the background) keeps
	 * the edits not yet saved.
	 */
	private boolean mCampiDaRiempire;

	/**
	 * Receives the page changes that onClick asks for once the current page's check has passed.
	 */
	protected OnCalcoloPensioneFragmentListener mOnCalcoloPensioneFragmentListener;
	

	/**
	 * onNextPage carries a fase code: onClick passes 1 from the next button, 0 from the third tab
	 * on page 2, and 2 from the invia prospetto button.
	 */
	public interface OnCalcoloPensioneFragmentListener {
		void onPrevPage(CalcoloPensione calcoloPensione);
		void onNextPage(CalcoloPensione calcoloPensione, int fase);
		void onChangePage(int page, CalcoloPensione calcoloPensione);
	}

	public abstract void setCalcolaPensione(CalcoloPensione calcoloPensione);
	/**
	 * Returns true when the page lets navigation go ahead; onClick calls no listener for that
	 * action when it returns false.
	 */
	public abstract boolean onPrevPressed();
	public abstract boolean onNextPressed();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initHeader();
		// Set after every view creation, so a rebuilt view is filled again from the model.
		mCampiDaRiempire = true;
	}

	/**
	 * True on the first call after the view is created, false after it: whether onStart fills the
	 * fields from mCalcoloPensione.
	 */
	protected boolean campiDaRiempire() {
		// Reads and clears the flag, so only the first caller after a view creation sees true.
		boolean daRiempire = mCampiDaRiempire;
		mCampiDaRiempire = false;
		return daRiempire;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the key is absent the model is left as it was, which on a new instance is null.
		if (getArguments().containsKey(CALCOLO_PENSIONE_ARG)) {
			mCalcoloPensione = (CalcoloPensione) getArguments()
					.getSerializable(CALCOLO_PENSIONE_ARG);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Posted so the scroll runs after the layout pass, when the content height is known; each
		// start shows the page from the top.
		scrollView.post(new Runnable() {
		    @Override
		    public void run() {
		    	scrollView.fullScroll(View.FOCUS_UP);
		    }
		});
		
		// mPageStep selects which header tab is drawn focused: CALCOLA_PAGE_1 the first,
		// CALCOLA_PAGE_2 the second, any other page the third.
		if (mPageStep==CalcoloPensioneActivity.CALCOLA_PAGE_1){
			headerChiSei.setBackgroundResource(R.drawable.step_1_focus_1);
			headerIlTuoLavoro.setBackgroundResource(R.drawable.step_2_focus_1);
			headerLaTuaPensione.setBackgroundResource(R.drawable.step_3_focus_1);
		} else
		if (mPageStep==CalcoloPensioneActivity.CALCOLA_PAGE_2){
			headerChiSei.setBackgroundResource(R.drawable.step_1_focus_2);
			headerIlTuoLavoro.setBackgroundResource(R.drawable.step_2_focus_2);
			headerLaTuaPensione.setBackgroundResource(R.drawable.step_3_focus_2);
		} else {
			headerChiSei.setBackgroundResource(R.drawable.step_1_focus_3);
			headerIlTuoLavoro.setBackgroundResource(R.drawable.step_2_focus_3);
			headerLaTuaPensione.setBackgroundResource(R.drawable.step_3_focus_3);
		}
		// All three tabs route to onClick, where each tab id picks its own navigation.
		headerChiSei.setOnClickListener(this);
		headerIlTuoLavoro.setOnClickListener(this);
		headerLaTuaPensione.setOnClickListener(this);

	}

	private void initHeader() {
		
		// Only the two buttons are wired here; the header tabs get their listeners in onStart.
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}

	public void setOnCalcoloPensioneFragmentListener(
			OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener) {
		mOnCalcoloPensioneFragmentListener = onCalcoloPensioneFragmentListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calcolo_pensione_pre_button:
			if (onPrevPressed()) {
				if (mOnCalcoloPensioneFragmentListener != null) {
					mOnCalcoloPensioneFragmentListener.onPrevPage(mCalcoloPensione);
				}
			}
			break;
		case R.id.calcolo_pensione_next_button:
			
			// On the thanks page the next button restarts instead of advancing: the model is reset
			// and the listener returns to the first page, with no onNextPressed check.
			if (((CalcoloPensioneActivity)getActivity()).getCurrentPage()==CalcoloPensioneActivity.CALCOLA_RINGRAZIAMENTO){
				resetCalcoloPensione();
				
				mOnCalcoloPensioneFragmentListener.onChangePage(CalcoloPensioneActivity.CALCOLA_PAGE_1, mCalcoloPensione);
				
			} else if (onNextPressed()) {
				if (mOnCalcoloPensioneFragmentListener != null) {
					mOnCalcoloPensioneFragmentListener.onNextPage(mCalcoloPensione,1);
				}
			}
			break;
		case R.id.axa_header_chi_sei:
			// On CALCOLA_PAGE_2 the first tab goes back through onPrevPage without validating the
			// current page.
			if (((CalcoloPensioneActivity)getActivity()).getCurrentPage()==CalcoloPensioneActivity.CALCOLA_PAGE_2){
				mOnCalcoloPensioneFragmentListener.onPrevPage(mCalcoloPensione);
			} else
			if (onNextPressed()) {
				if (mOnCalcoloPensioneFragmentListener != null) {
					mOnCalcoloPensioneFragmentListener.onChangePage(CalcoloPensioneActivity.CALCOLA_PAGE_1, mCalcoloPensione);
				}
			}
			break;
		case R.id.axa_header_il_tuo_lavoro:
			if (onNextPressed()) {
				if (mOnCalcoloPensioneFragmentListener != null) {
					mOnCalcoloPensioneFragmentListener.onChangePage(CalcoloPensioneActivity.CALCOLA_PAGE_2, mCalcoloPensione);
				}
			}
			break;
		case R.id.axa_header_la_tua_pensione:

				// The current page is checked first. From page 2 the tab advances with fase 0.
				// From any other page the activity's page 2 fragment is also checked, and then the
				// calculation runs directly: for example a tap on page 1 runs page 1's check, then
				// page 2's check, then executeCalcolaPubblica.
				if (onNextPressed()) {
					if (mOnCalcoloPensioneFragmentListener != null) {
						if (((CalcoloPensioneActivity)getActivity()).getCurrentPage()==CalcoloPensioneActivity.CALCOLA_PAGE_2){
							mOnCalcoloPensioneFragmentListener.onNextPage(mCalcoloPensione,0);
						} else
						if (((CalcoloPensioneActivity)getActivity()).calcoloPensioneListFragment.get(CalcoloPensioneActivity.CALCOLA_PAGE_2).onNextPressed()){
							((CalcoloPensioneActivity)getActivity()).executeCalcolaPubblica(mCalcoloPensione);
						}
						
					}
				}
			break;
		// Reached only if a subclass registers this fragment as that button's listener; it
		// advances with fase 2 once the page's check passes.
		case R.id.calcolo_pensione_invia_prospetto:
			if (onNextPressed()) {
				if (mOnCalcoloPensioneFragmentListener != null) {
					mOnCalcoloPensioneFragmentListener.onNextPage(mCalcoloPensione, 2);
				}
			}
			break;
		}
	}

	/**
	 * Puts the model back to its starting values: counters and fund choices to "0" or "1",
	 * contribution amounts to "-1", choice fields to a single space, the path type to "mobile",
	 * and the personal and income fields to empty strings.
	 */
	private void resetCalcoloPensione() {
		mCalcoloPensione.putValue("FIGLIACARICO", "0");
		mCalcoloPensione.putValue("FONDOPROVENIENZA", "1");
		mCalcoloPensione.putValue("LINEAFIP", "1");
		
		mCalcoloPensione.putValue("REDDDATRASF", "-1");
		mCalcoloPensione.putValue("VERSTFR", "-1");
		mCalcoloPensione.putValue("VERSTFRFPAI", "-1");
		mCalcoloPensione.putValue("VERSDIP", "-1");
		mCalcoloPensione.putValue("VERSDIPFPAI", "-1");
		mCalcoloPensione.putValue("VERSDAT", "-1");
		mCalcoloPensione.putValue("VERSDATFPAI", "-1");
		
		mCalcoloPensione.putValue("TIPOPERCORSO", "mobile");
		mCalcoloPensione.putValue("FONDOPENSIONE", " ");
		mCalcoloPensione.putValue("ISCRFIGLIO", " ");
		mCalcoloPensione.putValue("ISCRFAMACARICO", " ");
		mCalcoloPensione.putValue("PROPENSIONERISCHIO", " ");
		mCalcoloPensione.putValue("VERSTFRFIP", "0");
		mCalcoloPensione.putValue("VERSDATFIP", "0");
		
		mCalcoloPensione.putValue("LINEAFIP", "1");
		
		mCalcoloPensione.putValue("NOME","");
		mCalcoloPensione.putValue("COGNOME","");
		mCalcoloPensione.putValue("DATANASC","");
		
		
		mCalcoloPensione.putValue("SESSO","");
		mCalcoloPensione.putValue("ULTIMOREDDITO","");
		
		mCalcoloPensione.putValue("ANNIDICONTRIBUZIONE","");
		
		mCalcoloPensione.putValue("VERSDIPFIP","");
		
		mCalcoloPensione.putValue("VERSTFRFIP","");
		mCalcoloPensione.putValue("VERSDATFIP","");
	}

	/**
	 * Only stores the step; the header shows it at the next onStart.
	 */
	public void setHeader(int pageStep) {
		mPageStep = pageStep;
	}
	public void openInfoDialog(String title, String subtitle, String text, String fond){
		// Shown through the fragment manager under the tag "infoDialog"; the four strings are
		// handed on as they are.
		InfoDialogFragment newFragment = InfoDialogFragment.newInstance(title, subtitle, text, fond);
		newFragment.show(getFragmentManager(), "infoDialog");
		
	}
	public void openLegendaDialog(String description, String note1, String note2, String note3){
		// Shown through the fragment manager under the tag "legendaDialog"; the description and
		// three notes are handed on as they are.
		LegendaDialogFragment newFragment =  LegendaDialogFragment.newInstance(description, note1, note2, note3);
		newFragment.show(getFragmentManager(), "legendaDialog");
		
	}

}
