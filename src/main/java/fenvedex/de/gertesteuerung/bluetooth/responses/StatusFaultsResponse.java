/*
 * Decodes the status/faults reply: a 16-bit status at offset 0, 32 fault bits at offset 2 and a
 * PIN-set flag at offset 6. Each set bit becomes a Fault through Fault.lookup with its bit index.
 * The PIN flag and the faults combine into a device status coded 0, 1 or 2, the same way
 * SensorDataResponse computes it.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Fault;
import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

import java.util.ArrayList;
import java.util.List;

public class StatusFaultsResponse extends Response {
    private int status;
    private Fault[] faults;
    private long fault_bits;
    private int device_status;

    StatusFaultsResponse(ResponseType type, byte[] body) throws ParseException{
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] body) {
        boolean givepin = false;

        status = Util.toUInt16(body, 0);        //status
        long faultBits = Util.toUInt32(body, 2);    //fault_bits

        givepin = Util.toBoolean(body,6);        //pinSet

        // Provisional status: 1 with the PIN flag set, 0 without; any fault below replaces it with
        // 2.
        if(givepin)
            device_status = 1;
        else
            device_status = 0;

        // The raw bits are kept alongside the decoded list.
        fault_bits = faultBits;

        List<Fault> faults = new ArrayList<Fault>();
        for(int i = 0; i < 32; i++) {
            if((((faultBits >> i) & 0x1) == 1)) {
                // The bit index is the Fault code; e.g. faultBits 0x9 yields the faults for 0 and
                // 3, in ascending order.
                faults.add(Fault.lookup((byte) i));
                device_status = 2;
            }
        }

        // With no bits set this is an empty array, not null.
        this.faults = faults.toArray(new Fault[faults.size()]);             //faults
    }

    public int getStatus() {
        return status;
    }

    public Fault[] getFaults() {
        return faults;
    }
    public long getFaultBits(){
        return fault_bits;
    }
    public int getDeviceStatus(){
        return device_status;
    }
}
