package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.exceptions.ParseException;

/**
 * This type of Response is used if an unknown/unparseable Response is received
 */

public class DefaultResponse extends Response {
    DefaultResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) throws ParseException {
        // Every body is rejected here, so building a DefaultResponse always ends in a
        // ParseException from the constructor.
        throw new ParseException("Unknown response type.");
    }
}
