/*
 * Robolectric tests for the navigation shared by the app's screens: the calculator's first page at
 * launch, and a slide menu in a DrawerLayout that moves between the calculator, wiki, blog,
 * download and ChiSiamoActivity screens. Each test builds an activity, clicks a view or passes in
 * an options item, and reads the started intent from the activity's shadow. The drawer opens and
 * closes with an animation, so every isDrawerOpen check comes after settle has stepped that
 * animation through.
 */
package it.axa.previsio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import it.axa.previsio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (page 1 of the calculator) and the slide menu that joins the five screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutActivityTest {

	@Test
	public void launcherShowsFirstPageOfTheCalculator() {
		Activity activity = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		// Runs the tasks posted to the main looper during setup, so the page and the menu
		// selection show the finished start-up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CalcoloPensioneActivity.CALCOLA_PAGE_1, ((CalcoloPensioneActivity) activity).getCurrentPage());
		// Only the first 30 characters of the consent text are compared, so whatever the view adds
		// after them does not affect the check.
		assertTrue(((TextView) activity.findViewById(R.id.calcolo_pensione_intro_text)).getText().toString()
				.startsWith(activity.getString(R.string.trattamento_dati).substring(0, 30)));
		// nome, cognome, data di nascita e sesso
		assertEquals(4, ((android.view.ViewGroup) activity.findViewById(R.id.calcolo_pensione_fields_layout)).getChildCount());
		assertTrue(activity.findViewById(R.id.axa_header_chi_sei).isShown());
		assertTrue(activity.findViewById(R.id.slide_menu_item_calcola_pensione).isSelected());
	}

	@Test
	public void slideMenuOpensEachScreen() {
		// screens and items are parallel arrays: the click on entry i of items must start the
		// activity at entry i of screens.
		Class<?>[] screens = { WikiActivity.class, BlogActivity.class, DownloadActivity.class, ChiSiamoActivity.class };
		int[] items = { R.id.slide_menu_item_wiki, R.id.slide_menu_item_blog, R.id.slide_menu_item_download,
				R.id.slide_menu_item_chi_siamo };
		Activity from = Robolectric.buildActivity(CalcoloPensioneActivity.class).setup().get();
		Activity screen = null;
		for (int i = 0; i < items.length; i++) {
			from.findViewById(items[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is checked only
			// against the start it caused.
			Intent started = shadowOf(from).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<Activity> type = (Class<Activity>) screens[i];
			// The target is built from the started intent so it gets the menu's extras; after the
			// loop, screen holds the last target, ChiSiamoActivity.
			screen = Robolectric.buildActivity(type, started).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.findViewById(items[i]).isSelected());
		}
		screen.findViewById(R.id.slide_menu_item_calcola_pensione).performClick();
		assertEquals(CalcoloPensioneActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// the current screen's item only closes the menu
		screen.findViewById(R.id.slide_menu_item_chi_siamo).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void homeButtonOpensAndClosesTheMenu() {
		DrawerLayoutActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// A home item carrying android.R.id.home is built by hand and passed to
		// onOptionsItemSelected; the true result means the activity handled it.
		ActionMenuItem home = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "home");
		assertTrue(activity.onOptionsItemSelected(home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		activity.onOptionsItemSelected(home);
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void openDrawerExtraOpensTheMenuAtStart() {
		Intent intent = new Intent().putExtra("openDrawer", true);
		Activity activity = Robolectric.buildActivity(CalcoloPensioneActivity.class, intent).setup().get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
	}

	/** Nothing draws under Robolectric: the drawer's animation is stepped by hand. */
	private static void settle(DrawerLayout drawer) {
		// Each of the 200 rounds idles the main looper and calls computeScroll, which moves the
		// drawer's scroller one step; the count is fixed.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			drawer.computeScroll();
		}
	}
}
