/*
 * Decodes a Modbus read reply. A body longer than one byte carries a 16-bit value in bytes 1 and
 * 2, and their order is swapped in the array before decoding. getModbus returns that value.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class ModbusReadResponse extends Response {
    private boolean status;
    private short result;
    ModbusReadResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) throws ParseException {
        byte rStatus;
        rStatus = responseBody[0];
        if(responseBody.length > 1){
            status = true;
            // swap the two value bytes before decoding
            byte firstValueByte = responseBody[1];
            responseBody[1] = responseBody[2];
            responseBody[2] = firstValueByte;

            // Example: bytes 0x12, 0x34 at offsets 1 and 2 are decoded as if they had arrived as
            // 0x34, 0x12.
            result = Util.toInt16(responseBody, 1);
        }
        else{
            // With a body of one byte, result keeps its default 0.
            status = false;
        }
    }

    public short getModbus() {
        return result;
    }
}
