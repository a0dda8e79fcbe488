/*
 * Requests sensor data with an empty body, so only the SENSOR_DATA request type and its matching
 * response type identify the message.
 */
package fenvedex.de.gertesteuerung.bluetooth.requests;

import fenvedex.de.gertesteuerung.bluetooth.responses.ResponseType;

public class SensorDataRequest extends Request {

    @Override
    public RequestType getType() {
        return RequestType.SENSOR_DATA;
    }

    @Override
    byte[] serializeBody() {
        return new byte[0];
    }

    @Override
    public ResponseType getResponseType() {
        return ResponseType.SENSOR_DATA;
    }
}
