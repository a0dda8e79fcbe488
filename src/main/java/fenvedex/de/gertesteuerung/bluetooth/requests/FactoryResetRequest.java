/*
 * Builds a 15-byte factory-reset body, code 23, from twelve characters of the pair's first string
 * followed by three characters of its second.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class FactoryResetRequest extends Request {
    private Pair<String, String> pinPair;

    public FactoryResetRequest(Pair<String, String> pinPair) {
        this.pinPair = pinPair;
    }

    @Override
    byte[] serializeBody() {
        byte[] body = new byte[15];

        // The first string must hold at least 12 characters here, not 6 as in the other
        // PIN-bearing requests, or charAt throws.
        for (int i = 0; i < 12; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[12 + i] = (byte) pinPair.getSecond().charAt(i);

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.FACTORY_RESET;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.FACTORY_RESET;
    }
}
