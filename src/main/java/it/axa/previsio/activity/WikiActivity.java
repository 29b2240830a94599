/*
 * Hosts eight wiki fragments inside the drawer shell, each created once in onCreate and reused.
 * Every switch goes through onChangeFragment, which passes the bundle to setUp where a fragment
 * takes one, then replaces the single frame and pushes a back stack entry. onBackPressed finishes
 * or pops based on whether the wiki fragment is visible, on mExit and on the back stack depth. On
 * tablets, onConfigurationChanged resizes the wiki fragment's views.
 */
package it.axa.previsio.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.fragment.WikiArgomentiFragment;
import it.axa.previsio.fragment.WikiCollaboratoriFragment;
import it.axa.previsio.fragment.WikiCollaboratoriIntroFragment;
import it.axa.previsio.fragment.WikiDefinitionListFragment;
import it.axa.previsio.fragment.WikiDettaglioTermineFragment;
import it.axa.previsio.fragment.WikiFragment;
import it.axa.previsio.fragment.WikiSchedaAutoreFragment;
import it.axa.previsio.fragment.WikiSearchFragment;

import roboguice.inject.InjectView;

public class WikiActivity extends DrawerLayoutActivity implements WikiFragment.OnChangeFragmentListener {

	@InjectView(R.id.wiki_activity_frame_layout) private FrameLayout frameLayout;
	
	private Fragment mWikiFragment;
	private Fragment mWikiDettaglioTermineFragment;
	private Fragment mWikiSchedaAutoreFragment;
	private Fragment mWikiSearchFragment;
	private Fragment mWikiDefinitionListFragment;
	private Fragment mWikiCollaboratoriIntroFragment;
	private Fragment mWikiCollaboratoriFragment;
	private Fragment mWikiArgomentiFragment;
	
	/**
	 * Set when the activity starts on a term detail from extras. Back on that first screen then
	 * finishes rather than popping to an empty frame.
	 */
	private boolean mExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wiki_activity);
		setupActionBar();
		initMenu();
		super.selectedItemChange(R.id.slide_menu_item_wiki);
		super.changeImageOnMenu(R.drawable.menu_wiki);
		
		mWikiFragment = WikiFragment.newInstance();
		mWikiDettaglioTermineFragment = WikiDettaglioTermineFragment.newInstance();
		mWikiSchedaAutoreFragment = WikiSchedaAutoreFragment.newInstance();
		mWikiSearchFragment = WikiSearchFragment.newInstance();
		mWikiDefinitionListFragment = WikiDefinitionListFragment.newInstance();
		mWikiCollaboratoriIntroFragment = WikiCollaboratoriIntroFragment.newInstance();
		mWikiCollaboratoriFragment = WikiCollaboratoriFragment.newInstance();
		mWikiArgomentiFragment =WikiArgomentiFragment.newInstance();
		
		Bundle info = getIntent().getExtras();
		if (info != null){
			// apre direttamente il dettaglio del termine; il back chiude l'activity
			onChangeFragment(R.layout.wiki_dettaglio_termine_fragment, info);
			// The flag is set after the detail is pushed, so the back stack holds exactly one
			// entry the first time onBackPressed checks it.
			mExit = true;
		}
		else {
			// Without extras, the wiki fragment is the first back stack entry; back on it finishes
			// through the isVisible check.
			setFragment(mWikiFragment);
		}
		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        super.onStart(WikiActivity.class.getSimpleName());
    }

	private void setupActionBar() {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Each call replaces the frame's contents and records one entry, so each back press undoes
	 * exactly one switch.
	 */
	public void setFragment(Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.wiki_activity_frame_layout, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	@Override
	public void onChangeFragment(int fragId, Bundle info) {
		// The same instance is reused on every visit, and setUp runs before the replace. An id
		// with no matching case does nothing.
		switch (fragId){
		
			case R.layout.wiki_dettaglio_termine_fragment :
				((WikiDettaglioTermineFragment)mWikiDettaglioTermineFragment).setUp(info);
				setFragment(mWikiDettaglioTermineFragment);
				break;
			case R.layout.wiki_scheda_autore_fragment :
				((WikiSchedaAutoreFragment)mWikiSchedaAutoreFragment).setUp(info);
				setFragment(mWikiSchedaAutoreFragment);
				break;
			// This fragment, the definition list and both collaborator fragments are shown without
			// receiving the bundle.
			case R.layout.wiki_fragment :
				setFragment(mWikiFragment);
				break;
			case R.layout.wiki_search_fragment :
				((WikiSearchFragment)mWikiSearchFragment).setUp(info);
				setFragment(mWikiSearchFragment);
				break;
			case R.layout.wiki_definition_list_fragment :
				setFragment(mWikiDefinitionListFragment);
				break;
			case R.layout.wiki_collaboratori_intro_fragment :
				setFragment(mWikiCollaboratoriIntroFragment);
				break;
			case R.layout.wiki_collaboratori_fragment :
				setFragment(mWikiCollaboratoriFragment);
				break;
			case R.layout.wiki_argomenti_fragment :
				((WikiArgomentiFragment)mWikiArgomentiFragment).setUp(info);
				setFragment(mWikiArgomentiFragment);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Example: opened on a term, the count is 1, so back finishes. After opening the author
		// card from it, the count is 2, so back pops to the term and the next back finishes. A
		// visible wiki fragment finishes at any depth.
		if (mWikiFragment.isVisible() || (mExit && getSupportFragmentManager().getBackStackEntryCount() == 1))
			finish();
		else {
			super.onBackPressed();
			}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	  	// Non-tablets keep their layout. On tablets the menu image follows the orientation, and
	  	// the texts and buttons are resized only while the wiki fragment is visible.
	  	if(isTablet()){
	  		ImageView iv = (ImageView) findViewById(R.id.imageView1);
    		 if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ 
				iv.setImageResource(R.drawable.menu_wiki_port);
				if (mWikiFragment.isVisible()){
					((TextView) findViewById(R.id.wiki_scelto_text)).setLines(5);
					((TextView) findViewById(R.id.wiki_scelto_text)).setMaxLines(5);
					((TextView) findViewById(R.id.wiki_recente_text)).setLines(5);
					((TextView) findViewById(R.id.wiki_recente_text)).setMaxLines(5);
					((TextView) findViewById(R.id.wiki_piuCercata_text)).setLines(5);
					((TextView) findViewById(R.id.wiki_piuCercata_text)).setMaxLines(5);
					// Sizes are raw pixels, because these constructors and setMargins take pixels.
					// wiki_segnala needs a LinearLayout parent for these params.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(370,LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_HORIZONTAL;
					lp.setMargins(0, 10, 0, 0);
					((Button) findViewById(R.id.wiki_segnala)).setLayoutParams(lp);
					
					// The new params replace the old ones, including any rules. With no rules,
					// wiki_argomenti is placed from the parent's top left by its 200 px left and
					// 30 px top margins.
					RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(205, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp1.setMargins(200, 30, 0, 0);
					Button wikiArgomenti = (Button) findViewById(R.id.wiki_argomenti);
					wikiArgomenti.setLayoutParams(lp1);
					
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(205, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.setMargins(0, 30, 150, 0);
					// The rules are added again because fresh params carry none;
					// wiki_collaboratori sits top right, 150 px in from the right edge.
					lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					Button wikiCollaboratori = (Button) findViewById(R.id.wiki_collaboratori);
					wikiCollaboratori.setLayoutParams(lp2);
				}
    		 }              
    		    else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){                                                  
    		     iv.setImageResource(R.drawable.menu_wiki);
    		     // The landscape block mirrors portrait with 3 text lines, a 500 px wiki_segnala
    		     // and 195 px buttons, with side margins of 380 and 365 px.
    		     if (mWikiFragment.isVisible()){
    		    	 ((TextView) findViewById(R.id.wiki_scelto_text)).setLines(3);
 					 ((TextView) findViewById(R.id.wiki_scelto_text)).setMaxLines(3);
 					 ((TextView) findViewById(R.id.wiki_recente_text)).setLines(3);
 					 ((TextView) findViewById(R.id.wiki_recente_text)).setMaxLines(3);
 					 ((TextView) findViewById(R.id.wiki_piuCercata_text)).setLines(3);
 					 ((TextView) findViewById(R.id.wiki_piuCercata_text)).setMaxLines(3);
 					 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(500,LinearLayout.LayoutParams.WRAP_CONTENT);
 					 lp.gravity = Gravity.CENTER_HORIZONTAL;
 					 lp.setMargins(0, 10, 0, 0);
 					 ((Button) findViewById(R.id.wiki_segnala)).setLayoutParams(lp);
 					
 					 RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(195, RelativeLayout.LayoutParams.WRAP_CONTENT);
 					 lp1.setMargins(380, 30, 0, 0);
 					 Button wikiArgomenti = (Button) findViewById(R.id.wiki_argomenti);
 					 wikiArgomenti.setLayoutParams(lp1);
 					
 					 RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(195, RelativeLayout.LayoutParams.WRAP_CONTENT);
 					 lp2.setMargins(0, 30, 365, 0);
					 lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					 lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
 					 Button wikiCollaboratori = (Button) findViewById(R.id.wiki_collaboratori);
 					 wikiCollaboratori.setLayoutParams(lp2);
    		     }
    		    }
	  	}
   }
}
