/*
 * Starts and binds a Bluetooth connection service while the activity is resumed, sends requests
 * through it and turns its broadcasts and unexpected disconnects into error reports. onResume
 * registers two local broadcast receivers and then starts and binds the service, and onPause
 * unbinds it and unregisters them, so bcs is set only between onServiceConnected and the next
 * pause, unbind or fatal error. Pin entry chains a device pin or MAC dialog, a TemporaryPinRequest
 * to the device and a temporary-pin dialog, and resolves with both strings as a pair. The static
 * pin and MAC fields are shared by every instance until connect clears the pins.
 */
package fenvedex.de.gertesteuerung.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import fenvedex.de.gertesteuerung.Activity;
import fenvedex.de.gertesteuerung.bluetooth.requests.Request;
import fenvedex.de.gertesteuerung.bluetooth.requests.TemporaryPinRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ErrorResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.Response;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.gertesteuerung.exceptions.InconsistentStateException;
import fenvedex.de.gertesteuerung.exceptions.NotConnectedException;
import fenvedex.de.tools.Consumer;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;
import fenvedex.de.tools.Promise;

public abstract class BCSAppCompatActivity extends Activity {

    /**
     * Set by the device-pin dialog on OK, already padded to six characters, and copied into
     * confirmed_device_pin only by confirmDevicePin.
     */
    public static String unconfirmed_device_pin;
    /**
     * Once non-null, showDevicePinInput resolves with it without opening the dialog; connect
     * resets it to null.
     */
    private static String confirmed_device_pin;
    /**
     * Set by the MAC dialog on OK, padded to twelve characters, and copied only by
     * confirmDeviceMac.
     */
    public static String unconfirmed_device_mac;
    private static String confirmed_device_mac;
    /**
     * Null whenever no binding is live; sendRequest, getState and bcsConnected test it, and
     * bindBluetoothConnectionService binds only while it is null.
     */
    private BluetoothConnectionService bcs = null;
    private Intent bcsIntent;
    /**
     * Set before every unbind or stop the activity starts itself, so onServiceDisconnected can
     * tell those apart from the service going away on its own.
     */
    private boolean disconnectExpected = false;
    private BroadcastReceiver onDeviceConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The hook is posted to the UI thread so overriding subclasses can touch views
            // directly.
            runOnUiThread(() -> onDeviceConnected());
        }
    };
    private BroadcastReceiver onErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service stores the Throwable as a Serializable extra, so it is read back with
            // getSerializableExtra and cast.
            Throwable throwable = (Throwable)intent.getSerializableExtra(BluetoothConnectionService.EXTRA_ERROR_THROWABLE);
            // Reported as a soft error; ConnectedBCSAppCompatActivity escalates it to a fatal
            // error when the device is no longer connected.
            softError("The Bluetooth connection encountered an error. Please reconnect and try again.", throwable);
        }
    };
    private ServiceConnection bcsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only because the service returns its own in-process binder subclass
            // from onBind.
            bcs = ((BluetoothConnectionService.BluetoothConnectionServiceBinder) iBinder).getService();
            // A plain unbind gets no disconnect callback, so a new binding clears its flag here.
            disconnectExpected = false;
            // serviceConnected runs after bcs is set, so subclasses may call getState and
            // sendRequest from it.
            runOnUiThread(() -> serviceConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bcs = null;
            // Unbinding on purpose sets disconnectExpected first, so only a disconnect the
            // activity did not ask for ends in a fatal error; the flag is cleared either way, and
            // again on the next bind.
            if (!disconnectExpected) {
                runOnUiThread(() -> unexpectedServiceDisconnected());
            }
            disconnectExpected = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One intent is reused for start, bind and stop; connect adds the MAC extra for a single
        // start call only.
        bcsIntent = new Intent(this, BluetoothConnectionService.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered before the service is started, so broadcasts it sends once
        // running reach this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(onDeviceConnectedReceiver,
                new IntentFilter(BluetoothConnectionService.INTENT_DEVICE_CONNECTED));
        LocalBroadcastManager.getInstance(this).registerReceiver(onErrorReceiver,
                new IntentFilter(BluetoothConnectionService.INTENT_ERROR));

        startBluetoothConnectionService();
    }

    @Override
    protected void onPause() {
        // Unbinding sets disconnectExpected, so leaving the foreground is not reported as an
        // unexpected disconnect; a started service keeps running after unbind.
        unbindBluetoothConnectionService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onDeviceConnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onErrorReceiver);
        super.onPause();
    }

    @Override
    protected void fatalError(String userMessage, Throwable throwable) {
        // A fatal error also stops the service, whose onDestroy disconnects any open connection,
        // before the base class reports it.
        stopBluetoothConnectionService();
        super.fatalError(userMessage, throwable);
    }

    @Override
    protected void fatalError(String userMessage) {
        stopBluetoothConnectionService();
        super.fatalError(userMessage);
    }

    private void unexpectedServiceDisconnected() {
        fatalError("The Bluetooth connection was closed unexpectedly. Please reconnect and try again.");
    }

    private void startBluetoothConnectionService() {
        // The service is started on every resume because the bind below uses flag 0, which does
        // not create it.
        startService(bcsIntent);
        bindBluetoothConnectionService();
    }

    public void connect(String mac) {
        // A new device makes any cached pin invalid, so the next showDevicePinInput asks again.
        this.unconfirmed_device_pin = null; this.confirmed_device_pin = null;
        // The MAC is in the intent for this one start command only; removing it keeps later
        // resumes, which reuse bcsIntent, from triggering another connect.
        bcsIntent.putExtra(BluetoothConnectionService.EXTRA_MAC_ADDRESS, mac);
        startService(bcsIntent);
        bcsIntent.removeExtra(BluetoothConnectionService.EXTRA_MAC_ADDRESS);
        bindBluetoothConnectionService();
    }

    private void bindBluetoothConnectionService() {
        if (bcs == null) {
            // Flag 0 omits BIND_AUTO_CREATE, so this binding only connects to a service that
            // startService has already created.
            bindService(bcsIntent, bcsConnection, 0);
        }
    }

    private void stopBluetoothConnectionService() {
        // Set first so the disconnect that the stop causes is not treated as unexpected.
        disconnectExpected = true;
        // Without a reference the service is stopped through the intent; with one it stops itself
        // and is then unbound.
        if (bcs == null) {
            unbindBluetoothConnectionService();
            stopService(bcsIntent);
        } else {
            bcs.stopSelf();
            unbindBluetoothConnectionService();
        }
    }

    private void unbindBluetoothConnectionService() {
        disconnectExpected = true;
        try {
            // unbindService throws when bcsConnection is not bound, for example after a stop
            // followed by a pause, and that case is ignored.
            unbindService(bcsConnection);
        } catch (Exception ignored) {
        }
        // Cleared here directly, since a deliberate unbind leaves bcs set otherwise.
        bcs = null;
    }

    protected Promise<Response> sendRequest(Request request) throws NotConnectedException {
        // When not bound this counts as a fatal error, which also stops the service, and the
        // caller still gets a rejected promise.
        if (bcs == null) {
            InconsistentStateException e = new InconsistentStateException("Bluetooth Connection Service not started.");
            fatalError("Bluetooth Connection Service not started.", e);
            return Promise.reject(e);
        }
        try {
            // An ErrorResponse from the device becomes a thrown ErrorResponseException inside the
            // chain; any other response is passed on as Either.fromB.
            return bcs.sendRequest(request).then((response) -> {
                if (response instanceof ErrorResponse) {
                    throw new ErrorResponseException((ErrorResponse) response);
                }
                return Either.fromB(response);
            });
        } catch (InconsistentStateException e) {
            fatalError("Bluetooth Connection Service is in an inconsistent state", e);
            return Promise.reject(e);
        }
    }

    private Promise<String> showTemporaryPinInput() {
        // The dialog is built inside runOnUiThread, so this method can be called from any thread.
        return new Promise<>((Consumer<String> onSuccess, Consumer<Throwable> onCancel) -> runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(BCSAppCompatActivity.this);
            builder.setTitle("Enter temporary pin (three digits)");

            final EditText input = new EditText(BCSAppCompatActivity.this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Filters run in order: upper-casing, a cut to three characters, then removal of every
            // character outside 0-9 and A-F.
            input.setFilters(new InputFilter[]{
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(3),
                    (source, start, end, dest, dstart, dend) -> {
                        StringBuilder sb = new StringBuilder();
                        for (int i = start; i < end; i++) {
                            final char c = source.charAt(i);
                            if ("0123456789ABCDEF".indexOf(c) != -1) {
                                sb.append(c);
                            }
                        }
                        // Returning null keeps the input as typed when nothing was removed;
                        // pasting "1g" becomes "1G" after AllCaps, the G is dropped and "1" is
                        // returned, while "7B" returns null.
                        if (sb.length() == end - start) {
                            return null;
                        }
                        return sb.toString();
                    }
            });
            builder.setView(input);

            builder.setPositiveButton("OK", (dialog, which) -> {
                String code = input.getText().toString();
                // Short codes are right-padded with '0', so "7" becomes "700" and an empty entry
                // becomes "000".
                while (code.length() < 3) {
                    code += "0";
                }

                onSuccess.accept(code);
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> {
                dialog.cancel();
            });
            // Cancel, the back key and a tap outside the dialog all cancel it, which rejects once.
            builder.setOnCancelListener(dialog -> onCancel.accept(null));

            builder.show();
        }), false);
    }

    /**
     * Copies the last entered pin, or null if none was entered; until connect clears it,
     * showDevicePinInput resolves with it and skips the dialog.
     */
    public static void confirmDevicePin() {
        confirmed_device_pin = unconfirmed_device_pin;
    }

    /**
     * Copies the last entered MAC as the dialog stored it, including padding spaces.
     */
    public static void confirmDeviceMac() {
        confirmed_device_mac = unconfirmed_device_mac;
    }

    private Promise<String> showDevicePinInput() {
        if (confirmed_device_pin != null) {
            return Promise.resolve(confirmed_device_pin);
        }
        return new Promise<>((Consumer<String> onSuccess, Consumer<Throwable> onCancel) ->
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BCSAppCompatActivity.this);
                    builder.setTitle("Enter device pin (six digits)");

                    final EditText input = new EditText(BCSAppCompatActivity.this);
                    // The password variation hides the entered characters.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    builder.setView(input);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        String code = input.getText().toString();
                        // Right-padded with spaces to six characters, so "1234" becomes "1234  ";
                        // the padded value is also stored as unconfirmed_device_pin for
                        // confirmDevicePin.
                        while (code.length() < 6) {
                            code += " ";
                        }

                        unconfirmed_device_pin = code;
                        onSuccess.accept(code);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.cancel();
                    });
                    builder.setOnCancelListener(dialog -> onCancel.accept(null));

                    builder.show();
                }), false);
    }

    public Promise<Pair<String, String>> requestPins() {
        // Order is device-pin dialog, then a TemporaryPinRequest, then the temporary-pin dialog;
        // the response content is ignored, and the result pairs the device pin with the temporary
        // pin.
        return showDevicePinInput().then((String input) ->
                Either.fromA(sendRequest(new TemporaryPinRequest()).then((Response response) ->
                        Either.fromA(showTemporaryPinInput())).then((String code) ->
                        Either.fromB(new Pair<>(input, code)))));
    }

    protected Promise<Pair<String, String>> requestMacPins() {
        // The same chain as requestPins, but it starts from the MAC dialog and pairs the padded
        // MAC with the temporary pin.
        return showDeviceMacPinInput().then((String input) ->
                Either.fromA(sendRequest(new TemporaryPinRequest()).then((Response response) ->
                        Either.fromA(showTemporaryPinInput())).then((String code) ->
                        Either.fromB(new Pair<>(input, code)))));
    }

    /**
     * Unlike the device-pin dialog, this always asks, because no confirmed MAC is read here.
     */
    private Promise<String> showDeviceMacPinInput() {
        return new Promise<>((Consumer<String> onSuccess, Consumer<Throwable> onCancel) ->
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BCSAppCompatActivity.this);
                    builder.setTitle("Enter device mac address (12 digits)");

                    final EditText input = new EditText(BCSAppCompatActivity.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
                    builder.setView(input);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        String code = input.getText().toString();
                        // Padded with spaces to twelve characters, as the device pin is padded to
                        // six.
                        while (code.length() < 12) {
                            code += " ";
                        }
                        unconfirmed_device_mac = code;
                        onSuccess.accept(code);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.cancel();
                    });
                    builder.setOnCancelListener(dialog -> onCancel.accept(null));

                    builder.show();
                }), false);
    }

    /**
     * Throws instead of returning a default when unbound; the service's getState can throw too
     * when its state and thread disagree.
     */
    protected BluetoothConnectionService.State getState() throws InconsistentStateException {
        if (bcs == null) {
            throw new InconsistentStateException("The BCS is not started.");
        }
        return bcs.getState();
    }

    /**
     * True while a service binding is held, whether or not a device is connected.
     */
    protected boolean bcsConnected() {
        return bcs != null;
    }

    /**
     * Hook run on the UI thread for each device-connected broadcast; empty by default.
     */
    protected void onDeviceConnected() {
    }

    /**
     * Hook run on the UI thread after each bind completes and bcs is set; empty by default.
     */
    protected void serviceConnected() {
    }

}
