/*
 * Asks for limiter data, code 3; the body is empty, so serialize() sends only the type, a zero
 * length and the checksum of an empty array.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class LimiterDataRequest extends Request {
    @Override
    public RequestType getType() {
        return RequestType.LIMITER_DATA;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.LIMITER_DATA;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }
}
