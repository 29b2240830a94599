package it.axa.previsio.model;

import android.util.Pair;

/**
 * Android Pair whose toString returns only the second element, for display.
 */
public class SpinnerPair <F, S> extends Pair<F, S>{

	public SpinnerPair(F first, S second) {
		super(first, second);
	}
	
	public String toString()
    {
        return second.toString();
    }
}
