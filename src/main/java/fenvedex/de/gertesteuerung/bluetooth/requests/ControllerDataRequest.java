/*
 * Asks for controller data, code 4, and expects ResponseType.CONTROLLER_DATA back.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class ControllerDataRequest extends Request {
    @Override
    public RequestType getType() {
        return RequestType.CONTROLLER_DATA;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.CONTROLLER_DATA;
    }

    @Override
    byte[] serializeBody() {
        // An empty body makes serialize() emit just the five header bytes with a length of zero.
        return new byte[0];
    }
}
