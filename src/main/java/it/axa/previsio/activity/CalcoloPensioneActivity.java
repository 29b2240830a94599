/*
 * Runs a multi-step pension calculation wizard: nine fragments share one CalcoloPensione model and
 * are swapped into a single container by list index, and currentPage is the state they share and
 * the one value saved across recreation. Moving forward either shows the next index or, on the
 * input pages 2, 4 and 6 and the result page, sends the collected inputs to CalcoliService and
 * waits. Replies arrive through the IWsdl2CodeEvents callbacks: Wsdl2CodeStartedRequest shows a
 * progress dialog, Wsdl2CodeFinished merges returned values into the model, advances the page or
 * writes a Base64 PDF to disk, and Wsdl2CodeEndedRequest dismisses the dialog and then opens or
 * mails that PDF before showing the thank-you page.
 */
package it.axa.previsio.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.exception.CalcolaPensioneException;
import it.axa.previsio.fragment.CalcoloPensione1Fragment;
import it.axa.previsio.fragment.CalcoloPensione2Fragment;
import it.axa.previsio.fragment.CalcoloPensione3Fragment;
import it.axa.previsio.fragment.CalcoloPensione4Fragment;
import it.axa.previsio.fragment.CalcoloPensione5Fragment;
import it.axa.previsio.fragment.CalcoloPensione6Fragment;
import it.axa.previsio.fragment.CalcoloPensioneFragment;
import it.axa.previsio.fragment.CalcoloPensioneResultFragment;
import it.axa.previsio.fragment.CalcoloPensioneRingraziamentoFragment;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.model.DatiInput;
import it.axa.previsio.pushnotification.GcmRegistration;
import it.axa.previsio.ui.ProgressDialog;
import it.axa.previsio.util.Log;
import it.axa.previsio.webservice.CalcoliService;
import it.axa.previsio.webservice.IWsdl2CodeEvents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

import roboguice.inject.InjectView;

/**
 * Classe che gestisce tutte le actvity necessaria al calcolo della pensione
 * 
 */
public class CalcoloPensioneActivity extends DrawerLayoutActivity implements CalcoloPensioneFragment.OnCalcoloPensioneFragmentListener, IWsdl2CodeEvents{

	@InjectView(R.id.calcolo_pensione_activity_frame_layout)
	private FrameLayout frameLayout;
	
	/**
	 * The model shared by all pages. Each navigation callback replaces it with the object the
	 * fragment hands back, Wsdl2CodeFinished merges server output into it, and
	 * setCalcolaPensionePageStep pushes it into the fragment about to be shown.
	 */
	private CalcoloPensione mCalcoloPensione;

	//fragment calcolo Pensione
    public List<CalcoloPensioneFragment> calcoloPensioneListFragment;

	// alcuni step per la visualizzazione delle pagine
    private int currentPage = CALCOLA_PAGE_1;
	/**
	 * These constants are 0-based indices into calcoloPensioneListFragment, in the order the
	 * fragments are added in onCreate: CALCOLA_PAGE_3 = 2 is the third entry,
	 * CALCOLA_RINGRAZIAMENTO = 8 the last. Reordering the add calls changes which fragment each
	 * constant shows.
	 */
	public static final int CALCOLA_PAGE_1 = 0;
	public static final int CALCOLA_PAGE_2 = 1;
	public static final int CALCOLA_PAGE_3 = 2;
	public static final int CALCOLA_PAGE_4 = 3;
	public static final int CALCOLA_PAGE_5 = 4;
	public static final int CALCOLA_PAGE_6 = 5;
	public static final int CALCOLA_PAGE_7 = 6;
	public static final int CALCOLA_RESULT_PAGE = 7;
	public static final int CALCOLA_RINGRAZIAMENTO = 8;
	


	// progress dialog
	private ProgressDialog mProgressDialog;

	/**
	 * Created and registered in onCreate; onResume checks Play Services through it each time the
	 * activity returns to the foreground.
	 */
	private GcmRegistration mGcmRegistration;
	
	/**
	 * Path of the PDF written from the last print reply. Wsdl2CodeFinished sets it to null before
	 * each print reply is handled and fills it only after a successful write, and
	 * Wsdl2CodeEndedRequest does nothing further while it is null.
	 */
	private String mFilePath;
	/**
	 * Copied from the model in stampaAxa before the print request starts, then used in the PDF
	 * file name and in the mail subject once the reply arrives.
	 */
	private String mNome;
	private String mCognome;
	
	/**
	 * Il costruttore vuoto
	 */
	public CalcoloPensioneActivity(){
		super();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initMenu and before any fragment transaction, because
		// setCalcolaPensionePageStep replaces the content of
		// calcolo_pensione_activity_frame_layout, which must already exist.
		setContentView(R.layout.calcolo_pensione_activity);
		// A new registration object is built and register() is called on every onCreate,
		// recreation included.
		mGcmRegistration = new GcmRegistration(this);
		mGcmRegistration.register();
		initMenu();
		
		//imposto il corretto menu
		super.selectedItemChange(R.id.slide_menu_item_calcola_pensione);
    	// On tablets, onConfigurationChanged later swaps this menu image by orientation.
    	super.changeImageOnMenu(R.drawable.menu_adriano); 
		
		// The list and the model are built anew on every onCreate, so after recreation every
		// fragment is a fresh instance bound to an empty CalcoloPensione; only currentPage comes
		// back from the bundle.
		calcoloPensioneListFragment = new ArrayList<CalcoloPensioneFragment>();
		
		//inizializzo il calcolo pensione
		mCalcoloPensione = new CalcoloPensione();

		//inizializzo le pagine
		calcoloPensioneListFragment.add(CalcoloPensione1Fragment.newInstance(mCalcoloPensione, this));
		// Every fragment gets the same model instance and this activity as its listener, which is
		// how onNextPage, onPrevPage and onChangePage reach this class.
		calcoloPensioneListFragment.add(CalcoloPensione2Fragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensione3Fragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensione4Fragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensione5Fragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensione6Fragment.newInstance(mCalcoloPensione, this));
		// The seventh entry, index CALCOLA_PAGE_7 = 6, is a second CalcoloPensione5Fragment
		// instance, so pages 5 and 7 use the same fragment class as separate objects.
		calcoloPensioneListFragment.add(CalcoloPensione5Fragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensioneResultFragment.newInstance(mCalcoloPensione, this));
		calcoloPensioneListFragment.add(CalcoloPensioneRingraziamentoFragment.newInstance(mCalcoloPensione, this));
	    
		//init of the curren page
		if(savedInstanceState != null){
			// Restores the index written by onSaveInstanceState under the key "currentPage"; with
			// no bundle or no key the wizard starts at CALCOLA_PAGE_1.
			if(savedInstanceState.containsKey("currentPage"))
				currentPage = savedInstanceState.getInt("currentPage");			
			else currentPage = CALCOLA_PAGE_1;
		}
		else currentPage = CALCOLA_PAGE_1;
		// setCalcolaPensionePageStep assigns currentPage again and commits the first fragment
		// transaction.
		setCalcolaPensionePageStep(currentPage);

		// Created after the first page is shown; it is shown at request start and dismissed only
		// in Wsdl2CodeEndedRequest.
		mProgressDialog = new ProgressDialog(this);
		
		// An optional "openDrawer" boolean extra opens the left drawer at launch; a missing extra
		// reads as false.
		if(getIntent().getExtras() != null)
			if(getIntent().getExtras().getBoolean("openDrawer", false))
				mDrawerLayout.openDrawer(Gravity.LEFT);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Passes this class's simple name to the superclass's String overload of onStart;
		// fragments report their own names the same way through onFragmentStart.
		super.onStart(CalcoloPensioneActivity.class.getSimpleName());
	}

	@Override
	public void onResume() {
	    super.onResume();
	    mGcmRegistration.checkPlayServices();
	}

	public void onFragmentStart(String screenName) {
		super.onStart(screenName);
	}

	@Override
	public void onEventStart(String category, String action, String label) {
		super.onEventStart(category, action, label);
	}
	
	@Override
	public void onNextPage(CalcoloPensione calcoloPensione, int mode) {
		mCalcoloPensione = calcoloPensione;
		switch(currentPage){
		case CalcoloPensioneActivity.CALCOLA_PAGE_2:
			executeCalcolaPubblica(calcoloPensione);
			break;
		case CalcoloPensioneActivity.CALCOLA_PAGE_4:
			executeCalcolaAxa(calcoloPensione);
			break;
		case CalcoloPensioneActivity.CALCOLA_PAGE_6:
			executeCalcolaAxa(calcoloPensione);
			break;
		case CalcoloPensioneActivity.CALCOLA_RESULT_PAGE:
			stampaAxa(calcoloPensione, mode);
			break;
		default :
			// The pre-increment updates currentPage before the call, and
			// setCalcolaPensionePageStep sets the same model on that fragment again, since
			// mCalcoloPensione was just assigned to it.
			calcoloPensioneListFragment.get(++currentPage).setCalcolaPensione(calcoloPensione);
			setCalcolaPensionePageStep(currentPage);
		}
	}
	
	@Override

	protected void onSaveInstanceState(Bundle outState) {

	    super.onSaveInstanceState(outState);
	    // The key must match the one onCreate reads, or a recreated activity restarts at page 1.
	    outState.putInt("currentPage", currentPage);
	}
	@Override
	public void onPrevPage(CalcoloPensione calcoloPensione) {
		mCalcoloPensione = calcoloPensione;
		// Steps back one index at a time, including the pages that moved forward only after a
		// server reply: from CALCOLA_PAGE_5 (4) it goes to CALCOLA_PAGE_4 (3) without calling the
		// service.
		setCalcolaPensionePageStep(--currentPage);
	}

	@Override
	public void onChangePage(int page, CalcoloPensione calcoloPensione) {
		mCalcoloPensione = calcoloPensione;
		// Jumps straight to any page with no bounds check; page must be between 0 and 8, or the
		// list lookup in setCalcolaPensionePageStep throws.
		currentPage = page;
		setCalcolaPensionePageStep(page);
	}
	
	@Override
	public void Wsdl2CodeStartedRequest() {
		Log.log("Start request");
		// Paired with the dismiss in Wsdl2CodeEndedRequest; Wsdl2CodeFinishedWithException does
		// not dismiss it.
		mProgressDialog.show();
	}
	
	public void executeCalcolaPubblica(CalcoloPensione calcolaPensione) {
		// Builds the eight public-calculation inputs in a fixed order from the model and starts
		// the asynchronous call with this activity as the CalcoliService argument.
		List<DatiInput> datiInputList = new ArrayList<DatiInput>();

		datiInputList.add(calcolaPensione.getDatiInput("ETA"));
		datiInputList.add(calcolaPensione.getDatiInput("SESSO"));
		datiInputList.add(calcolaPensione.getDatiInput("DATANASC"));
		datiInputList.add(calcolaPensione.getDatiInput("FIGLIACARICO"));
		datiInputList.add(calcolaPensione.getDatiInput("FONDOPROVENIENZA"));
		datiInputList.add(calcolaPensione.getDatiInput("NUMEROFONDO"));
		datiInputList.add(calcolaPensione.getDatiInput("ULTIMOREDDITO"));
		datiInputList.add(calcolaPensione.getDatiInput("ANNIDICONTRIBUZIONE"));

		CalcoliService calcoliService = new CalcoliService(this);

		// Only exceptions thrown by the start of the asynchronous call are caught here; the page
		// does not advance, so the user stays on CALCOLA_PAGE_2 with a toast.
		try {
			calcoliService.calcolaPubblicaAsync(datiInputList);
		} catch (Exception e) {
			Toast t = Toast.makeText(this, "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			e.printStackTrace();
		}
	}


	public void executeCalcolaAxa(CalcoloPensione calcolaPensione) {
		// Called from both CALCOLA_PAGE_4 and CALCOLA_PAGE_6 with the same ten inputs; because
		// currentPage is left unchanged until the reply, Wsdl2CodeFinished can use it to choose
		// page 5 or page 7.
		List<DatiInput> datiInputList = new ArrayList<DatiInput>();

		datiInputList.add(calcolaPensione.getDatiInput("NUMEROFONDO"));
		datiInputList.add(calcolaPensione.getDatiInput("DATANASC"));
		datiInputList.add(calcolaPensione.getDatiInput("ETAPENS"));
		datiInputList.add(calcolaPensione.getDatiInput("SESSO"));
		datiInputList.add(calcolaPensione.getDatiInput("RETRIBUZIONE"));
		datiInputList.add(calcolaPensione.getDatiInput("ANNIDICONTRIBUZIONE"));
		datiInputList.add(calcolaPensione.getDatiInput("VERSDIPFIP"));
		datiInputList.add(calcolaPensione.getDatiInput("VERSTFRFIP"));
		datiInputList.add(calcolaPensione.getDatiInput("VERSDATFIP"));
		datiInputList.add(calcolaPensione.getDatiInput("LINEAFIP"));

		CalcoliService calcoliService = new CalcoliService(this);

		try {
			calcoliService.calcolaAxaMpsAsync(datiInputList);
		} catch (Exception e) {
			Toast t = Toast.makeText(this, "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			e.printStackTrace();
		}
	}
	
	public void stampaAxa(CalcoloPensione calcolaPensione, int mode) {
		// Builds the print request, then stores NOME and COGNOME and starts the call with mode,
		// which Wsdl2CodeEndedRequest acts on for values 1 and 2. The list order is fixed and the
		// two branches share it up to the personal fields.
		List<DatiInput> datiInputList = new ArrayList<DatiInput>();

		// The case-sensitive match on "S" selects the full branch; any other value, "s" included,
		// takes the else branch, which sends blanks for the personal fields.
		if(calcolaPensione.getValue("FLAGPRIVACY").equals("S")){
			datiInputList.add(calcolaPensione.getDatiInput("NUMEROFONDO"));
			datiInputList.add(calcolaPensione.getDatiInput("DATANASC"));
			datiInputList.add(calcolaPensione.getDatiInput("ETAPENS"));
			datiInputList.add(calcolaPensione.getDatiInput("SESSO"));
			datiInputList.add(calcolaPensione.getDatiInput("ANNIDICONTRIBUZIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIPFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFRFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDATFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("LINEAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("NOME"));
			datiInputList.add(calcolaPensione.getDatiInput("COGNOME"));
			datiInputList.add(calcolaPensione.getDatiInput("AUTONOMO"));
			datiInputList.add(calcolaPensione.getDatiInput("ULTIMOREDDITO"));
			datiInputList.add(calcolaPensione.getDatiInput("REDDITOPENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("PENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("SCOPENSEL"));
			datiInputList.add(calcolaPensione.getDatiInput("ANNOPENS"));
			datiInputList.add(calcolaPensione.getDatiInput("CODICEFISCALE"));
			datiInputList.add(calcolaPensione.getDatiInput("FLAGPRIVACY"));
			datiInputList.add(calcolaPensione.getDatiInput("COMUNENASCITA"));
			// A contact value of length 0 is replaced by a DatiInput holding a single space, e.g.
			// an empty mail becomes " ", while a filled one is sent as stored.
			if(calcolaPensione.getDatiInput("MODCONTATTOMAIL").getStringValue().length() <= 0)
				datiInputList.add(new DatiInput("MODCONTATTOMAIL", " "));
			else
				datiInputList.add(calcolaPensione.getDatiInput("MODCONTATTOMAIL"));
			if(calcolaPensione.getDatiInput("MODCONTATTOTEL").getStringValue().length() <= 0)
				datiInputList.add(new DatiInput("MODCONTATTOTEL", " "));
			else
				datiInputList.add(calcolaPensione.getDatiInput("MODCONTATTOTEL"));
			datiInputList.add(calcolaPensione.getDatiInput("DATACOMPILAZIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("FLAGCONTATTOCOMM"));
			datiInputList.add(calcolaPensione.getDatiInput("ETAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RISPARMIOFIP"));
			// FIGLIACARICO is sent as the fixed string "-1" in both branches, not the model value
			// that executeCalcolaPubblica sends.
			datiInputList.add(new DatiInput("FIGLIACARICO", "-1"));
			datiInputList.add(calcolaPensione.getDatiInput("REDDDATRASF"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFR"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFRFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIPFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDAT"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDATFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("TIPOPERCORSO"));
			datiInputList.add(calcolaPensione.getDatiInput("FONDOPENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("ISCRFIGLIO"));
			datiInputList.add(calcolaPensione.getDatiInput("ISCRFAMACARICO"));
			datiInputList.add(calcolaPensione.getDatiInput("PROPENSIONERISCHIO"));
			datiInputList.add(calcolaPensione.getDatiInput("CAPGAIN1FIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RISPARMIOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCUMPREMFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILRENDITAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCAPFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILNVFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCAPNETTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("TASSOCOMPARTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("OBCOMPARTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCONTRIBFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("DEDUZIONEMAXFIP"));
			// COMPARTOFIP is not read from the model: it is a constant list of ten strings, five
			// "Modalità" and " Personalizzata" pairs.
			List<String> strList = new ArrayList<String>();
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			datiInputList.add(new DatiInput("COMPARTOFIP", strList));
			datiInputList.add(calcolaPensione.getDatiInput("SVILPREMFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RENDITAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILETAPENSFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILETAFIP"));
			
			datiInputList.add(calcolaPensione.getDatiInput("DEDUZIONEATTUALEFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILANNIFIP"));
			
			datiInputList.add(calcolaPensione.getDatiInput("AZCOMPARTOFIP"));
			// The five residence address fields are appended only in this branch, so the privacy
			// branch sends a longer list than the other.
			datiInputList.add(calcolaPensione.getDatiInput("Indirizzo"));
			datiInputList.add(calcolaPensione.getDatiInput("N_Civico"));
			datiInputList.add(calcolaPensione.getDatiInput("CAP"));
			datiInputList.add(calcolaPensione.getDatiInput("Comune_Res"));
			datiInputList.add(calcolaPensione.getDatiInput("Provincia_Res"));
		}
		else{
			// Same keys and order as the branch above, but CODICEFISCALE, COMUNENASCITA and both
			// contact fields are sent as single spaces and the address fields are left out.
			datiInputList.add(calcolaPensione.getDatiInput("NUMEROFONDO"));
			datiInputList.add(calcolaPensione.getDatiInput("DATANASC"));
			datiInputList.add(calcolaPensione.getDatiInput("ETAPENS"));
			datiInputList.add(calcolaPensione.getDatiInput("SESSO"));
			datiInputList.add(calcolaPensione.getDatiInput("ANNIDICONTRIBUZIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIPFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFRFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDATFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("LINEAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("NOME"));
			datiInputList.add(calcolaPensione.getDatiInput("COGNOME"));
			datiInputList.add(calcolaPensione.getDatiInput("AUTONOMO"));
			datiInputList.add(calcolaPensione.getDatiInput("ULTIMOREDDITO"));
			datiInputList.add(calcolaPensione.getDatiInput("REDDITOPENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("PENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("SCOPENSEL"));
			datiInputList.add(calcolaPensione.getDatiInput("ANNOPENS"));
			datiInputList.add(new DatiInput("CODICEFISCALE", " "));
			datiInputList.add(calcolaPensione.getDatiInput("FLAGPRIVACY"));
			datiInputList.add(new DatiInput("COMUNENASCITA", " "));
			datiInputList.add(new DatiInput("MODCONTATTOMAIL", " "));
			datiInputList.add(new DatiInput("MODCONTATTOTEL", " "));
			datiInputList.add(calcolaPensione.getDatiInput("DATACOMPILAZIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("FLAGCONTATTOCOMM"));
			datiInputList.add(calcolaPensione.getDatiInput("ETAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RISPARMIOFIP"));
			datiInputList.add(new DatiInput("FIGLIACARICO", "-1"));
			datiInputList.add(calcolaPensione.getDatiInput("REDDDATRASF"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFR"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSTFRFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIP"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDIPFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDAT"));
			datiInputList.add(calcolaPensione.getDatiInput("VERSDATFPAI"));
			datiInputList.add(calcolaPensione.getDatiInput("TIPOPERCORSO"));
			datiInputList.add(calcolaPensione.getDatiInput("FONDOPENSIONE"));
			datiInputList.add(calcolaPensione.getDatiInput("ISCRFIGLIO"));
			datiInputList.add(calcolaPensione.getDatiInput("ISCRFAMACARICO"));
			datiInputList.add(calcolaPensione.getDatiInput("PROPENSIONERISCHIO"));
			datiInputList.add(calcolaPensione.getDatiInput("CAPGAIN1FIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RISPARMIOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCUMPREMFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILRENDITAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCAPFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILNVFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCAPNETTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("TASSOCOMPARTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("OBCOMPARTOFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILCONTRIBFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("DEDUZIONEMAXFIP"));
			List<String> strList = new ArrayList<String>();
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			strList.add("Modalità");
			strList.add(" Personalizzata");
			datiInputList.add(new DatiInput("COMPARTOFIP", strList));
			datiInputList.add(calcolaPensione.getDatiInput("SVILPREMFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("RENDITAFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILETAPENSFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILETAFIP"));
			
			datiInputList.add(calcolaPensione.getDatiInput("DEDUZIONEATTUALEFIP"));
			datiInputList.add(calcolaPensione.getDatiInput("SVILANNIFIP"));
			
			datiInputList.add(calcolaPensione.getDatiInput("AZCOMPARTOFIP"));
		}
		
		// Read here, before the asynchronous call, because the reply handler uses them for the
		// file name and Wsdl2CodeEndedRequest's mail subject.
		mNome = calcolaPensione.getValue("NOME");
		mCognome = calcolaPensione.getValue("COGNOME");
		
		CalcoliService calcoliService = new CalcoliService(this);

		try {
			calcoliService.stampaAxaMpsAsync(datiInputList, mode);
		} catch (Exception e) {
			Toast t = Toast.makeText(this, "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			e.printStackTrace();
		}
	}

	@Override
	public void Wsdl2CodeFinished(int methodId, Object data) {
		Log.log("Request finished : " + methodId);
		// The reply is cast to List<DatiInput> without a check, and every entry is merged into the
		// model for every methodId, before the switch, so the page shown next and later requests
		// see the server values.
		List<DatiInput> output = (List<DatiInput>) data;
		for(DatiInput di : output){
			mCalcoloPensione.putValue(di.getKey(), di.getValue());
			Log.log(di.getKey() + " -> " + di.getValue().toArray());
		}
		// methodId selects the follow-up. CALCOLA_PUBBLICA_REQUEST always lands on CALCOLA_PAGE_3
		// whatever the current page, CALCOLA_AXA_REQUEST depends on currentPage, and
		// STAMPA_AXA_REQUEST carries the PDF. Any other id only merges values.
		switch(methodId){
		case CalcoliService.CALCOLA_PUBBLICA_REQUEST:
			setCalcolaPensionePageStep(CalcoloPensioneActivity.CALCOLA_PAGE_3);
			break;
		case CalcoliService.CALCOLA_AXA_REQUEST:
			if(currentPage == CalcoloPensioneActivity.CALCOLA_PAGE_4)
				setCalcolaPensionePageStep(CalcoloPensioneActivity.CALCOLA_PAGE_5);
			else if(currentPage == CalcoloPensioneActivity.CALCOLA_PAGE_6)
				setCalcolaPensionePageStep(CalcoloPensioneActivity.CALCOLA_PAGE_7);
			break;

		case CalcoliService.STAMPA_AXA_REQUEST:
			// Reset before parsing so a PDF from an earlier print reply is not opened again when
			// this reply carries none.
			mFilePath = null;
			if(output.size() > 0){
				// A file is written only when the first entry is keyed "PDF". Otherwise, or when
				// writing it fails, mFilePath stays null, and Wsdl2CodeEndedRequest later opens or
				// mails nothing.
				if(output.get(0).getKey().equals("PDF")){
					try {
						// Decodes the Base64 text of the first entry into the raw PDF bytes.
						byte[] pdfAsBytes = Base64.decode(output.get(0).getStringValue(), android.util.Base64.DEFAULT);
						File filePath = null;
						String baseDir = null;
						// Falls back to the app's internal files directory when external storage
						// is not writable, otherwise uses the public Downloads directory; with
						// NOME "A" and COGNOME "B" the file is calcola_pensione_axa_A_B.pdf.
						if(!isExternalStorageWritable()){
							baseDir = getFilesDir().getCanonicalPath();
							filePath = new File(baseDir +File.separator + "calcola_pensione_axa_"+mNome + "_"+mCognome+".pdf");
						}
						else{
							baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
							filePath = new File(baseDir +File.separator + "calcola_pensione_axa_"+mNome + "_"+mCognome+".pdf");
						}
						// The file name carries the user-entered NOME and COGNOME, so it is
						// resolved canonically and must sit directly in baseDir. A surname such as
						// "x/../../y" gives a different parent and is rejected with an
						// IOException, which shows the connection toast and leaves mFilePath
						// null.
						if(!baseDir.equals(filePath.getCanonicalFile().getParent())){
							throw new IOException("Invalid file name: " + filePath.getName());
						}
						// An existing file of the same name is overwritten; the finally block
						// closes the stream even when write fails, and the IOException then
						// reaches the catch below.
						FileOutputStream os = new FileOutputStream(filePath); 
						try {
							os.write(pdfAsBytes);
							os.flush();
						} finally {
							os.close();
						}
						// Assigned only after the bytes are written and the stream is closed, so
						// any failure above leaves mFilePath null.
						mFilePath = filePath.getCanonicalPath();
					} catch (FileNotFoundException e) {
						Toast t = Toast.makeText(this, "Errore di connessione", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast t = Toast.makeText(this, "Errore di connessione", Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	private boolean isExternalStorageWritable() {
	    // MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
	    // different state and sends the PDF to internal storage.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public void Wsdl2CodeFinishedWithException(final Exception ex) {
		// The callback may arrive off the UI thread, so each toast is posted through
		// runOnUiThread. Only CalcolaPensioneException and the two timeout types show a toast; any
		// other exception is only logged.
		if(ex instanceof CalcolaPensioneException){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The toast text is whatever getError() returns for this exception.
					Toast t = Toast.makeText(CalcoloPensioneActivity.this, ((CalcolaPensioneException)ex).getError(), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		if(ex instanceof SocketTimeoutException || ex instanceof ConnectTimeoutException){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast t = Toast.makeText(CalcoloPensioneActivity.this, "Errore di connessione (timeout)", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		
		Log.log("Request finished with exception : " + ex.getMessage());
	}

	/**
	 * The progress dialog shown at request start is dismissed for every mode. Only modes 1 and 2
	 * open the PDF or mail and then move to CALCOLA_RINGRAZIAMENTO, and only when the PDF was
	 * written.
	 */
	@Override
	public void Wsdl2CodeEndedRequest(int mode) {
		mProgressDialog.dismiss();
		Log.log("Request finished");
		if(mFilePath == null)
			return;
		if(mode == 1){
			// The analytics label differs by mode: "VisualizzaProspetto" when the PDF is opened,
			// "InviaProspetto" when it is mailed.
			super.onEventStart("ui_action", "button_press", "VisualizzaProspetto");
			openPdf(mFilePath);
			setCalcolaPensionePageStep(CalcoloPensioneActivity.CALCOLA_RINGRAZIAMENTO);
		}
		else if(mode == 2){
			super.onEventStart("ui_action", "button_press", "InviaProspetto");
			openMail(mFilePath);
			setCalcolaPensionePageStep(CalcoloPensioneActivity.CALCOLA_RINGRAZIAMENTO);
		}
	}

	public void setCalcolaPensionePageStep(int step){
		// The single place that shows a page: it records the index, gives the fragment the current
		// model and its header index, and replaces the container content. step must be between 0
		// and 8. commit() schedules the transaction rather than running it at once, and because
		// onBackPressed never calls super, the back key does not pop these back-stack entries.
		currentPage = step; 
		calcoloPensioneListFragment.get(step).setCalcolaPensione(mCalcoloPensione);
		calcoloPensioneListFragment.get(step).setHeader(step);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.calcolo_pensione_activity_frame_layout, calcoloPensioneListFragment.get(step));
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		// Back on the first page closes the activity; on any other page it goes to the previous
		// index, so from the thank-you page (8) it returns to the result page (7).
		if(currentPage == CalcoloPensioneActivity.CALCOLA_PAGE_1)
			finish();
		else
			onPrevPage(mCalcoloPensione);
	}

	/**
	 * Utilità per l'apertura di un file .pdf tramite una app esterna.
	 *
	 * @param path il path del file
	 */
	public final void openPdf(String path) {
		try {
			File f = new File(path);
			@SuppressWarnings("unused")
			boolean b = f.exists();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f), "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);

		} catch (Exception e) {
			Toast t = Toast.makeText(getApplicationContext(), "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			e.printStackTrace();
		}
	}

	/**
	 * Utilità per l'invio di un file tramite una app di posta esterna.
	 *
	 * @param path il path del file
	 */
	public final void openMail(String path) {
		try {
			// The mailto Uri has an empty address, so the recipient is left for the user to fill
			// in the mail app; the subject is built from the stored surname and name.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(Intent.EXTRA_SUBJECT, " Preventivo Previsio di " + mCognome + " " + mNome);
			intent.putExtra(Intent.EXTRA_TEXT, "Inviato da Previsio di AXA MPS Assicurazioni S.p.a.");

			File file = new File(path);
			// A missing or unreadable attachment shows a toast and closes the whole activity, not
			// only the mail step.
			if(!file.exists() || !file.canRead()){
				Toast t = Toast.makeText(this, "Attachment Error", Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				finish();
			}
			else{
				Uri uri = Uri.parse("file://"+path);
				intent.putExtra(Intent.EXTRA_STREAM, uri);


				startActivity(Intent.createChooser(intent, "Invia email..."));

			}
		} catch (Exception e) {
			Toast t = Toast.makeText(getApplicationContext(), "Errore di connessione", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			e.printStackTrace();
		}
	}

	/**
	 * Restituisce la pagina corrente del calcolo pensione
	 *
	 * @return l'indice della pagina corrente
	 */
	public int getCurrentPage(){
		return currentPage; 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Only on tablets the menu image is swapped to the portrait or the landscape drawable; any
	    // other orientation value leaves it unchanged.
	    if(isTablet()){
		    ImageView iv = (ImageView) findViewById(R.id.imageView1);
	    	if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		    	iv.setImageResource(R.drawable.menu_adriano_port);
	    	else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		    	iv.setImageResource(R.drawable.menu_adriano);
		}
	}
}
