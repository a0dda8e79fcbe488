/*
 * Checked exception that holds just the message given at construction.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class MalformedResponseException extends Exception {
	public MalformedResponseException(String message) {
		super(message);
	}
}
