/*
 * Frames every request: each subclass supplies its body, type code and expected response type, and
 * serialize() puts a five-byte header with the type code, the body length and a checksum from
 * CRCModbus.crcModbus in front of the body.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.CRCModbus;
import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public abstract class Request {

    abstract byte[] serializeBody();
    public abstract RequestType getType();
    public abstract ResponseType getResponseType();

    public byte[] serialize() {
        byte[] body = serializeBody();
        // The checksum covers the body alone, not the header.
        int check_sum = calculateCheckSum(body);

        // Layout is type, length low, length high, checksum low, checksum high, then the body; a
        // 9-byte body yields a 14-byte frame with length bytes 0x09 0x00.
        byte[] data = new byte[body.length + 5];
        data[0] = getType().getType();
        // Länge
        data[1] = (byte) (body.length & 0xFF);
        data[2] = (byte) ((body.length >> 8) & 0xFF);
        // Prüfsumme
        data[3] = (byte) (check_sum & 0xFF);
        data[4] = (byte) ((check_sum >> 8) & 0xFF);
        // Daten
        System.arraycopy(body, 0, data, 5, body.length);
        return data;
    }

    private static int calculateCheckSum(byte[] buffer) {
        return CRCModbus.crcModbus(buffer);
    }
}
