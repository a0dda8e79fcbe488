/*
 * Checked exception that keeps the byte type it was built with, readable through getType.
 */
package fenvedex.de.gertesteuerung.exceptions;

public class UnknownResponseTypeException extends Exception {
	private byte type;

	public UnknownResponseTypeException(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}
}
