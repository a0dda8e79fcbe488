/*
 * Handles the factory-reset reply: the body is not read, and parsing only calls the activity's
 * static device-MAC confirmation rather than the PIN one.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class FactoryResetResponse extends Response {
    FactoryResetResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        BCSAppCompatActivity.confirmDeviceMac();

    }
}
