/*
 * Drives the pension wizard activity page by page under Robolectric, against the replacement
 * servers that StubServers starts before each activity is built. Form rows are found by the text
 * of their visible label, and the fragment's model is read directly to check what was sent to the
 * service or came back. Pages are counted from 0. A next press that only checks input changes the
 * page at once, but one that calls the service finishes on another thread, so tests call
 * await(page) and poll until the activity reports the page. The toPage helpers chain typed input,
 * each ending where the next one starts.
 */
package it.axa.previsio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.TestSupport;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.model.CalcoloPensione;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * The pension wizard from the launcher, against the replacement of the calculation service.
 */
@RunWith(RobolectricTestRunner.class)
public class CalcoloPensioneWizardTest {

	/**
	 * Read once when the class loads, so the expected ages and picker bounds follow the current
	 * year rather than fixed dates.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Kept so that a test can drive the lifecycle itself, as the pause-to-resume cycle in the
	 * result page test does; a is the activity it built.
	 */
	private ActivityController<CalcoloPensioneActivity> c;
	private CalcoloPensioneActivity a;
	/**
	 * The first name every walk through toPage4 types; JUnit builds a new instance for each test,
	 * so a test that changes it, as the failed print test does with a blank, affects only itself.
	 */
	private String nome = "Mario";

	@Before
	public void launch() throws Exception {
		// Started before the activity is built, so the servers are listening before the first page
		// exists.
		StubServers.start();
		// setup() runs create, start, resume and makes the activity visible.
		c = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup();
		a = c.get();
		// Runs the work posted during setup, such as fragment transactions, so that page() finds
		// the first page.
		idle();
	}

	@Test
	public void page1_checksFieldsPicksTheBirthDateAndComputesTheAge() throws Exception {
		// Next on an empty first page must stay on page 0 and mark the missing field.
		next();
		assertEquals(0, a.getCurrentPage());
		assertEquals(a.getString(R.string.field_error), edit("Nome").getError());

		type("Nome", "Mario");
		type("Cognome", "Rossi");
		// The date row opens its picker from its button; the dialog is fetched only after idle()
		// lets it show.
		field("Data di nascita").findViewById(R.id.axa_input_field_button).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at 0, so month 0 is January: the picker allows 1 January of YEAR
		// minus 83 up to 1 January of YEAR minus 14.
		assertEquals(millis(YEAR - 83, 0, 1), picker.getDatePicker().getMinDate());
		assertEquals(millis(YEAR - 14, 0, 1), picker.getDatePicker().getMaxDate());
		// the birthday comes tomorrow: one year less than the difference of the years
		Calendar birth = Calendar.getInstance();
		// Whatever today is, the birthday is one day away: on 31 December the birth becomes 1
		// January of YEAR minus 29, which has already passed, and the age is again 29.
		birth.add(Calendar.YEAR, -30);
		birth.add(Calendar.DAY_OF_MONTH, 1);
		picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// %1$ reuses the one Calendar argument three times, giving day-month-year with two-digit
		// day and month.
		assertEquals(String.format("%1$td-%1$tm-%1$tY", birth), edit("Data di nascita").getText().toString());

		next();
		assertEquals(1, a.getCurrentPage());
		assertEquals("29", model().getValue("ETA"));
		// The sex radio was never touched, so M is what the model holds by default.
		assertEquals("M", model().getValue("SESSO"));
	}

	@Test
	public void page2_switchesProfessionsRequiresFieldsAndCallsCalcolaPubblica() throws Exception {
		// toPage2 types the birth date into the field instead of using the picker.
		toPage2("Mario", "15-06-1980");
		pick("Categoria di lavoratore", "Autonomo");
		// Choosing the category reloads the profession list, which then holds 21 entries.
		assertEquals(21, spinner("Professione").getCount());
		pick("Professione", "Geometri");
		pick("Anni di contribuzione", "20");
		next();
		// The income is still empty, so next only shows a toast and no service call is made.
		assertTrue(toast().contains("Ci sono dei campi non compilati"));
		assertEquals(1, a.getCurrentPage());

		type("Reddito annuo lordo", "30000");
		next();
		await(2);
		// retirement at 67..70 in the birth month; 1,25% a year of contribution for the self-employed
		assertEquals(4, spinner("Anno di pensionamento").getCount());
		// Born in June 1980, retirement at 67 falls in June 1980 + 67 = 2047.
		assertEquals("06/2047", spinner("Anno di pensionamento").getSelectedItem().toString());
		assertEquals("67", text("Età al pensionamento"));
		// The 20 years already paid, plus the years from now until 2047, plus one.
		assertEquals(String.valueOf(2047 - YEAR + 20 + 1), text("Anni di contribuzione al pensionamento"));
		assertEquals("50,00", edit(6).getText().toString());

		// Picking another year updates the dependent fields with no further next.
		pick("Anno di pensionamento", "06/2049");
		assertEquals("69", text("Età al pensionamento"));
		assertEquals(String.valueOf(2049 - YEAR + 20 + 1), text("Anni di contribuzione al pensionamento"));
		double reddito = number(text("Reddito annuo lordo al pensionamento"));
		// Both amounts are shown rounded to cents, so their difference can be off by up to 0.01;
		// the delta 0.011 allows that.
		assertEquals(reddito - number(text("Pensione pubblica annua lorda")), number(edit(5).getText().toString()), 0.011);
		assertEquals("€", ((TextView) row(5).findViewById(R.id.axa_input_field_text)).getText().toString());
		next();
		assertEquals(3, a.getCurrentPage());
		// Page 2 to 3 needs no service call, so the page is checked right after next.
		assertEquals("69", model().getValue("ETAPENS"));
		assertEquals("06/2049", model().getValue("ANNOPENS"));
		// The income reaches the model exactly as typed, without thousands grouping.
		assertEquals("30000", model().getValue("RETRIBUZIONE"));
	}

	@Test
	public void page4_hidesEmployerFieldsForTheSelfEmployedAndPage5ShowsTheirPayment() throws Exception {
		toPage4("Autonomo", "Geometri");
		assertEquals(View.GONE, field("Quota del TFR destinata al fondo").getVisibility());
		type("Versamento mensile che vuoi fare", "100");
		next();
		await(4);
		assertEquals(View.VISIBLE, field("Versamento mensile").getVisibility());
		assertEquals(View.GONE, field("Contributo annuo del datore di lavoro").getVisibility());
		// The self-employed payment of 100 a month gives 12 × 100 = 1.200,00 for the year.
		assertEquals("1.200,00 €", ((TextView) view(R.id.calcolo_pensione_contribuzionefip)).getText().toString());
	}

	@Test
	public void page4_refusesATfrShareOver100AndPage5SplitsTheBar() throws Exception {
		toPage4("Dipendente", "Dipendenti Privati");
		// the bar shows the share the public pension covers: 40 years at 1,75%
		assertEquals(" 70.00 %", label(0).getText().toString());
		type("Versamento mensile che vuoi fare", "50");
		type("Quota del TFR destinata al fondo", "120");
		type("Contributo annuo del datore di lavoro", "1000");
		next();
		// The share is refused before any call, so the page stays 3 and no await is needed.
		assertEquals("La quota annua del TFR non può essere maggiore del 100%", toast());
		assertEquals(3, a.getCurrentPage());

		type("Quota del TFR destinata al fondo", "100");
		next();
		await(4);
		CalcoloPensione m = model();
		// The shares are rebuilt from the model's amounts, so the test holds whatever the service
		// computes.
		double pensione = number(m.getValue("PENSIONE")) / number(m.getValue("REDDITOPENSIONE")) * 100;
		double fondo = number(m.getValue("RENDITAFIP")) / number(m.getValue("REDDITOPENSIONE")) * 100;
		assertEquals(String.format(" %.2f %%", fondo), label(1).getText().toString());
		assertEquals(String.format(" %.2f %%", 100 - pensione - fondo), label(2).getText().toString());
		assertEquals("100% (" + m.getValue("VERSTFRVAFIP") + " €)", text("Quota annua del TFR"));

		((Spanned) label(2).getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(label(2));
		idle();
		View legend = dialog("legendaDialog");
		assertEquals("LEGENDA", ((TextView) legend.findViewById(R.id.legenda_dialog_title)).getText().toString());
		assertEquals("70.00 %", ((TextView) legend.findViewById(R.id.legenda_dialog_text1)).getText().toString());
	}

	@Test
	public void page5_saysWhenTheFundCoversTheWholeGap() throws Exception {
		toPage4("Dipendente", "Dipendenti Privati");
		type("Versamento mensile che vuoi fare", "1000");
		type("Quota del TFR destinata al fondo", "100");
		type("Contributo annuo del datore di lavoro", "2000");
		next();
		await(4);
		assertEquals(a.getString(R.string.fondo_copre_gap), ((TextView) view(R.id.calcolo_pensione_intro_text)).getText().toString());
		// Here the gap label keeps the whole 100 − 70 = 30 rather than subtracting the fund share.
		assertEquals(" 30.00 %", label(2).getText().toString());
	}

	@Test
	public void page6_recalculatesIntoPage7ThenTheResultPageShowsThePerson() throws Exception {
		toPage6();
		EditText mensile = edit("Versamento mensile che vuoi fare");
		// On this page the monthly payment is editable again, for a second calculation.
		assertTrue(mensile.isEnabled());
		mensile.setText("300");
		pick("Linea di investimento", "45% obbligaz. - 55% azion.");
		next();
		await(6);
		assertEquals("3", model().getValue("LINEAFIP"));
		// 300 × 12 = 3.600,00 for the year, from the new payment.
		assertEquals("3.600,00 €", ((TextView) view(R.id.calcolo_pensione_contribuzionefip)).getText().toString());
		next();
		assertEquals(7, a.getCurrentPage());
		// Page 6 to 7 needs no call; the result page shows what page 0 held.
		assertEquals("Mario", ((TextView) view(R.id.calcolo_pensione_result_name_text)).getText().toString());
		assertEquals("15-06-1980", ((TextView) view(R.id.calcolo_pensione_result_data_text)).getText().toString());
		assertEquals("M", ((TextView) view(R.id.calcolo_pensione_result_sesso_text)).getText().toString());
	}

	@Test
	public void resultPage_consentsAndRequiredFieldsThenThePdfIsViewedAndMailed() throws Exception {
		toResultPage();
		View commerciale = view(R.id.calcolo_pensione_result_commerciale_accetto);
		// The commercial consent stays disabled until privacy is accepted; accepting also shows
		// the note dialog checked next.
		assertFalse(commerciale.isEnabled());
		click(R.id.calcolo_pensione_result_privacy_accetto);
		assertTrue(commerciale.isEnabled());
		assertEquals(a.getString(R.string.info_nota_dialog_title),
				((TextView) dialog("infoNotaDialog").findViewById(R.id.info_dialog_title)).getText().toString());

		next();
		assertEquals(a.getString(R.string.field_error), edit("Indirizzo").getError());
		type("Indirizzo", "Via Roma");
		type("Numero civico", "1");
		type("CAP", "00100");
		type("Comune", "Roma");
		type("Provincia (sigla)", "RM");
		// Both the fiscal code (14 characters) and the e-mail (no @) are wrong: the e-mail toast
		// comes first, then the length toast once it is fixed.
		type("Codice fiscale", "RSSMRA80H15H50");
		type("E-mail", "mario.example");
		// the app leaves the screen and comes back: what was typed stays
		c.pause().stop().restart().start().resume();
		idle();
		assertEquals("Via Roma", text("Indirizzo"));
		next();
		assertEquals("Inserire un indirizzo email valido", toast());
		assertEquals(7, a.getCurrentPage());
		type("E-mail", "mario@mail.example");
		next();
		assertEquals("Il codice fiscale deve avere 16 caratteri", toast());
		type("Codice fiscale", "RSSMRA80H15H501Z");
		next();
		// Printing runs off the main thread and then moves to page 8 and starts the PDF viewer.
		await(8);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		String pdf = read(view.getData());
		assertTrue(pdf.contains("Nome: Mario Rossi"));
		assertTrue(pdf.contains("Pensione pubblica annua: " + model().getValue("PENSIONE")));
		assertTrue(pdf.contains("Codice fiscale: RSSMRA80H15H501Z"));

		// Back returns to page 7, where the send button prints again and reaches page 8 once more.
		a.onBackPressed();
		idle();
		click(R.id.calcolo_pensione_invia_prospetto);
		await(8);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The chooser carries the SENDTO intent inside EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The subject starts with a space and puts the surname before the first name.
		assertEquals(" Preventivo Previsio di Rossi Mario", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// the file holds the new prospectus only (written anew, not appended to the first one)
		String second = read(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// A file appended to would hold two %%EOF markers; a single one means it was overwritten.
		assertTrue(second.startsWith("%PDF") && second.indexOf("%%EOF") == second.lastIndexOf("%%EOF"));
		assertTrue(second.contains("Nome: Mario Rossi"));
	}

	@Test
	public void thanksPage_linksStartTheirIntentsAndNextRestartsTheWizard() throws Exception {
		toResultPage();
		// commercial consent given, then privacy refused: no consent is kept
		click(R.id.calcolo_pensione_result_privacy_accetto);
		click(R.id.calcolo_pensione_result_commerciale_accetto);
		click(R.id.calcolo_pensione_result_privacy_rifiuto);
		next();
		await(8);
		assertEquals("N", model().getValue("FLAGCONTATTOCOMM"));
		// getNextStartedActivity takes intents from a queue; clearing it keeps the PDF intents
		// from answering the link checks below.
		shadowOf(a).clearNextStartedActivities();
		TextView text1 = view(R.id.ringr_text1);
		ClickableSpan[] spans = ((Spanned) text1.getText()).getSpans(0, text1.length(), ClickableSpan.class);
		spans[0].onClick(text1);
		// The first span of the thanks text dials a number; the second opens a mail chooser.
		assertEquals(Uri.parse("tel:800000000"), shadowOf(a).getNextStartedActivity().getData());
		spans[1].onClick(text1);
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@insurer-life.example", mail.getData().getSchemeSpecificPart());
		click(R.id.text1_filiale_mps);
		assertEquals("http://www.bank-one.example/Filiali", shadowOf(a).getNextStartedActivity().getDataString());

		next();
		assertEquals(0, a.getCurrentPage());
		assertEquals("", edit("Nome").getText().toString());
		assertEquals("", model().getValue("COGNOME"));
		// The reset birth date equals the picker's lower bound.
		assertEquals("01-01-" + (YEAR - 83), edit("Data di nascita").getText().toString());
	}

	@Test
	public void headerTabsBackAndInfoDialogs() throws Exception {
		click(R.id.calcolo_pensione_header_info_button);
		View info = dialog("infoDialog");
		assertEquals("INFORMAZIONI", ((TextView) info.findViewById(R.id.info_dialog_title)).getText().toString());
		assertEquals(View.VISIBLE, info.findViewById(R.id.info_dialog_text1).getVisibility());
		info.findViewById(R.id.info_dialog_close_button).performClick();
		idle();
		// Closing removes the dialog fragment, not only its window.
		assertNull(a.getSupportFragmentManager().findFragmentByTag("infoDialog"));

		type("Nome", "Mario");
		type("Cognome", "Rossi");
		// radio_0 is what gives SESSO M in the later check.
		field("Sesso").findViewById(R.id.axa_input_field_radio_0).performClick();
		click(R.id.axa_header_il_tuo_lavoro);
		assertEquals(1, a.getCurrentPage());
		click(R.id.axa_header_chi_sei);
		// Moving between pages with the header keeps what was typed.
		assertEquals(0, a.getCurrentPage());
		assertEquals("Mario", edit("Nome").getText().toString());
		next();
		pick("Categoria di lavoratore", "Dipendente");
		pick("Professione", "Dipendenti pubblici");
		type("Reddito annuo lordo", "30000");
		// The header tab needs the service just as next does, hence the await.
		click(R.id.axa_header_la_tua_pensione);
		await(2);
		// The tab's background is the focused drawable, which the shadow identifies by resource
		// id.
		assertEquals(R.drawable.step_3_focus_3, shadowOf(view(R.id.axa_header_la_tua_pensione).getBackground()).getCreatedFromResId());

		// The previous button goes back with the spinner choice kept.
		click(R.id.calcolo_pensione_pre_button);
		assertEquals(1, a.getCurrentPage());
		assertEquals("Dipendenti pubblici", spinner("Professione").getSelectedItem().toString());
		// Back moves one page back; on page 0 it finishes the activity.
		a.onBackPressed();
		idle();
		assertEquals(0, a.getCurrentPage());
		next();
		assertEquals("M", model().getValue("SESSO"));
		a.onBackPressed();
		idle();
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void serviceErrorsShowTheirToasts() throws Exception {
		// 12 years of contribution at 26 years of age: the service answers ERRORE
		toPage2("Anna", "15-06-" + (YEAR - 26));
		pick("Categoria di lavoratore", "Dipendente");
		pick("Professione", "Dipendenti Privati");
		type("Reddito annuo lordo", "30000");
		pick("Anni di contribuzione", "12");
		next();
		// No page change follows an error, so the toast itself is polled.
		TestSupport.waitFor(() -> "Gli anni di contribuzione superano gli anni lavorativi possibili".equals(toast()));
		assertEquals(1, a.getCurrentPage());

		// The activity's error callback is called directly, so both timeout types are checked
		// without a slow server.
		a.Wsdl2CodeFinishedWithException(new SocketTimeoutException());
		idle();
		assertEquals("Errore di connessione (timeout)", toast());
		// Cleared so that the second check cannot pass on the first toast.
		ShadowToast.reset();
		a.Wsdl2CodeFinishedWithException(new ConnectTimeoutException());
		idle();
		assertEquals("Errore di connessione (timeout)", toast());
	}

	@Test
	public void aFailedPrintShowsTheErrorAndClosesTheProgressDialog() throws Exception {
		nome = " ";
		toResultPage();
		next();
		TestSupport.waitFor(() -> "Nome e cognome sono obbligatori".equals(toast()));
		// the worker shows the toast before the task's end reaches the main thread
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(7, a.getCurrentPage());
	}

	// ---- walking the wizard with typed input ----

	private void toPage2(String nome, String nascita) throws Exception {
		type("Nome", nome);
		type("Cognome", "Rossi");
		type("Data di nascita", nascita);
		next();
	}

	/**
	 * Ends on page 3: the first next calls the service and waits for page 2, the second only moves
	 * on.
	 */
	private void toPage4(String categoria, String professione) throws Exception {
		toPage2(nome, "15-06-1980");
		pick("Categoria di lavoratore", categoria);
		pick("Professione", professione);
		type("Reddito annuo lordo", "30000");
		pick("Anni di contribuzione", "20");
		next();
		await(2);
		next();
	}

	/**
	 * Ends on page 5, after the fund calculation.
	 */
	private void toPage6() throws Exception {
		toPage4("Dipendente", "Dipendenti Privati");
		type("Versamento mensile che vuoi fare", "100");
		type("Quota del TFR destinata al fondo", "0");
		type("Contributo annuo del datore di lavoro", "0");
		next();
		await(4);
		next();
	}

	/**
	 * Ends on page 7, the result page.
	 */
	private void toResultPage() throws Exception {
		toPage6();
		next();
		await(6);
		next();
	}

	// ---- the current page ----

	private static void idle() {
		// Advances the main looper's clock by 2 seconds, running every task due by then, including
		// delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private CalcoloPensioneFragment page() {
		// Every page is taken to be a CalcoloPensioneFragment in the activity's frame; another
		// kind would fail the cast.
		return (CalcoloPensioneFragment) a.getSupportFragmentManager().findFragmentById(R.id.calcolo_pensione_activity_frame_layout);
	}

	private CalcoloPensione model() {
		// Reads the fragment's model field directly, with no copy.
		return page().mCalcoloPensione;
	}

	private <T extends View> T view(int id) {
		return page().getView().findViewById(id);
	}

	/** The form row whose label is the given text. */
	private View field(String label) {
		return find(page().getView(), label);
	}

	/**
	 * Depth-first search in child order; the first info text equal to the label wins and its
	 * parent, the whole row, is returned.
	 */
	private static View find(View v, String label) {
		if (v.getId() == R.id.axa_input_field_info_text && label.equals(((TextView) v).getText().toString()))
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	private EditText edit(String label) {
		return field(label).findViewById(R.id.axa_input_field_edit_text);
	}

	private View row(int i) {
		// By position in the fields layout, so rows 5 and 6 depend on the layout's order.
		return ((ViewGroup) view(R.id.calcolo_pensione_fields_layout)).getChildAt(i);
	}

	private EditText edit(int row) {
		return row(row).findViewById(R.id.axa_input_field_edit_text);
	}

	private String text(String label) {
		return edit(label).getText().toString();
	}

	private Spinner spinner(String label) {
		return field(label).findViewById(R.id.axa_input_field_spinner);
	}

	private void type(String label, String value) {
		edit(label).setText(value);
	}

	private void pick(String label, String item) {
		Spinner s = spinner(label);
		// The loop does not stop at a match, so with duplicate texts the last one is selected.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(item))
				s.setSelection(i);
		// The selection listener runs from the looper, so dependent fields change only after
		// idle().
		idle();
		assertEquals(item, s.getSelectedItem().toString());
	}

	/** The bar's labels: 0 pension and 2 gap (below the bar), 1 fund (above it). */
	private TextView label(int i) {
		ViewGroup bar = view(R.id.calcolo_pensione_graph);
		// Label 1 is child 1 of the bar's first child; labels 0 and 2 are children 0 and 2 of its
		// third child.
		return (TextView) ((ViewGroup) bar.getChildAt(i == 1 ? 0 : 2)).getChildAt(i);
	}

	private View dialog(String tag) {
		// Null fragment, and so a failure, when no dialog with that tag is showing.
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void next() {
		click(R.id.calcolo_pensione_next_button);
	}

	private void await(int page) throws InterruptedException {
		// Then idle() runs the UI work posted once the page changed.
		TestSupport.waitFor(() -> a.getCurrentPage() == page);
		idle();
	}

	private static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	private static double number(String italian) {
		// Italian format: "1.036,50" loses its dots to "1036,50" and then becomes 1036.50; a
		// dot-decimal text such as "70.00" would wrongly give 7000.
		return Double.parseDouble(italian.replace(".", "").replace(',', '.'));
	}

	private static long millis(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the value is local midnight of that day.
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	private static String read(Uri file) throws Exception {
		// ISO-8859-1 maps every byte to one character, so the binary parts of the PDF read back
		// without decoding errors.
		return new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.ISO_8859_1);
	}
}
