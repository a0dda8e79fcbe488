/*
 * Runs as a started and bound service that holds one RFCOMM Bluetooth socket through a single
 * ConnectionThread field. A start command carrying a MAC extra connects to that device, or first
 * disconnects from a different one; every state change goes through setState, which checks that
 * IDLE comes with no thread and CONNECTED with one. A successful connect is announced by a local
 * broadcast, and failures by an error broadcast carrying the Throwable; startup and connect
 * failures also stop the service. Bound activities reach the instance through the binder and call
 * getState and sendRequest, which hands each request to the connection thread.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import fenvedex.de.gertesteuerung.bluetooth.requests.Request;
import fenvedex.de.gertesteuerung.bluetooth.responses.Response;
import fenvedex.de.gertesteuerung.exceptions.InconsistentStateException;
import fenvedex.de.gertesteuerung.exceptions.NotConnectedException;
import fenvedex.de.tools.Consumer;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Promise;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;

public class BluetoothConnectionService extends Service {

    private static final String LOG_TAG = "BTConnectionService";

    private static final String EXTRAS = "fenvedex.de.gertesteuerung.extras.BluetoothConnectionService";
    public static final String EXTRA_MAC_ADDRESS = EXTRAS + ".MAC_ADDRESS";
    public static final String EXTRA_ERROR_THROWABLE = EXTRAS + ".ERROR.EXCEPTION";
    /**
     * Used for both the throwaway socket and the socket that is actually connected.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String INTENTS = "fenvedex.de.gertesteuerung.intents.BluetoothConnectionService";
    public static final String INTENT_DEVICE_CONNECTED = INTENTS + ".DEVICE_CONNECTED";
    public static final String INTENT_ERROR = INTENTS + ".ERROR";

    /**
     * Null on devices without Bluetooth, which onCreate checks.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Must be non-null exactly while state is CONNECTED, as assertStateConsistency checks.
     */
    private ConnectionThread ct = null;
    private State state = State.IDLE;
    private final IBinder binder = new BluetoothConnectionServiceBinder();

    /**
     * Package-private, and checks consistency before returning, so a mismatch reaches the calling
     * activity as an exception.
     */
    State getState() throws InconsistentStateException {
        assertStateConsistency();
        return state;
    }

    /**
     * State is assigned before the check, so ct must be set first: connect assigns ct before
     * CONNECTED and disconnect clears it before IDLE.
     */
    private void setState(State newState) throws InconsistentStateException {
        state = newState;
        assertStateConsistency();
    }

    private void assertStateConsistency() throws InconsistentStateException {
        switch (state) {
            case IDLE:
                if (ct != null) {
                    throw new InconsistentStateException("BCS in IDLE state but CT is not null.");
                }
                break;
            case CONNECTED:
                if (ct == null) {
                    throw new InconsistentStateException("BCS in CONNECTED state but CT is null.");
                }
                break;
        }
    }

    private void notifyError(Throwable t) {
        Intent intent = new Intent(INTENT_ERROR);
        // A Throwable is Serializable, so it can travel in the extra that the activity's error
        // receiver reads back.
        intent.putExtra(EXTRA_ERROR_THROWABLE, t);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.e(LOG_TAG, "Error in BCS", t);
    }

    private void notifyAndExit(Throwable t) {
        notifyError(t);
        // The broadcast is sent first, so the error reaches receivers before the service is
        // destroyed.
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "Creating Service...");
        if (bluetoothAdapter == null) {
            notifyAndExit(new Exception("The BluetoothAdapter is null."));
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            notifyAndExit(new Exception("Bluetooth is not enabled."));
            return;
        }
        Log.d(LOG_TAG, "Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Start commands without the MAC extra, such as the ones sent on each activity resume,
        // only keep the service running.
        if (intent.hasExtra(EXTRA_MAC_ADDRESS)) {
            String mac = intent.getStringExtra(EXTRA_MAC_ADDRESS);
            Log.d(LOG_TAG, "BluetoothService start command for mac address: " + mac + ".");
            try {
                switch (getState()) {
                    case IDLE:
                        // From IDLE it connects at once; a rejection is broadcast and the service
                        // stops.
                        connect(mac).except(this::notifyAndExit);
                        break;
                    case CONNECTED:
                        // If the same device is already connected, nothing changes. A different or
                        // null MAC disconnects first and then calls connect, which resolves
                        // without connecting for null, so a null MAC leaves the service IDLE.
                        if (mac != null && mac.equals(ct.getSocket().getRemoteDevice().getAddress())) {
                            break;
                        }

                        disconnect().then((v) -> {
                            return Either.fromA(connect(mac));
                        }).except(this::notifyAndExit);
                }
            } catch (InconsistentStateException e) {
                notifyAndExit(e);
            }
        }
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }

    private Promise<Void> disconnect() {
        // From CONNECTED it cancels the thread and waits in join before resolving; from IDLE it
        // resolves at once.
        return new Promise<>((Consumer<Void> onSuccess, Consumer<Throwable> onError) -> {
            if (getState() == State.CONNECTED) {
                Log.d(LOG_TAG, "Cancelling the connection thread...");
                ct.cancel();
                Log.d(LOG_TAG, "Joining the connection thread...");
                ct.join();
                Log.d(LOG_TAG, "Connection thread joined.");
                // ct is cleared before setState(IDLE) because setState checks consistency after
                // assigning.
                ct = null;
                setState(State.IDLE);
            }
            onSuccess.accept(null);
        }, true);
    }

    private Promise<Void> connect(String mac) {
        // A null MAC resolves immediately, which is how a reconnect request with no address ends
        // up disconnected.
        if (mac == null) {
            return Promise.resolve(null);
        }

        return new Promise<>((Consumer<Void> onSuccess, Consumer<Throwable> onError) -> {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which ends
            // this executor before any socket is created.
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            if (bluetoothDevice == null) {
                throw new Exception("Bluetooth device with given MAC not found.");
            }
            Log.d(LOG_TAG, "Connecting to: " + bluetoothDevice.getAddress() + "...");

            // reset the socket
            Log.d(LOG_TAG, "Resetting the socket...");
            // A throwaway socket is created, altered through reflection and closed; any failure
            // here is only logged, and connecting goes on either way.
            try {
                BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                Field f = bluetoothSocket.getClass().getDeclaredField("mFdHandle");
                f.setAccessible(true);
                f.set(bluetoothSocket, 32768);
                bluetoothSocket.close();
                Log.d(LOG_TAG, "Socket reset.");
            } catch (Exception e) {
                Log.d(LOG_TAG, "Resetting the socket failed", e);
            }

            Log.d(LOG_TAG, "Connecting...");
            BluetoothSocket bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            // Blocks until the connection is made or fails; a failure closes the socket and rejects
            // the promise.
            try {
                bluetoothSocket.connect();
            } catch (IOException e) {
                bluetoothSocket.close();
                throw e;
            }
            Log.d(LOG_TAG, "Connected to: " + bluetoothDevice.getAddress() + ".");
            // When the thread reports an exception, the connection is torn down first and then the
            // error is broadcast; if disconnect itself fails, the service also stops.
            ct = new ConnectionThread(bluetoothSocket, (Exception th) -> {
                disconnect().then((Void x) -> {
                    notifyError(th);
                }, this::notifyAndExit);
            });
            try {
                // ct is already set, as the CONNECTED check needs; if the check fails anyway, ct
                // is dropped before its thread is started and the error is rethrown.
                setState(State.CONNECTED);
            } catch (InconsistentStateException e) {
                ct = null;
                throw e;
            }
            // The thread starts only after the state is CONNECTED, so an error it reports leads to
            // a disconnect from CONNECTED.
            ct.start();

            // Activities receive this broadcast only after the thread is running, so requests sent
            // from onDeviceConnected have a thread to go to.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INTENT_DEVICE_CONNECTED));

            onSuccess.accept(null);
        }, true);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Destroying service...");
        // super.onDestroy runs in both callbacks, after disconnect has finished or failed.
        disconnect().then((v) -> {
            Log.d(LOG_TAG, "Service destroyed.");
            super.onDestroy();
        }, (e) -> {
            notifyError(e);
            super.onDestroy();
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Promise<Response> sendRequest(Request request) throws NotConnectedException, InconsistentStateException {
        // Throws instead of rejecting, so the activity layer decides whether a missing connection
        // is fatal.
        if (getState() != State.CONNECTED) {
            throw new NotConnectedException();
        }
        return ct.sendRequest(request);
    }

    public enum State {IDLE, CONNECTED}

    /**
     * Gives clients in this process the service instance itself.
     */
    public class BluetoothConnectionServiceBinder extends Binder {
        public BluetoothConnectionService getService() {
            return BluetoothConnectionService.this;
        }
    }

}
