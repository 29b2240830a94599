/*
 * Shows a dialog with a title, a text and an optional second title/text pair, which closes from
 * its button or from a touch outside. newInstance stores the strings in the arguments bundle, and
 * onCreate copies them back into fields. onCreateView removes the window title and background and
 * inflates the layout, then onViewCreated fills the injected views through initView. When no
 * second text is given, both second-pair views are hidden, so a second title on its own is never
 * shown.
 */
package it.axa.previsio.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.axa.previsio.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class InfoDialogFragment extends RoboDialogFragment implements View.OnClickListener {
	
	@InjectView(R.id.info_dialog_title)
	private TextView titleTextView;
	
	@InjectView(R.id.info_dialog_text)
	private TextView textTextView;
	
	@InjectView(R.id.info_dialog_title1)
	private TextView titleTextView1;
	
	@InjectView(R.id.info_dialog_text1)
	private TextView textTextView1;
	
	@InjectView(R.id.info_dialog_close_button)
	private Button closeButton;
	
	private String title;
	private String text;
	private String title1 = null;
	private String text1 = null;
	
	public static InfoDialogFragment newInstance(String title, String text, String title1, String text1) {
		InfoDialogFragment createDialogFragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
	    args.putString("text", text);
	    // Optional values are stored only when non-null, so in onCreate a missing key reads back
	    // as null and the field keeps its null default.
	    if(title1!=null)
	    	args.putString("title1", title1);
	    if(text1!=null)
			args.putString("text1", text1);
        createDialogFragment.setArguments(args);
        return createDialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()!=null) {
			title = getArguments().getString("title");
			text = getArguments().getString("text");
			if(getArguments().getString("title1")!=null)
				title1 = getArguments().getString("title1");
			if(getArguments().getString("text1")!=null)
				text1 = getArguments().getString("text1");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature is requested here, before the dialog gets its content view, because
		// the window only accepts feature requests at that point.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		// A colour value of 0 is fully transparent, so only the inflated layout's own background
		// shows around the content.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View mRoot = inflater.inflate(R.layout.info_dialog_fragment, null);

		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initView reads the injected view fields, so it runs after the superclass call, not
		// before it.
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		titleTextView.setText(title);
		textTextView.setText(text);
		closeButton.setOnClickListener(this);
		if(title1!=null){
			titleTextView1.setText(title1);
		}
		if(text1!=null){
			// When text1 is given, title must be non-null because equals is called on it. For this
			// title the main text must also be at least 372 characters long, or setSpan rejects
			// the range 371 to 372.
			if(title.equals("INFORMAZIONI")){
				// Replaces the character at position 371 of the text with the info icon
				ImageSpan iconSpan = new ImageSpan(getActivity(), R.drawable.icona_info, ImageSpan.ALIGN_BOTTOM);
				SpannableString ss = new SpannableString(text);
				ss.setSpan(iconSpan, 371, 372, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textTextView.setText(ss);
				textTextView1.setText(text1);
			}else{
				textTextView1.setText(text1);
			}
		}else{
			// This branch runs whenever text1 is null, even if title1 was set, so the second title
			// and text disappear together.
			titleTextView1.setVisibility(View.GONE);
			textTextView1.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {	
		switch (view.getId()){
		// Only the close button registers this listener, and any other id falls through with no
		// effect.
		case R.id.info_dialog_close_button:
			dismiss();
			break;
		
		default:
			break;
		}
		
	}

}
