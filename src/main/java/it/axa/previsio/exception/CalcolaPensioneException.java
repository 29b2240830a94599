/*
 * Carries the error text sent back by the calculation service, kept both as the exception message
 * and in its own field.
 */
package it.axa.previsio.exception;

/**
 * Errore restituito dal servizio di calcolo (voce ERRORE della risposta).
 */
public class CalcolaPensioneException extends Exception {

	private static final long serialVersionUID = 1L;

	private String error;

	/**
	 * @param error il testo dell'errore inviato dal server
	 */
	public CalcolaPensioneException(String error) {
		super(error);
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
