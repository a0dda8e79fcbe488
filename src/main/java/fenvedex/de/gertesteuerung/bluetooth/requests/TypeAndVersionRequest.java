/*
 * Requests type and version with an empty body, so only the TYPE_AND_VERSION request type and its
 * matching response type identify the message.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class TypeAndVersionRequest extends Request {

    @Override
    public RequestType getType() {
        return RequestType.TYPE_AND_VERSION;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.TYPE_AND_VERSION;
    }
}
