/*
 * Checked exception that wraps an ErrorResponse object, so a catch block can read it back through
 * getErrorResponse.
 */
package fenvedex.de.gertesteuerung.exceptions;

import fenvedex.de.gertesteuerung.bluetooth.responses.ErrorResponse;

public class ErrorResponseException extends Exception {
	private ErrorResponse errorResponse;

	public ErrorResponseException(ErrorResponse errorResponse) {
		this.errorResponse = errorResponse;
	}

	public ErrorResponse getErrorResponse() {
		return errorResponse;
	}
}
