/*
 * Decodes the type-and-version reply: the device type from byte 0, a three-byte software version
 * from bytes 1–3 and a 16-bit hardware version from bytes 4–5. The values land in static fields,
 * so the static getters report whatever the most recently parsed reply held. Until one is parsed
 * they return null, null and 0.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.SemanticVersion;
import fenvedex.de.gertesteuerung.bluetooth.DeviceType;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class TypeAndVersionResponse extends Response {
    private static DeviceType deviceType;
    private static SemanticVersion sw_version;
    private static int hw_version;

    TypeAndVersionResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) throws ParseException {
        deviceType = DeviceType.lookup(body[0]);
        // A new three-byte array is built so that SemanticVersion.parse sees only the version
        // bytes.
        sw_version = SemanticVersion.parse(new byte[]{body[1], body[2], body[3]});
        hw_version = Util.toUInt16(body, 4);
    }

    public static DeviceType getDeviceType() {
        return deviceType;
    }

    public static SemanticVersion getSoftwareVersion() {
        return sw_version;
    }

    public static int getHardwareVersion() {
        return hw_version;
    }
}
