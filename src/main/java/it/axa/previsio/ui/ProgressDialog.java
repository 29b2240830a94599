/*
 * A modal loading dialog: no title, transparent background, 60% dim behind it and not cancelable
 * by the user. Each call to show starts an endless clockwise rotation on its image.
 */
package it.axa.previsio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import it.axa.previsio.R;

public class ProgressDialog extends Dialog {

	private static ProgressDialog dialog;
	
	public ProgressDialog(Context context) {
		super(context);
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount=0.6f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		setCancelable(false);
	}
	
	@Override
	public void show() {
		super.show();
		// Runs after super.show so the content view exists when the animation starts.
		Animation rotation = AnimationUtils.loadAnimation(this.getContext(), R.anim.clockwise_rotation); 
		rotation.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.dialog_progress_image).startAnimation(rotation);
	}
}
