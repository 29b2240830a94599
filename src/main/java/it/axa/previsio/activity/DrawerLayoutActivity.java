/*
 * Gives every screen the shared slide menu. A subclass calls initMenu after setContentView; it
 * stores the DrawerLayout and sends the five menu entries and the action bar home button here.
 * onClick maps a tapped entry to its activity and starts it, unless that is the current screen's
 * own class. onOptionsItemSelected toggles the drawer from the home button. The other helpers
 * highlight the current entry, set the menu header image, tell large screens apart and log
 * tracking events.
 */
package it.axa.previsio.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import it.axa.previsio.R;
import it.axa.previsio.util.Log;

/**
 * Activity di base: gestisce il menu laterale (DrawerLayout) comune a tutte le schermate,
 * il pulsante home dell'action bar e gli hook di tracciamento.
 */
public abstract class DrawerLayoutActivity extends RoboSherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Set only by initMenu. onClick and the home-button branch of onOptionsItemSelected both
	 * dereference it, so initMenu must have run before the first menu tap.
	 */
	protected DrawerLayout mDrawerLayout;

	/**
	 * Collega le voci del menu laterale alle rispettive activity. Va chiamato dopo setContentView.
	 */
	protected void initMenu() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		findViewById(R.id.slide_menu_item_calcola_pensione).setOnClickListener(this);
		findViewById(R.id.slide_menu_item_wiki).setOnClickListener(this);
		findViewById(R.id.slide_menu_item_blog).setOnClickListener(this);
		findViewById(R.id.slide_menu_item_download).setOnClickListener(this);
		findViewById(R.id.slide_menu_item_chi_siamo).setOnClickListener(this);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onClick(View v) {
		// Stays null for any view id not listed in the switch, so such a click only closes the
		// drawer.
		Class<?> target = null;
		switch (v.getId()) {
		case R.id.slide_menu_item_calcola_pensione:
			target = CalcoloPensioneActivity.class;
			break;
		case R.id.slide_menu_item_wiki:
			target = WikiActivity.class;
			break;
		case R.id.slide_menu_item_blog:
			target = BlogActivity.class;
			break;
		case R.id.slide_menu_item_download:
			target = DownloadActivity.class;
			break;
		case R.id.slide_menu_item_chi_siamo:
			target = ChiSiamoActivity.class;
			break;
		}
		mDrawerLayout.closeDrawer(Gravity.LEFT);
		// la voce della schermata corrente chiude solo il menu
		if (target != null && !target.isInstance(this)) {
			// CLEAR_TOP reuses an instance of the target already on the back stack and finishes
			// the activities above it, instead of stacking a new copy.
			Intent intent = new Intent(this, target);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button toggles the drawer rather than navigating up. Returning true
		// marks the event as handled.
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			else
				mDrawerLayout.openDrawer(Gravity.LEFT);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Evidenzia nel menu la voce della schermata corrente.
	 */
	protected void selectedItemChange(int id) {
		// The id must name a view in the current layout. Otherwise findViewById returns null and
		// the next line throws.
		View item = findViewById(id);
		item.setSelected(true);
		item.setBackgroundResource(R.color.header_checked);
	}

	/**
	 * Imposta l'immagine in testa al menu laterale.
	 */
	protected void changeImageOnMenu(int drawable) {
		((ImageView) findViewById(R.id.imageView1)).setImageResource(drawable);
	}

	public boolean isTablet() {
		// Masks the size bits of screenLayout, where small is 1, normal 2, large 3 and xlarge 4.
		// Both large and xlarge count as tablets.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Tracciamento della schermata visualizzata.
	 */
	protected void onStart(String screen) {
		Log.log("Screen: " + screen);
	}

	/**
	 * Tracciamento di un evento dell'interfaccia.
	 */
	public void onEventStart(String category, String action, String label) {
		Log.log("Event: " + category + " / " + action + " / " + label);
	}
}
