/*
 * Decodes a heating-circuit reply into two current values, a voltage and the heater state. Like
 * the other data replies, it reduces an error byte and a 32-bit fault word to a 0/1/2 status.
 * parseBody sets every field, and the getters only read them back.
 */
package fenvedex.de.gertesteuerung.bluetooth.responses;

import fenvedex.de.gertesteuerung.bluetooth.Util;
import fenvedex.de.gertesteuerung.exceptions.ParseException;

public class HeatingCircuitDataResponse extends Response {
    private double loadCurrent;
    private int differentialCurrent;
    private int heaterVoltage;
    private boolean heaterEnabled;
    private int device_status;

    HeatingCircuitDataResponse(ResponseType type, byte[] body) throws ParseException {
        super(type, body);
    }

    @Override
    protected void parseBody(byte[] responseBody) {
        differentialCurrent = Util.toUInt16(responseBody, 0);
        // The raw 32-bit value is divided by ten in floating point, so a raw 253 becomes 25.3.
        loadCurrent = (double) Util.toUInt32(responseBody, 2) / 10;
        heaterVoltage = Util.toUInt16(responseBody, 6);
        heaterEnabled = Util.toBoolean(responseBody, 8);
        boolean error = Util.toBoolean(responseBody, 9);
        // The fault word sits at offsets 10 to 13, right after the two flag bytes at 8 and 9.
        long faultBits = Util.toUInt32(responseBody, 10);
        if (error) {
            device_status = 1;
        } else {
            device_status = 0;
        }
        // Any set bit among the low 32 forces status 2, overriding the 0 or 1 chosen from the
        // error byte.
        for(int i = 0; i < 32; i++) {
            long mask = 1;
            if(((faultBits >> i) & mask) == 1) {
                device_status = 2;
            }
        }
    }

    public double getLoadCurrent() { return loadCurrent; }
    public int getDifferentialCurrent() { return differentialCurrent; }
    public int getHeaterVoltage() { return heaterVoltage; }
    public boolean isHeaterEnabled() { return heaterEnabled; }
    public int getDeviceStatus() {return device_status;}
}
