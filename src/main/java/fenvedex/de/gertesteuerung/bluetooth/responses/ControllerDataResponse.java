/*
 * Decodes a controller status reply from fixed byte offsets into a sensor count, two actual
 * values, target, hysteresis, min and max alarms and a temperature unit. It also reduces an error
 * byte and a 32-bit fault word to one status code. parseBody fills every field in one pass, and
 * the getters only return the stored values, so each field keeps its Java default until parsing
 * has run.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class ControllerDataResponse extends Response {
    private short sensorCount;
    private short controller1Actual;
    private short controller2Actual;
    private short controllerTarget;
    private short hysteresis;
    private short minAlarmSensor1;
    private short maxAlarmSensor1;
    private short minAlarmSensor2;
    private short maxAlarmSensor2;
    private short temperatureUnit;
    /**
     * 0 when the error byte is false and 1 when it is true. It becomes 2 whenever any of the low
     * 32 fault bits is set, which overrides the flag.
     */
    private int device_status;

    ControllerDataResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        // Layout: one byte at 0, then nine 16-bit values at the odd offsets 1 through 17, the
        // error byte at 19 and the four-byte fault word at 20 to 23.
        sensorCount = Util.toUInt8(responseBody, 0);
        controller1Actual = Util.toInt16(responseBody, 1);
        controller2Actual = Util.toInt16(responseBody, 3);
        controllerTarget = Util.toInt16(responseBody, 5);
        hysteresis = Util.toInt16(responseBody, 7);
        minAlarmSensor1 = Util.toInt16(responseBody, 9);
        maxAlarmSensor1 = Util.toInt16(responseBody, 11);
        minAlarmSensor2 = Util.toInt16(responseBody, 13);
        maxAlarmSensor2 = Util.toInt16(responseBody, 15);
        temperatureUnit = Util.toInt16(responseBody, 17);
        boolean error = Util.toBoolean(responseBody, 19);
        long faultBits = Util.toUInt32(responseBody, 20);
        if (error) {
            device_status = 1;
        } else {
            device_status = 0;
        }
        // Example: faultBits 0x00000004 has bit 2 set, so status becomes 2 even when error was
        // false. With faultBits 0 the flag-based value 0 or 1 stands.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                device_status = 2;
            }
        }
    }

     public short getSensorCount() { return sensorCount; }
     public short getController1Actual() { return controller1Actual;}
     public short getController2Actual() { return controller2Actual;}
     public short getControllerTarget() { return controllerTarget;}

    public short getHysteresis() { return hysteresis;}
    public short getMinAlarmSensor1() { return minAlarmSensor1;}
    public short getMaxAlarmSensor1() { return maxAlarmSensor1;}
    public short getMinAlarmSensor2() { return minAlarmSensor2;}
    public short getMaxAlarmSensor2() { return maxAlarmSensor2;}
    public int getDeviceStatus() { return device_status;}

    public int getTemperatureUnit() {return temperatureUnit;}
}
