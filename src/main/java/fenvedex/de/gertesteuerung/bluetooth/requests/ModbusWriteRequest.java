/*
 * Builds a variable-length register-write body, code 15: the nine PIN bytes followed by every byte
 * of modbus_registers in order.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class ModbusWriteRequest extends Request {
    private Pair<String, String> pinPair;
    private byte[] modbus_registers;

    public ModbusWriteRequest(Pair<String, String> pinPair, byte[] modbus_registers) {
        this.pinPair = pinPair;
        this.modbus_registers = modbus_registers;
    }

    @Override
    byte[] serializeBody() {
        // A 4-byte array gives a 13-byte body; an empty array gives just the 9 PIN bytes.
        byte[] body = new byte[9 + modbus_registers.length];

        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        // Offset by 9 so register byte 0 lands directly after the PIN.
        for (int i = 9; i < 9 + modbus_registers.length; i++)
            body[i] = modbus_registers[i - 9];

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODBUS_WRITE;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.MODBUS_WRITE;
    }
}
