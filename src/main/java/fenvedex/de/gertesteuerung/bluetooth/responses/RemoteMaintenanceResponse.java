/*
 * Wraps the reply to both getting and setting remote maintenance, reading a single unsigned byte
 * of the body as the remote-maintenance value.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class RemoteMaintenanceResponse extends Response {
    private int device_status;
    private short remoteMaintenance;

    RemoteMaintenanceResponse(ResponseType type, byte[] body) throws ParseException{
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) {
        // Only the first body byte is read; any further bytes are ignored.
        remoteMaintenance = Util.toUInt8(body, 0);
    }
    public short getRemoteMaintenance(){
        return remoteMaintenance;
    }
}
