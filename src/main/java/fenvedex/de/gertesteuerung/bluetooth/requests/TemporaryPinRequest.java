/*
 * Requests a temporary PIN with an empty body; the TEMPORARY_PIN request and response types alone
 * identify the message.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class TemporaryPinRequest extends Request {

    @Override
    public RequestType getType() {
        return RequestType.TEMPORARY_PIN;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.TEMPORARY_PIN;
    }
}
