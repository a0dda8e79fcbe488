/*
 * Decodes the sensor-data reply: a two-sensor flag, the controller mode, a 16-bit temperature unit
 * code, a PIN-set flag and 32 fault bits, read from offsets 0, 1, 2, 4 and 5. The PIN flag and the
 * fault bits are folded into one device status code.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class SensorDataResponse extends Response {
    private boolean hasTwoSensors;
    private short controllerMode;
    private int device_status;
    private int temperatureUnit;

    SensorDataResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) {
        boolean givepin = false;

        hasTwoSensors = Util.toBoolean(body, 0);
        controllerMode = Util.toUInt8(body, 1);
        temperatureUnit = Util.toInt16(body, 2);

        givepin = Util.toBoolean(body, 4);        //pinSet
        long faultBits = Util.toUInt32(body, 5);    //fault_bits

        // Status is 1 when the PIN flag is set and 0 otherwise; the loop below overrides this.
        if (givepin) {
            device_status = 1;
        } else {
            device_status = 0;
        }

        // Any set fault bit forces status 2 whatever the PIN flag says; e.g. faultBits 0x4 gives
        // 2, and 0 leaves the PIN-based value.
        for (int i = 0; i < 32; i++) {
            if ((((faultBits >> i) & 0x1) == 1)) {
                device_status = 2;
            }
        }
    }

    public short getControllerMode() {
        return controllerMode;
    }

    public boolean hasTwoSensors() {
        return hasTwoSensors;
    }

    public int getDeviceStatus() {
        return device_status;
    }

    /**
     * Only unit code 1 counts as Fahrenheit; every other value, unknown ones included, reads as
     * not Fahrenheit.
     */
    public boolean isFahrenheit() {
        return (temperatureUnit == 1);
    }
}
