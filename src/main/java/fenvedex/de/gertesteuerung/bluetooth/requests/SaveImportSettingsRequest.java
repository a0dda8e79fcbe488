/*
 * Builds the request that writes a whole set of controller settings in one message, under the
 * SAVE_ALL_DATA request and response types. The constructor only stores its twenty-three
 * arguments. serializeBody later packs them in a fixed order into a 50-byte body, behind nine PIN
 * characters. Each multi-byte value is written high byte first, and any bits above its width are
 * dropped, so values must already fit the device's ranges.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class SaveImportSettingsRequest extends Request {

    /**
     * The first string fills body offsets 0 to 5 and the second fills 6 to 8. Both are read by
     * index with no length check, so shorter strings throw StringIndexOutOfBoundsException and
     * extra characters are ignored.
     */
    private Pair<String, String> pinPair;
    private int controllerTarget;
    /**
     * Sent as a single byte, so only its low eight bits reach the device: 256 would arrive as 0.
     */
    private int sensorCount;
    private int controllerMode;
    private int standstillMonitoringTime;
    private int standstillTestTime;
    private int standstillMinAlarm;
    private int alarmEnrollmentTime;
    private int hysteresis;
    private int minAlarm_SENSOR_1;
    private int minAlarm_SENSOR_2;
    private int minAlarm_LOAD_CURRENT;
    private int preAlarm_SENSOR_1;
    private int preAlarm_SENSOR_2;
    private int preAlarm_LOAD_CURRENT;
    private int preAlarm_DIFFERENTIAL_CURRENT;
    private int preAlarm_LIMITER_SENSOR;
    private int maxAlarm_SENSOR_1;
    private int maxAlarm_SENSOR_2;
    private int maxAlarm_LOAD_CURRENT;
    private int maxAlarm_DIFFERENTIAL_CURRENT;
    private int temperatureUnit;
    /**
     * Sent as the last byte of the body: 1 for true, 0 for false.
     */
    private boolean remoteMaintenance;


    /**
     * Stores each argument as given, with no range checks; the pinPair reference itself is kept.
     */
    public SaveImportSettingsRequest(Pair<String, String> pinPair, int controllerTarget, int sensorCount,
                                     int controllerMode, int standstillMonitoringTime, int standstillTestTime,
                                     int standstillMinAlarm, int alarmEnrollmentTime, int hysteresis, int minAlarm_SENSOR_1,
                                     int minAlarm_SENSOR_2, int minAlarm_LOAD_CURRENT, int preAlarm_SENSOR_1, int preAlarm_SENSOR_2,
                                     int preAlarm_LOAD_CURRENT, int preAlarm_DIFFERENTIAL_CURRENT, int preAlarm_LIMITER_SENSOR,
                                     int maxAlarm_SENSOR_1, int maxAlarm_SENSOR_2, int maxAlarm_LOAD_CURRENT, int maxAlarm_DIFFERENTIAL_CURRENT,
                                     int temperatureUnit, boolean remoteMaintenance) {
        this.pinPair = pinPair;
        this.controllerTarget = controllerTarget;
        this.sensorCount = sensorCount;
        this.controllerMode = controllerMode;
        this.standstillMonitoringTime = standstillMonitoringTime;
        this.standstillTestTime = standstillTestTime;
        this.standstillMinAlarm = standstillMinAlarm;
        this.alarmEnrollmentTime = alarmEnrollmentTime;
        this.hysteresis = hysteresis;
        this.minAlarm_SENSOR_1 = minAlarm_SENSOR_1;
        this.minAlarm_SENSOR_2 = minAlarm_SENSOR_2;
        this.minAlarm_LOAD_CURRENT = minAlarm_LOAD_CURRENT;
        this.preAlarm_SENSOR_1 = preAlarm_SENSOR_1;
        this.preAlarm_SENSOR_2 = preAlarm_SENSOR_2;
        this.preAlarm_LOAD_CURRENT = preAlarm_LOAD_CURRENT;
        this.preAlarm_DIFFERENTIAL_CURRENT = preAlarm_DIFFERENTIAL_CURRENT;
        this.preAlarm_LIMITER_SENSOR = preAlarm_LIMITER_SENSOR;
        this.maxAlarm_SENSOR_1 = maxAlarm_SENSOR_1;
        this.maxAlarm_SENSOR_2 = maxAlarm_SENSOR_2;
        this.maxAlarm_LOAD_CURRENT = maxAlarm_LOAD_CURRENT;
        this.maxAlarm_DIFFERENTIAL_CURRENT = maxAlarm_DIFFERENTIAL_CURRENT;
        this.temperatureUnit = temperatureUnit;
        this.remoteMaintenance = remoteMaintenance;
    }


    @Override
    public RequestType getType() {
        // Uses the SAVE_ALL_DATA constant, the same name getResponseType pairs it with.
        return RequestType.SAVE_ALL_DATA;
    }

    @Override
    byte[] serializeBody() {
        // 6 and 3 PIN bytes, then 40 bytes of settings (nineteen two-byte values plus sensorCount
        // and controllerMode), then 1 flag byte, for 50 in total. Widening a field without raising
        // this sum makes a write run past the end and throw ArrayIndexOutOfBoundsException.
        byte[] retVal = new byte[6 + 3 + 40 + 1];

        // pos is the running write offset shared by every step below, so the order of the
        // statements is the byte layout.
        int pos = 0;
        for (int i = 0; i < 6; i++, pos++) {
            // The cast keeps only each char's low eight bits.
            retVal[pos] = (byte) pinPair.getFirst().charAt(i);
        }

        for (int i = 0; i < 3; i++, pos++) {
            retVal[pos] = (byte) pinPair.getSecond().charAt(i);
        }

        //controllerTarget
        retVal[pos++] = (byte) ((this.controllerTarget >> 8) & 0xFF);
        // The high byte is written before this low byte: 300 = 0x012C goes out as 0x01 then 0x2C
        // at offsets 9 and 10. Bits above sixteen are lost, so 70000 would arrive as 4464.
        retVal[pos++] = (byte) (this.controllerTarget & 0xFF);

        //sensorCount
        retVal[pos++] = (byte) (this.sensorCount & 0xFF);

        //controllerMode
        retVal[pos++] = (byte) (this.controllerMode & 0xFF);

        //standstillMonitoringTime
        retVal[pos++] = (byte) ((this.standstillMonitoringTime >> 8) & 0xFF);
        // Shifting by 0 changes nothing; this pair lands at offsets 13 and 14, after sensorCount
        // at 11 and controllerMode at 12.
        retVal[pos++] = (byte) (this.standstillMonitoringTime >> 0 & 0xFF);

        //standstillTestTime
        retVal[pos++] = (byte) ((this.standstillTestTime >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.standstillTestTime >> 0 & 0xFF);

        //standstillMinAlarm
        retVal[pos++] = (byte) ((this.standstillMinAlarm >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.standstillMinAlarm >> 0 & 0xFF);

        //alarmEnrollmentTime
        retVal[pos++] = (byte) ((this.alarmEnrollmentTime >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.alarmEnrollmentTime >> 0 & 0xFF);

        //hysteresis
        retVal[pos++] = (byte) ((this.hysteresis >> 8) & 0xFF);
        // A negative value goes out in two's complement: -1 becomes 0xFF 0xFF, the same bytes as
        // 65535.
        retVal[pos++] = (byte) (this.hysteresis >> 0 & 0xFF);

        //minAlarm_SENSOR_1
        retVal[pos++] = (byte) ((this.minAlarm_SENSOR_1 >> 8) & 0xFF);
        // The three minimum-alarm values occupy offsets 23 to 28.
        retVal[pos++] = (byte) (this.minAlarm_SENSOR_1 >> 0 & 0xFF);

        //minAlarm_SENSOR_2
        retVal[pos++] = (byte) ((this.minAlarm_SENSOR_2 >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.minAlarm_SENSOR_2 >> 0 & 0xFF);

        //minAlarm_LOAD_CURRENT
        retVal[pos++] = (byte) ((this.minAlarm_LOAD_CURRENT >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.minAlarm_LOAD_CURRENT >> 0 & 0xFF);

        //preAlarm_SENSOR_1
        retVal[pos++] = (byte) ((this.preAlarm_SENSOR_1 >> 8) & 0xFF);
        // The five pre-alarm values occupy offsets 29 to 38.
        retVal[pos++] = (byte) (this.preAlarm_SENSOR_1 >> 0 & 0xFF);

        //preAlarm_SENSOR_2
        retVal[pos++] = (byte) ((this.preAlarm_SENSOR_2 >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.preAlarm_SENSOR_2 >> 0 & 0xFF);

        //preAlarm_LOAD_CURRENT
        retVal[pos++] = (byte) ((this.preAlarm_LOAD_CURRENT >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.preAlarm_LOAD_CURRENT >> 0 & 0xFF);

        //preAlarm_DIFFERENTIAL_CURRENT
        retVal[pos++] = (byte) ((this.preAlarm_DIFFERENTIAL_CURRENT >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.preAlarm_DIFFERENTIAL_CURRENT >> 0 & 0xFF);

        //preAlarm_LIMITER_SENSOR
        retVal[pos++] = (byte) ((this.preAlarm_LIMITER_SENSOR >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.preAlarm_LIMITER_SENSOR >> 0 & 0xFF);

        //maxAlarm_SENSOR_1
        retVal[pos++] = (byte) ((this.maxAlarm_SENSOR_1 >> 8) & 0xFF);
        // The four maximum-alarm values occupy offsets 39 to 46.
        retVal[pos++] = (byte) (this.maxAlarm_SENSOR_1 >> 0 & 0xFF);

        //maxAlarm_SENSOR_2
        retVal[pos++] = (byte) ((this.maxAlarm_SENSOR_2 >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.maxAlarm_SENSOR_2 >> 0 & 0xFF);

        //maxAlarm_LOAD_CURRENT
        retVal[pos++] = (byte) ((this.maxAlarm_LOAD_CURRENT >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.maxAlarm_LOAD_CURRENT >> 0 & 0xFF);

        //maxAlarm_DIFFERENTIAL_CURRENT
        retVal[pos++] = (byte) ((this.maxAlarm_DIFFERENTIAL_CURRENT >> 8) & 0xFF);
        retVal[pos++] = (byte) (this.maxAlarm_DIFFERENTIAL_CURRENT >> 0 & 0xFF);

        //temperatureUnit
        retVal[pos++] = (byte) ((this.temperatureUnit >> 8) & 0xFF);
        // temperatureUnit takes offsets 47 and 48, which leaves offset 49 for the flag.
        retVal[pos++] = (byte) (this.temperatureUnit >> 0 & 0xFF);

        //remoteMaintenance
        retVal[pos++] = (byte) ((this.remoteMaintenance) ? 0x01 : 0x00);

        // pos now equals 50, the array length, so every byte was written exactly once.
        return retVal;

    }

    @Override
    public ResponseType getResponseType() {
        // Names the response expected for this request, the same constant name as getType.
        return ResponseType.SAVE_ALL_DATA;
    }

}
