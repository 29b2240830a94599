/*
 * Holds the inputs and results of a pension calculation as one string-to-string map, keyed by the
 * constants declared here. List values are stored as a single string joined with ';'. getDatiInput
 * reads an entry back as a DatiInput, whose constructor splits that string on ';' again. getValue
 * returns the raw string, or "NaN" for an unknown key. The map is handed out and can be replaced
 * as a whole, so callers work on the same map this object uses.
 */
package it.axa.previsio.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class CalcoloPensione implements Serializable {

	public static final String FIGLIACARICO = "FIGLIACARICO";
	public static final String NUMEROFONDO = "NUMEROFONDO";
	public static final String ETA = "ETA";
	public static final String SVILETAPEN = "SVILETAPEN";
	public static final String ETAPENS = "ETAPENS";
    public static final String SVILETAPENSFIP = "SVILETAPENSFIP";
	public static final String ANNOPENS = "ANNOPENS";
	public static final String AUTONOMO = "AUTONOMO";
	public static final String PENSIONE = "PENSIONE";
	public static final String TIPOPERCORSO = "TIPOPERCORSO";
	public static final String CODICEFISCALE = "CODICEFISCALE";
	public static final String FONDOPENSIONE = "FONDOPENSIONE";
	public static final String ISCRFIGLIO = "ISCRFIGLIO";
	public static final String ISCRFAMACARICO = "ISCRFAMACARICO";
	public static final String PROPENSIONERISCHIO = "PROPENSIONERISCHIO";
	public static final String PDF = "PDF";
	public static final String SESSO = "SESSO";
	public static final String COMUNENASCITA = "COMUNENASCITA";
	public static final String DATANASC = "DATANASC";
	public static final String NOME = "NOME";
	public static final String COGNOME = "COGNOME";
	public static final String ETAFIP = "ETAFIP";
	public static final String LINEAFIP = "LINEAFIP";
	public static final String DATACOMPILAZIONE = "DATACOMPILAZIONE";
	public static final String COMPARTOFIP = "COMPARTOFIP";
	public static final String OBCOMPARTOFIP = "OBCOMPARTOFIP";
	public static final String AZCOMPARTOFIP = "AZCOMPARTOFIP";
	public static final String TASSOCOMPARTOFIP = "TASSOCOMPARTOFIP";
	public static final String ANNIDICONTRIBUZIONE = "ANNIDICONTRIBUZIONE";
	public static final String ANNIDICONTRIBUZIONECALC = "ANNIDICONTRIBUZIONECALC";
	public static final String RISPARMIOFIP = "RISPARMIOFIP";
	public static final String REDDDATRASF = "REDDDATRASF";
	public static final String VERSTFR = "VERSTFR";
	public static final String VERSTFRFPAI = "VERSTFRFPAI";
	public static final String VERSDIP = "VERSDIP";
	public static final String VERSDIPFPAI = "VERSDIPFPAI";
	public static final String VERSDAT = "VERSDAT";
	public static final String VERSDATFPAI = "VERSDATFPAI";
	public static final String RENDITAFIP = "RENDITAFIP";
	public static final String CONTRIBUZIONEFIP = "CONTRIBUZIONEFIP";
	public static final String DEDUZIONEATTUALEFIP = "DEDUZIONEATTUALEFIP";
	
	public static final String SVILPREMFIP = "SVILPREMFIP";

	public static final String SVILANNPEN = "SVILANNPEN";
	public static final String SVILIMPPEN = "SVILIMPPEN";
	public static final String SVILREDPEN = "SVILREDPEN";
	public static final String SVILSCOVAPEN = "SVILSCOVAPEN";
	public static final String SVILTIPOPEN = "SVILTIPOPEN";
	public static final String SCOPENSEL = "SCOPENSEL";
	public static final String SVILSCOPEN = "SVILSCOPEN";
	public static final String VERSTFRFIP = "VERSTFRFIP";
	public static final String VERSDATFIP = "VERSDATFIP";
	public static final String VERSDIPFIP = "VERSDIPFIP";
	public static final String FONDOPROVENIENZA = "FONDOPROVENIENZA";

	public static final String VERSTFRVAFIP = "VERSTFRVAFIP";
	public static final String DEDUZIONEMAXFIP = "DEDUZIONEMAXFIP";
	public static final String SVILNVFIP = "SVILNVFIP";
	public static final String SVILRENDITAFIP = "SVILRENDITAFIP";
	public static final String SVILCAPFIP = "SVILCAPFIP";
	public static final String SVILCAPNETTOFIP = "SVILCAPNETTOFIP";
	public static final String SVILCONTRIBFIP = "SVILCONTRIBFIP";
	public static final String SVILCUMPREMFIP = "SVILCUMPREMFIP";
	public static final String SVILETAFIP = "SVILETAFIP";
	public static final String SVILANNIFIP = "SVILANNIFIP";
	public static final String CAPGAIN1FIP = "CAPGAIN1FIP";
	
	public static final String MODCONTATTOMAIL = "MODCONTATTOMAIL";
	public static final String MODCONTATTOTEL = "MODCONTATTOTEL";
	public static final String FLAGCONTATTOCOMM = "FLAGCONTATTOCOMM";
	public static final String ERROR = "ERRORE";
	
	public static final String REDDITOPENSIONE = "REDDITOPENSIONE";
	public static final String RETRIBUZIONE = "RETRIBUZIONE";
	public static final String ULTIMOREDDITO = "ULTIMOREDDITO";
	public static final String FLAGPRIVACY = "FLAGPRIVACY";
	public static final String Comune_Res = "Comune_Res";
	public static final String Indirizzo = "Indirizzo";
	public static final String N_Civico = "N_Civico";
	public static final String Provincia_Res = "Provincia_Res";
	public static final String CAP = "CAP";
	
	/**
	 * Holds every entry and is the object's only state; the key constants above are the expected
	 * keys, but putValue accepts any string.
	 */
	private HashMap<String,String> keyValueMap;
	
	public CalcoloPensione()
  {
    // Seeds defaults so the common keys exist before any input. Keys left out here are absent, so
    // getValue returns "NaN" for them and getDatiInput returns a single blank element until
    // putValue sets them.
    this.keyValueMap = new HashMap<String, String>();
    this.keyValueMap.put(FIGLIACARICO, "0");
    this.keyValueMap.put(FONDOPROVENIENZA, "1");
    this.keyValueMap.put(LINEAFIP, "1");
    this.keyValueMap.put(REDDDATRASF, "-1");
    this.keyValueMap.put(VERSTFR, "-1");
    this.keyValueMap.put(VERSTFRFPAI, "-1");
    this.keyValueMap.put(VERSDIP, "-1");
    this.keyValueMap.put(VERSDIPFPAI, "-1");
    this.keyValueMap.put(VERSDAT, "-1");
    this.keyValueMap.put(VERSDATFPAI, "-1");
    this.keyValueMap.put(TIPOPERCORSO, "mobile");
    // A blank " " and an empty "" read back differently through getDatiInput. " " splits into the
    // one-element list [" "], while "" gives an empty list.
    this.keyValueMap.put(FONDOPENSIONE, " ");
    this.keyValueMap.put(ISCRFIGLIO," ");
    this.keyValueMap.put(ISCRFAMACARICO, " ");
    this.keyValueMap.put(PROPENSIONERISCHIO, " ");
    this.keyValueMap.put(VERSTFRFIP, "0");
    this.keyValueMap.put(VERSDATFIP, "0");
    this.keyValueMap.put(LINEAFIP, "1");
    this.keyValueMap.put(COMUNENASCITA, " ");
    this.keyValueMap.put(MODCONTATTOMAIL, " ");
    this.keyValueMap.put(MODCONTATTOTEL, " ");
    this.keyValueMap.put(NOME, "");
    this.keyValueMap.put(COGNOME, "");
    this.keyValueMap.put(DATANASC, "");
    this.keyValueMap.put(SESSO, "");

    this.keyValueMap.put(ULTIMOREDDITO, "");
    
    this.keyValueMap.put(ANNIDICONTRIBUZIONE, "");
    this.keyValueMap.put(VERSDIPFIP, "");
    
    // VERSTFRFIP and VERSDATFIP are put again here, replacing the "0" set above, so a new object
    // holds "" for both.
    this.keyValueMap.put(VERSTFRFIP, "");
    
    this.keyValueMap.put(VERSDATFIP, "");
  }
	
	/**
	 * Overwrites any earlier value for the key, including the constructor defaults.
	 */
	public void putValue (String key, String value) {
		this.keyValueMap.put(key, value);
	}
	
	/**
	 * Joins the list with ';', so ["a","b","c"] is stored as "a;b;c" and an empty list as "".
	 * Elements that are empty or contain ';' do not survive the split in getDatiInput:
	 * ["a","","b"] reads back as ["a","b"].
	 */
	public void putValue (String key, List<String> value) {
		String valueString = "";
		for(int i=0;i<value.size();i++){
			if(i == 0){
				valueString += value.get(i);
			}else{
				valueString += ";" + value.get(i);
			}			
		}
		this.keyValueMap.put(key, valueString);
	}
	
	/**
	 * A present key is split on ';', so a stored "10;20" gives the values ["10","20"]. A null or
	 * missing key yields the single value [" "], which keeps callers that index the first element
	 * from failing.
	 */
	public DatiInput getDatiInput (String key) {
		if(key != null && this.keyValueMap.containsKey(key)){
			return new DatiInput(key,this.keyValueMap.get(key));
		}else{
			return new DatiInput(key," ");
		}
	}
	
	/**
	 * A key that is present but was stored as null returns null, not "NaN", because the check is
	 * containsKey rather than a null test on the value.
	 */
	public String getValue (String key) {
		if(key != null && this.keyValueMap.containsKey(key)){
			return this.keyValueMap.get(key);
		}else{
			return "NaN";
		}
	}

	/**
	 * Returns the live map, so changes made through it show up in later getValue and getDatiInput
	 * calls.
	 */
	public HashMap<String, String> getKeyValueMap() {
		return keyValueMap;
	}

	/**
	 * Replaces the whole map, defaults included. A null argument makes every later put or read
	 * throw a NullPointerException.
	 */
	public void setKeyValueMap(HashMap<String, String> keyValueMap) {
		this.keyValueMap = keyValueMap;
	}
	
	
}
