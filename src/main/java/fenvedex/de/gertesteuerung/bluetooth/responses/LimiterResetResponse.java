/*
 * Handles the limiter-reset reply: parsing calls the activity's static device-PIN confirmation and
 * keeps byte 0 as the success flag that wasReset returns.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class LimiterResetResponse extends Response {
    private boolean success;

    LimiterResetResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        // The confirmation runs before byte 0 is read, whatever that byte says.
        BCSAppCompatActivity.confirmDevicePin();
        success = Util.toBoolean(responseBody, 0);
    }

    public boolean wasReset() { return success; }
}
