/*
 * Builds the body of a change-PIN request, sent under code 13: six characters from the pair's
 * first string, three from its second, then six characters of the new PIN, 15 bytes in all, which
 * Request.serialize then frames.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class ChangePinCodeRequest extends Request {
    private Pair<String, String> pinPair;
    private String newPinCode;

    public ChangePinCodeRequest(Pair<String, String> pinPair, String newPinCode) {
        this.pinPair = pinPair;
        this.newPinCode = newPinCode;
    }

    @Override
    byte[] serializeBody() {
        // 6 + 3 + 6 = 15 bytes; each char is cast to byte and keeps only its low 8 bits, and any
        // string shorter than the highest index read here throws StringIndexOutOfBoundsException.
        byte[] body = new byte[15];

        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        // Characters of newPinCode past the sixth are not sent.
        body[9] = (byte) newPinCode.charAt(0);
        body[10] = (byte) newPinCode.charAt(1);
        body[11] = (byte) newPinCode.charAt(2);
        body[12] = (byte) newPinCode.charAt(3);
        body[13] = (byte) newPinCode.charAt(4);
        body[14] = (byte) newPinCode.charAt(5);

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.CHANGE_DEVICE_PINCODE;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.CHANGE_DEVICE_PINCODE;
    }
}
