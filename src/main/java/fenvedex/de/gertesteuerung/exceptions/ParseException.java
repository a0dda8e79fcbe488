/*
 * Checked exception holding only a message; it is separate from java.text.ParseException.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
