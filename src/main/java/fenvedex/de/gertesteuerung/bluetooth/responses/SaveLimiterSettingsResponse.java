/*
 * Acknowledges saved limiter settings; the body goes unread, and constructing the object calls
 * BCSAppCompatActivity.confirmDevicePin as a side effect of parsing.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class SaveLimiterSettingsResponse extends Response {
    SaveLimiterSettingsResponse(ResponseType type, byte[] body) throws ParseException{
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) {
        BCSAppCompatActivity.confirmDevicePin();
    }
}
