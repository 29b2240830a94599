/*
 * End-to-end tests of the blog screen, run under Robolectric against stub back ends. Each test
 * reaches the blog the way a user would. openBlog builds the launcher, waits for the push
 * registration id, opens the drawer and clicks the Blog entry. It then builds BlogActivity from
 * the intent that click started and stores it in blog, which every later helper reads. Steps poll
 * with waitFor until the asynchronous loads finish. Assertions read what the views show: row views
 * built from the adapter, TextView text, and the HTML last handed to each WebView. A few helpers
 * query the back ends directly to check state on the server.
 */
package it.axa.previsio.blog;

import static it.axa.previsio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;

import it.axa.previsio.R;
import it.axa.previsio.activity.BlogActivity;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.activity.WikiActivity;
import it.axa.previsio.model.BlogData;
import it.axa.previsio.pushnotification.GcmRegistration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.BlogServer;
import stubs.StubServers;

/**
 * The blog's jobs, each from the slide menu's Blog entry of the launcher (which registers the
 * device for push), against the blog back end's replacement and the posts of blog.json:
 * page 1 holds posts 5, 4, 3, page 2 posts 2, 1; this device has read 1, 3 and 4 and follows 4.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {

	/**
	 * The exact toast texts for a failed download and for a missing connection; tests compare them
	 * with equals, so a change of wording must be made here too.
	 */
	private static final String ERROR = "Errore: download informazioni non riuscito.";
	private static final String OFFLINE = "Errore: connessione ad Internet non presente.";

	/**
	 * Set by openBlog; every helper that reads views, content or preferences needs it to be set
	 * first.
	 */
	private BlogActivity blog;

	@Before
	public void setUp() throws Exception {
		// The stub back ends must be running before any activity sends a request.
		StubServers.start();
	}

	@Test
	public void listMarksNewsAndLoadsPagesUntilTheLast() throws Exception {
		ListView list = openBlog();
		assertEquals(3 + 1, list.getAdapter().getCount()); // posts and the footer
		View newest = row(list, 0);
		assertEquals("25 MAR Redazione Calcolare la propria pensione Una stima in cinque minuti. 0 commenti",
				texts(newest, R.id.axa_blog_post_giorno, R.id.axa_blog_post_mese, R.id.axa_blog_post_autore,
						R.id.axa_blog_post_titolo, R.id.axa_blog_post_excerpt, R.id.axa_blog_post_numCommenti));
		// The thumbnail loads asynchronously, so the test polls until the image view has a
		// drawable.
		waitFor(() -> ((ImageView) newest.findViewById(R.id.axa_blog_post_thumb)).getDrawable() != null);
		// post 5 unread: new post; post 4 followed with a comment after its reading: new comment
		assertTrue(isNew(newest) && bold(newest, R.id.axa_blog_post_leggi) && !bold(newest, R.id.axa_blog_post_numCommenti));
		View followed = row(list, 1);
		assertTrue(isNew(followed) && bold(followed, R.id.axa_blog_post_numCommenti) && !bold(followed, R.id.axa_blog_post_leggi));
		assertEquals("2 commenti", texts(followed, R.id.axa_blog_post_numCommenti));
		// Post 3 has been read and is not followed, so its row has no new marker.
		assertFalse(isNew(row(list, 2)));

		nextPage(list);
		assertEquals("Il TFR: lasciarlo in azienda o no? | 1 commento | Benvenuti nel blog della previdenza",
				texts(row(list, 3), R.id.axa_blog_post_titolo) + " | " + texts(row(list, 3), R.id.axa_blog_post_numCommenti)
						+ " | " + texts(row(list, 4), R.id.axa_blog_post_titolo));
		ShadowToast.reset();
		footer(list).performClick(); // page 2 is the last: no request for page 3, which the back end has not
		// The fixed sleep gives any request the click might start time to finish; no toast and a
		// count still at five posts plus the footer show that no request was made.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(5 + 1, list.getAdapter().getCount());
	}

	@Test
	public void tappingAPostReadsItAndShowsItsDetail() throws Exception {
		ListView list = openBlog();
		nextPage(list);
		// news() asks the back end directly, so this checks that the server still counts post 2 as
		// unread before it is opened.
		assertTrue(news().contains(2));
		tap(list, 3);
		waitFor(() -> "Il TFR: lasciarlo in azienda o no?".equals(texts(blog, R.id.blog_dettaglio_post_titolo)));
		// Opening the post must also tell the back end that it was read, which removes post 2 from
		// this device's news.
		waitFor(() -> !news().contains(2));
		assertEquals("5 MAR Marco Bianchi", texts(blog, R.id.blog_dettaglio_post_giorno, R.id.blog_dettaglio_post_mese,
				R.id.blog_dettaglio_post_autore));
		String page = content();
		assertTrue(page, page.endsWith("<p>Il TFR può restare in azienda o andare a un fondo pensione.</p>"));
		assertFalse(page, page.contains("=\"http:")); // its scripts and style sheet come over https
		assertTrue(blog.findViewById(R.id.blog_dettaglio_post_commenti).isEnabled());

		blog.findViewById(R.id.blog_dettaglio_post_shareButton).performClick();
		Intent chooser = shadowOf(blog).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is the title followed by the post's link, with one space between them.
		assertEquals("Il TFR: lasciarlo in azienda o no? http://www.blog.example/?p=2", share.getStringExtra(Intent.EXTRA_TEXT));

		blog.findViewById(R.id.blog_dettaglio_post_segui).performClick();
		// The follow action is confirmed only by its toast, so the test waits for that exact
		// string resource.
		waitFor(() -> blog.getString(R.string.blog_subscribe_post).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentsShowRepliesUnderTheirCommentAndRispondiAnswersIt() throws Exception {
		openPost3();
		blog.findViewById(R.id.blog_dettaglio_post_commenti).performClick();
		waitFor(() -> blog.findViewById(R.id.blog_lista_commenti) != null
				&& ((ListView) blog.findViewById(R.id.blog_lista_commenti)).getAdapter() != null);
		ListView comments = (ListView) blog.findViewById(R.id.blog_lista_commenti);
		// top-level comments newest first, each followed by its replies oldest first, and theirs
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < comments.getAdapter().getCount(); i++) {
			View row = row(comments, i);
			// A reply is recognised by its hidden line view and is indented by two spaces in rows,
			// so the expected string shows the nesting.
			boolean reply = row.findViewById(R.id.axa_blog_comment_line).getVisibility() == View.GONE;
			rows.add((reply ? "  " : "") + texts(row, R.id.axa_blog_comments_autore, R.id.axa_blog_comments_data));
		}
		assertEquals("[Giulia 2014-03-14 08:00:00, Luca 2014-03-12 10:00:00,   Anna Verdi 2014-03-12 12:00:00,"
				+ "   Paolo 2014-03-13 09:00:00,   Luca 2014-03-13 11:00:00]", rows.toString());
		// a comment shows its text as written, not read as markup, under scripts and style over https
		String giulia = shadowOf((WebView) row(comments, 0).findViewById(R.id.axa_blog_comments_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(giulia, giulia.endsWith("grazie. Chi vuole, mi scriva a &lt;giulia@example.it&gt;") && !giulia.contains("=\"http:"));

		// scrolled down to the last reply, on a row the list recycled
		waitFor(() -> comments.getChildCount() > 0);
		// Ten scrolls of 60 pixels, with a wait after each, bring the list to its end, so the last
		// visible child is a recycled row and not one built by row().
		for (int i = 0; i < 10; i++) {
			comments.scrollListBy(60);
			waitFor(() -> true);
		}
		View last = comments.getChildAt(comments.getChildCount() - 1);
		assertEquals("Luca 2014-03-13 11:00:00", texts(last, R.id.axa_blog_comments_autore, R.id.axa_blog_comments_data));
		// Rispondi on a recycled row must answer the comment that row now shows; the stored cid
		// checked below shows which comment was used.
		last.findViewById(R.id.axa_blog_comments_rispondi).performClick();
		fillAndSubmit("Anna", "anna@example.it", "Solo se riscattato.");
		assertEquals(6, blog.getPreferences(Activity.MODE_PRIVATE).getInt("cid", -1)); // the reply's parent
	}

	@Test
	public void commentFormNeedsNameEmailAndTextThenAwaitsApproval() throws Exception {
		openPost3();
		blog.findViewById(R.id.blog_dettaglio_post_commentaArticolo).performClick();
		waitFor(() -> blog.findViewById(R.id.blog_scrivi_commento_submit) != null);
		EditText name = (EditText) blog.findViewById(R.id.blog_scrivi_commento_editNome);
		EditText email = (EditText) blog.findViewById(R.id.blog_scrivi_commento_editEmail);
		EditText text = (EditText) blog.findViewById(R.id.blog_scrivi_commento_content);
		// Spaces only count as an empty name, the address is rejected as invalid and the text
		// stays empty, so all three fields get an error and one toast reports the form.
		name.setText("   ");
		email.setText("luca@example");
		blog.findViewById(R.id.blog_scrivi_commento_submit).performClick();
		assertEquals("Il form contiene degli errori", ShadowToast.getTextOfLatestToast());
		assertEquals("Campo obbligatorio|Email non valida|Campo obbligatorio", name.getError() + "|" + email.getError() + "|" + text.getError());

		fillAndSubmit("Luca", "luca.rossi@example.it", "Perché 50 € al mese è da moderare.");
		// The public comments of post 3 still include older comments but not the new one, which
		// waits in the stub's approval queue instead.
		assertTrue(get("http://www.blog-comments.example/services/getcomments/?pid=3").contains("Giulia"));
		assertFalse(get("http://www.blog-comments.example/services/getcomments/?pid=3").contains("da moderare"));
		assertTrue(BlogServer.awaitingApproval(3).contains("Perché 50 € al mese è da moderare."));

		// sent again, the back end refuses the duplicate: the form says so and stays
		ShadowToast.reset();
		blog.findViewById(R.id.blog_dettaglio_post_commentaArticolo).performClick();
		submit("Luca", "luca.rossi@example.it", "Perché 50 € al mese è da moderare.");
		// A failed send must show the failure toast and must also dismiss the latest dialog, not
		// leave it open over the form.
		waitFor(() -> "Invio commento non riuscito".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowToast.showedToast("Commento in attesa di approvazione"));
		// The submit button can still be found, so the form stayed open after the refusal.
		assertNotNull(blog.findViewById(R.id.blog_scrivi_commento_submit));
	}

	@Test
	public void linksOpenPostsWikiTermsOrAChooser() throws Exception {
		ListView list = openBlog();
		nextPage(list);
		tap(list, 4);
		waitFor(() -> !links().isEmpty());
		assertFalse(blog.findViewById(R.id.blog_dettaglio_post_commenti).isEnabled()); // post 1 has no comments
		List<String> links = links(); // "external:" links made http
		// Four links in content order: a blog post, a wiki term, an external page and another blog
		// post; the follow calls below pick them by index.
		assertEquals("[blog://3, wiki://105, http://www.example.org/tfr, blog://9]", links.toString());

		// The wiki link starts WikiActivity; building that activity from the started intent checks
		// that it opens the right term.
		follow(links.get(1));
		WikiActivity wiki = Robolectric.buildActivity(WikiActivity.class, shadowOf(blog).getNextStartedActivity()).setup().get();
		waitFor(() -> "TFR (trattamento di fine rapporto)".equals(texts(wiki, R.id.wiki_dettaglio_termine_titolo)));
		follow(links.get(2));
		Intent chooser = shadowOf(blog).getNextStartedActivity();
		// An external link starts a chooser around a view intent for that address instead of
		// loading the page inside the web view.
		assertEquals("http://www.example.org/tfr", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		follow(links.get(0));
		waitFor(() -> "Pensione anticipata: i requisiti".equals(texts(blog, R.id.blog_dettaglio_post_titolo)));
	}

	@Test
	public void aFailedDownloadShowsTheErrorToast() throws Exception {
		ListView list = openBlog();
		nextPage(list);
		tap(list, 4);
		waitFor(() -> !links().isEmpty());
		follow(links().get(3)); // blog://9: a post withdrawn from the blog
		waitFor(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
		// The switcher stays on its first child, so a failed post load does not replace the
		// current view.
		assertEquals(0, ((ViewSwitcher) blog.findViewById(R.id.blog_activity_viewSwitcher)).getDisplayedChild());
	}

	@Test
	public void offlineNothingLoadsAndOnlineAgainTheNextPageFollows() throws Exception {
		ListView list = openBlog();
		ConnectivityManager cm = (ConnectivityManager) blog.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be restored later; a null active network is
		// what the app sees as being offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		footer(list).performClick();
		assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
		// a post opened offline has no detail: its buttons have nothing to share or open
		tap(list, 0);
		// The detail view appears even offline; the loop then clicks its three buttons, and none
		// of them may start an activity or open the comment list or the form.
		waitFor(() -> blog.findViewById(R.id.blog_dettaglio_post_shareButton) != null);
		for (int button : new int[] { R.id.blog_dettaglio_post_shareButton, R.id.blog_dettaglio_post_commenti,
				R.id.blog_dettaglio_post_commentaArticolo })
			blog.findViewById(button).performClick();
		waitFor(() -> true);
		assertNull(shadowOf(blog).getNextStartedActivity());
		assertTrue(blog.findViewById(R.id.blog_lista_commenti) == null && blog.findViewById(R.id.blog_scrivi_commento_submit) == null);

		shadowOf(cm).setActiveNetworkInfo(network);
		blog.onBackPressed();
		// Back online, the footer loads page 2, so the offline click must not have skipped a page.
		nextPage(list); // page 2, not 3
		assertEquals("Il TFR: lasciarlo in azienda o no?", texts(row(list, 3), R.id.axa_blog_post_titolo));
	}

	@Test
	public void failedRequestsLeaveThePostsAndCommentsUsable() throws Exception {
		ListView list = openBlog();
		// The finally block clears the proxy properties, which apply to the whole process and
		// would otherwise break every later request.
		try {
			failingNetwork(true);
			tap(list, 2); // both the read notice and the post fail
			waitFor(() -> ShadowToast.showedToast(ERROR) && ShadowToast.showedToast("Errore: comunicazione col server non riuscita."));
			failingNetwork(false);
			blog.onBackPressed();
			openPost3(list);

			failingNetwork(true);
			ShadowToast.reset();
			blog.findViewById(R.id.blog_dettaglio_post_commenti).performClick();
			waitFor(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
			// The comments request failed, and the latest dialog must be dismissed rather than
			// left over the screen.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			failingNetwork(false);
		}
	}

	@Test
	public void withoutRegistrationThePostsDoNotLoad() throws Exception {
		// Built directly rather than through the launcher, so no registration id is obtained and
		// the posts request fails.
		Robolectric.buildActivity(BlogActivity.class).setup();
		waitFor(() -> "Errore Caricamento Posts".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- steps ----

	private ListView openBlog() throws Exception {
		CalcoloPensioneActivity launcher = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		// The blog needs the push registration id, which the launcher obtains asynchronously;
		// without it the posts do not load, as the last test shows.
		waitFor(() -> !GcmRegistration.getRegistrationId(launcher).isEmpty());
		DrawerLayout drawer = (DrawerLayout) launcher.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT);
		// computeScroll is called inside the predicate because nothing draws under Robolectric, so
		// the drawer's animation moves on only when it is stepped.
		waitFor(() -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.LEFT);
		});
		launcher.findViewById(R.id.slide_menu_item_blog).performClick();
		// The activity is built from the intent the menu click started, so it receives the same
		// extras the app sends.
		blog = Robolectric.buildActivity(BlogActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		ListView list = (ListView) blog.findViewById(R.id.blog_post_list);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private void openPost3() throws Exception {
		openPost3(openBlog());
	}

	private void openPost3(ListView list) throws Exception {
		tap(list, 2);
		waitFor(() -> "Pensione anticipata: i requisiti".equals(texts(blog, R.id.blog_dettaglio_post_titolo)));
	}

	private void nextPage(ListView list) throws Exception {
		footer(list).performClick();
		// Six adapter entries mean that both pages have loaded: five posts plus the footer.
		waitFor(() -> list.getAdapter().getCount() == 5 + 1);
	}

	private static View footer(ListView list) {
		// The footer is the adapter's last position, after the posts loaded so far.
		return row(list, list.getAdapter().getCount() - 1);
	}

	private static void tap(ListView list, int position) {
		// The click gets a newly built row and the adapter's id for that position, the same
		// arguments a real tap would pass.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	private void fillAndSubmit(String name, String email, String text) throws Exception {
		submit(name, email, text);
		// Success means the approval toast, no failure toast and a return to the detail of post 3,
		// so callers must be on that post.
		waitFor(() -> "Commento in attesa di approvazione".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowToast.showedToast("Invio commento non riuscito"));
		waitFor(() -> "Pensione anticipata: i requisiti".equals(texts(blog, R.id.blog_dettaglio_post_titolo)));
	}

	private void submit(String name, String email, String text) throws Exception {
		// The form opens asynchronously, so its fields are filled only once the submit button
		// exists.
		waitFor(() -> blog.findViewById(R.id.blog_scrivi_commento_submit) != null);
		((EditText) blog.findViewById(R.id.blog_scrivi_commento_editNome)).setText(name);
		((EditText) blog.findViewById(R.id.blog_scrivi_commento_editEmail)).setText(email);
		((EditText) blog.findViewById(R.id.blog_scrivi_commento_content)).setText(text);
		blog.findViewById(R.id.blog_scrivi_commento_submit).performClick();
	}

	/** While failing, requests fail as on a network that lets nothing through: a proxy where nothing listens. */
	private static void failingNetwork(boolean failing) {
		// http.proxyHost and http.proxyPort are JVM-wide settings read when plain http connections
		// open, so requests made after this call go to the unreachable proxy and fail.
		if (failing) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "1");
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	private String content() {
		WebView web = (WebView) blog.findViewById(R.id.blog_dettaglio_post_content);
		// Returns an empty string before any content has loaded, so links() yields an empty list
		// and the waits that poll it keep polling.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The links of the post's content, as the web view got it. */
	private List<String> links() {
		List<String> links = new ArrayList<>();
		// Only double-quoted href values of anchor tags are captured, in document order.
		Matcher m = Pattern.compile("<a href=\"([^\"]*)\"").matcher(content());
		while (m.find())
			links.add(m.group(1));
		return links;
	}

	private void follow(String url) {
		WebView web = (WebView) blog.findViewById(R.id.blog_dettaglio_post_content);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	/** The post ids the back end has news of for this device. */
	private List<Integer> news() {
		List<Integer> ids = new ArrayList<>();
		String token = GcmRegistration.getRegistrationId(blog);
		// The back end's news endpoint, keyed by this device's registration token, returns a JSON
		// array of new posts, which Gson maps to NewPost objects.
		for (BlogData.NewPost p : new Gson().fromJson(get("http://api.example/app3.php/newPostPerToken/" + token), BlogData.NewPost[].class))
			ids.add(p.getIdPost());
		return ids;
	}

	private static String get(String url) {
		try {
			// Reads the whole response as UTF-8; an I/O failure is rethrown unchecked so the
			// helper can be used inside waitFor lambdas.
			return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- what a row shows ----

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so the view returned is not one
		// the list shows on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean isNew(View row) {
		return row.findViewById(R.id.axa_blog_post_new).getVisibility() == View.VISIBLE;
	}

	private static boolean bold(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// A null typeface means the default, which is not bold; masking with BOLD accepts both
		// BOLD (1) and BOLD_ITALIC (3).
		return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	private static String texts(Activity activity, int... ids) {
		return texts(activity.getWindow().getDecorView(), ids);
	}

	private static String texts(View root, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			TextView view = (TextView) root.findViewById(id);
			assertNotNull(view);
			// Texts are joined with single spaces and no leading space; the day and month views,
			// for example, give "25 MAR".
			s.append(s.length() == 0 ? "" : " ").append(view.getText());
		}
		return s.toString();
	}
}
