/*
 * Decodes framed packets received from the device into typed reply objects. A frame is a type
 * byte, a little-endian 16-bit body length, a little-endian 16-bit CRC over the body, then the
 * body. parse checks these in that order, copies the body out and passes it to the subclass chosen
 * by type. That subclass's constructor stores the type and frame size and then calls parseBody.
 * Type bytes with the high bit set mark error replies, which always become ErrorResponse;
 * toHexString renders bytes as text for the debug log.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import android.util.Log;

import fenvedex.de.gertesteuerung.CRCModbus;
import fenvedex.de.gertesteuerung.exceptions.ChecksumMismatchException;
import fenvedex.de.gertesteuerung.exceptions.IncompleteException;
import fenvedex.de.gertesteuerung.exceptions.MalformedResponseException;
import fenvedex.de.gertesteuerung.exceptions.ParseException;
import fenvedex.de.gertesteuerung.exceptions.UnknownResponseTypeException;

public abstract class Response {
    private static final String LOG_TAG = "RESPONSE";
    private ResponseType type;
    private int byteSize;

    Response(ResponseType type, byte[] body) throws ParseException {
        this.type = type;
        // Length of the whole frame: 5 header bytes plus the body, e.g. a 3-byte body gives 8.
        this.byteSize = body.length + 5;
        // parseBody runs inside this constructor, before the subclass's own field initializers, so
        // a subclass field declared with an initializer would overwrite what parseBody stored in
        // it.
        parseBody(body);
    }

    /**
     * Parses a raw response array into a response object.
     */
    public static Response parse(byte[] rawResponse) throws IncompleteException,
            UnknownResponseTypeException, MalformedResponseException, ParseException, ChecksumMismatchException {
        if(rawResponse.length < 5) throw new IncompleteException();  // A correct packet is always at least 5 bytes long, so it is impossible to check anything before reaching this point.
        //The fact that we can now use rawResponse[n] for all n in [0,4] without crashing is nice for readability.

        Log.d(LOG_TAG, "Parsing incoming packet: "+toHexString(rawResponse));

        // Masking with 0xFF turns the signed byte into 0..255 so the 0x80 comparison works; e.g.
        // 0x83 becomes 131, an error reply for type 0x03.
        int typeByte = rawResponse[0] & 0xFF;
        boolean isErrorResponse = typeByte >= 0x80;
        if (isErrorResponse){
            typeByte -= 0x80;
            Log.d(LOG_TAG, "It's an error response.");
        }

        ResponseType type = ResponseType.lookup((byte) typeByte);
        Log.d(LOG_TAG, "typebyte:"+typeByte);
        // The exception carries the raw first byte, error flag included, not the stripped value
        // that was looked up.
        if(type == null) throw new UnknownResponseTypeException(rawResponse[0]);
        Log.d(LOG_TAG, "Type: "+type);

        // Byte 1 is the low half and byte 2 the high half; e.g. 0x10 then 0x01 gives 272.
        int size = (rawResponse[1] & 0xFF) + ((rawResponse[2] & 0xFF) << 8);
        int checksum = (rawResponse[3] & 0xFF) + ((rawResponse[4] & 0xFF) << 8);
        // Checked before the completeness test, so a bad error header fails even while its body is
        // still arriving.
        if(isErrorResponse && size != 1) throw new MalformedResponseException("Malformed error response (the body does not contain exactly one byte identifying the error)");
        Log.d(LOG_TAG,"Size: "+size);

        // Bytes after 5 + size are not examined here; getByteSize on the result gives the length
        // of the frame that was consumed.
        if(rawResponse.length < 5 + size) throw new IncompleteException();  // We can only parse the body if we pass this point.
        Log.d(LOG_TAG,"Packet complete");

        byte[] body = new byte[size];
        System.arraycopy(rawResponse, 5, body, 0, size);

        Log.d(LOG_TAG, "Verifying checksum...");
        // The CRC covers only the body, so a corrupted header byte is not caught by this check.
        if (!verifyCheckSum(body, checksum)) {
            Log.d(LOG_TAG, "Checksum mismatch");
            throw new ChecksumMismatchException();
        }
        Log.d(LOG_TAG, "Checksum verified");

        // Error replies bypass the per-type switch, so the normal subclasses never see a one-byte
        // error body.
        if (isErrorResponse) return new ErrorResponse(type, body);

        // GET_ and SET_REMOTE_MAINTENANCE share one class, while ALL_STATUS_DATA has no case of
        // its own.
        switch(type) {
            case TYPE_AND_VERSION:
                return new TypeAndVersionResponse(type, body);
            case TEMPORARY_PIN:
                return new TemporaryPinResponse(type, body);
            case LIMITER_RESET:
                return new LimiterResetResponse(type, body);
            case LIMITER_DATA:
                return new LimiterDataResponse(type, body);
            case CONTROLLER_DATA:
                return new ControllerDataResponse(type, body);
            case SAVE_CONTROLLER_SETTINGS:
                return new SaveControllerSettingsResponse(type, body);
            case SYSTEM_DATA:
                return new SystemDataResponse(type, body);
            case SAVE_SYSTEM_DATA:
                return new SaveSystemDataResponse(type, body);
            case STATUS_FAULTS:
                return new StatusFaultsResponse(type, body);
            case CURRENT_DATA:
                return new HeatingCircuitDataResponse(type, body);
            case SENSOR_DATA:
                return new SensorDataResponse(type, body);
            case SAVE_SENSOR_DATA:
                return new SaveSensorDataResponse(type, body);
            case JUMP_TO_BOOTLOADER:
                return new RebootResponse(type, body);
            case SAVE_LIMITER_SETTINGS:
                return new SaveLimiterSettingsResponse(type, body);
            case ALL_DATA:
                return new ImportDataResponse(type, body);
            case SAVE_ALL_DATA:
                return new SaveImportSettingsResponse(type, body);
            case OVERVIEW:
                return new OverviewResponse(type, body);
            case CHANGE_DEVICE_PINCODE:
                return new ChangePinCodeResponse(type, body);
            case FACTORY_RESET:
                return new FactoryResetResponse(type, body);
            case MODBUS_READ:
                return new ModbusReadResponse(type, body);
            case MODBUS_WRITE:
                return new ModbusWriteResponse(type, body);
            case MODBUS_WRITE_COILS:
                return new ModbusWriteCoilsResponse(type, body);
            case GET_REMOTE_MAINTENANCE:
            case SET_REMOTE_MAINTENANCE:
                return new RemoteMaintenanceResponse(type, body);
            // Types without a case here become a DefaultResponse.
            default:
                return new DefaultResponse(type, body);
        }
    }

    private static boolean verifyCheckSum(byte[] body, int checksum) {
        // The int result is compared with the 16-bit value assembled from header bytes 3 and 4.
        return CRCModbus.crcModbus(body) == checksum;
    }

    public ResponseType getType() {
        return type;
    }

    public int getByteSize() {
        return byteSize;
    }

    /**
     * Receives only the body, with the header already stripped and the CRC checked; a
     * ParseException thrown here propagates out of the constructor and out of parse.
     */
    protected abstract void parseBody(byte[] body) throws ParseException;

    /**
     * Maps 0–9 to digit characters and 10–15 to 'A'–'F' (0x41 is 'A'); any other value gives '?'
     * (0x3F).
     */
    private static Character toHexNibble(int nibble){
        if(nibble >= 0 && nibble <= 9){
            return String.valueOf(nibble).charAt(0);
        }
        else if(nibble >= 0xA && nibble <= 0xF){
            return (char)(nibble - 0xA + 0x41);
        }
        else{
            return 0x3F;
        }
    }

    private static String byteToHexString(byte b){
        // Masking after the shift discards sign extension; e.g. (byte) 0xF3 gives nibbles 15 and
        // 3, so the text is "0xF3".
        return "0x" + toHexNibble((b >> 4) & 0xF) + toHexNibble(b & 0xF);
    }
    /**
     * Every byte is followed by a space, including the last one; an empty array yields an empty
     * string.
     */
    public static String toHexString(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes){
            sb.append(byteToHexString(b));
            sb.append(" ");
        }
        return sb.toString();
    }
}
