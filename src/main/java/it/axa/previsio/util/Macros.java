/*
 * Holds fixed spinner option lists. Each entry is a SpinnerPair of a code string and the Italian
 * label shown to the user. Static initializers fill the lists once, when the class loads. Three
 * lists begin with a "-1" / "--Seleziona--" placeholder at index 0 standing for no choice; the
 * investment list has no placeholder. The fields are non-final public ArrayLists, so any change
 * made by one caller is seen by every other user of the class.
 */
package it.axa.previsio.util;

import it.axa.previsio.model.SpinnerPair;

import java.util.ArrayList;
import java.util.List;

public class Macros {

	/**
	 * Same text as Float.toString and Double.toString produce for NaN.
	 */
	public static final String NAN = "NaN";

	public static List<SpinnerPair<String, String>> PROFESSIONI_DIPENDENTI_AUTONOMI = new ArrayList<SpinnerPair<String, String>>();
	static {
		// Here the codes are single letters, unlike the numeric codes in the other lists.
		PROFESSIONI_DIPENDENTI_AUTONOMI.add(new SpinnerPair<String, String>("-1", "--Seleziona--"));
		PROFESSIONI_DIPENDENTI_AUTONOMI.add(new SpinnerPair<String, String>("N", "Dipendente"));
		PROFESSIONI_DIPENDENTI_AUTONOMI.add(new SpinnerPair<String, String>("S", "Autonomo"));
	}
	
	public static List<SpinnerPair<String, String>> PROFESSIONI_DIPENDENTI_SPINNER = new ArrayList<SpinnerPair<String, String>>();
	static {
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("-1", "--Seleziona--"));
		// Codes are neither contiguous nor sorted. List order is display order, so find an entry
		// by its code, not by its position.
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("1", "Dipendenti Privati"));
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("24", "Dipendenti dello spettacolo"));
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("13", "Dipendenti pubblici"));
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("48", "Medici Ospedalieri"));
		PROFESSIONI_DIPENDENTI_SPINNER.add(new SpinnerPair<String, String>("47", "Medici dip. Strutture Private"));		
	}
	
	public static List<SpinnerPair<String, String>> PROFESSIONI_AUTONOMI_SPINNER = new ArrayList<SpinnerPair<String, String>>();
	static {
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("-1", "--Seleziona--"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("2", "Commercianti"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("12", "Medici"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("42", "Pluricategoria"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("5", "Geometri"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("7", "Avvocati e procuratori"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("8", "Ingegneri e Architetti"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("10", "Dottori Commercialisti"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("11", "Farmacisti"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("17", "Ragionieri e periti commerciali"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("18", "Consulenti del lavoro"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("20", "Notai"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("27", "Periti Agrari"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("29", "CO.CO.PRO."));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("32", "Veterinari"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("34", "Periti Industriali"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("35", "Agrotecnici"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("36", "Psicologi"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("37", "Biologi"));
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("44", "Infermieri"));
		// Code "43" follows "44": entries keep display order, not code order.
		PROFESSIONI_AUTONOMI_SPINNER.add(new SpinnerPair<String, String>("43", "Casalinghe"));
	}
	
	// AR_INV
	public static List<SpinnerPair<String, String>> LINEA_INVESTIMENTO_SPINNER = new ArrayList<SpinnerPair<String, String>>();
	static {
		// With no placeholder, the first entry, code "1", sits at index 0 and is what a spinner
		// shows first. Codes are not ordered by equity share: "5" (5% equity) comes second.
		LINEA_INVESTIMENTO_SPINNER.add(new SpinnerPair<String, String>("1", "100% obbligazionario"));
		LINEA_INVESTIMENTO_SPINNER.add(new SpinnerPair<String, String>("5", "95% obbligaz. - 5% azion."));
		LINEA_INVESTIMENTO_SPINNER.add(new SpinnerPair<String, String>("2", "70% obbligaz. - 30% azion."));
		LINEA_INVESTIMENTO_SPINNER.add(new SpinnerPair<String, String>("3", "45% obbligaz. - 55% azion."));
		LINEA_INVESTIMENTO_SPINNER.add(new SpinnerPair<String, String>("4", "20% obbligaz. - 80% azion."));
	}
	
}
