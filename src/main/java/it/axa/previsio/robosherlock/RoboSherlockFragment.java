package it.axa.previsio.robosherlock;

/**
 * Fragment Sherlock con l'iniezione di RoboGuice, sotto il package del progetto.
 */
public class RoboSherlockFragment extends com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment {
}
