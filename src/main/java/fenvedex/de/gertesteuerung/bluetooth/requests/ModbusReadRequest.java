/*
 * Asks to read one Modbus address, code 14, sending the 16-bit address as a two-byte body.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class ModbusReadRequest extends Request {
    private char address;

    public ModbusReadRequest(char address) {
        this.address = address;
    }

    @Override
    byte[] serializeBody() {
        byte[] body = new byte[2];
        // Low byte first: address 0x1234 is sent as 0x34, then 0x12.
        body[0] = (byte) ((address >> 0) & 0xFF);
        body[1] = (byte) ((address >> 8) & 0xFF);
        return body;
    }

    @Override
    public RequestType getType() {
        return RequestType.MODBUS_READ;
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.MODBUS_READ;
    }
}
