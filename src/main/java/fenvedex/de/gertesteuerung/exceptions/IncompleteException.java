/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class IncompleteException extends Exception {}
