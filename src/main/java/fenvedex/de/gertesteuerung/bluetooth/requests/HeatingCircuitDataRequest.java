/*
 * Asks for current data, code 9, with an empty body, and expects ResponseType.CURRENT_DATA in
 * reply.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class HeatingCircuitDataRequest extends Request {
    @Override
    public RequestType getType() {
        return RequestType.CURRENT_DATA;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.CURRENT_DATA;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }
}
