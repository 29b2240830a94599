/*
 * Carries one key with its list of string values, and converts between that list and the
 * ';'-joined form. It can parse a "key=v1;v2" string and render the pair as a namespaced tag. The
 * list can also be turned into SpinnerPair items.
 */
package it.axa.previsio.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DatiInput{

	public String key;
	public List<String> value;
	
	public DatiInput() {
	
	}
	
	public DatiInput(String key, String value) {
		super();
		this.key = key;
		
		this.value = new ArrayList<String>();
		
		// StringTokenizer drops empty tokens, so "a;;b" becomes ["a","b"] and "" becomes an empty
		// list.
		StringTokenizer st = new StringTokenizer(value,";");
		while(st.hasMoreTokens()){
			this.value.add(st.nextToken());
		}
	}
	
	public DatiInput(String value) {
		super();
		// Parses "key=values" at the first '='. For example "ETA=30;40" gives the key "ETA" and
		// the values ["30","40"], while "X=" gives the key "X" with an empty list.
		if(value.length() != 0 && value.contains("=")){
			
			this.key = value.substring(0, value.indexOf("="));
			String valueKey = value.substring(value.indexOf("=") + 1);
			
			this.value = new ArrayList<String>();
			
			if(valueKey != null){
				StringTokenizer st = new StringTokenizer(valueKey,";");
				while(st.hasMoreTokens()){
					this.value.add(st.nextToken());
				}
			}
		}else{
			// Input with no '=' yields the literal key "null" and no values, not a null key.
			this.key = "null";
			this.value = new ArrayList<String>();
		}
	}
	
	public DatiInput(String key, List<String> value) {
		super();
		this.key = key;
		// Stores the caller's list reference itself, so later changes to that list show up here.
		this.value = value;
	}
	
	public String getStringValue(){
		String value = "";
		for(int i=0;i<this.value.size();i++){
			if(i == 0){
				value += this.value.get(i);
			}else{
				value += ";" + this.value.get(i);
			}			
		}
		
		return value;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public List<String> getValue() {
		return value;
	}
	public void setValue(List<String> value) {
		this.value = value;
	}
	
	public String getRequest(String nameSpace){
		String value = "";
		for(int i=0;i<this.value.size();i++){
			if(i == 0){
				value += this.value.get(i);
			}else{
				value += ";" + this.value.get(i);
			}			
		}
		// Values are joined with ';' and wrapped in the tag. For the namespace "d", the key "ETA"
		// and the values ["30","40"], the result is "<d>ETA=30;40</d>".
		String returnString = "<"+nameSpace+">" + this.key + "=" + value + "</"+nameSpace+">";
		return returnString;		
	}
	
	public static List<SpinnerPair<String,String>> getSpinnerPairList(DatiInput datiInput){
		List<SpinnerPair<String,String>> returnList = new ArrayList<SpinnerPair<String,String>>();
		// Each value becomes both the first and the second element of its pair, so the displayed
		// text and the stored value match.
		for(String value : datiInput.getValue()){
			returnList.add(new SpinnerPair<String, String>(value, value));
		}
		return returnList;
	}
}
