/*
 * Builds a 13-byte coil-write body, code 24: the nine PIN bytes followed by exactly four coil
 * bytes taken from the start of the given array.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;
import fenvedex.de.tools.Pair;

public class ModbusWriteCoilsRequest extends Request {
    private Pair<String, String> pinPair;
    private byte[] modbus_coil_registers;

    public ModbusWriteCoilsRequest(Pair<String, String> pinPair, byte[] modbus_coil_registers) {
        this.pinPair = pinPair;
        this.modbus_coil_registers = modbus_coil_registers;
    }

    @Override
    byte[] serializeBody() {
        // 9 PIN bytes + 4 coil bytes = 13.
        byte[] body = new byte[13];

        for (int i = 0; i < 6; i++)
            body[0 + i] = (byte) pinPair.getFirst().charAt(i);

        for (int i = 0; i < 3; i++)
            body[6 + i] = (byte) pinPair.getSecond().charAt(i);

        // The array must have at least four entries or this throws ArrayIndexOutOfBoundsException;
        // entries beyond the fourth are not sent.
        body[9] = modbus_coil_registers[0];
        body[10] = modbus_coil_registers[1];
        body[11] = modbus_coil_registers[2];
        body[12] = modbus_coil_registers[3];

        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODBUS_WRITE_COILS;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.MODBUS_WRITE_COILS;
    }
}
