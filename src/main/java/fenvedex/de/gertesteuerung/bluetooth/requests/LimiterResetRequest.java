/*
 * Sends a limiter reset, code 2, whose body carries only the nine PIN bytes.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class LimiterResetRequest extends Request {
    private Pair<String, String> pinPair;

    public LimiterResetRequest(Pair<String, String> pinPair) {
        this.pinPair = pinPair;
    }

    @Override
    byte[] serializeBody() {
        // Six characters of the first string, then three of the second; shorter strings throw, and
        // each char keeps only its low 8 bits.
        byte[] body = new byte[9];

        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.LIMITER_RESET;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.LIMITER_RESET;
    }
}
