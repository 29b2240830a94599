/*
 * Exercises the wiki screen end to end through the menu entry, against the stub back end. It
 * covers the home's boxes, search, the full definition list, topics, term detail with related
 * terms, sharing and links, authors, and errors. Each test starts afresh with startWiki, which
 * also brings the stub servers up. Tests wait with settle, which polls until none of the app's
 * progress dialogs is showing, since every download shows one. Helpers read texts, list rows
 * without headers and the HTML last loaded into a web view.
 */
package it.axa.previsio;

import static it.axa.previsio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.activity.WikiActivity;
import it.axa.previsio.ui.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/**
 * The wiki's jobs, each started from the slide menu's Wiki entry, against the replacement of the
 * wiki back end (stubs/servers/resources/stubs/wiki.json). The views that the back end counts are
 * shared by all tests: only the home's test searches or opens "Pensione di vecchiaia" (120 views)
 * or "Rendita vitalizia" (119).
 */
@RunWith(RobolectricTestRunner.class)
public class WikiTest {

	/**
	 * The term the home shows as its chosen term. Several tests also expect it first in lists or
	 * among related terms.
	 */
	private static final String PICK = "Coefficiente di trasformazione";

	@Test
	public void homeShowsThePickTheNewestAndTheMostViewedThenOpensOneFromItsData() throws Exception {
		WikiActivity wiki = openWiki();
		assertEquals(PICK, text(wiki, R.id.wiki_scelto_title));
		assertEquals("Trasforma il montante contributivo in pensione annua.", text(wiki, R.id.wiki_scelto_text));
		assertEquals("Riscatto della laurea", text(wiki, R.id.wiki_recente_title));
		assertEquals("Pensione di vecchiaia", text(wiki, R.id.wiki_piuCercata_title));
		// each search counts a view of what it finds: two take the 119 views past the 120
		for (int i = 0; i < 2; i++) {
			// The upper-case keyword must still match. Back returns to the home, whose most-viewed
			// box is read again after the loop.
			search(wiki, "VITALIZIA", false);
			assertEquals(List.of("Rendita vitalizia"), items(list(wiki, R.id.wiki_search_listView)));
			wiki.onBackPressed();
			settle();
		}
		// 119 + 2 = 121 views, which passes the 120 of the earlier leader. One search would only
		// bring it level.
		assertEquals("Rendita vitalizia", text(wiki, R.id.wiki_piuCercata_title));

		// Opening the pick downloads its full entry. The author, content and page script and style
		// links all come from that download.
		wiki.findViewById(R.id.wiki_scelto).performClick();
		settle();
		assertEquals(PICK, text(wiki, R.id.wiki_dettaglio_termine_titolo));
		assertEquals("Laura Bianchi", text(wiki, R.id.wiki_dettaglio_termine_autore));
		assertTrue(content(wiki, R.id.wiki_dettaglio_termine_content).contains("montante contributivo"));
		assertScriptsAndStyleOverHttps(content(wiki, R.id.wiki_dettaglio_termine_content));
	}

	@Test
	public void searchWantsThreeCharactersThenListsTheMatchesCaseAndAccentsAside() throws Exception {
		WikiActivity wiki = openWiki();
		// Both ways of starting a search, the keyboard's search action and the button, must refuse
		// a two-character keyword with the Attenzione warning.
		for (boolean keyboard : new boolean[] { true, false }) {
			search(wiki, "et", keyboard);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Attenzione", shadowOf(alert).getTitle());
			alert.dismiss();
		}
		search(wiki, "ETA PENSIONABILE", true);
		ListView found = list(wiki, R.id.wiki_search_listView);
		// Case and accents are ignored: the unaccented upper-case ETA finds Età.
		assertEquals(List.of("Età pensionabile", "Riscatto della laurea"), items(found));
		click(found, 1);
		assertEquals("Riscatto della laurea", text(wiki, R.id.wiki_dettaglio_termine_titolo));

		// Two backs lead from the term detail to the home before the next search.
		wiki.onBackPressed();
		settle();
		wiki.onBackPressed();
		settle();
		// An accented letter in the keyword still finds its term.
		search(wiki, "Covìp", false);
		assertEquals(List.of("Fondo pensione"), items(list(wiki, R.id.wiki_search_listView)));
	}

	@Test
	public void definitionListHoldsEveryPublishedTermAndDownloadsTheTappedOne() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_definitionList).performClick();
		settle();
		ListView terms = list(wiki, R.id.wiki_definition_listView);
		// Every published term, in alphabetical order.
		assertEquals(List.of(PICK, "Contributi figurativi", "Età pensionabile", "Fondo pensione", "Pensione di vecchiaia",
				"Rendita vitalizia", "Riscatto della laurea", "TFR (trattamento di fine rapporto)"), items(terms));
		click(terms, 1);
		assertEquals("Contributi figurativi", text(wiki, R.id.wiki_dettaglio_termine_titolo));
		assertTrue(content(wiki, R.id.wiki_dettaglio_termine_content).contains("servizio militare"));
		// no related terms: the button is off
		assertFalse(wiki.findViewById(R.id.wiki_dettaglio_termine_terminiCorrelati).isEnabled());
	}

	@Test
	public void topicsDialogListsTheTopicsThenTheTopicsTermsThenATerm() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_argomenti).performClick();
		AlertDialog topics = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("Previdenza pubblica", "Previdenza complementare", "Lavoro"), items(topics.getListView()));
		// clickOnItem(1) picks the second topic, whose name becomes the header of the term list.
		shadowOf(topics).clickOnItem(1);
		settle();
		assertEquals("Previdenza complementare", text(wiki, R.id.wiki_argomenti_header_text));
		ListView terms = list(wiki, R.id.wiki_argomenti_listView);
		assertEquals(List.of("Fondo pensione", "Rendita vitalizia", "TFR (trattamento di fine rapporto)"), items(terms));
		click(terms, 0);
		assertEquals("Fondo pensione", text(wiki, R.id.wiki_dettaglio_termine_titolo));
		// the back end's external: links reach the web view as http: links
		assertTrue(content(wiki, R.id.wiki_dettaglio_termine_content).contains("href=\"http://www.covip.example/\""));
		assertScriptsAndStyleOverHttps(content(wiki, R.id.wiki_dettaglio_termine_content));
	}

	@Test
	public void topicsButtonDoesNothingUntilTheTopicsHaveArrived() throws Exception {
		// the downloads wait here until the test runs them: the home's comes before the topics'
		List<Runnable> held = new ArrayList<>();
		// From here on, AsyncTasks only queue their work in held, so the test decides which
		// downloads run and when.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		WikiActivity wiki = startWiki();
		// The last queued task is the topics download. The others, including the home's, run on
		// plain threads.
		Runnable topicsDownload = held.remove(held.size() - 1);
		held.forEach(task -> new Thread(task).start());
		// The home is ready once the pick's title is filled in.
		waitFor(() -> PICK.equals(text(wiki, R.id.wiki_scelto_title)));
		wiki.findViewById(R.id.wiki_argomenti).performClick();
		// A null latest dialog shows that the tap opened nothing, not even an empty list.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		new Thread(topicsDownload).start();
		settle();
		wiki.findViewById(R.id.wiki_argomenti).performClick();
		assertEquals(List.of("Previdenza pubblica", "Previdenza complementare", "Lavoro"),
				items(ShadowAlertDialog.getLatestAlertDialog().getListView()));
	}

	@Test
	public void termDetailSharesItsSlugFollowsLinksAndRelatedTermsAndOpensTheAuthor() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_definitionList).performClick();
		settle();
		click(list(wiki, R.id.wiki_definition_listView), 2);
		assertEquals("Età pensionabile", text(wiki, R.id.wiki_dettaglio_termine_titolo));
		assertEquals("Mario Rossi", text(wiki, R.id.wiki_dettaglio_termine_autore));

		wiki.findViewById(R.id.wiki_dettaglio_termine_terminiCorrelati).performClick();
		AlertDialog related = ShadowAlertDialog.getLatestAlertDialog();
		// The related terms of the opened term, listed in a dialog. Item 0 opens the pick.
		assertEquals(List.of(PICK, "Pensione di vecchiaia"), items(related.getListView()));
		shadowOf(related).clickOnItem(0);
		settle();
		assertEquals(PICK, text(wiki, R.id.wiki_dettaglio_termine_titolo));

		wiki.findViewById(R.id.wiki_dettaglio_termine_shareButton).performClick();
		// Sharing starts a chooser, and the text to share is the EXTRA_TEXT of the wrapped intent.
		Intent share = shadowOf(wiki).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text is the title, a space and the term's link. The link's slug is the title with
		// spaces turned into hyphens, as in Coefficiente-di-trasformazione.
		assertEquals(PICK + " http://www.site.example/wiki/termini/Coefficiente-di-trasformazione", share.getStringExtra(Intent.EXTRA_TEXT));

		// a wiki:// link tapped in the content opens that term
		WebView web = (WebView) wiki.findViewById(R.id.wiki_dettaglio_termine_content);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wiki://105");
		settle();
		assertEquals("TFR (trattamento di fine rapporto)", text(wiki, R.id.wiki_dettaglio_termine_titolo));

		// Tapping the author line opens the author card.
		wiki.findViewById(R.id.wiki_dettaglio_termine_autore).performClick();
		settle();
		assertEquals("Giulia Verdi", text(wiki, R.id.wiki_scheda_autore_autore));
		assertTrue(content(wiki, R.id.wiki_scheda_autore_content).contains("<h2>Giulia Verdi</h2><p class=\"ruolo\">Giornalista economica"));
	}

	@Test
	public void authorsIntroLinksToTheListWhoseCardListsTheAuthorsTerms() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_collaboratori).performClick();
		settle();
		TextView intro = (TextView) wiki.findViewById(R.id.wiki_collaboratori_intro_content);
		Spanned span = (Spanned) intro.getText();
		// The intro text carries one ClickableSpan, over the word esperti, which opens the authors
		// list.
		ClickableSpan link = span.getSpans(0, span.length(), ClickableSpan.class)[0];
		assertEquals("esperti", span.subSequence(span.getSpanStart(link), span.getSpanEnd(link)).toString());
		link.onClick(intro);
		settle();
		ListView authors = list(wiki, R.id.wiki_collaboratori_listaCollaboratori);
		// Authors are listed by login name.
		assertEquals(List.of("gverdi", "lbianchi", "mrossi"), items(authors));
		click(authors, 1);
		assertEquals("lbianchi", text(wiki, R.id.wiki_scheda_autore_autore));
		String card = content(wiki, R.id.wiki_scheda_autore_content);
		// The card's term count must agree with the three terms the next dialog lists.
		assertTrue(card, card.contains("Laura Bianchi") && card.contains("href=\"http://www.consulenti.example/bianchi\"")
				&& card.contains("Termini scritti: 3"));

		wiki.findViewById(R.id.wiki_scheda_autore_terminiCollaboratore).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Termini scritti da lbianchi", shadowOf(terms).getTitle());
		assertEquals(List.of(PICK, "Contributi figurativi", "Fondo pensione"), items(terms.getListView()));
		shadowOf(terms).clickOnItem(2);
		settle();
		assertEquals("Fondo pensione", text(wiki, R.id.wiki_dettaglio_termine_titolo));
	}

	/**
	 * The large qualifier makes isTablet true. The authors list then carries one header row above
	 * the authors.
	 */
	@Test
	@Config(qualifiers = "large")
	public void onATabletTheAuthorsAreListedUnderTheIntro() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_collaboratori).performClick();
		settle();
		ListView authors = list(wiki, R.id.wiki_collaboratori_listaCollaboratori);
		assertEquals(1, authors.getHeaderViewsCount());
		assertEquals(List.of("gverdi", "lbianchi", "mrossi"), items(authors));
		// Position 3 counts the header at 0, so it selects the third author.
		click(authors, 3);
		assertEquals("mrossi", text(wiki, R.id.wiki_scheda_autore_autore));
	}

	@Test
	public void segnalaMailsTheEditorsAFailedDownloadShowsTheErrorAndBackClosesTheHome() throws Exception {
		WikiActivity wiki = openWiki();
		wiki.findViewById(R.id.wiki_segnala).performClick();
		Intent chooser = shadowOf(wiki).getNextStartedActivity();
		// The mail goes out through a chooser that wraps an ACTION_SENDTO mailto intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:redazione@wiki.example", mail.getScheme() + ":" + mail.getData().getSchemeSpecificPart());

		// the newest term names as related a term still in draft, which the back end does not serve
		wiki.findViewById(R.id.wiki_recente).performClick();
		settle();
		wiki.findViewById(R.id.wiki_dettaglio_termine_terminiCorrelati).performClick();
		AlertDialog related = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the term the back end refuses, so its download fails.
		assertEquals(List.of("Contributi figurativi", "Pensione anticipata"), items(related.getListView()));
		shadowOf(related).clickOnItem(1);
		settle();
		assertEquals("Errore: download informazioni non riuscito.", ShadowToast.getTextOfLatestToast());
		// The home's pick is still shown after the error toast.
		assertEquals(PICK, text(wiki, R.id.wiki_scelto_title));

		wiki.onBackPressed();
		// isFinishing becomes true once onBackPressed has called finish.
		assertTrue(wiki.isFinishing());
	}

	private static WikiActivity openWiki() throws Exception {
		WikiActivity wiki = startWiki();
		settle();
		return wiki;
	}

	/** Starts the launcher, opens the slide menu, taps Wiki and starts what it asks for. */
	private static WikiActivity startWiki() throws Exception {
		// Started here, so every test built on startWiki has the stub servers up.
		StubServers.start();
		CalcoloPensioneActivity start = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) start.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT);
		// waitFor drains the looper, then each poll advances the drawer's open animation with
		// computeScroll. The Wiki entry is tapped only once the drawer reports open.
		waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.LEFT);
		});
		start.findViewById(R.id.slide_menu_item_wiki).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(WikiActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume. The downloads begun at startup are therefore
		// already running or queued when this returns.
		return Robolectric.buildActivity(WikiActivity.class, intent).setup().get();
	}

	/** The page's scripts and style come from the wiki's host over https. */
	private static void assertScriptsAndStyleOverHttps(String page) {
		// The wiki host's jQuery, xWiki script and style sheet must all be requested over https.
		assertTrue(page, page.startsWith("<script src=\"https://wiki.example/js/jquery-1.9.0.min.js\"")
				&& page.contains("<script src=\"https://wiki.example/js/xWiki.js?v=")
				&& page.contains("href=\"https://wiki.example/css/main-android-smart.css?v="));
	}

	private static void search(WikiActivity wiki, String kw, boolean keyboard) throws Exception {
		EditText edit = (EditText) wiki.findViewById(R.id.wiki_editText);
		edit.setText(kw);
		// The keyboard path sends IME_ACTION_SEARCH to the field as the soft keyboard would. The
		// other path taps the search button.
		if (keyboard)
			edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		else
			wiki.findViewById(R.id.wiki_search).performClick();
		settle();
	}

	/** Waits until every download has ended: each one shows a ProgressDialog until it does. */
	private static void settle() throws Exception {
		// Matches the app's own ProgressDialog class imported above, not
		// android.app.ProgressDialog. A download that never dismisses it fails after waitFor's 20
		// seconds.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	private static void click(ListView list, int position) throws Exception {
		// The position counts header rows, unlike the indexes returned by items.
		shadowOf(list).performItemClick(position);
		settle();
	}

	private static ListView list(WikiActivity wiki, int id) {
		return (ListView) wiki.findViewById(id);
	}

	/** The rows of a list, headers aside. */
	private static List<String> items(ListView list) {
		Adapter adapter = list.getAdapter();
		List<String> items = new ArrayList<>();
		// Starts after the headers because the list's adapter counts them in getCount and returns
		// them from getItem.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++)
			items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	private static String text(WikiActivity wiki, int id) {
		return ((TextView) wiki.findViewById(id)).getText().toString();
	}

	private static String content(WikiActivity wiki, int id) {
		// Reads the HTML passed in the last loadDataWithBaseURL call, as Robolectric records it,
		// not anything rendered.
		return shadowOf((WebView) wiki.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}
}
