/*
 * Builds the SAVE_SENSOR_DATA request: nine PIN characters, a flag byte, a one-byte sensor mode
 * and a two-byte temperature unit, packed into a 13-byte body.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class SaveSensorDataRequest extends Request {

    private Pair<String, String> pinPair;
    private boolean hasTwoLimiters;
    private short sensorMode;
    private int temperatureUnit;

    public SaveSensorDataRequest(Pair<String, String> pinPair, boolean hasTwoLimiters, short sensorMode, int temperatureUnit) {
        this.pinPair = pinPair;
        this.hasTwoLimiters = hasTwoLimiters;
        this.sensorMode = sensorMode;
        this.temperatureUnit = temperatureUnit;
    }


    @Override
    public RequestType getType() {
        return RequestType.SAVE_SENSOR_DATA;
    }

    @Override
    byte[] serializeBody() {
        // Nine PIN bytes, one flag byte, one mode byte and two unit bytes.
        byte[] retVal = new byte[6 + 3 + 4];

        int pos = 0;
        for (int i = 0; i < 6; i++, pos++) {
            retVal[pos] = (byte) pinPair.getFirst().charAt(i);
        }

        for (int i = 0; i < 3; i++, pos++) {
            retVal[pos] = (byte) pinPair.getSecond().charAt(i);
        }

        // Offset 9 holds 1 when hasTwoLimiters is true, otherwise 0.
        retVal[pos++] = (byte) ((hasTwoLimiters) ? 0x01 : 0x00);

        // Only the low byte of the short is sent, so 0x0105 would go out as 0x05.
        retVal[pos++] = (byte) (sensorMode & 0xFF);

        retVal[pos++] = (byte) ((temperatureUnit >> 8) & 0xFF);
        // Offsets 11 and 12, high byte first; pos ends at 13, the array length.
        retVal[pos++] = (byte) (temperatureUnit >> 0 & 0xFF);

        return retVal;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SAVE_SENSOR_DATA;
    }
}
