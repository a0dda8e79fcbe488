/*
 * Asks for all data, code 18, with an empty body, so the framed request is the five header bytes
 * only.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class ImportDataRequest extends Request {
    @Override
    public RequestType getType() {
        return RequestType.ALL_DATA;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.ALL_DATA;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }
}
