/*
 * Builds the SAVE_SYSTEM_DATA request, whose body is nine PIN characters, one raw address byte and
 * the Bluetooth name. Its length therefore varies with the name.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class SaveSystemDataRequest extends Request {

    private Pair<String, String> pinPair;
    private byte modbusAddress;
    private String bluetoothName;

    public SaveSystemDataRequest(Pair<String, String> pinPair, byte modbusAddress, String bluetoothName) {
        this.pinPair = pinPair;
        this.modbusAddress = modbusAddress;
        this.bluetoothName = bluetoothName;
    }

    @Override
    byte[] serializeBody() {
        // One byte per char of the name: "Pump" gives 6+3+1+4 = 14 bytes and an empty name gives
        // 10. A null name throws NullPointerException here.
        byte[] retVal = new byte[6 + 3 + 1 + bluetoothName.length()];

        int pos = 0;
        for (int i = 0; i < 6; i++, pos++) {
            retVal[pos] = (byte) pinPair.getFirst().charAt(i);
        }

        for (int i = 0; i < 3; i++, pos++) {
            retVal[pos] = (byte) pinPair.getSecond().charAt(i);
        }

        // Copied unchanged to offset 9; since it is a Java byte, an address of 200 is passed as
        // (byte) 200, which is -56.
        retVal[pos++] = modbusAddress;

        // Each char is narrowed to its low byte, so only chars up to U+00FF arrive intact. No
        // length prefix or terminator is written, so the name simply runs to the end of the body.
        for (int i = 0; i < bluetoothName.length(); i++, pos++) {
            retVal[pos] = (byte) bluetoothName.charAt(i);
        }

        return retVal;
    }

    @Override
    public RequestType getType() {
        return RequestType.SAVE_SYSTEM_DATA;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SAVE_SYSTEM_DATA;
    }
}
