/*
 * Requests status and faults with an empty body; the STATUS_FAULTS request and response types
 * alone identify the message.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class StatusFaultsRequest extends Request {

    @Override
    public RequestType getType() {
        return RequestType.STATUS_FAULTS;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.STATUS_FAULTS;
    }
}
