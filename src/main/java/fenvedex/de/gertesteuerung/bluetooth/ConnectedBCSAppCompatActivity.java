/*
 * Bases activities that need a live device connection: once the service is bound, any state other
 * than CONNECTED, or an unreadable state, leads to a fatal error, and only otherwise does
 * serviceReady run. sendRequest drops the checked NotConnectedException by turning it into a fatal
 * error and a rejected promise. Soft errors also become fatal when the connection is gone or its
 * state cannot be read.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import fenvedex.de.gertesteuerung.bluetooth.requests.Request;
import fenvedex.de.gertesteuerung.bluetooth.responses.Response;
import fenvedex.de.gertesteuerung.exceptions.InconsistentStateException;
import fenvedex.de.gertesteuerung.exceptions.NotConnectedException;
import fenvedex.de.tools.Promise;

public abstract class ConnectedBCSAppCompatActivity extends BCSAppCompatActivity {

    @Override
    protected void serviceConnected() {
        super.serviceConnected();
        try {
            if (getState() == BluetoothConnectionService.State.CONNECTED) {
                // Subclasses can start talking to the device from this hook, since it runs only
                // with a connection.
                serviceReady();
            } else {
                fatalError("No active Bluetooth connection.");
            }
        } catch (InconsistentStateException e) {
            fatalError("The Bluetooth connection encountered an error. Please reconnect and try again.", e);
        }
    }

    protected void serviceReady() {
    }

    @Override
    public Promise<Response> sendRequest(Request request) {
        try {
            return super.sendRequest(request);
        } catch (NotConnectedException e) {
            fatalError("Not connected", e);
            return Promise.reject(e);
        }
    }

    @Override
    protected void softError(String userMessage) {
        try {
            if (getState() != BluetoothConnectionService.State.CONNECTED) {
                // This calls the BCSAppCompatActivity override, so the service is stopped as well.
                super.fatalError(userMessage);
            } else {
                super.softError(userMessage);
            }
        } catch (InconsistentStateException e) {
            // An unreadable state is handled like a lost connection.
            super.fatalError(userMessage);
        }
    }

    @Override
    protected void softError(String userMessage, Throwable throwable) {
        try {
            if (getState() != BluetoothConnectionService.State.CONNECTED) {
                super.fatalError(userMessage, throwable);
            } else {
                super.softError(userMessage, throwable);
            }
        } catch (InconsistentStateException e1) {
            super.fatalError(userMessage, throwable);
        }
    }

}
