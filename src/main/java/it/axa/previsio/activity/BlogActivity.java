/*
 * Hosts the blog screens inside the drawer shell: a post list, a post detail, a comment list and a
 * comment form, each created once in onCreate and reused. The list goes in the fixed frame, and
 * detail, comments and form take turns in the second frame. The view switcher moves forward to the
 * detail side with showNext and back with showPrevious. mBlogFragmentVisible tracks which side is
 * showing, so back either finishes the activity or pops.
 */
package it.axa.previsio.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import it.axa.previsio.R;
import it.axa.previsio.fragment.BlogDettaglioPostFragment;
import it.axa.previsio.fragment.BlogFragment;
import it.axa.previsio.fragment.BlogListaCommentiFragment;
import it.axa.previsio.fragment.BlogScriviCommentoFragment;

import roboguice.inject.InjectView;

public class BlogActivity extends DrawerLayoutActivity implements BlogFragment.OnChangeFragmentListener      {
	
	@InjectView(R.id.blog_activity_viewSwitcher) private ViewSwitcher viewSwitcher;
	@InjectView(R.id.blog_activity_frame_layout) private FrameLayout frameLayout;
	@InjectView(R.id.blog_activity_frame_layout_fixed) private FrameLayout frameLayoutFixed;
	
	private Fragment mBlogFragment;
	private Fragment mBlogDettaglioPostFragment;
	private Fragment mBlogListaCommentiFragment;
	private Fragment mBlogScriviCommentoFragment;
	
	/**
	 * True while the list side is showing. It is set by returnToBlog and by onCreate without
	 * extras, cleared by openDetailPost, and false from the start when the activity opens on a
	 * post.
	 */
	private boolean mBlogFragmentVisible;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_activity);
		
		setupActionBar();
		initMenu();
		super.selectedItemChange(R.id.slide_menu_item_blog);
		super.changeImageOnMenu(R.drawable.menu_blog);
		
		// These instances live for the whole activity; onChangeFragment hands them new data
		// through setUp instead of creating new fragments.
		mBlogFragment = BlogFragment.newInstance();
		mBlogDettaglioPostFragment = BlogDettaglioPostFragment.newInstance();
		mBlogListaCommentiFragment = BlogListaCommentiFragment.newInstance();
		mBlogScriviCommentoFragment = BlogScriviCommentoFragment.newInstance();

		Bundle info = getIntent().getExtras();
		
		if (info != null){
			// apre direttamente il dettaglio del post ricevuto negli extra
			onChangeFragment(R.layout.blog_dettaglio_post_fragment, info);
			// The detail was placed in the second frame, so the switcher moves forward to it; the
			// flag stays false, so back pops rather than finishes.
			viewSwitcher.showNext();
		} else {
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.blog_activity_frame_layout_fixed, mBlogFragment);
			ft.addToBackStack(null);
			ft.commit();
			mBlogFragmentVisible = true;
		}
	}

	@Override
    protected void onStart() {
        super.onStart();
        super.onStart(BlogActivity.class.getSimpleName());
    }

	private void setupActionBar() {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Every replacement pushes a back stack entry, which super.onBackPressed later pops.
	 */
	public void setFragment(Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.blog_activity_frame_layout, fragment);
	    ft.addToBackStack(null);
	    ft.commit();
	}
	
	@Override
	public void onChangeFragment(int fragId, Bundle info) {
		switch (fragId){
		
			case R.layout.blog_dettaglio_post_fragment :
				((BlogDettaglioPostFragment)mBlogDettaglioPostFragment).setUp(info);
				setFragment(mBlogDettaglioPostFragment);
				break;
			case R.layout.blog_lista_commenti_fragment :
				((BlogListaCommentiFragment)mBlogListaCommentiFragment).setUp(info);
				setFragment(mBlogListaCommentiFragment);
				break;
			case R.layout.blog_scrivi_commento_fragment :
				((BlogScriviCommentoFragment)mBlogScriviCommentoFragment).setUp(info);
				setFragment(mBlogScriviCommentoFragment);
				break;
			// getId returns the container id only once the list has been added, so a list never
			// placed in the fixed frame (activity opened on a post) goes into the second frame
			// instead.
			case R.layout.blog_fragment :
				// started without extras the list already sits in the fixed frame: show it there
				if (mBlogFragment.getId() != R.id.blog_activity_frame_layout_fixed)
					setFragment(mBlogFragment);
				else if (!mBlogFragmentVisible)
					returnToBlog();
				break;
				
		}
		
	}
	
	public void openDetailPost(){
		mBlogFragmentVisible = false;
		viewSwitcher.showNext();
	}
	
	public void returnToBlog(){
		mBlogFragmentVisible = true;
		viewSwitcher.showPrevious();
	}
	

	@Override
	public void onBackPressed() {
		// While the list side is showing, back finishes at once without popping anything.
		if (mBlogFragmentVisible)
			finish();
		else {
			// If both detail and list are visible, the switcher first returns to the list, then
			// the detail's transaction is popped.
			if (mBlogDettaglioPostFragment.isVisible() && mBlogFragment.isVisible())
				returnToBlog();
		super.onBackPressed();
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	  	// Only tablets swap the menu image by orientation; any other orientation value leaves it
	  	// unchanged.
	  	if(isTablet()){
	  		ImageView iv = (ImageView) findViewById(R.id.imageView1);
    		 if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){ 
    		     iv.setImageResource(R.drawable.menu_blog_port);
    		    }              
    		    else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){                                                  
    		     iv.setImageResource(R.drawable.menu_blog);
    		    }
	  	}
   }
}
