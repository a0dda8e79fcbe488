/*
 * Maps the device-type byte reported by a device to a known type; lookup returns null for any byte
 * with no constant, e.g. 0x42 gives Z1_RMB.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    Z1_RMB((byte) 0x42);

    private static Map<Byte, DeviceType> lookupTable = new HashMap<>();
    static {
        for (DeviceType deviceType : DeviceType.values()) {
            lookupTable.put(deviceType.getType(), deviceType);
        }
    }

    private byte type;

    DeviceType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return this.type;
    }

    public static DeviceType lookup(byte id) {
        return lookupTable.get(id);
    }
}
