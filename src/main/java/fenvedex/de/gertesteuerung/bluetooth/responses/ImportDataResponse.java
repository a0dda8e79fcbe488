/*
 * Decodes a full configuration and state snapshot from one reply, all at fixed offsets. It covers
 * setpoints, alarm thresholds, limiter state, live readings, Modbus address, MAC text and
 * Bluetooth name. After reading the raw values, parseBody derives three more: a remote-maintenance
 * flag from bit 1 of the status word, a 0/1/2 device status, and an array of Fault entries with
 * one entry per set bit of the fault word. The getters only return what parseBody stored.
 * getFaultBits also hands out the raw word, so callers can test single bits themselves.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Fault;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

import java.util.ArrayList;
import java.util.List;

public class ImportDataResponse extends Response {
    private short controllerTarget;
    private short sensorCount;
    private short controllerMode;
    private short standstillMonitoringTime;
    private short standstillTestTime;
    private short standstillMinAlarm;
    private short alarmEnrollmentTime;
    private short hysteresis;
    private short minAlarm_SENSOR_1;
    private short minAlarm_SENSOR_2;
    private short minAlarm_LOAD_CURRENT;
    private short preAlarm_SENSOR_1;
    private short preAlarm_SENSOR_2;
    private short preAlarm_LOAD_CURRENT;
    private short preAlarm_DIFFERENTIAL_CURRENT;
    private short maxAlarm_SENSOR_1;
    private short maxAlarm_SENSOR_2;
    private short maxAlarm_LOAD_CURRENT;
    private short maxAlarm_DIFFERENTIAL_CURRENT;
    private String mac;
    /**
     * The 0 or 1 here follows heaterEnabled rather than an error byte; any fault bit makes it 2.
     */
    private int device_status;
    private short temperatureUnit;
    private boolean hasTriggered_limiter;
    private boolean resettable_limiter;
    private short targetValue_limiter;
    private short actualValue_limiter;
    private short controller1Actual;
    private short controller2Actual;
    /**
     * Raw 16-bit status word; bit 1 of it decides remoteMaintenance.
     */
    private int status;
    /**
     * Raw 32-bit value divided by ten.
     */
    private double loadCurrent;
    private int differentialCurrent;
    private boolean heaterEnabled;
    private int heaterVoltage;
    private short preAlarm_LIMITER_SENSOR;
    private boolean remoteMaintenance;
    private String bluetoothName;
    private short modbusAddress;
    /**
     * Faults in ascending bit order, built from the same word kept in fault_bits.
     */
    private Fault[] faults;
    private long fault_bits;

    ImportDataResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) throws ParseException {
        // Offsets 0 to 39 hold a 16-bit target, two single bytes at 2 and 3, then 16-bit values
        // every two bytes. preAlarm_LIMITER_SENSOR sits at 28, between the pre-alarm and max-alarm
        // groups, unlike the field order above.
        controllerTarget = Util.toInt16(responseBody, 0);
        sensorCount = Util.toUInt8(responseBody, 2);
        controllerMode = Util.toUInt8(responseBody, 3);
        standstillMonitoringTime = Util.toInt16(responseBody, 4);
        standstillTestTime = Util.toInt16(responseBody, 6);
        standstillMinAlarm = Util.toInt16(responseBody, 8);
        alarmEnrollmentTime = Util.toInt16(responseBody, 10);
        hysteresis = Util.toInt16(responseBody, 12);
        minAlarm_SENSOR_1 = Util.toInt16(responseBody, 14);
        minAlarm_SENSOR_2 = Util.toInt16(responseBody, 16);
        minAlarm_LOAD_CURRENT = Util.toInt16(responseBody, 18);
        preAlarm_SENSOR_1 = Util.toInt16(responseBody, 20);
        preAlarm_SENSOR_2 = Util.toInt16(responseBody, 22);
        preAlarm_LOAD_CURRENT = Util.toInt16(responseBody, 24);
        preAlarm_DIFFERENTIAL_CURRENT = Util.toInt16(responseBody, 26);
        preAlarm_LIMITER_SENSOR = Util.toInt16(responseBody, 28);
        maxAlarm_SENSOR_1 = Util.toInt16(responseBody, 30);
        maxAlarm_SENSOR_2 = Util.toInt16(responseBody, 32);
        maxAlarm_LOAD_CURRENT = Util.toInt16(responseBody, 34);
        maxAlarm_DIFFERENTIAL_CURRENT = Util.toInt16(responseBody, 36);
        temperatureUnit = Util.toInt16(responseBody, 38);
        heaterEnabled = Util.toBoolean(responseBody, 40);
        // The fault word directly follows the single heater byte, at 41 to 44, so all later 16-bit
        // values fall on odd offsets.
        long faultBits = Util.toUInt32(responseBody, 41);
        hasTriggered_limiter = Util.toBoolean(responseBody, 45);
        resettable_limiter = Util.toBoolean(responseBody, 46);
        targetValue_limiter = Util.toInt16(responseBody, 47);
        actualValue_limiter = Util.toInt16(responseBody, 49);
        controller1Actual = Util.toInt16(responseBody, 51);
        controller2Actual = Util.toInt16(responseBody, 53);
        status = Util.toUInt16(responseBody, 55);
        differentialCurrent = Util.toUInt16(responseBody, 57);
        // Example: raw 253 read at 59 to 62 gives 25.3.
        loadCurrent = (double) Util.toUInt32(responseBody, 59) / 10;
        heaterVoltage = Util.toUInt16(responseBody, 63);
        modbusAddress = Util.toUInt8(responseBody, 65);
        // Twelve bytes at 66 to 77 become the MAC text, and the name starts right after them, at
        // 78.
        mac = Util.toASCII(responseBody, 66, 12);
        bluetoothName = Util.toASCII(responseBody, 78);
        // Removes every NUL character from the name, wherever it occurs, so a zero-filled tail
        // does not show up in the text.
        bluetoothName = bluetoothName.replace("\0", "");

        // Shift binds tighter than &, so this is bit 1 of status. Status 6 (binary 110) gives 1
        // and sets remoteMaintenance true; status 5 (binary 101) gives 0 and sets it false.
        int storedMaintState=this.status>>1 & 1;
        if (storedMaintState==1){
            remoteMaintenance=true;
        }
        if (storedMaintState==0){
            remoteMaintenance=false;
        }
        // Unlike the other data replies, the base status comes from heaterEnabled: 1 when the
        // heater is on and 0 when it is off.
        if (heaterEnabled) {
            device_status = 1;
        } else {
            device_status = 0;
        }
        // Any set bit among the low 32 forces status 2, whatever the heater state.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                device_status = 2;
            }
        }

        // Kept so getFaultBits returns the word exactly as read at offset 41.
        fault_bits = faultBits;

        List<Fault> faultList = new ArrayList<Fault>();
        // Each set bit i becomes Fault.lookup(i). For example, faultBits 0x00000005 yields two
        // entries, for bits 0 and 2, in that order.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                faultList.add(Fault.lookup((byte) i));
                device_status = 2;
            }
        }

        // With no bits set the list is empty, so faults becomes a zero-length array rather than
        // null.
        faults = faultList.toArray(new Fault[faultList.size()]);
    }

    public short getControllerTarget() {
        return controllerTarget;
    }

    public short getSensorCount() {
        return sensorCount;
    }

    public short getControllerMode() {
        return controllerMode;
    }

    public short getStandstillMonitoringTime() {
        return standstillMonitoringTime;
    }

    public short getStandstillTestTime() {
        return standstillTestTime;
    }

    public short getStandstillMinAlarm() {
        return standstillMinAlarm;
    }

    public short getAlarmEnrollmentTime() {
        return alarmEnrollmentTime;
    }

    public short getHysteresis() {
        return hysteresis;
    }

    public short getMinAlarm_SENSOR_1() {
        return minAlarm_SENSOR_1;
    }

    public short getMinAlarm_SENSOR_2() {
        return minAlarm_SENSOR_2;
    }

    public short getMinAlarm_LOAD_CURRENT() {
        return minAlarm_LOAD_CURRENT;
    }

    public short getPreAlarm_SENSOR_1() {
        return preAlarm_SENSOR_1;
    }

    public short getPreAlarm_SENSOR_2() {
        return preAlarm_SENSOR_2;
    }

    public short getPreAlarm_LOAD_CURRENT() {
        return preAlarm_LOAD_CURRENT;
    }

    public short getPreAlarm_DIFFERENTIAL_CURRENT() {
        return preAlarm_DIFFERENTIAL_CURRENT;
    }
    public short getPreAlarm_LIMITER_SENSOR() {return preAlarm_LIMITER_SENSOR; }

    public short getMaxAlarm_SENSOR_1() {
        return maxAlarm_SENSOR_1;
    }

    public short getMaxAlarm_SENSOR_2() {
        return maxAlarm_SENSOR_2;
    }

    public short getMaxAlarm_LOAD_CURRENT() {
        return maxAlarm_LOAD_CURRENT;
    }

    public short getMaxAlarm_DIFFERENTIAL_CURRENT() {
        return maxAlarm_DIFFERENTIAL_CURRENT;
    }

    public String getMac() { return mac; }

    public int getDeviceStatus() {return device_status;}

    public short getTemperatureUnit() {return temperatureUnit;}

    public boolean hasTriggered() { return hasTriggered_limiter; }

    public boolean isResettable() { return resettable_limiter; }

    public short getTargetValue() { return targetValue_limiter;}

    public short getActualValue() { return actualValue_limiter;}

    public short getController1Actual() { return controller1Actual;}

    public short getController2Actual() { return controller2Actual;}

    public int getStatus() { return status;}

    public double getLoadCurrent() { return loadCurrent; }

    public int getDifferentialCurrent() { return differentialCurrent; }

    public boolean isHeaterEnabled() { return heaterEnabled; }

    public int getHeaterVoltage() { return heaterVoltage; }

    public boolean getRemoteMaintenance() {return remoteMaintenance;}

    public String getBluetoothName() {return bluetoothName; }

    public short getModbusAddress() {return modbusAddress; }

    /**
     * Returns the stored array itself, so any change a caller makes to it is seen by every later
     * caller.
     */
    public Fault[] getFaults() { return faults; }

    public long getFaultBits(){return this.fault_bits;}
}
