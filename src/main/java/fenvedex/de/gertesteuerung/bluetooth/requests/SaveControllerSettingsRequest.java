/*
 * Builds a 21-byte body that saves controller settings under code 5: the nine PIN bytes, then six
 * int settings each packed into two bytes.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class SaveControllerSettingsRequest extends Request {
    private Pair<String, String> pinPair;
    /**
     * Each of these six values is packed by serializeBody into a 16-bit big-endian field; only the
     * int's low 16 bits are sent.
     */
    private int controller_a_target_value;
    private int hysteresis_value;
    private int minAlarmSensor1;
    private int maxAlarmSensor1;
    private int minAlarmSensor2;
    private int maxAlarmSensor2;

    public SaveControllerSettingsRequest(Pair<String, String> pinPair, int controller_a_target_value, int hysteresis_value, int minAlarmSensor1, int maxAlarmSensor1, int minAlarmSensor2, int maxAlarmSensor2) {
        this.pinPair = pinPair;
        this.controller_a_target_value = controller_a_target_value;
        this.hysteresis_value = hysteresis_value;
        this.minAlarmSensor1 = minAlarmSensor1;
        this.maxAlarmSensor1 = maxAlarmSensor1;
        this.minAlarmSensor2 = minAlarmSensor2;
        this.maxAlarmSensor2 = maxAlarmSensor2;
    }

    @Override
    byte[] serializeBody() {
        // 9 PIN bytes + 6 values × 2 bytes = 21.
        byte[] body = new byte[21];

        // Same nine-byte PIN prefix as the other PIN-bearing requests: six chars of the first
        // string, three of the second, each cut to 8 bits, and shorter strings throw.
        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        // High byte first, the reverse of the little-endian length and checksum in
        // Request.serialize: 215 becomes 0x00 0xD7.
        body[9] = (byte) ((controller_a_target_value >> 8) & 0xFF);
        body[10] = (byte) (controller_a_target_value & 0xFF);

        // A negative value goes out in two's complement, so -5 becomes 0xFF 0xFB, and 70000 wraps
        // to its low 16 bits, 0x11 0x70.
        body[11] = (byte) ((hysteresis_value >> 8) & 0xFF);
        body[12] = (byte) ((hysteresis_value >> 0) & 0xFF);

        body[13] = (byte) ((minAlarmSensor1 >> 8) & 0xFF);
        body[14] = (byte) ((minAlarmSensor1 >> 0) & 0xFF);

        body[15] = (byte) ((maxAlarmSensor1 >> 8) & 0xFF);
        body[16] = (byte) ((maxAlarmSensor1 >> 0) & 0xFF);

        body[17] = (byte) ((minAlarmSensor2 >> 8) & 0xFF);
        body[18] = (byte) ((minAlarmSensor2 >> 0) & 0xFF);

        body[19] = (byte) ((maxAlarmSensor2 >> 8) & 0xFF);
        body[20] = (byte) ((maxAlarmSensor2 >> 0) & 0xFF);

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.SAVE_CONTROLLER_SETTINGS;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SAVE_CONTROLLER_SETTINGS;
    }
}
