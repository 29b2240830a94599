/*
 * Drives the documents screen and the company screen the way a user would. Each test starts the
 * launcher, opens the slide menu, taps an entry and builds the requested activity from the
 * recorded intent. The activity's controller is kept in a field so a test can pause, resume or
 * destroy it. The download tests tap document rows and check four things: the progress dialog, the
 * ACTION_VIEW intent for the saved PDF and its bytes, the store fallback when no reader exists,
 * and the offline, failure and late-finish outcomes.
 */
package it.axa.previsio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.activity.ChiSiamoActivity;
import it.axa.previsio.activity.DownloadActivity;
import it.axa.previsio.ui.AxaDownloadItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

/** The documents page and Chi siamo, reached from the slide menu, against stubs.DocumentServer. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Set by fromMenu to the controller of the activity under test. Tests that change its
	 * lifecycle use it afterwards.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		// Started before each test, ahead of any activity that fetches from them.
		StubServers.start();
	}

	/** Starts the launcher, opens its slide menu, taps the entry and starts the activity it asks for. */
	private <T extends Activity> T fromMenu(int item, Class<T> type) {
		Activity launcher = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		DrawerLayout drawer = launcher.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.LEFT);
		// openDrawer animates. Each pass drains the main looper and advances the scroller, for up
		// to 200 passes, until the drawer reports open. The assert below fails if it never does.
		for (int i = 0; i < 200 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		launcher.findViewById(item).performClick();
		// DrawerLayoutActivity.onClick calls startActivity. Robolectric records the intent instead
		// of launching it, so the test builds the target itself from that intent.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controller = c;
		return c.get();
	}

	/** The visible rows of the five boxes, with their texts. */
	private static void rows(View view, List<String> names, List<View> rows) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A row is a clickable view directly inside an AxaDownloadItem, and its second child holds
		// the document name. Recursion stops at a row, so nothing inside it is collected twice.
		if (view.isClickable() && view.getParent() instanceof AxaDownloadItem) {
			names.add(((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString());
			rows.add(view);
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				rows(((ViewGroup) view).getChildAt(i), names, rows);
	}

	private Intent waitForViewer(Activity activity) throws InterruptedException {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda hand back the intent it polled.
		// getNextStartedActivity consumes the intent, so it must be kept on the first non-null
		// read.
		TestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static String text(Intent viewer) throws Exception {
		// ISO-8859-1 maps each byte to one char. Binary PDF bytes therefore decode without loss,
		// and ASCII markers such as %PDF- and the parenthesised strings can be searched.
		return new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void everyVisibleRowOpensItsDocument() throws Exception {
		DownloadActivity activity = fromMenu(R.id.slide_menu_item_download, DownloadActivity.class);
		List<String> names = new ArrayList<>();
		List<View> rows = new ArrayList<>();
		rows(activity.findViewById(R.id.download_item1).getRootView(), names, rows);
		// Eleven rows across the five boxes. funds pairs each row, by position, with a text its
		// PDF must contain.
		assertEquals(11, rows.size());
		String[] funds = { "per Te", "per Te", "in Azienda", "in Azienda", "Personale", "Personale", "Personale",
				"Attiva", "Attiva", "Attiva", "Calcola pensione" };
		for (int i = 0; i < rows.size(); i++) {
			// Reset so that getLatestDialog below returns the progress dialog this click opens,
			// not the previous row's.
			ShadowDialog.reset();
			rows.get(i).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			Intent viewer = waitForViewer(activity);
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals("application/pdf", viewer.getType());
			String pdf = text(viewer);
			assertTrue(pdf.startsWith("%PDF-"));
			// The row name must appear as a PDF string literal in parentheses, and the expected
			// fund text must appear too.
			assertTrue(names.get(i) + " in " + pdf, pdf.contains("(" + names.get(i) + ")") && pdf.contains(funds[i]));
			// The progress dialog must already be closed by the time the viewer is started.
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void withNoPdfViewerOffersThePlayStoreThenOpensTheFile() throws Exception {
		DownloadActivity activity = fromMenu(R.id.slide_menu_item_download, DownloadActivity.class);
		// With checkActivities on, startActivity throws ActivityNotFoundException for any intent
		// no installed activity resolves. The PDF viewer intent therefore fails as it would on a
		// device without a reader.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.vending", "Store"));
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addDataScheme("market");
		market.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers a store activity that answers market: view intents, so the intent behind the
		// dialog's positive button resolves.
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.vending", "Store"), market);
		activity.findViewById(R.id.download_item5).findViewById(R.id.axa_download_item_relativeLayout1).performClick();
		// the progress dialog is an AlertDialog too
		TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Informazione", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("market://search?q=pdf+reader"), store.getData());
		// back from the store with a reader installed
		shadowOf(activity.getApplication()).checkActivities(false);
		// After pause and resume, the activity must open the same file, now that viewers resolve
		// again.
		controller.pause().resume();
		assertTrue(text(waitForViewer(activity)).contains("(Note Metodologiche)"));
	}

	@Test
	public void offlineShowsTheToastAndDownloadsNothing() throws Exception {
		DownloadActivity activity = fromMenu(R.id.slide_menu_item_download, DownloadActivity.class);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app is made to see itself offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowDialog.reset();
		activity.findViewById(R.id.download_item1).findViewById(R.id.axa_download_item_relativeLayout1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Gives any background thread time to post results, which the second idle then runs. A
		// late dialog or viewer would therefore still be caught.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Errore: connessione ad Internet non presente.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailedDownloadShowsItsErrorToast() throws Exception {
		DownloadActivity activity = fromMenu(R.id.slide_menu_item_download, DownloadActivity.class);
		// where the document would be saved stands a folder: the download can't be written
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"ExamplePrevisioTempFile.pdf");
		File inFiles = new File(activity.getFilesDir(), "ExamplePrevisioTempFile.pdf");
		// The single | makes both directories get created. mkdirs returns false when a directory
		// already exists, so the assert only needs one of them to succeed.
		assertTrue(saved.mkdirs() | inFiles.mkdirs());
		ShadowDialog.reset();
		activity.findViewById(R.id.download_item1).findViewById(R.id.axa_download_item_relativeLayout1).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits for both the toast and the dismissed progress dialog, so the checks below see the
		// finished download.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !progress.isShowing());
		assertEquals("Errore: si è verificato un problema durante il download.", ShadowToast.getTextOfLatestToast());
		// no viewer opens on what the failed download left
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aDownloadEndingAfterItsScreenIsGoneNeitherCrashesNorOpens() throws Exception {
		DownloadActivity activity = fromMenu(R.id.slide_menu_item_download, DownloadActivity.class);
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is queued in this list instead of being run, so the test decides when the
		// download happens.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		activity.findViewById(R.id.download_item5).findViewById(R.id.axa_download_item_relativeLayout1).performClick();
		// the screen is rotated away while the download is still to run
		controller.pause().stop().destroy();
		// Runs the download after destroy. Idling then delivers its result to the dead activity,
		// which must neither throw nor start a viewer.
		background.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void chiSiamoShowsItsPageWithTheSlideMenu() throws Exception {
		ChiSiamoActivity activity = fromMenu(R.id.slide_menu_item_chi_siamo, ChiSiamoActivity.class);
		// The page is reached through the layout nesting: the drawer's first child, then that
		// child's first child. A layout change moves it.
		ViewGroup page = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.drawer_layout)).getChildAt(0)).getChildAt(0);
		assertEquals("Chi siamo", ((TextView) page.getChildAt(0)).getText().toString());
		assertTrue(((TextView) page.getChildAt(1)).getText().toString().startsWith("Siamo una compagnia"));
		// selectedItemChange and changeImageOnMenu must have run for this screen's entry and for
		// the menu header.
		assertTrue(activity.findViewById(R.id.slide_menu_item_chi_siamo).isSelected());
		assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
	}
}
