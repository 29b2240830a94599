/*
 * Shows the chi_siamo_activity layout in the drawer shell with its drawer item selected, its menu
 * image set and an up arrow in the action bar.
 */
package it.axa.previsio.activity;

import android.os.Bundle;

import it.axa.previsio.R;

public class ChiSiamoActivity extends DrawerLayoutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chi_siamo_activity);
	
		setupActionBar();
		initMenu();
		super.selectedItemChange(R.id.slide_menu_item_chi_siamo);
		super.changeImageOnMenu(R.drawable.menu_adriano);
	}

	/**
	 * Runs both base onStart calls, the second with the simple class name.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        super.onStart(ChiSiamoActivity.class.getSimpleName());
    }
	
	private void setupActionBar() {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	
	
}
