/*
 * Shows a legend dialog with a title, a first text and up to two optional texts, and closes from
 * its button. Arguments pass through the bundle into fields in newInstance and onCreate, and
 * initView, called after view creation, decides the layout. With neither optional text, the first
 * text is drawn in black and the second and third rows, plus two extra views, are hidden.
 * Otherwise the third text is always shown, and the second row is hidden only when its text is
 * missing.
 */
package it.axa.previsio.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.axa.previsio.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class LegendaDialogFragment extends RoboDialogFragment implements View.OnClickListener {

	@InjectView(R.id.legenda_dialog_title)
	private TextView titleTextView;
	
	@InjectView(R.id.legenda_dialog_text1)
	private TextView textTextView1;
	
	@InjectView(R.id.legenda_dialog_text2)
	private TextView textTextView2;
	
	@InjectView(R.id.legenda_dialog_text3)
	private TextView textTextView3;
	
	@InjectView(R.id.legenda_dialog_close_button)
	private Button closeButton;
	
	private String title;
	private String text1;
	private String text2;
	private String text3;
	
	public static LegendaDialogFragment newInstance(String title, String text1, String text2, String text3) {
		LegendaDialogFragment createDialogFragment = new LegendaDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
	    args.putString("text1", text1);
	    // Optional texts are stored only when non-null, so when they are omitted their fields stay
	    // null after onCreate.
	    if(text3!=null)
	    	args.putString("text3", text3);
	    if(text2!=null)
			args.putString("text2", text2);
        createDialogFragment.setArguments(args);
        return createDialogFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()!=null) {
			title = getArguments().getString("title");
			text1 = getArguments().getString("text1");
			if(getArguments().getString("text3")!=null)
		    	text3 = getArguments().getString("text3");
			if(getArguments().getString("text2")!=null)
				text2 = getArguments().getString("text2");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title is removed before the layout is inflated, and the transparent background
		// leaves only the layout visible.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		View mRoot = inflater.inflate(R.layout.legenda_dialog_fragment, null);

		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	private void initView() {
		titleTextView.setText(title);
		textTextView1.setText(text1);
		closeButton.setOnClickListener(this);
		// Single-text mode shows text1 alone, so its colour is forced to black. The rows and views
		// that belong to the fuller legend have no injected fields, so they are found from the
		// root view and hidden.
		if(text2==null && text3==null){
			textTextView1.setTextColor(android.graphics.Color.BLACK);
			LinearLayout layout2 = (LinearLayout) getView().findViewById(R.id.legenda_dialog_layout2);
			layout2.setVisibility(View.GONE);
			LinearLayout layout3 = (LinearLayout) getView().findViewById(R.id.legenda_dialog_layout3);
			layout3.setVisibility(View.GONE);
			TextView img1 = (TextView) getView().findViewById(R.id.legenda_dialog_img1);
			img1.setVisibility(View.GONE);
			TextView text = (TextView) getView().findViewById(R.id.legenda_dialog_pensione_text);
			text.setVisibility(View.GONE);
		}else{
			// This branch runs when at least one optional text exists. If only text2 exists, text3
			// is null, so TextView shows empty text while its row stays visible.
			textTextView3.setText(text3);
			if(text2!=null){
				textTextView2.setText(text2);
			}else{
				LinearLayout layout2 = (LinearLayout) getView().findViewById(R.id.legenda_dialog_layout2);
				layout2.setVisibility(View.GONE);
			}
		}
				
	}
	
	@Override
	public void onClick(View view) {	
		switch (view.getId()){
		// Only the close button has this listener attached.
		case R.id.legenda_dialog_close_button:
			dismiss();
			break;
		
		default:
			break;
		}
		
	}
}
