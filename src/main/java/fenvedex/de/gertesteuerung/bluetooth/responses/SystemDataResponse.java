/*
 * Decodes the system-data reply: a one-byte Modbus address at offset 0, a MAC read as 12 ASCII
 * characters from offsets 1–12, and the Bluetooth name read starting at offset 13.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class SystemDataResponse extends Response {
    private short modbusAddress;
    private String mac;
    private String bluetoothName;

    SystemDataResponse(ResponseType type, byte[] body) throws ParseException{
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) throws ParseException {
        modbusAddress = Util.toUInt8(body, 0);
        mac = Util.toASCII(body, 1, 12);
        // Every NUL is removed, embedded ones as well as trailing padding.
        bluetoothName = Util.toASCII(body, 13).replace("\0", ""); // Strip NUL padding
    }

    public short getModbusAddress() {
        return modbusAddress;
    }

    public String getMac() {
        return mac;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
