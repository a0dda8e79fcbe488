/*
 * Builds the SAVE_LIMITER_SETTINGS request, which packs the nine PIN characters and one pre-alarm
 * limiter value into an 11-byte body.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class SaveLimiterSettingsRequest extends Request {

    private Pair<String, String> pinPair;
    private int preAlarmLimiterValue;

    public SaveLimiterSettingsRequest(Pair<String, String> pinPair, int preAlarmLimiterValue) {
        this.pinPair = pinPair;
        this.preAlarmLimiterValue = preAlarmLimiterValue;
    }


    @Override
    public RequestType getType() {
        return RequestType.SAVE_LIMITER_SETTINGS;
    }

    @Override
    byte[] serializeBody() {
        // Six and three PIN bytes, then the value as two bytes.
        byte[] retVal = new byte[6 + 3 + 2];

        int pos = 0;
        for (int i = 0; i < 6; i++, pos++) {
            // Each char is narrowed to its low byte; a first string shorter than six characters
            // throws here.
            retVal[pos] = (byte) pinPair.getFirst().charAt(i);
        }

        for (int i = 0; i < 3; i++, pos++) {
            retVal[pos] = (byte) pinPair.getSecond().charAt(i);
        }

        retVal[pos++] = (byte) ((preAlarmLimiterValue >> 8) & 0xFF);
        // Offsets 9 and 10, high byte first: 1000 = 0x03E8 gives 0x03 then 0xE8, and bits above
        // sixteen are dropped.
        retVal[pos++] = (byte) (preAlarmLimiterValue & 0xFF);

        return retVal;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SAVE_LIMITER_SETTINGS;
    }
}
