/*
 * An ArrayAdapter over the given titles using the list_item1 row layout. ArrayAdapter expects that
 * layout to be a TextView and fills it with each string.
 */
package it.axa.previsio.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.axa.previsio.R;

import java.util.List;

/**
 * Adapter dei titoli dei termini del wiki, una riga list_item1 per titolo.
 */
public class CustomListAdapter extends ArrayAdapter<String> {

	public CustomListAdapter(Context context, List<String> values) {
		super(context, R.layout.list_item1, values);
	}
}
