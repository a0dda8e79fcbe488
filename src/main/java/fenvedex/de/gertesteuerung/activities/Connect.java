/*
 * Lets the user find a nearby Bluetooth device and connect to it. Each resume walks a chain:
 * location permission check or request, then a request to enable Bluetooth if it is off, then
 * onBluetoothPrepared, which enables the scan button; a refusal ends the activity through
 * fatalError. Scanning registers a receiver for discovery broadcasts, and each found device is
 * added once to the list behind the RecyclerView adapter. Picking a device enables Connect, which
 * hands its address to the inherited connect; once connected, a type and version request decides
 * the next screen, and a failure passes null to the inherited connect.
 */
package fenvedex.de.gertesteuerung.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.activities.z1_rmb.Connected;
import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.BluetoothConnectionService;
import fenvedex.de.gertesteuerung.bluetooth.requests.TypeAndVersionRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.TypeAndVersionResponse;
import fenvedex.de.gertesteuerung.exceptions.InconsistentStateException;
import fenvedex.de.gertesteuerung.exceptions.NotConnectedException;
import fenvedex.de.gertesteuerung.recyclerview.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

public class Connect extends BCSAppCompatActivity {
    private static final String LOG_TAG = "Connect";

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;

    private RecyclerView device_list;
    private Button scan_btn, stop_scanning_btn, connect_btn;

    /**
     * The adapter is built on this same list; entries are only appended, in
     * onBluetoothDeviceFound, which then reports the insert at the last position.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    private DeviceListAdapter device_list_adapter
            = new DeviceListAdapter(bluetoothDevices, this::onBluetoothDeviceSelected);

    private BluetoothDevice selectedDevice = null;

    /**
     * Null when the phone has no Bluetooth; onPermissionsGranted and stopScanningBluetooth check
     * this before using it.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Registered in scanBluetooth and unregistered in stopScanningBluetooth; only ACTION_FOUND
     * broadcasts lead to a list entry.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onBluetoothDeviceFound(device);
            }
        }
    };
    private IntentFilter actionFoundIntentFilter
            = new IntentFilter(BluetoothDevice.ACTION_FOUND);

    @Override
    protected String LOG_TAG() { return LOG_TAG; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        keepScreenOn();

        scan_btn = findViewById(R.id.scan_btn);
        stop_scanning_btn = findViewById(R.id.stop_scanning_btn);
        device_list = findViewById(R.id.device_list);
        connect_btn = findViewById(R.id.connect_btn);

        // Scanning waits for onBluetoothPrepared(true), and connecting waits for a device to be
        // picked in the list.
        scan_btn.setEnabled(false);
        connect_btn.setEnabled(false);

        connect_btn.setOnClickListener(view -> connect());
        scan_btn.setOnClickListener(view -> scanBluetooth());
        stop_scanning_btn.setOnClickListener(view -> stopScanningBluetooth());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        device_list.setLayoutManager(layoutManager);
        device_list.setAdapter(device_list_adapter);
    }

    @Override
    protected void onDestroy() {
        stopScanningBluetooth();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so permission and Bluetooth state are checked anew each time the
        // screen comes back.
        prepareBluetooth();
    }

    @Override
    protected void onPause() {
        // Discovery and the receiver stop while the screen is in the background; on return,
        // scanning mode comes back only if the adapter is still discovering.
        stopScanningBluetooth();
        super.onPause();
    }

    private void prepareBluetooth() {
        // checkSelfPermission gives GRANTED or DENIED; after a request the answer arrives later in
        // onRequestPermissionsResult.
        switch (ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            case PackageManager.PERMISSION_GRANTED:
                onPermissionsGranted(true);
                break;
            case PackageManager.PERMISSION_DENIED:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_ACCESS_COARSE_LOCATION);
                break;
        }
    }

    private void onPermissionsGranted(boolean granted) {
        if (granted) {
            if (bluetoothAdapter == null) {
                onBluetoothPrepared(false);
            } else if (bluetoothAdapter.isEnabled()) {
                onBluetoothPrepared(true);
            } else {
                // The answer comes back in onActivityResult; any result other than RESULT_OK, such
                // as a cancel, counts as refusal.
                startActivityForResult(
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQUEST_ENABLE_BT);
            }
        } else {
            fatalError("Bluetooth permissions not granted, quitting.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            onBluetoothPrepared(resultCode == RESULT_OK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            // An empty grantResults, as for an interrupted request, counts as denied.
            onPermissionsGranted(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void onBluetoothPrepared(boolean enabled) {
        if (enabled) {
            scan_btn.setEnabled(true);
            // Keeps the buttons in step with the adapter: a discovery already running shows
            // scanning mode, otherwise the stop button is hidden.
            if (bluetoothAdapter.isDiscovering()) {
                scanBluetooth();
            } else {
                stopScanningBluetooth();
            }
        } else {
            fatalError("Bluetooth not enabled, quitting.");
        }
    }

    @Override
    protected void serviceConnected() {
        super.serviceConnected();

        try {
            d("State: " + getState());
            // If the service already reports CONNECTED when this screen binds, null is passed to
            // the inherited connect; an InconsistentStateException is ignored.
            if (getState() == BluetoothConnectionService.State.CONNECTED) {
                d("Connecting to null.");
                connect(null);
            }
        } catch (InconsistentStateException ignored) { }
    }

    private void scanBluetooth() {
        // Unregistering first keeps a single registration; the exception unregisterReceiver throws
        // when nothing is registered is ignored.
        try { unregisterReceiver(broadcastReceiver); } catch (Exception ignored) {  }
        registerReceiver(broadcastReceiver, actionFoundIntentFilter);
        if (!bluetoothAdapter.isDiscovering()) bluetoothAdapter.startDiscovery();

        scan_btn.setVisibility(View.GONE);
        stop_scanning_btn.setVisibility(View.VISIBLE);
    }

    private void stopScanningBluetooth() {
        try { unregisterReceiver(broadcastReceiver); } catch (Exception ignored) { }
        // Also runs from onPause and onDestroy on phones without Bluetooth, hence the null check.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();

        stop_scanning_btn.setVisibility(View.GONE);
        scan_btn.setVisibility(View.VISIBLE);
    }

    private void onBluetoothDeviceFound(BluetoothDevice device) {
        // Discovery can report a device more than once and a restore replays saved ones;
        // BluetoothDevice equality compares addresses, so each device is listed once.
        if (!bluetoothDevices.contains(device)) {
            bluetoothDevices.add(device);
            device_list_adapter.notifyItemInserted(bluetoothDevices.size() - 1);
        }
    }

    private String BLUETOOTH_DEVICE_LIST = "BLUETOOTH_DEVICE_LIST";
    private String SCANNING = "SCANNING";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(BLUETOOTH_DEVICE_LIST, bluetoothDevices);
        // Scanning mode is taken from the visible button, so it matches what the user saw.
        outState.putBoolean(SCANNING, stop_scanning_btn.getVisibility() == View.VISIBLE);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        List<Parcelable> items = savedInstanceState.getParcelableArrayList(BLUETOOTH_DEVICE_LIST);
        if (items != null) {
            for (Parcelable item : items) onBluetoothDeviceFound((BluetoothDevice) item);
        }

        // Without a saved flag, the adapter's current discovery state decides.
        if (savedInstanceState.getBoolean(SCANNING, bluetoothAdapter.isDiscovering())) {
            scanBluetooth();
        } else {
            stopScanningBluetooth();
        }
    }

    private void onBluetoothDeviceSelected(BluetoothDevice device) {
        // Selection only stores the device; nothing connects until the Connect button is pressed.
        connect_btn.setEnabled(true);
        this.selectedDevice = device;
    }
    private void connect() {
        if (selectedDevice != null) {
            stopScanningBluetooth();
            // The button shows connecting until the success callback or connectionAttemptFailed
            // sets it back.
            super.connect(selectedDevice.getAddress());

            connect_btn.setText(R.string.connecting);
        } else {
            softError("No device selected.");
        }
    }

    @Override
    protected void onDeviceConnected() {
        try {
            // Waits one second on the calling thread before the first request; an interrupt only
            // cuts the wait short.
            Thread.sleep(1000);
        } catch (InterruptedException ignored) { }

        try {
            sendRequest(new TypeAndVersionRequest())
                    .then(aVoid -> {
                      runOnUiThread(() -> connect_btn.setText(R.string.connect));
                        // Only a Z1_RMB type opens a next screen; any other type just resets the
                        // button text.
                        switch (TypeAndVersionResponse.getDeviceType()) {
                            case Z1_RMB: startActivity(new Intent(this, Connected.class)); break;
                        }
                    }, this::connectionAttemptFailed);
        } catch (NotConnectedException e) { connectionAttemptFailed(e);}
    }

    private void connectionAttemptFailed(Throwable t) {
        runOnUiThread(() -> connect_btn.setText(R.string.connect));
        softError("Connection attempt failed.", t);
        // Used both when the request fails and when it cannot be sent because the link is down.
        super.connect(null);
    }
}
