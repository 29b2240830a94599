package it.axa.previsio.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.axa.previsio.R;
import it.axa.previsio.activity.BlogActivity;
import it.axa.previsio.activity.WikiActivity;

public class CustomWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Taps on an image, linked or not, open nothing, yet the method still returns true, so
		// those URLs are not loaded either.
		WebView.HitTestResult result = view.getHitTestResult();

		if (!(result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {

			if (url.startsWith("wiki://")) {
				
				int id = Integer.parseInt(url.substring(7));
				Bundle wpInfo = new Bundle();

				// Matches on the simple class name, so a subclass of WikiActivity takes the else
				// branch and starts a new activity.
				if (view.getContext().getClass().getSimpleName().equals("WikiActivity")) {
					
					wpInfo.putInt("wp_post_id", id);
					((WikiActivity) view.getContext()).onChangeFragment(R.layout.wiki_dettaglio_termine_fragment, wpInfo);	
				}
				else {
					
					Intent intent = new Intent(view.getContext(), WikiActivity.class);
					intent.putExtra("wp_post_id", id);
					view.getContext().startActivity(intent);
				}
			} 

			else if (url.startsWith("blog://")) {
				
				int id = Integer.parseInt(url.substring(7));
				Bundle wpInfo = new Bundle();
				
				if (view.getContext().getClass().getSimpleName().equals("BlogActivity")) {
					
					wpInfo.putInt("id", id);
					((BlogActivity) view.getContext()).onChangeFragment(R.layout.blog_dettaglio_post_fragment, wpInfo);	
				}
				else {
					
					Intent intent = new Intent(view.getContext(), BlogActivity.class);
					intent.putExtra("id", id);
					view.getContext().startActivity(intent);
				}
			} 
			
			else {
				// Wrapping the intent in a chooser lets the user pick which app opens the URL.
				view.getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Completa azione usando"));
			}
		}
		
		return true;
	}

}
