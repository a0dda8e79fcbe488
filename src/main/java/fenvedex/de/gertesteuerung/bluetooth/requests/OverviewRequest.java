/*
 * Asks for an overview, code 20, with an empty body, so only the five-byte header goes out.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class OverviewRequest extends Request {
    @Override
    public RequestType getType() {
        return RequestType.OVERVIEW;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.OVERVIEW;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }
}
