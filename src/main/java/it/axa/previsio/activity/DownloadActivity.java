/*
 * Shows the download_activity layout in the drawer shell with its drawer item selected, the same
 * menu image as ChiSiamoActivity and an up arrow in the action bar.
 */
package it.axa.previsio.activity;

import android.os.Bundle;

import it.axa.previsio.R;

public class DownloadActivity extends DrawerLayoutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);
	
		setupActionBar();
		initMenu();
		super.selectedItemChange(R.id.slide_menu_item_download);
		super.changeImageOnMenu(R.drawable.menu_adriano);
	}

	@Override
    protected void onStart() {
        super.onStart();
        super.onStart(DownloadActivity.class.getSimpleName());
    }
	
	

	/**
	 * Only forwards to the superclass with the same arguments.
	 */
	@Override
	public void onEventStart(String category, String action, String label){
			super.onEventStart(category, action, label);
	}
	

	
	private void setupActionBar() {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	
	
}
