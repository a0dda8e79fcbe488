/*
 * Handles the reply to the reboot command: the body is not read, and parsing only calls the
 * activity's static device-PIN confirmation.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

/**
 * Response for the reboot command
 */

public class RebootResponse extends Response {
    RebootResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        BCSAppCompatActivity.confirmDevicePin();
    }
}
