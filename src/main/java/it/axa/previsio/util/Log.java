/*
 * A static logging hook whose log method has an empty body, so calls print nothing.
 */
package it.axa.previsio.util;

public class Log {

	public static void log(String toLog) {
	}

}
