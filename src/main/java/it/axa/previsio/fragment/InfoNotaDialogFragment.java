/*
 * Shows the personal-data notice through InfoDialogFragment, supplying its title and text as
 * arguments during onCreate rather than in newInstance.
 */
package it.axa.previsio.fragment;

import android.os.Bundle;

import it.axa.previsio.R;

/**
 * Dialog con la nota informativa sul trattamento dei dati personali: un InfoDialogFragment con
 * titolo e testo della nota e senza secondo paragrafo.
 */
public class InfoNotaDialogFragment extends InfoDialogFragment {

	public static InfoNotaDialogFragment newInstance() {
		InfoNotaDialogFragment fragment = new InfoNotaDialogFragment();
		// An empty Bundle is set here so that onCreate has arguments to add to. Without it
		// getArguments would return null.
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// the strings need the activity, so they join the arguments here, before InfoDialogFragment reads them
		getArguments().putString("title", getString(R.string.info_nota_dialog_title));
		getArguments().putString("text", getString(R.string.info_nota_dialog_text));
		super.onCreate(savedInstanceState);
	}
}
