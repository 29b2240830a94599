/*
 * A vertical layout that shows three weighted bar segments with a row of labels above and a row
 * below, all built in onFinishInflate. The segment weights are read as percentages of
 * mTotalWeight. setPercentage1 and setPercentage2 each set one segment and recompute the third as
 * the remainder, copying weights onto the matching labels so text lines up with the bar.
 * setPercentage2 also writes clickable label text that opens a legend dialog in the hosting
 * fragment. animateValue drives both setters by property name, and setSpecialInfoSpan replaces the
 * labels and freezes later text updates.
 */
package it.axa.previsio.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator;

import it.axa.previsio.R;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.fragment.CalcoloPensioneFragment;
import it.axa.previsio.util.Formatter;
import it.axa.previsio.util.Log;

/**
 * Barra multi-percentuale
 */
public class PercentageBarView extends LinearLayout implements ValueAnimator.AnimatorUpdateListener{

	/**
	 * Horizontal row holding the three segment containers, whose weights are rewritten by the
	 * setters.
	 */
	private LinearLayout mBarContainerLayout;
	private LinearLayout mBarContainer1Layout;
	private LinearLayout mBarContainer2Layout;
	private LinearLayout mBarContainer3Layout;
	private LinearLayout mTextContainerLayout;
	private LinearLayout mTextContainerAboveLayout;

	/**
	 * Labels in the row below the bar, each weighted like the segment it sits under.
	 */
	private TextView perc1,perc2,perc3;
	/**
	 * Labels in the row above the bar, weighted like perc1..perc3.
	 */
	private TextView perc11,perc22,perc33;
	/**
	 * Weight sum of the bar and upper label row, so segment 3 is always set to mTotalWeight minus
	 * segments 1 and 2.
	 */
	private int mTotalWeight = 100;
	/**
	 * Set to true only by setSpecialInfoSpan; from then on setPercentage2 still resizes but no
	 * longer rewrites label text.
	 */
	private boolean mBloccaInfoSpan = false;
	
	/**
	 * When true, the setters leave the widths of perc2 and perc3 as they are while still resizing
	 * the bar.
	 */
	public boolean mBloccaLayout = false;
	
	/**
	 * View per mostrare una barra multi-percentuale
	 * 
	 * @param context context
	 * 
	 */
	public PercentageBarView( Context context ) {
		super(context);
	}

	/**
	 * View per mostrare una barra multi-percentuale
	 * 
	 * @param context context
	 * @param attrs attributi
	 * 
	 */
	public PercentageBarView(Context context, AttributeSet attrs ) {
		super(context,attrs);
	}

	/**
	 * Animazione delle due barre delle percentuali
	 * 
	 * @param percentage1 percentuale totale della barra 1
	 * @param percentage2 percentuale totale della barra 2
	 * @param duration durata di animazione
	 * 
	 * @see PercentageBarView#setPercentage1(float)
	 * @see PercentageBarView#setPercentage2(float)
	 */
	public void animateValue(float percentage1, float percentage2, int duration) {
		// The property name "percentage1" is resolved to setPercentage1 by reflection, so renaming
		// the setter breaks the animation; values run from 0 up to the target.
		ObjectAnimator bar1percentage = ObjectAnimator.ofFloat(this, "percentage1", 0,percentage1);
        bar1percentage.setDuration(duration);
        bar1percentage.setInterpolator(new LinearInterpolator());
        // Each frame calls onAnimationUpdate, which requests a layout so the new weights are
        // drawn.
        bar1percentage.addUpdateListener(this);
        ObjectAnimator bar2percentage = ObjectAnimator.ofFloat(this, "percentage2", 0,percentage2);
		bar2percentage.setDuration(duration);
		bar2percentage.setInterpolator(new LinearInterpolator());
		bar2percentage.addUpdateListener(this);
		
        // Both animators share duration and linear interpolation, so the two segments grow in
        // step.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(bar1percentage,bar2percentage);
        animSetXY.start();
        bar1percentage.start();
	}
	
	/**
	 * Setta la percentuale della barra n.1 (e aggiusta la percentuale totale).
	 * 
	 * @param percentage valore in % da applicare
	 * 
	 * @see PercentageBarView#setPercentage2(float)
	 */
	public void setPercentage1(float percentage) {
		// Width 0 lets the weight alone decide the size; with weight sum 100, a percentage of 30
		// takes 30% of the row.
		LayoutParams bar1LayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,percentage);
		mBarContainer1Layout.setLayoutParams(bar1LayoutParams);
		// A nonzero segment under 20 would leave its label too narrow, so perc1 gets weight 25
		// instead; 0 or 20 and above reuse the bar's params.
		if(percentage > 0 && percentage < 20)
			perc1.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 25));
		else
			perc1.setLayoutParams(bar1LayoutParams);
		perc11.setLayoutParams(bar1LayoutParams);
		// Segment 3 is the remainder after segment 1 and the current weight of segment 2, e.g. 100
		// - (30 + 10) = 60.
		float mBarContainer2Weight = ((LinearLayout.LayoutParams)mBarContainer2Layout.getLayoutParams()).weight;		
		LayoutParams bar3LayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,mTotalWeight-(percentage+mBarContainer2Weight));
		mBarContainer3Layout.setLayoutParams(bar3LayoutParams);	
		if(!mBloccaLayout)
			perc3.setLayoutParams(bar3LayoutParams);	
		perc33.setLayoutParams(bar3LayoutParams);	
	}	
	
	/**
	 * Setta la percentuale della barra n.2 (e aggiusta la percentuale totale).
	 * 
	 * @param percentage valore in % da applicare
	 * 
	 * @see PercentageBarView#setPercentage1(float)
	 */
	public void setPercentage2(float percentage) {
		
		// Weight of segment 2 as a percentage of mTotalWeight; the same params are shared with its
		// labels.
		LayoutParams bar2LayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,percentage);
		mBarContainer2Layout.setLayoutParams(bar2LayoutParams);
		if(!mBloccaLayout)
			perc2.setLayoutParams(bar2LayoutParams);
		// Same narrow-label rule as setPercentage1, but the upper label is widened to weight 20.
		if(percentage > 0 && percentage < 20)
			perc22.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 20));
		else
			perc22.setLayoutParams(bar2LayoutParams);
		// Segment 1's current weight is needed both for the remainder and for the label texts.
		float mBarContainer1Weight = ((LinearLayout.LayoutParams)mBarContainer1Layout.getLayoutParams()).weight;	
		// With segment 1 at 30 and percentage 10, percent3 is 100 - 40 = 60 and percent1 is 100 -
		// 10 - 60 = 30, i.e. segment 1's weight.
		final String percent2 = Formatter.parsePercentage(percentage) + " %";
		final String percent3 = Formatter.parsePercentage(mTotalWeight-(percentage+mBarContainer1Weight)) + " %";
		final String percent1 = Formatter.parsePercentage((float)mTotalWeight-percentage-(mTotalWeight-(percentage+mBarContainer1Weight))) + " %";
		// Final copy so the click handlers below can decide whether to pass the middle entry.
		final float percentFinal = percentage;
		LayoutParams bar3LayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT,mTotalWeight-(percentage+mBarContainer1Weight));
		mBarContainer3Layout.setLayoutParams(bar3LayoutParams);	
		if(!mBloccaLayout)
			perc3.setLayoutParams(bar3LayoutParams);	
		perc33.setLayoutParams(bar3LayoutParams);	

        if(!mBloccaInfoSpan){
			// One icon span covers the leading space of each label, placing an info icon before
			// the number.
			ImageSpan is = new ImageSpan(getContext(),R.drawable.icona_info_2,ImageSpan.ALIGN_BOTTOM);
			SpannableString span1 = new SpannableString(" "+percent1);
			SpannableString span2 = new SpannableString(" "+percent2);
			SpannableString span3 = new SpannableString(" "+percent3);
			span1.setSpan(is,0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			span2.setSpan(is,0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			span3.setSpan(is,0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			// The click span covers the first seven characters, icon and start of the number, so
			// each label string must be at least seven characters for setSpan to accept the range.
			span1.setSpan(
					new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							// Requires the view to live in a CalcoloPensioneActivity whose frame
							// layout holds a CalcoloPensioneFragment; the middle value is passed
							// only when segment 2 is above 0.
							CalcoloPensioneFragment cp = (CalcoloPensioneFragment)((CalcoloPensioneActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.calcolo_pensione_activity_frame_layout);
							cp.openLegendaDialog("LEGENDA",percent1,(percentFinal > 0 ? percent2 : null),percent3);
						}
						@Override
						public void updateDrawState(TextPaint ds) {
							// Keeps the clickable text black and without underline, as plain
							// labels.
							ds.setUnderlineText(false);
							ds.setColor(0xFF000000);
						}
					}, 0, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			// An empty segment 2 gets no click target, matching the legend that then omits it.
			if(percentage > 0)
				span2.setSpan(
						new ClickableSpan() {
							@Override
							public void onClick(View widget) {
								CalcoloPensioneFragment cp = (CalcoloPensioneFragment)((CalcoloPensioneActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.calcolo_pensione_activity_frame_layout);
								cp.openLegendaDialog("LEGENDA",percent1,(percentFinal > 0 ? percent2 : null),percent3);
							}
							@Override
							public void updateDrawState(TextPaint ds) {
								super.updateDrawState(ds);
								ds.setUnderlineText(false);
								ds.setColor(0xFF000000);
							}
						}, 0, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			span3.setSpan(
					new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							CalcoloPensioneFragment cp = (CalcoloPensioneFragment)((CalcoloPensioneActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.calcolo_pensione_activity_frame_layout);
							cp.openLegendaDialog("LEGENDA",percent1,(percentFinal > 0 ? percent2 : null),percent3);
						}
						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(false);
							ds.setColor(0xFF000000);
						}
					}, 0, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Text goes to perc1, perc22 and perc3, the labels left visible by onFinishInflate.
			perc1.setText(span1);
			perc22.setText(span2);
			perc3.setText(span3);
			// ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
			perc1.setMovementMethod(LinkMovementMethod.getInstance());
			perc22.setMovementMethod(LinkMovementMethod.getInstance());
			perc3.setMovementMethod(LinkMovementMethod.getInstance());
			// The upper row carries only the segment 2 label, so it is removed when that segment
			// is 0 or less.
			if(percentage <= 0){
				mTextContainerAboveLayout.setVisibility(View.GONE);
			}else{
				mTextContainerAboveLayout.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Builds the whole hierarchy after inflation; the fields stay null until this runs, so no
	 * setter may be called earlier.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ));
		setOrientation(VERTICAL);

		//BAR
		mBarContainerLayout = new LinearLayout(getContext());
		mBarContainerLayout.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
		// Weight sum equal to mTotalWeight makes each segment weight read directly as a
		// percentage.
		mBarContainerLayout.setWeightSum(mTotalWeight);
		mBarContainerLayout.setOrientation(HORIZONTAL);

		mBarContainer1Layout = new LinearLayout(getContext());
		// Initial weights 10/20/70 are replaced at the end by setPercentage1(30) and
		// setPercentage2(10).
		mBarContainer1Layout.setLayoutParams( new LayoutParams( 0, LayoutParams.MATCH_PARENT,10) );
		mBarContainer1Layout.setOrientation(VERTICAL);

		mBarContainer2Layout = new LinearLayout(getContext());
		mBarContainer2Layout.setLayoutParams( new LayoutParams( 0, LayoutParams.MATCH_PARENT,20) );
		mBarContainer2Layout.setOrientation(VERTICAL);

		mBarContainer3Layout = new LinearLayout(getContext());
		mBarContainer3Layout.setLayoutParams( new LayoutParams( 0, LayoutParams.MATCH_PARENT,70) );
		mBarContainer3Layout.setOrientation(VERTICAL);

		// Each segment is a background frame filled by an inner content view with its own
		// drawable.
		LinearLayout mBar1Layout = new LinearLayout(getContext());
		mBar1Layout.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
		mBar1Layout.setBackgroundResource(R.drawable.bg_perc_1);
		LinearLayout mBar1Content = new LinearLayout(getContext());
		mBar1Content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBar1Content.setBackgroundResource(R.drawable.percentuale_1);
		mBar1Layout.addView(mBar1Content);

		LinearLayout mBar2Layout = new LinearLayout(getContext());
		mBar2Layout.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
		mBar2Layout.setBackgroundResource(R.drawable.bg_perc_2);
		LinearLayout mBar2Content = new LinearLayout(getContext());
		mBar2Content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBar2Content.setBackgroundResource(R.drawable.percentuale_2);
		mBar2Layout.addView(mBar2Content);

		LinearLayout mBar3Layout = new LinearLayout(getContext());
		mBar3Layout.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
		mBar3Layout.setBackgroundResource(R.drawable.bg_perc_3);
		LinearLayout mBar3Content = new LinearLayout(getContext());

		// This id lets setSpecialInfoSpan find segment 3's content and swap its drawable.
		mBar3Content.setId(R.id.TAG_ONLINE_ID);
		mBar3Content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBar3Content.setBackgroundResource(R.drawable.percentuale_3);
		mBar3Layout.addView(mBar3Content);

		//TEXT
		mTextContainerLayout = new LinearLayout(getContext());
		mTextContainerLayout.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT) );
		// Fixed at 100, equal to the default mTotalWeight, so the lower labels follow the bar's
		// proportions.
		mTextContainerLayout.setWeightSum(100);
		mTextContainerLayout.setOrientation(HORIZONTAL);
		
		//ABOVE
		mTextContainerAboveLayout = new LinearLayout(getContext());
		mTextContainerAboveLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mTextContainerAboveLayout.setWeightSum(mTotalWeight);
		mTextContainerAboveLayout.setOrientation(HORIZONTAL);

		//PERC 1
		perc1 = new MyTextView(getContext());
		perc1.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 10));
		perc1.setText("tv1");
		perc1.setMaxLines(1);

		//PERC 2
		perc2 = new MyTextView(getContext());
		perc2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 20));
		perc2.setText("tv2");
		perc2.setMaxLines(1);
		perc2.setId(R.id.percentuale_2);

		//PERC 3
		perc3 = new MyTextView(getContext());
		perc3.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 70));
		perc3.setMaxLines(1);
		perc3.setText("tv3");
		perc3.setId(R.id.percentuale_3);

		//PERC 1
		perc11 = new MyTextView(getContext());
		perc11.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 10));
		perc11.setText("tv1");
		perc11.setMaxLines(1);

		//PERC 2
		perc22 = new MyTextView(getContext());
		perc22.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 20));
		perc22.setText("tv2");
		perc22.setMaxLines(1);

		//PERC 3
		perc33 = new MyTextView(getContext());
		perc33.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 70));
		perc33.setMaxLines(1);
		perc33.setText("tv3");

		//BAR
		mBarContainer1Layout.addView(mBar1Layout);
		mBarContainer2Layout.addView(mBar2Layout);
		mBarContainer3Layout.addView(mBar3Layout);
		// Order of addView sets the vertical order: upper labels, bar, lower labels.
		addView(mTextContainerAboveLayout);
				mTextContainerAboveLayout.addView(perc11);
				mTextContainerAboveLayout.addView(perc22);
				mTextContainerAboveLayout.addView(perc33);

		addView(mBarContainerLayout);
				mBarContainerLayout.addView(mBarContainer1Layout);
				mBarContainerLayout.addView(mBarContainer2Layout);
				mBarContainerLayout.addView(mBarContainer3Layout);

				addView(mTextContainerLayout);
				mTextContainerLayout.addView(perc1);
				mTextContainerLayout.addView(perc2);
				mTextContainerLayout.addView(perc3);


		// INVISIBLE keeps perc2 and perc11 taking space so weights still align; perc33 is GONE and
		// takes none.
		perc2.setVisibility(View.INVISIBLE);
		perc11.setVisibility(View.INVISIBLE);
		perc33.setVisibility(View.GONE);
		// Order matters: setPercentage2 reads segment 1's weight, giving 30/10/60 after both
		// calls.
		setPercentage1(30);
		setPercentage2(10);

	}


	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Weights change through layout params, so a fresh layout pass is requested on every
		// frame.
		requestLayout();
		// Reading a value named "percentage" may fail; any exception is printed and ignored so the
		// animation goes on.
		try {
			Float percentage = (Float)animation.getAnimatedValue("percentage");
			Log.log("ANIMATION : " + percentage );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public int dipToPixels(float dips) {
       	// Multiplies by screen density and adds 0.5 before truncating, so density 1.5 and 7 dips
       	// give 10.5 + 0.5 = 11 pixels.
       	return (int)(getContext().getResources().getDisplayMetrics().density * dips + 0.5f);
	}


	/**
	 * Puts info-icon labels with the given values under segments 1 and 3, all opening one
	 * information dialog, and recolours segment 3.
	 */
	public void setSpecialInfoSpan(double percentage1,double percentage2) {
		// One span instance is attached to both labels, so both open the same "INFORMAZIONI"
		// dialog.
		ClickableSpan ss = 
				new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						CalcoloPensioneFragment cp = (CalcoloPensioneFragment)((CalcoloPensioneActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.calcolo_pensione_activity_frame_layout);
						cp.openLegendaDialog("INFORMAZIONI", getResources().getString(R.string.fondo_copre_gap) ,null,null);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						ds.setColor(0xFF000000);
					}
				};
			((LinearLayout)mBarContainer3Layout.findViewById(R.id.TAG_ONLINE_ID)).setBackgroundResource(R.drawable.percentuale_2);
			// Leading space is where the icon span is placed, as in setPercentage2.
			final CharSequence percent1 = " " + Formatter.parsePercentage((float)percentage1) + " %";
			final CharSequence percent2 = " " + Formatter.parsePercentage((float)percentage2) + " %";
			SpannableString span1 = new SpannableString(percent1);
			SpannableString span2 = new SpannableString(percent2);

			ImageSpan is = new ImageSpan(getContext(),R.drawable.icona_info_2,ImageSpan.ALIGN_BOTTOM);
			span1.setSpan(is,0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			span2.setSpan(is,0,1,SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			span1.setSpan(ss, 0, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			span2.setSpan(ss, 0, 7, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			perc1.setText(span1);
			perc3.setText(span2);
			perc1.setMovementMethod(LinkMovementMethod.getInstance());
			perc3.setMovementMethod(LinkMovementMethod.getInstance());
			// Nothing in this class clears the flag, so later setPercentage2 calls keep these
			// labels.
			mBloccaInfoSpan = true;
	}
	
}
