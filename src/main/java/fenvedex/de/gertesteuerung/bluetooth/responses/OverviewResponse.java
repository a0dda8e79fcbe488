/*
 * Decodes a combined summary reply in one pass. It reads both sensor readings with their min and
 * max alarms, the controller target and mode, the limiter target, trigger state and current value,
 * the heater state and the temperature unit. As in the other data replies, an error byte and a
 * 32-bit fault word are reduced to a 0/1/2 status. parseBody fills every field, and the getters
 * only return the stored values.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class OverviewResponse extends Response {
    private short minAlarm_SENSOR_1;
    private short current_SENSOR_1;
    private short maxAlarm_SENSOR_1;
    private short controllerTarget;
    private short minAlarm_SENSOR_2;
    private short current_SENSOR_2;
    private short maxAlarm_SENSOR_2;
    private short limiterTarget;
    private short sensor_count;
    private short controllerMode;
    private boolean hasTriggered;
    private short limiter_current;
    private boolean heaterEnabled;
    /**
     * 0 or 1 from the error byte, and 2 whenever any fault bit is set.
     */
    private int device_status;
    private short temperatureUnit;

    OverviewResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        // The body order differs from the field order: target at 0, min alarms at 2 and 4, current
        // readings at 6 and 8, max alarms at 10 and 12, and the limiter target at 14.
        controllerTarget = Util.toInt16(responseBody, 0);
        minAlarm_SENSOR_1 = Util.toInt16(responseBody, 2);
        minAlarm_SENSOR_2 = Util.toInt16(responseBody, 4);
        current_SENSOR_1 = Util.toInt16(responseBody, 6);
        current_SENSOR_2 = Util.toInt16(responseBody, 8);
        maxAlarm_SENSOR_1 = Util.toInt16(responseBody, 10);
        maxAlarm_SENSOR_2 = Util.toInt16(responseBody, 12);
        limiterTarget = Util.toInt16(responseBody, 14);
        // Sensor count and mode are single bytes at 16 and 17. They are read with toInt8 and
        // widened to short, unlike the toUInt8 reads in the other replies.
        sensor_count = (short) Util.toInt8(responseBody, 16);
        controllerMode = (short) Util.toInt8(responseBody, 17);
        hasTriggered = Util.toBoolean(responseBody, 18);
        // The limiter current follows the trigger byte at 19 to 20, which puts the heater byte at
        // 21 and the unit at 22 to 23.
        limiter_current = Util.toInt16(responseBody, 19);
        heaterEnabled = Util.toBoolean(responseBody, 21);
        temperatureUnit = Util.toInt16(responseBody, 22);
        boolean error = Util.toBoolean(responseBody, 24);
        // The fault word spans 25 to 28, the last bytes this parser reads.
        long faultBits = Util.toUInt32(responseBody, 25);
        if (error) {
            device_status = 1;
        } else {
            device_status = 0;
        }
        // Any set bit in the low 32 makes status 2. For example, faultBits 0x00000010 with error
        // false gives 2, while faultBits 0 with error true gives 1.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                device_status = 2;
            }
        }
    }

    public short getMinAlarm_SENSOR_1() { return minAlarm_SENSOR_1; }
    public short getCurrent_SENSOR_1() { return current_SENSOR_1; }
    public short getMaxAlarm_SENSOR_1() { return maxAlarm_SENSOR_1; }
    public short getControllerTarget() { return controllerTarget; }
    public short getMinAlarm_SENSOR_2() { return minAlarm_SENSOR_2; }
    public short getCurrent_SENSOR_2() { return current_SENSOR_2; }
    public short getMaxAlarm_SENSOR_2() { return maxAlarm_SENSOR_2; }
    public short getLimiterTarget() { return limiterTarget; }
    public short getSensor_count() { return sensor_count; }
    public short getControllerMode() { return controllerMode; }
    public boolean getHasTriggered() { return hasTriggered; }
    public short getLimiter_current() { return limiter_current; }
    public boolean isHeaterEnabled() { return heaterEnabled; }
    public int getDeviceStatus() { return device_status; }
    public int getTemperatureUnit() {return temperatureUnit;}
}
