/*
 * Handles the reply to a PIN change: the body is ignored, and parsing only calls the activity's
 * static device-PIN confirmation.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class ChangePinCodeResponse extends Response {
    ChangePinCodeResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        BCSAppCompatActivity.confirmDevicePin();

    }
}
