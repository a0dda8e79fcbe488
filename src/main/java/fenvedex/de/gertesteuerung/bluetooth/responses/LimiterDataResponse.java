/*
 * Decodes a limiter status reply into trigger and resettable flags, target, actual and pre-alarm
 * values, and a temperature unit. It also derives a 0/1/2 status from an error byte and a 32-bit
 * fault word. parseBody sets every field once, and the getters return them, with
 * getPreAlarmLimiter and getTemperatureUnit widening the stored short to int.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class LimiterDataResponse extends Response {
    private boolean hasTriggered;
    private boolean resettable;
    private short targetValue;
    private short actualValue;
    private short preAlarmValue;
    private short temperatureUnit;
    private int device_status;

    LimiterDataResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        // Layout: two flag bytes at 0 and 1, four 16-bit values at 2 to 9, the error byte at 10
        // and the fault word at 11 to 14.
        hasTriggered = Util.toBoolean(responseBody, 0);
        resettable = Util.toBoolean(responseBody, 1);
        targetValue = Util.toInt16(responseBody, 2);
        actualValue = Util.toInt16(responseBody, 4);
        preAlarmValue = Util.toInt16(responseBody, 6);
        temperatureUnit = Util.toInt16(responseBody, 8);
        boolean error = Util.toBoolean(responseBody, 10);
        long faultBits = Util.toUInt32(responseBody, 11);
        if (error) {
            device_status = 1;
        } else {
            device_status = 0;
        }
        // Example: faultBits 0x80000000 has bit 31 set, so status is 2 even when the error byte is
        // false.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                device_status = 2;
            }
        }
    }

    public boolean hasTriggered() { return hasTriggered; }

    public boolean isResettable() { return resettable; }

    public short getTargetValue() { return targetValue;}

    public short getActualValue() { return actualValue;}

    public int getDeviceStatus() { return device_status;}

    public int getPreAlarmLimiter() { return  preAlarmValue; }

    public int getTemperatureUnit() {return temperatureUnit;}
}
