/*
 * Sends three operations to a remote service, each through a blocking method that does the work
 * and an AsyncTask wrapper that reports to an IWsdl2CodeEvents handler. A blocking method builds a
 * request from the input list with WSRequest, sends it to url through HttpConnector, and parses
 * each return string into a DatiInput. Any failure, including a returned entry keyed ERRORE, goes
 * to the handler's exception callback and the method returns null. The wrappers signal the start,
 * run the blocking method in the background, then report the end and any non-null result tagged
 * with a request constant.
 */
package it.axa.previsio.webservice;

import android.os.AsyncTask;

import it.axa.previsio.exception.CalcolaPensioneException;
import it.axa.previsio.model.DatiInput;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class CalcoliService {

	/**
	 * Request codes 0, 1 and 2, passed as the first argument of Wsdl2CodeFinished so a shared
	 * handler can tell which call produced the result.
	 */
	public static final int CALCOLA_PUBBLICA_REQUEST=0;
	public static final int CALCOLA_AXA_REQUEST=CALCOLA_PUBBLICA_REQUEST+1;
	public static final int STAMPA_AXA_REQUEST=CALCOLA_AXA_REQUEST+1;
	
	public String NAMESPACE = "http://irsaservizi";
	public String url = "https://pensions.example/ServiziIrsa/services/Calcoli";
	public int timeOut = 60000;
	public IWsdl2CodeEvents eventHandler;
	
	public CalcoliService(IWsdl2CodeEvents eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * Leaves eventHandler null: the blocking methods then skip their error callback, but the async
	 * wrappers dereference it in onPreExecute and would fail.
	 */
	public CalcoliService() {
	}
	
	public CalcoliService(IWsdl2CodeEvents eventHandler, String url) {
		this.eventHandler = eventHandler;
		this.url = url;
	}
	
	public CalcoliService(IWsdl2CodeEvents eventHandler, String url, int timeout) {
		this.eventHandler = eventHandler;
		this.url = url;
		setTimeOut(timeout);
	}
	
	/**
	 * Takes seconds and stores milliseconds, e.g. 30 becomes 30000.
	 */
	public void setTimeOut(int timeout) {
		this.timeOut = timeout*1000;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	/**
	 * Like any AsyncTask, it must be started from the UI thread; the result, or null after a
	 * failure, comes back in onPostExecute.
	 */
	public void calcolaPubblicaAsync(final List<DatiInput> datiInput) throws Exception {

		new AsyncTask<Void, Void, List<DatiInput>>() {

			@Override
			protected void onPreExecute(){			
				eventHandler.Wsdl2CodeStartedRequest();
			}
			
		    @Override
		    protected List<DatiInput> doInBackground(Void... params) {
		    	return calcolaPubblica(datiInput);
		    }

		    @Override
		    protected void onPostExecute(List<DatiInput> result) {
		    	// The end signal comes before the result whether or not the call succeeded; on
		    	// failure no Wsdl2CodeFinished follows.
		    	eventHandler.Wsdl2CodeEndedRequest(-1);
		    	if (result!=null) {
		    		eventHandler.Wsdl2CodeFinished(CALCOLA_PUBBLICA_REQUEST,result);
		    	}
		    }
		}.execute();
	}
	
	/**
	 * Blocks on network I/O, so it belongs off the main thread. It returns entries in response
	 * order, an empty list if there are none, or null after reporting an error, and that report
	 * fires on the calling thread.
	 */
	public List<DatiInput> calcolaPubblica(List<DatiInput> datiInput) {
		try {
			
			List<DatiInput> returnList = new ArrayList<DatiInput>();
			String requestURL = WSRequest.getWSRequest(datiInput, "CalcoliServiceSvc:calcolaPubblica");
			String responseString = HttpConnector.executeRequest(url, requestURL);
			List<String> data = WSRequest.getResponseListString(responseString, "calcolaPubblicaReturn");
			for (String dataString : data) {
				DatiInput di = new DatiInput(dataString);
				
				// A service-side error arrives as an entry keyed ERRORE; throwing here lands in
				// the CalcolaPensioneException catch below, so entries parsed before it are
				// discarded and the caller sees null.
				if (di.getKey().equals("ERRORE")) {
					throw new CalcolaPensioneException(di.getValue().get(0));
				}
				
				returnList.add(di);
			}
			
			return returnList;
		}
		catch (SocketTimeoutException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (CalcolaPensioneException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (Exception e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		return null;
	}
	
	public void calcolaAxaMpsAsync(final List<DatiInput> datiInput) throws Exception {

		new AsyncTask<Void, Void, List<DatiInput>>() {

			@Override
			protected void onPreExecute(){			
				eventHandler.Wsdl2CodeStartedRequest();
			}
			
		    @Override
		    protected List<DatiInput> doInBackground(Void... params) {
		    	return calcolaAxaMps(datiInput);
		    }

		    @Override
		    protected void onPostExecute(List<DatiInput> result) {		    	
		    	eventHandler.Wsdl2CodeEndedRequest(-1);
		    	if (result!=null) {
		    		eventHandler.Wsdl2CodeFinished(CALCOLA_AXA_REQUEST,result);
		    	}
		    }
		}.execute();
	}
		
	/**
	 * Same steps as calcolaPubblica with the calcolaAxaMps operation; null still means the error
	 * was already reported.
	 */
	public List<DatiInput> calcolaAxaMps(List<DatiInput> datiInput) {
		try {
			
			List<DatiInput> returnList = new ArrayList<DatiInput>();
			String requestURL = WSRequest.getWSRequest(datiInput, "CalcoliServiceSvc:calcolaAxaMps");
			String responseString = HttpConnector.executeRequest(url, requestURL);
			List<String> data = WSRequest.getResponseListString(responseString, "calcolaAxaMpsReturn");
			for (String dataString : data) {
				DatiInput di = new DatiInput(dataString);
				
				if (di.getKey().equals("ERRORE")) {
					throw new CalcolaPensioneException(di.getValue().get(0));
				}
				
				returnList.add(di);
			}
			
			return returnList;
		}
		catch (SocketTimeoutException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (CalcolaPensioneException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (Exception e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * mode is not sent to the service; it only reaches Wsdl2CodeEndedRequest after a successful
	 * call.
	 */
	public void stampaAxaMpsAsync(final List<DatiInput> datiInput, final int mode) throws Exception {

		new AsyncTask<Void, Void, List<DatiInput>>() {

			@Override
			protected void onPreExecute(){			
				eventHandler.Wsdl2CodeStartedRequest();
			}

		    @Override
		    protected List<DatiInput> doInBackground(Void... params) {
		    	return stampaAxaMps(datiInput);
		    }

		    @Override
		    protected void onPostExecute(List<DatiInput> result) {		    	
		    	// Unlike the other wrappers, EndedRequest comes after Finished and gets the mode
		    	// only on success; a failed call ends with -1, as in the other wrappers.
		    	if (result!=null) {
		    		eventHandler.Wsdl2CodeFinished(STAMPA_AXA_REQUEST,result);
		    		eventHandler.Wsdl2CodeEndedRequest(mode);
		    	} else {
		    		eventHandler.Wsdl2CodeEndedRequest(-1);
		    	}
		    }
		}.execute();
	}
		
	/**
	 * Same steps as calcolaPubblica for stampaAxaMps, with an extra catch for the HTTP client's
	 * connect timeout.
	 */
	public List<DatiInput> stampaAxaMps(List<DatiInput> datiInput) {
		try {
			
			List<DatiInput> returnList = new ArrayList<DatiInput>();
			String requestURL = WSRequest.getWSRequest(datiInput, "CalcoliServiceSvc:stampaAxaMps");
			String responseString = HttpConnector.executeRequest(url, requestURL);
			List<String> data = WSRequest.getResponseListString(responseString, "stampaAxaMpsReturn");
			for (String dataString : data) {
				DatiInput di = new DatiInput(dataString);
				
				if (di.getKey().equals("ERRORE")) {
					throw new CalcolaPensioneException(di.getValue().get(0));
				}
				
				returnList.add(di);
			}
			
			return returnList;
		}
		catch (SocketTimeoutException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (ConnectTimeoutException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (CalcolaPensioneException e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		catch (Exception e) {
			if (eventHandler!=null) {
				eventHandler.Wsdl2CodeFinishedWithException(e);
			}
			e.printStackTrace();
		}
		return null;
	}

}
