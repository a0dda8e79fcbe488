/*
 * Acknowledges a temporary PIN request; the body is accepted unread, so only the type and frame
 * size inherited from Response carry information.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class TemporaryPinResponse extends Response {
    TemporaryPinResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) {

    }

}
