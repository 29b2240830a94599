/*
 * Applies the Roboto Regular typeface from the assets in its single constructor. With no
 * AttributeSet constructor, the view is created in code, not inflated from XML.
 */
package it.axa.previsio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Etichetta delle percentuali di PercentageBarView, nel font Roboto dell'app.
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
		// createFromAsset throws if the asset font is missing.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf"));
	}
}
