/*
 * Callbacks CalcoliService uses to report a request's start, end, parsed result or exception.
 */
package it.axa.previsio.webservice;

public interface IWsdl2CodeEvents {

	abstract public void Wsdl2CodeFinished(int methodName, Object data);		
	abstract public void Wsdl2CodeFinishedWithException(Exception e);	
	abstract public void Wsdl2CodeStartedRequest();	
	abstract public void Wsdl2CodeEndedRequest(int mode);	

}
