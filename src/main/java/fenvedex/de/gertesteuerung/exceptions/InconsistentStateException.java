/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class InconsistentStateException extends Exception {
	public InconsistentStateException(String message) {
		super(message);
	}
}
