/*
 * Checked exception with no message, cause or fields; callers identify it by type.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class ChecksumMismatchException extends Exception {}
