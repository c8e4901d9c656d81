package com.talbero.exception;

/**
 * Eccezione prodotta dal modulo di creazione delle stampe.
 *
 */
public class StampeException extends Exception {
	/**
	 * Costruttore per una stampa exception che contiene anche una
	 * stringa di messaggio.
	 * 
	 * @param messaggio	descrizione della exception 
	 */
	public StampeException(String messaggio) {
		// Only the message is kept. Callers fold the cause in as text.
		super(messaggio);
	}
}
