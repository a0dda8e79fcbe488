/*
 * Checked exception with no fields, separate from java.util.concurrent.TimeoutException.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class TimeoutException extends Exception {}
