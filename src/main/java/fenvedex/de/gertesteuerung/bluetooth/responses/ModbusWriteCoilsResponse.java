/*
 * Handles the Modbus coil-write reply: parsing calls the activity's static device-PIN
 * confirmation, then reads byte 0 as the success flag that wasWritten returns.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class ModbusWriteCoilsResponse extends Response {
    private boolean success;

    ModbusWriteCoilsResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        BCSAppCompatActivity.confirmDevicePin();
        success = Util.toBoolean(responseBody, 0);
    }

    public boolean wasWritten() { return success; }
}
