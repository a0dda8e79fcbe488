/*
 * Names the single-byte fault codes a device reports and turns them into display texts. The static
 * table, built once from values(), lets lookup turn a received byte into its constant. toString
 * replaces the constant names with readable messages. The codes run from 0x0 to 0x1E without gaps
 * or repeats, so every code in that range has exactly one constant.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import java.util.HashMap;
import java.util.Map;

public enum Fault {
    LIMITER_FAULT_DETECT((byte) 0x0),
    LIMITER_HAS_FALLEN((byte) 0x1),
    SENSOR_1_ABOVE_LIMITER_SETPOINT((byte) 0x2),
    MIN_ALARM_LOAD_CURRENT((byte) 0x3),
    MAX_ALARM_LOAD_CURRENT((byte) 0x4),
    MAX_ALARM_DIFFERENTIAL_CURRENT((byte) 0x5),
    SENSOR_1_MAX((byte) 0x6),
    SENSOR_2_MAX((byte) 0x7),
    SENSOR_2_ABOVE_LIMITER_SETPOINT((byte) 0x8),
    SENSOR_1_OVERRUN((byte) 0x9),
    SENSOR_2_OVERRUN((byte) 0xA),
    SENSOR_LIMITER_OVERRUN((byte) 0xB),
    TARGET_RESISTOR_OVERRUN((byte) 0xC),
    STUNNING_ERROR((byte) 0xD),
    SENSOR_1_ABOVE_LIMITER((byte) 0xE),
    SENSOR_2_ABOVE_LIMITER((byte) 0xF),
    RELAIS_TRAIC_MALFUNCTION((byte) 0x10),
    MIN_ALARM_SENSOR_1((byte) 0x11),
    MIN_ALARM_SENSOR_2((byte) 0x12),
    SPARE_SENSOR_ACTIVE((byte) 0x13),
    TEMP_FUSE_BURNED_INVERTED((byte) 0x14),
    COPROCESSOR_ERROR((byte) 0x15),
    INTERNAL_TEMP_1_REACHED((byte) 0x16),
    INTERNAL_TEMP_2_REACHED((byte) 0x17),
    TRANSISTORFEHLER_RELAIS((byte) 0x18),
    FEHLER_RELAIS((byte) 0x19),
    LIMITER_RELAIS_VOLTAGE_FAILURE((byte) 0x1A),
    SENSOR_1_UNDERRUN((byte) 0x1B),
    SENSOR_2_UNDERRUN((byte) 0x1C),
    SENSOR_LIMITER_UNDERRUN((byte) 0x1D),
    TARGET_RESISTOR_UNDERRUN((byte) 0x1E);

    /**
     * Filled at class load from values(); because every code is distinct, no entry overwrites
     * another.
     */
    private static Map<Byte, Fault> lookupTable = new HashMap<>();
    static {
        for (Fault fault : Fault.values()) {
            lookupTable.put(fault.getType(), fault);
        }
    }

    private byte type;

    Fault(byte type) {
        this.type = type;
    }

    public byte getType() {
        return this.type;
    }

    /**
     * Returns null for a byte with no constant, e.g. 0x1F or any negative byte, so callers must
     * handle null.
     */
    public static Fault lookup(byte id) {
        return lookupTable.get(id);
    }

    /**
     * Gives the message shown for a fault rather than the constant name; several hardware faults
     * share one text.
     */
    @Override
    public String toString() {
        switch (this) {
            case LIMITER_FAULT_DETECT:
                return "Limiter internal fault";
            case LIMITER_HAS_FALLEN:
                return "Limiter Tripped";
            case MIN_ALARM_LOAD_CURRENT:
                return "Min Alarm Load current";
            case MAX_ALARM_LOAD_CURRENT:
                return "Max Alarm Load current";
            case MAX_ALARM_DIFFERENTIAL_CURRENT:
                return "Max alarm leakage current";
            case SENSOR_1_MAX:
                return "Max Alarm Sensor 1";
            case SENSOR_2_MAX:
                return "Max Alarm Sensor 2";
            case SENSOR_1_ABOVE_LIMITER:
                return "Sensor 1 > Limiter Sensor";
            case SENSOR_2_ABOVE_LIMITER:
                // SENSOR_2_ABOVE_LIMITER is shown as a soft-limiter trip, not in the wording used
                // for sensor 1.
                return "Soft Limiter Tripped";
            case MIN_ALARM_SENSOR_1:
                return "Min Alarm Sensor 1";
            case MIN_ALARM_SENSOR_2:
                return "Min Alarm Sensor 2";
            case SPARE_SENSOR_ACTIVE:
                return "Spare Sensor Active";
            case INTERNAL_TEMP_1_REACHED:
                return "Internal power circuit hotspot 125°C";
            case INTERNAL_TEMP_2_REACHED:
                return "Internal power circuit hotspot 135°C";
            case SENSOR_1_OVERRUN:
                return "Sensor 1 fault high";
            case SENSOR_2_OVERRUN:
                return "Sensor 2 fault high";
            case SENSOR_LIMITER_OVERRUN:
                return "Sensor limiter fault high";
            case TARGET_RESISTOR_OVERRUN:
                return "Coding element fault high";
            case SENSOR_1_UNDERRUN:
                return "Sensor 1 fault low";
            case SENSOR_2_UNDERRUN:
                return "Sensor 2 fault low";
            case SENSOR_LIMITER_UNDERRUN:
                return "Sensor limiter fault low";
            case TARGET_RESISTOR_UNDERRUN:
                return "Coding element fault low";
            case SENSOR_1_ABOVE_LIMITER_SETPOINT:
                return "Alarm sensor 1 above limiter set point";
            case SENSOR_2_ABOVE_LIMITER_SETPOINT:
                return "Alarm sensor 2 above limiter set point ";
            // These seven codes all collapse to one generic text, so the text alone cannot tell
            // them apart.
            case STUNNING_ERROR:
            case RELAIS_TRAIC_MALFUNCTION:
            case TEMP_FUSE_BURNED_INVERTED:
            case COPROCESSOR_ERROR:
            case TRANSISTORFEHLER_RELAIS:
            case FEHLER_RELAIS:
            case LIMITER_RELAIS_VOLTAGE_FAILURE:
                return "Internal hardware fault";
            // Every constant has its own case above, so no current constant reaches this fallback
            // to the plain name.
            default:
                return super.toString();
        }
    }

}
