/*
 * Sends code 12, which RequestType names JUMP_TO_BOOTLOADER, with a nine-byte body of six
 * characters from the pair's first string and three from its second.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class RebootRequest extends Request {
    private Pair<String, String> pinPair;

    public RebootRequest(Pair<String, String> pinPair) {
        this.pinPair = pinPair;
    }

    @Override
    byte[] serializeBody() {
        // The strings must be at least 6 and 3 characters long or charAt throws.
        byte[] body = new byte[9];

        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.JUMP_TO_BOOTLOADER;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.JUMP_TO_BOOTLOADER;
    }
}
