/*
 * Lists the reply types and the wire byte that identifies each one. lookup resolves an incoming
 * byte through a map built once when the enum initializes. The declaration order does not follow
 * the byte values.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import java.util.HashMap;
import java.util.Map;

public enum ResponseType {
    TYPE_AND_VERSION((byte) 0x00),
    TEMPORARY_PIN((byte) 0x01),
    LIMITER_RESET((byte) 0x02),
    LIMITER_DATA((byte) 0x03),
    CONTROLLER_DATA((byte) 0x04),
    SAVE_CONTROLLER_SETTINGS((byte) 0x05),
    SYSTEM_DATA((byte) 0x06),
    SAVE_SYSTEM_DATA((byte) 0x07),
    STATUS_FAULTS((byte) 0x08),
    CURRENT_DATA((byte) 0x09),
    SENSOR_DATA((byte) 0x0A),
    SAVE_SENSOR_DATA((byte) 0x0B),
    JUMP_TO_BOOTLOADER((byte) 0x0C),
    SAVE_LIMITER_SETTINGS((byte) 0x15),
    ALL_DATA((byte) 0x12),
    SAVE_ALL_DATA((byte) 0x13),
    OVERVIEW((byte) 0x14),
    CHANGE_DEVICE_PINCODE((byte) 0x0D),
    ALL_STATUS_DATA((byte) 0x16),
    GET_REMOTE_MAINTENANCE((byte) 0x10),
    SET_REMOTE_MAINTENANCE((byte) 0x11),
    FACTORY_RESET((byte) 0x17),
    MODBUS_READ((byte) 0x0E),
    MODBUS_WRITE((byte) 0x0F),
    MODBUS_WRITE_COILS((byte) 0x18),

    ;

    private byte type;

    ResponseType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    private static Map<Byte, ResponseType> lookupTable = new HashMap<>();
    static {
        // A byte used by two constants would silently keep only the later one; the values declared
        // here are all distinct.
        for(ResponseType type : ResponseType.values()) lookupTable.put(type.getType(), type);
    }

    /**
     * Returns null for a byte that no constant uses, e.g. 0x19; parse strips the error bit before
     * calling this.
     */
    public static ResponseType lookup(byte type) {
        return lookupTable.get(type);
    }
}
