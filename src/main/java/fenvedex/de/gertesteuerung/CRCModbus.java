/*
 * Computes the Modbus CRC-16 of a byte array bit by bit, starting from 0xFFFF with the reflected
 * polynomial 0xA001; an empty array returns 0xFFFF.
 */
package fenvedex.de.gertesteuerung;

public class CRCModbus {
    public static int crcModbus(byte[] data) {
        int crc = 0xFFFF;
        for (byte datum : data) {
            // Masking with 0xFF stops sign extension, so byte -1 mixes in 0xFF.
            crc ^= (datum & 0xFF);
            for (int i = 8; i != 0; i--) {
                if ((crc & 0x0001) != 0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }

        return crc;
    }
}
