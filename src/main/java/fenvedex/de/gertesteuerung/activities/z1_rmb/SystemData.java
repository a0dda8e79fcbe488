/*
 * Shows and edits a connected device's system settings: Modbus address, Bluetooth name, MAC,
 * hardware and software versions, and total run time. After serviceReady, requestData polls in a
 * repeating cycle of three steps: low run-time word, high word, then import data. Each reply or
 * failure schedules the next step 100 ms later on one Timer, which onDestroy cancels. The
 * expect_change flags let the text watchers ignore the poll's own updates. Saving, pin change,
 * reboot and factory reset each obtain pins first, send their request, and report failures through
 * toastAndLogErrorResponse.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.BCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ChangePinCodeRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.FactoryResetRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveSystemDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.TypeAndVersionResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class SystemData extends ConnectedBCSAppCompatActivity {

    private static final String LOG_TAG = "SystemData";
    /* layout views */
    private EditText hk_nummer_value, modbus_addresse_value;
    private TextView seriennummer_value, hardware_revision_value, software_revision_value;
    private Button save_changes_btn, factory_reset_btn, change_password_btn, reboot_btn;
    private EditText pin_value;

    /* last values received from the device */
    private String hk_nummer_value_last;
    private String modbus_addresse_value_last;
    /**
     * Latest import-data reply. It is written on the request's callback thread and read inside the
     * runOnUiThread block that follows it.
     */
    ImportDataResponse response;

    /* runtime controls */
    private boolean modbus_addresse_value_expect_change = false;
    /**
     * Each expect_change flag is set just before the poll writes into its field, so the watcher
     * swallows that one callback instead of treating it as a user edit.
     */
    private boolean hk_nummer_value_expect_change = false;
    /**
     * Set only by a user edit of the name field. It makes a successful save end with connect(null)
     * and finishing the screen.
     */
    private boolean btNameChanged = false;
    /**
     * The factory reset dialog goes ahead only while this is above 3. A long press sets it to 5,
     * and both dialog branches reset it to 0.
     */
    private int clickCount = 0;
    /**
     * Time of the last ACTION_DOWN on the factory reset button, in milliseconds.
     */
    long then = 0;
    char modbus_address = 0;
    TextView action_bar_title;
    private TextView deviceRunTime;
    /**
     * Poll step counter cycling 1, 2, 0. Steps 1 and 2 read Modbus registers '0' and '1'; step 0
     * fetches the import data.
     */
    private int request_que = 0;
    /**
     * Run time in minutes, assembled from two 16-bit register words, low word first.
     */
    long runTime = 0;
    long totalTimeMinutes = 0;
    short totalTimeMinutes1 = 0, totalTimeMinutes2 = 0;

    /* timing */
    private Timer dataRequestTimer = new Timer();
    /**
     * Pending poll task. A fresh one is created for every poll, because a TimerTask cannot be
     * scheduled twice.
     */
    private TimerTask requestDataTask = null;
    //==============================================
    //                                  onCreate
    //==============================================
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_data);
        keepScreenOn();

        /* save references to the layout views */
        hk_nummer_value = findViewById(R.id.hk_nummer_value);
        modbus_addresse_value = findViewById(R.id.modbus_addresse_value);

        seriennummer_value = findViewById(R.id.seriennummer_value);
        hardware_revision_value = findViewById(R.id.hardware_revision_value);
        software_revision_value = findViewById(R.id.software_revision_value);

        save_changes_btn = findViewById(R.id.save_changes_btn);
        factory_reset_btn = findViewById(R.id.factory_reset_btn);
        change_password_btn = findViewById(R.id.change_password_btn);
        reboot_btn = findViewById(R.id.reboot_btn);

        pin_value = findViewById(R.id.pin_value);

        deviceRunTime = findViewById(R.id.deviceRunTime);
        //--------------------------------------------
        //               actions
        //--------------------------------------------
        // hide the default action bar provided by android
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // insert our custom action bar defined by the layout "titlebar.xml"
        getSupportActionBar().setCustomView(R.layout.titlebar);
        // disable the save button after entering the activity
        setEdited(false);

        // When the modbus address value has been edited
        modbus_addresse_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // A poll's setText arrives here with the flag set and clears it, so only the next
                // change, a user edit, enables saving.
                if(modbus_addresse_value_expect_change) {
                    modbus_addresse_value_expect_change = false;
                } else {
                    setEdited(true);
                }
            }
        });

        // When the hk number value has been edited
        hk_nummer_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(hk_nummer_value_expect_change) {
                    hk_nummer_value_expect_change = false;
                } else {
                    setEdited(true);
                    // Only user edits of the name count as a name change, which forces a reconnect
                    // after a successful save.
                    btNameChanged = true;
                }
            }
        });

        // Only a positive button is set, so dismissing this dialog sends nothing; the reboot
        // itself runs in RebootConfirmListener.
        reboot_btn.setOnClickListener(v -> {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Attention:");
            alert.setMessage("if you continue the device will be switched off \n" +
                             "the load disconnected from the voltage \n" +
                             "The alarm contact drops off. \n" +
                             "All interface connections (Modbus and Bluetooth) are disconnected.\n\n" +
                             "All these events can lead to error messages on connected systems.\n" +
                             "The device will switch itself off after 3 seconds and immediately restart again in the previous status.");

            alert.setCancelable(true);
            alert.setPositiveButton("Continue", new RebootConfirmListener(this));
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        });

        save_changes_btn.setOnClickListener(v -> {
            // The device keeps the address as one unsigned byte, as it reports it. Anything else
            // is refused before the pins are asked for, and the button stays enabled.
            final int modbusAddress;
            try {
                modbusAddress = Integer.parseInt(modbus_addresse_value.getText().toString());
                if (modbusAddress < 0 || modbusAddress > 255) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                showToast("Modbus address must be a number from 0 to 255.");
                return;
            }
            // The button is disabled before the pins are asked for, and only a later user edit of
            // a field enables it again.
            setEdited(false);
            d("BT name changed: " + btNameChanged);
            requestPins().then((pins) -> {
                String bluetoothName = hk_nummer_value.getText().toString();
                // The cast keeps the low eight bits, so 200 is sent as the byte value -56, the
                // same bit pattern 0xC8.
                return Either.fromA(sendRequest(new SaveSystemDataRequest(pins, (byte) modbusAddress, bluetoothName)));
            }).then((response) -> {
                // After a name change, the toast, connect(null) and finish run in that order and
                // end this screen.
                if(btNameChanged) {
                    // shows message
                    showToast("Please reconnect to apply the changed bluetooth name.");
                    connect(null);
                    finish();
                } else {
                    showToast("Settings saved.");
                }
            }).except((e) -> toastAndLogErrorResponse(e));
        });

        //password
        change_password_btn.setOnClickListener(v -> {
            // This enables the save button even when no setting has been edited.
            setEdited(true);

            // check the length of the input from the pin field
            if (pin_value.getText().toString().length() == 6) {
                // ask user for the current pin
                requestPins().then((pins) -> {
                    // if all ok -> save the new pin to the device
                    unconfirmed_device_pin = pin_value.getText().toString();
                    return Either.fromA(sendRequest(new ChangePinCodeRequest(pins, pin_value.getText().toString())));
                // show a confirmation message
                }).then((response) -> {
                    confirmDevicePin();
                    showToast("Changing password to: " +  pin_value.getText().toString());
                    showToast("New password saved.");

                }).except((e) -> toastAndLogErrorResponse(e));
            } else {
                showToast("Password must be 6 characters long!");
            }
        });

        // a press held longer than 7 seconds opens the factory reset dialog
        factory_reset_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN returns false, so the button still handles the press in its usual
                // way.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing after more than 7000 ms opens the reset dialog, and setting
                    // clickCount to 5 satisfies its clickCount > 3 check. The unconfirmed pin is
                    // set to null and confirmDevicePin is called before the user answers the
                    // dialog.
                    if (System.currentTimeMillis() - then > 7000) {
                        clickCount = 5;
                        checkClicks();
                        BCSAppCompatActivity.unconfirmed_device_pin = null;
                        BCSAppCompatActivity.confirmDevicePin();
                        return true;
                    }
                }
                return false;

            }
        });

    }

    /**
     * Cancels the pending task, then the shared timer. A reply still in flight later calls
     * scheduleTask, where schedule on the cancelled timer throws IllegalStateException, and the
     * polling ends there.
     */
    @Override
    protected void onDestroy()  {
        // stop pending data requests
        if(requestDataTask != null)
            requestDataTask.cancel();

        // stop the timer
        dataRequestTimer.cancel();

        // finish this activity
        super.onDestroy();
    }
    @Override
    protected void serviceReady() {
        // start requesting data from the device
        super.serviceReady();
        // The first call advances request_que from 0 to 1, so the first request of the cycle reads
        // register '0'.
        requestData();
    }

    /**
     * Runs requestData once, 100 ms from now, on the Timer's own thread. That is why each reply
     * touches views only through runOnUiThread.
     */
    private void scheduleTask() {
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask, 100);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    @SuppressWarnings("unchecked")
    private void requestData() {
        // Trace: 0 becomes 1, then 2, then 3 wraps to 0. This gives the order register '0',
        // register '1', import data, and repeats.
        request_que++;
        if (request_que == 3) {
            request_que = 0;
        }

        // When not connected, nothing is sent and nothing is rescheduled. Polling then stops until
        // requestData is called again, for example by serviceReady.
        if (bcsConnected()) {
            switch (request_que) {
                case 0:
                    sendRequest(new ImportDataRequest())
                            .then(response -> {
                                // parse response
                                this.response = (ImportDataResponse) response;
                                // run on the UI thread
                                runOnUiThread(() -> {
                                    String modbus_addr_value = String.valueOf(this.response.getModbusAddress());
                                    // A field is rewritten only when the device value differs from
                                    // the last one received, so text the user is typing survives
                                    // polls that bring the same value.
                                    if (!modbus_addr_value.equals(modbus_addresse_value_last)) {
                                        modbus_addresse_value_last = modbus_addr_value;
                                        modbus_addresse_value_expect_change = true;
                                        modbus_addresse_value.setText(modbus_addr_value);
                                    }
                                    String bluetooth_name = this.response.getBluetoothName();
                                    if (!bluetooth_name.equals(hk_nummer_value_last)) {
                                        hk_nummer_value_last = bluetooth_name;
                                        hk_nummer_value_expect_change = true;
                                        hk_nummer_value.setText(bluetooth_name);
                                    }

                                    //displays the Bluetooth name in the title
                                    action_bar_title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                                    action_bar_title.setText(this.response.getBluetoothName() + ">SystemData");

                                    // The regex inserts a colon after every two characters except
                                    // the final pair, so "A1B2C3" becomes "A1:B2:C3".
                                    seriennummer_value.setText(this.response.getMac().replaceAll("(.{2})(?!$)", "$1:"));
                                    // Both versions come from TypeAndVersionResponse's static
                                    // accessors, not from this reply.
                                    hardware_revision_value.setText(String.valueOf(TypeAndVersionResponse.getHardwareVersion()));
                                    software_revision_value.setText(TypeAndVersionResponse.getSoftwareVersion().toString());

                                });

                                // The next step is scheduled once the UI update has been posted.
                                // The failure handler below also schedules, so one failed request
                                // does not stop the cycle.
                                scheduleTask();
                            }, e -> { logThrowable(e); scheduleTask(); }
                            );
                    break;
                default:
                    // register '0' holds the low word, register '1' the high word of the run time
                    if (request_que == 1) {
                        modbus_address = '0';
                    } else if (request_que == 2) {
                        modbus_address = '1';
                    }
                    final char address = modbus_address;
                    sendRequest(new ModbusReadRequest(modbus_address))
                            .then(response -> {
                                final ModbusReadResponse modbusReadResponse = (ModbusReadResponse) response;
                                runOnUiThread(() -> {

                                    // This switches on the address captured when the request was
                                    // sent, so a late UI thread still puts the response into its
                                    // own word.
                                    switch (address) {
                                        case '0':
                                            runTime = modbusReadResponse.getModbus();
                                            totalTimeMinutes1 = modbusReadResponse.getModbus();
                                            break;

                                        case '1':
                                            // Keeps the low word and puts the new word above it.
                                            // Low 0x1234 and high 0x0002 give 0x00021234, which is
                                            // 136756 minutes.
                                            runTime = (runTime & 0x0000FFFF) | (modbusReadResponse.getModbus() << 16);
                                            totalTimeMinutes2 = modbusReadResponse.getModbus();
                                            //display
                                            totalTimeMinutes = runTime;
                                            // toTime(136756) gives "94:23:16": 136756 / 1440 = 94
                                            // days, 2279 hours mod 24 = 23, and 136756 mod 60 = 16
                                            // minutes.
                                            deviceRunTime.setText(toTime(totalTimeMinutes));

                                    }
                                });
                                // Reply and failure both schedule the next step, keeping the
                                // three-step cycle going.
                                scheduleTask();
                            }, (e) -> {
                                logThrowable(e);
                                scheduleTask();
                            }).except((e) -> toastAndLogErrorResponse(e));
                    break;
            }
        }
    }

    //checks the number of clicks for factory reset
    private void checkClicks() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Attention:");
        alert.setMessage("If you continue the device will be switched off.\n" +
                         "- the load will be switched off\n" +
                         "- The alarm contact will open.\n" +
                         "- All interface connections (Modbus and Bluetooth) will be interrupted.\n\n" +
                         "All these events can lead to error messages on connected systems.\n" +
                         "The device will switch itself off after 3 seconds and immediately restart again with factory default settings. \n" +
                         "*Limiter status will persist.\n" +
                         "*FORCED SWITCH OFF will be activated");
        alert.setCancelable(true);
        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A long press sets clickCount to 5, so this passes once. Either branch returns it
                // to 0, so a second Continue needs a new long press.
                if (clickCount > 3) {
                    clickCount = 0;
                    // Factory reset obtains its pins through requestMacPins rather than
                    // requestPins before sending FactoryResetRequest.
                    requestMacPins().then((Pair<String, String> pins) -> Either.fromA(sendRequest(new FactoryResetRequest(pins))))

                            .then((response) -> {
                                // shows the message
                                showToast("Restoring factory settings, please wait.");
                                showToast("Factory reset successful.");
                            }).except((e) -> toastAndLogErrorResponse(e));
                } else {
                    clickCount = 0;
                }
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Package-private so RebootConfirmListener can call it. Only an ErrorResponseException gets a
     * toast with the device's error description, while every throwable is logged.
     */
    final void toastAndLogErrorResponse(Throwable e) {
        if (e instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());
        }
        logThrowable(e);
    }
    /**
     * Whether the form counts as edited is kept only in the save button's enabled state.
     */
    private void setEdited(boolean edited) {
        save_changes_btn.setEnabled(edited);
    }

    // formats a run time in minutes as days:hours:minutes
    private String toTime(long time) {
        // No zero padding: 65 minutes prints "0:1:5", and 0 prints an empty string instead of
        // "0:0:0".
        return time != 0 ? (time / 24 / 60) + ":" + ((time/60) % 24) + ":" + (time % 60) : "";
    }
    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
