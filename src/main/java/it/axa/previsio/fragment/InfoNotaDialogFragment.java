package it.axa.previsio.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.axa.previsio.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

/**
 * Dialog con la nota informativa sul trattamento dei dati personali.
 */
public class InfoNotaDialogFragment extends RoboDialogFragment implements View.OnClickListener {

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

	public static InfoNotaDialogFragment newInstance() {
		return new InfoNotaDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature has to run before DialogFragment sets the content view.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return inflater.inflate(R.layout.info_dialog_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Injected views are filled in by super.onViewCreated.
		titleTextView.setText(R.string.info_nota_dialog_title);
		textTextView.setText(R.string.info_nota_dialog_text);
		titleTextView1.setVisibility(View.GONE);
		textTextView1.setVisibility(View.GONE);
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.info_dialog_close_button) {
			dismiss();
		}
	}
}
