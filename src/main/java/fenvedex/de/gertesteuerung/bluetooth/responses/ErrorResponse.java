/*
 * Wraps a device error reply: parseBody keeps the first body byte as an error code, and
 * getDescription and toString turn that code into text.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.exceptions.ParseException;

/**
 * This type of Response is used to signal any errors
 */

public class ErrorResponse extends Response {
    private byte error;

    ErrorResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        // Only byte 0 is read; an empty body makes this index throw
        // ArrayIndexOutOfBoundsException.
        error = responseBody[0];
    }

    public byte getError() {
        return error;
    }

    public String getDescription() {
        // Codes 0, 1 and 2 have texts. Any other byte gives Unknown, including the negative values
        // that bytes above 0x7F become.
        switch (error) {
            case 0x00:
                return "Checksum mismatch";
            case 0x01:
                return "Malformed request body";
            case 0x02:
                return "Wrong pin(s)";
            default:
                return "Unknown";
        }
    }

    @Override
    public String toString() {
        return "Error response of type " + this.getType() + ": " + this.getDescription() + " (" + this.getError() + ")";
    }
}
