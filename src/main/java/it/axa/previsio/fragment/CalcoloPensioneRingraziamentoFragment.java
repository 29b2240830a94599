/*
 * Shows the last, thank-you page of the pension calculation flow. It fills a fixed layout with
 * tappable texts that open web pages, the phone dialer or an email app. onCreateView keeps the
 * root view, and onViewCreated then runs initView, which looks up every view from that root. Both
 * navigation hooks allow the user to move on.
 */
package it.axa.previsio.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.axa.previsio.R;
import it.axa.previsio.activity.CalcoloPensioneActivity;
import it.axa.previsio.model.CalcoloPensione;
import it.axa.previsio.util.Log;
import it.axa.previsio.util.Utils;

public class CalcoloPensioneRingraziamentoFragment extends CalcoloPensioneFragment {

	/**
	 * Set in onCreateView; initView finds every TextView through it, so it must be assigned before
	 * onViewCreated runs.
	 */
	private View mRootView;
	private TextView mText1TextView, mLoSapeviTextView, mMpsTextView,
			mAntovenetaTextView, mPromotoriTextView, mScopriTextView;
	
	/**
	 * The model goes into the arguments Bundle, so CalcoloPensione must be Serializable. The
	 * listener is set on the instance itself and is not kept in the Bundle.
	 */
	public static CalcoloPensioneRingraziamentoFragment newInstance(
			CalcoloPensione calcoloPensione, 
			OnCalcoloPensioneFragmentListener onCalcoloPensioneFragmentListener){
		
		CalcoloPensioneRingraziamentoFragment calcoloPensioneFragment = 
				new CalcoloPensioneRingraziamentoFragment();
		calcoloPensioneFragment.setOnCalcoloPensioneFragmentListener(onCalcoloPensioneFragmentListener);
		Bundle args = new Bundle();
		args.putSerializable("it.axa.previsio.calcolo_pensione", 
				calcoloPensione);
		calcoloPensioneFragment.setArguments(args);
		
		return calcoloPensioneFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reports this page to the host by a fixed page name. The cast works only when the host is a
	 * CalcoloPensioneActivity; any other host throws ClassCastException here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		((CalcoloPensioneActivity)getActivity()).onFragmentStart("PagRingraziamentoFinePercorso");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(
				R.layout.calcolo_pensione_ringraziamento_fragment_layout, null);
		
		mRootView = mRoot;
		// Touches on the root hide the soft keyboard. Returning false leaves the event unconsumed,
		// so child views still receive it.
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!(v instanceof EditText))
					Utils.hideInputKeyboard(getActivity());
				
				return false;
			}
		});
		
		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		initView();
	}
	
	private void initView(){
		// infoButton and openInfoDialog come from the parent class, so the button must already be
		// set when initView runs.
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInfoDialog(getString(R.string.la_tua_pensione_dialog_title), 
						getString(R.string.la_tua_pensione_dialog_text), 
						null, null);
				
			}
		});
		
		mMpsTextView = (TextView) mRootView.findViewById(R.id.text1_filiale_mps);
		mAntovenetaTextView = (TextView) mRootView.findViewById(R.id.text1_filiale_antonveneta);
		mPromotoriTextView = (TextView) mRootView.findViewById(R.id.text1_filiale_promotori);
		mScopriTextView = (TextView) mRootView.findViewById(R.id.ringr_scopri);
		
		mMpsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://www.bank-one.example/Filiali");
			}
		});
		
		mAntovenetaTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://www.bank-two.example/Filiali");
			}
		});
		
		mPromotoriTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://promozionefinanziaria.bank-one.example/Filiali");
			}
		});
		
		mScopriTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://www.insurer.example/PerTeFamiglia/proteggilatuaindipendenza/ExampleValoreAutonomia/Pagine/ExampleValoreAutonomia.aspx");
				
			}
		});
		// Underlines the whole label, from 0 to its current length, so that it looks like a link.
		SpannableString span1 = new SpannableString(mScopriTextView.getText());
		span1.setSpan(new UnderlineSpan(), 0, mScopriTextView.getText().length(), 0);
		mScopriTextView.setText(span1);

		mText1TextView = (TextView) mRootView.findViewById(R.id.ringr_text1);
		// The span offsets below are character positions inside ringraziamento_text1. If that text
		// is edited or translated, the offsets must change with it, because an end past the text
		// length makes setSpan throw.
		SpannableString span = new SpannableString(getActivity().getResources().getString(R.string.ringraziamento_text1));
		// Characters 48 to 60 open the dialer. ACTION_DIAL only fills in the number and does not
		// place the call.
		span.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				Log.log("CLICK CELL");
				String uri = "tel:800000000";
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(uri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
			}
			
		}, 48, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(Color.BLUE), 48, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), 48, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Characters 82 to 101 open a chooser of apps that handle mailto, with the subject already
		// filled in.
		span.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				Log.log("CLICK EMAIL");
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,  Uri.fromParts( "mailto","info@insurer-life.example", null));
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Richiesta informazioni.");
				startActivity(Intent.createChooser(emailIntent, "Invia email..."));	
			}
			
		}, 82, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(Color.BLUE), 82, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new StyleSpan(Typeface.BOLD), 82, 101, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mText1TextView.setText(span);
		// Without LinkMovementMethod the ClickableSpans would still be drawn, but tapping them
		// would never call onClick.
		mText1TextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		mLoSapeviTextView = (TextView) mRootView.findViewById(R.id.ringr_losapevi);
		// Three fixed ranges (65–82, 112–123, 167–198) are drawn bold in one opaque colour. They
		// are not clickable, and the text must be at least 198 characters long.
		SpannableString span2 = new SpannableString(getActivity().getResources().getString(R.string.ringraziamento_losapevi1));
		span2.setSpan(new ForegroundColorSpan(0xff223676), 65, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span2.setSpan(new StyleSpan(Typeface.BOLD), 65, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span2.setSpan(new ForegroundColorSpan(0xff223676), 112, 123, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span2.setSpan(new StyleSpan(Typeface.BOLD), 112, 123, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span2.setSpan(new ForegroundColorSpan(0xff223676), 167, 198, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span2.setSpan(new StyleSpan(Typeface.BOLD), 167, 198, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mLoSapeviTextView.setText(span2);
	}
	
	private void openLink(String url){
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	@Override
	public void setCalcolaPensione(CalcoloPensione calcolaPensione) {
		this.mCalcoloPensione = calcolaPensione;
	}

	/**
	 * Both hooks return true unconditionally, because this page has no input to check.
	 */
	@Override
	public boolean onNextPressed() {
		return true;
	}

	@Override
	public boolean onPrevPressed() {
		return true;
	}

}
