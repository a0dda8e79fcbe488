/*
 * Shows and edits the remote maintenance settings of a device connected over Bluetooth. Once the
 * service is ready, requestData runs a nine-step polling cycle. Each reply or failure schedules
 * the next step 50 ms later on a Timer. One step fetches the full settings record; the other eight
 * read single Modbus registers, whose halves are joined into 32-bit minute counts and shown as
 * days, hours and minutes. The save button checks the two edited numbers, asks for pins, and sends
 * a settings request built from the last settings record, with only those numbers and the toggle
 * replaced.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveImportSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends the connected activity base, whose sendRequest, requestPins, bcsConnected, showToast and
 * logThrowable calls carry the device traffic and messages used here.
 */
public class RemoteMaintenance extends ConnectedBCSAppCompatActivity {

    private static final String LOG_TAG = "RemoteMaintenance";
    private TextView lastLoadCurrentAHC, lastDiffCurrentAHC, lastTimeAHCsystemTime, lastHeaterONsystemTime, deviceRunTime;
    private MenuItem menuItem;
    private Button save_remote_changes;
    EditText standstillMonitoringTime, standstillMinAlarm;
    /**
     * Device value of the remote maintenance flag that was last applied to the toggle; it is null
     * until the first settings reply, which forces that reply to set the toggle.
     */
    private Boolean toggBtn_last = null;
    ToggleButton toggBtn;
    /**
     * Last settings record from the device; the save copies every setting it does not edit from
     * here and does nothing while this is null.
     */
    ImportDataResponse response;
    private int request_que = 0;
    /**
     * result keeps the low 16-bit half read at the step before a high half; result2 is the joined
     * 32-bit value of the two event stamps.
     */
    private long result = 0, result2 = 0;
    /**
     * Device run time joined from registers 0 and 1; toTime measures the other counters against
     * it, and it stays 0 until step 8 of the first cycle.
     */
    long runTime = 0;
    /**
     * Device status from the last settings reply; 0, 1 and 2 pick the menu icon, and other values
     * leave the icon as it was.
     */
    private int status;
    /**
     * Temperature unit code last seen, where 0 means °C; it starts at 0 and selects the branch in
     * checkAllRanges.
     */
    private int temperatureUnit_value;
    private String temperatureUnit = " °C";
    /**
     * Cleared whenever the unit code changes, so the next settings reply redraws the field
     * suffixes.
     */
    boolean unitDisplayed_Flag = false;
    /**
     * Device values last written into the two fields. A field is overwritten only when the device
     * reports a different value, so the user's typing survives polling.
     */
    private String standstillMonitoringTime_last, standstillMinAlarm_last;
    /**
     * Set by toggleclick and cleared after a successful save; while it is set, polling leaves the
     * toggle alone.
     */
    Boolean edited = false;
    /**
     * Register letter of the current register step; the reply handler switches on a local copy
     * because this field changes at the next step.
     */
    char modbus_address = '\0';
    //-----------------------------------------------------------------------------
    //--- The Timer allows to schedule code for asynchronous, delayed execution ---
    private Timer dataRequestTimer = new Timer();
    /**
     * Pending next polling step; onDestroy cancels it together with the timer.
     */
    private TimerTask requestDataTask = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this item adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after invalidateOptionsMenu, which each settings reply calls, so the icon follows
        // the device status.
        switch (status) {
            case 0:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_ok);
                break;
            case 1:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_warning);
                break;
            case 2:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_alarm);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }
//-----------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_maintenance);
        //--- Find input fields ---
        standstillMonitoringTime = findViewById(R.id.standstillMonitoringTime);
        standstillMinAlarm = findViewById(R.id.standstillMinAlarm);
        toggBtn = findViewById(R.id.toggBtn);
        save_remote_changes = findViewById(R.id.save_remote_changes);
        save_remote_changes.setEnabled(false);
        //-----------------------------------
        lastLoadCurrentAHC = findViewById(R.id.lastLoadCurrentAHC);
        lastDiffCurrentAHC = findViewById(R.id.lastDiffCurrentAHC);
        lastTimeAHCsystemTime = findViewById(R.id.lastTimeAHCsystemTime);
        lastHeaterONsystemTime = findViewById(R.id.lastHeaterONsystemTime);
        deviceRunTime = findViewById(R.id.deviceRunTime);

        keepScreenOn();
        save_remote_changes.setEnabled(true);
        // The confirmation text depends on the toggle: turning remote maintenance on shows the
        // warning about contacts and alarms, and a save with the toggle off shows a short
        // question.
        save_remote_changes.setOnClickListener(
                view -> {
                    // The save sends back the settings of the last import reply: none came yet.
                    if (response == null) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(RemoteMaintenance.this);
                    if (toggBtn.isChecked()) {
                        builder.setTitle("Attention:");
                        builder.setMessage("If you continue now:\n"
                                + "- the load contact and limiter contact will be switched off\n"
                                + "- the alarm contact will be open \n"
                                + "- Alarm messages (modbus) will be blocked \n\n"
                                + "* For safety reasons, this function can only be reset after a waiting period of\n" + " 5 MINUTES after activation ");
                    } else {
                        builder.setTitle("Attention:");
                        builder.setMessage("change values?");
                    }
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The range checks show their own toasts; nothing is sent if
                                    // any check fails, and the save button stays as it is. An
                                    // empty or non-numeric field is refused in the same way.
                                    int count_wrongs;
                                    try {
                                        // Parses both fields and counts the failed checks; each
                                        // failed check has already shown its own toast.
                                        count_wrongs = checkAllRanges();
                                    } catch (NumberFormatException e) {
                                        showToast("standstill Monitoring Time and standstill Min Alarm must be numbers.");
                                        count_wrongs = 1;
                                    }
                                    if (count_wrongs == 0) {
                                        // Disables the save button while the request runs; after
                                        // this, only toggleclick enables it again.
                                        setEdited(false);
                                        // The save request is built after the pins arrive, so it
                                        // uses the field contents at that moment; errors anywhere
                                        // in the chain go to toastAndLogErrorResponse.
                                        requestPins().then(pins -> {
                                            // Only standstill monitoring time, standstill min
                                            // alarm and the remote maintenance flag come from the
                                            // screen; every other argument repeats the last
                                            // settings reply unchanged.
                                            return Either.fromA(RemoteMaintenance.this.sendRequest(new SaveImportSettingsRequest(pins,
                                                    response.getControllerTarget(),
                                                    response.getSensorCount(),
                                                    response.getControllerMode(),
                                                    Integer.parseInt(standstillMonitoringTime.getText().toString()),
                                                    response.getStandstillTestTime(),
                                                    Integer.parseInt(standstillMinAlarm.getText().toString()),
                                                    response.getAlarmEnrollmentTime(),
                                                    response.getHysteresis(),
                                                    response.getMinAlarm_SENSOR_1(),
                                                    response.getMinAlarm_SENSOR_2(),
                                                    response.getMinAlarm_LOAD_CURRENT(),
                                                    response.getPreAlarm_SENSOR_1(),
                                                    response.getPreAlarm_SENSOR_2(),
                                                    response.getPreAlarm_LOAD_CURRENT(),
                                                    response.getPreAlarm_DIFFERENTIAL_CURRENT(),
                                                    response.getPreAlarm_LIMITER_SENSOR(),
                                                    response.getMaxAlarm_SENSOR_1(),
                                                    response.getMaxAlarm_SENSOR_2(),
                                                    response.getMaxAlarm_LOAD_CURRENT(),
                                                    response.getMaxAlarm_DIFFERENTIAL_CURRENT(),
                                                    response.getTemperatureUnit(),
                                                    toggBtn.isChecked())));
                                        }).then(x ->
                                        {
                                            showToast("Settings saved.");
                                            // Clearing edited lets polling update the toggle again
                                            // whenever the device flag differs from the one last
                                            // applied.
                                            edited = false;
                                        }
                                        ).except(RemoteMaintenance.this::toastAndLogErrorResponse);
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
    }

    //--- Cancel pending task when destroying activity ---
    @Override
    protected void onDestroy() {
        // Cancelling both the task and the timer stops the polling chain; a reply that arrives
        // later reaches the cancelled timer in scheduleTask.
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        dataRequestTimer.cancel();
        super.onDestroy();
    }


    @Override
    protected void serviceReady() {
        super.serviceReady();
        // Starts the polling chain; from here on, each step schedules the next.
        requestData();
    }

    private void scheduleTask() {
        // A fresh task is created each time because a TimerTask can be scheduled only once.
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            // Leaves a 50 ms pause between a reply and the next request.
            dataRequestTimer.schedule(requestDataTask, 50);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    private void requestData() {
        // Example: 8 becomes 9 and wraps to 0, so this call fetches the settings record and the
        // next call reads register I.
        request_que++;
        if (request_que == 9) {
            request_que = 0;
        }
        // Without a connection nothing is sent and no next step is scheduled, so polling stops
        // here.
        if (bcsConnected()) {
            if (request_que == 0) {
                this.sendRequest(new ImportDataRequest())
                        .then(
                                response -> {
                                    // Stored before the screen update so that a save uses the
                                    // newest record.
                                    this.response = (ImportDataResponse) response;
                                    runOnUiThread(() -> {
                                        // Unit code 0 means °C; any other code means °F.
                                        short temp_unit = this.response.getTemperatureUnit();
                                        if (temp_unit == 0) {
                                            this.temperatureUnit = "°C";
                                        } else {
                                            this.temperatureUnit = "°F";
                                        }
                                        // On the first reply the flag is false, so the suffixes
                                        // are drawn and the flag is set. If the unit code then
                                        // differs from the stored one, the flag is cleared, so the
                                        // next reply draws the suffixes again.
                                        if (!unitDisplayed_Flag) {
                                            displayTemperatureUnit();
                                            unitDisplayed_Flag = true;
                                        }
                                        if (temp_unit != temperatureUnit_value) {
                                            temperatureUnit_value = temp_unit;
                                            unitDisplayed_Flag = false;
                                        }
                                        String smt = String.valueOf(this.response.getStandstillMonitoringTime());
                                        if (!smt.equals(standstillMonitoringTime_last)) {
                                            standstillMonitoringTime_last = smt;
                                            standstillMonitoringTime.setText(smt);
                                        }
                                        String sma = String.valueOf(this.response.getStandstillMinAlarm());
                                        if (!sma.equals(standstillMinAlarm_last)) {
                                            standstillMinAlarm_last = sma;
                                            standstillMinAlarm.setText(sma);
                                        }
                                        // The toggle is set from the device only while the user
                                        // has not clicked it, and only on the first reply or when
                                        // the device flag changed since it was last applied.
                                        if ((!edited) && ((toggBtn_last == null) || (this.response.getRemoteMaintenance() != toggBtn_last))) {
                                            toggBtn_last = this.response.getRemoteMaintenance();
                                            if (this.response.getRemoteMaintenance()) {
                                                toggBtn.setChecked(true);
                                            } else {
                                                toggBtn.setChecked(false);
                                            }
                                        }
                                        status = this.response.getDeviceStatus();
                                        invalidateOptionsMenu();
                                    });
                                    // Both the success and the failure handler schedule the next
                                    // step, so one failed request does not end the cycle.
                                    scheduleTask();
                                },
                                e -> {
                                    logThrowable(e);
                                    scheduleTask();
                                });
            } else {
                // Each 32-bit counter is read low half first, so the low half is already in result
                // when its high half arrives at the next step.
                switch (request_que) {
                    case 1:
                        modbus_address = 'I'; // LoadCurrentAHC 1
                        break;
                    case 2:
                        modbus_address = 'J'; // DiffCurrent
                        break;
                    case 3:
                        modbus_address = 'K'; // TimeAHCsystemTime L
                        break;
                    case 4:
                        modbus_address = 'L'; // TimeAHCsystemTime H
                        break;
                    case 5:
                        modbus_address = 'M'; //  HeaterONsystemTime L
                        break;
                    case 6:
                        modbus_address = 'N'; //  HeaterONsystemTime H
                        break;
                    case 7:
                        modbus_address = '0'; //  runTime L
                        break;
                    case 8:
                        modbus_address = '1'; //  runTime  H
                        break;
                }
                final char address = modbus_address;
                this.sendRequest(new ModbusReadRequest(modbus_address))
                        .then(
                                response -> {
                                    ModbusReadResponse resp = (ModbusReadResponse) response;
                                    runOnUiThread(() -> {
                                        // modbus_address is a field that the next cycle step
                                        // overwrites, so this switch uses the register captured
                                        // when the request was sent.
                                        switch (address) {
                                            case 'I':
                                                result = resp.getModbus();
                                                // Load current is shown in A and differential
                                                // current in mA.
                                                lastLoadCurrentAHC.setText(String.valueOf(result) + " A");
                                                break;
                                            case 'J':
                                                result = resp.getModbus();
                                                lastDiffCurrentAHC.setText(String.valueOf(result) + " mA");
                                                break;
                                            case 'K':
                                                result = resp.getModbus();
                                                break;
                                            case 'L':
                                                // Joins the halves: high 0x0001 and low 0x0005 give
                                                // 0x00010005, which is 65541. The 0xFFFF mask keeps
                                                // only the low 16 bits of the stored half.
                                                long value = resp.getModbus() << 16;
                                                result2 = value | (result & 0xFFFF);
                                                // Shown relative to the run time read in the
                                                // previous cycle; see toTime.
                                                lastTimeAHCsystemTime.setText(toTime(result2));
                                                break;
                                            case 'M':
                                                result = resp.getModbus();
                                                break;
                                            case 'N':
                                                long value2 = resp.getModbus() << 16;
                                                result2 = value2 | (result & 0xFFFF);
                                                lastHeaterONsystemTime.setText(toTime(result2));
                                                break;
                                            case '0':
                                                result = resp.getModbus();
                                                break;
                                            case '1':  // run time
                                                long value3 = resp.getModbus() << 16;
                                                // The same join for the run time, which toTime then
                                                // shows as it is.
                                                runTime = value3 | (result & 0xFFFF);
                                                deviceRunTime.setText(toTime(runTime));
                                                break;
                                        }
                                    });
                                    scheduleTask();
                                },
                                e -> {
                                    logThrowable(e);
                                    scheduleTask();
                                })
                        .except(this::toastAndLogErrorResponse);
            }
        }
    }

    final void toastAndLogErrorResponse(Throwable t) {
        // Only device error replies get a toast with their description; every throwable is logged.
        if (t instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) t).getErrorResponse().getDescription());
        }
        logThrowable(t);
    }

    private void displayTemperatureUnit() {
        // Converts 14 scaled pixels to pixels, so the suffix follows the user's font size setting.
        float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        // Draws unit text inside the right end of each field: min for the monitoring time and A
        // for the minimum alarm.
        standstillMonitoringTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("min", textSize), null);
        standstillMinAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null,new TextDrawable("A",textSize), null);
    }

    final void setEdited(boolean enabled) {
        // Only switches the save button on or off; the callers handle the edited flag.
        save_remote_changes.setEnabled(enabled);
    }

    /**
     * Returns the number of failed checks, and 0 lets the save go ahead. Integer.parseInt throws
     * NumberFormatException on empty or non-numeric text, which the save dialog catches. Example:
     * a monitoring time of 150 passes 0..10080 but lies in 1..299, so it adds one error; 0 and 300
     * pass.
     */
    final int checkAllRanges() {
        int count_wrongs = 0;
       if (temperatureUnit_value == 0) {  // unit = °C
           count_wrongs += checkRange(0,10080,1000,Integer.parseInt(standstillMonitoringTime.getText().toString()),"standstill Monitoring Time");
           count_wrongs += checkRange(0,300,1000,Integer.parseInt(standstillMinAlarm.getText().toString()),"standstill Min Alarm");
            if(Integer.parseInt(standstillMonitoringTime.getText().toString()) > 0 && Integer.parseInt(standstillMonitoringTime.getText().toString()) < 300 ) {
                count_wrongs += 1;
                showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
            }

        } else {   //  unit = °F
           // The °F branch applies the same limits and messages as the °C branch.
           count_wrongs += checkRange(0,10080,1000,Integer.parseInt(standstillMonitoringTime.getText().toString()),"standstill Monitoring Time");
           count_wrongs += checkRange(0,300,1000,Integer.parseInt(standstillMinAlarm.getText().toString()),"standstill Min Alarm");
           if(Integer.parseInt(standstillMonitoringTime.getText().toString()) > 0 && Integer.parseInt(standstillMonitoringTime.getText().toString()) < 300 ) {
               count_wrongs += 1;
               showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
           }
        }
        return count_wrongs;
    }
    /**
     * Counts an error, each with its own toast, when value equals error_value, is below min, or is
     * above max. With 1000 as error_value, as in every call here, the final block never resets the
     * count. Example: a min alarm of 350 gives one error from the max check, and 1000 gives one
     * error from the first check.
     */
    private int checkRange(int min, int max, int error_value, int value, String name) {
        int errors = 0;
        if (value == error_value) {
            showToast(name + " out of range. It must " + min + " or less.");
            errors = 1;
        }
        if ((value < min) && value != error_value) {
            showToast(name + " out of range. It must be " + min + " or more.");
            errors++;
        }
        if ((value > max) && value != error_value) {
            showToast(name + " out of range. It must be " + max + " or less.");
            errors++;
        }
        if (error_value != 1000) {
            if (value == error_value) {
                errors = 0;
            }
        }
        return errors;
    }

    /**
     * Marks the toggle as changed by the user: it enables saving and stops polling from resetting
     * the toggle.
     */
    public void toggleclick(View view) {
        setEdited(true);
        edited = true;
    }
    /**
     * Formats a minute count as days:hours:minutes. A zero stamp, or one equal to runTime, shows
     * runTime itself. A stamp below runTime shows the difference. A nonzero stamp above runTime,
     * such as any stamp during the first cycle while runTime is 0, returns null. Example: 1505
     * minutes gives 1505/1440 = 1 day, (1505/60)%24 = 1 hour and 1505%60 = 5 minutes, so "Days:h:m
     * 1:1:5".
     */
    private String toTime(long data) {
        String time = null;
        long elapsedMinutes;
        if (data != 0) {
            if (runTime == data) {
                    time = "Days:h:m " + ((runTime / 24) / 60) + ":" + ((runTime / 60) % 24) + ":" + (runTime) % 60;
            } else {
                        elapsedMinutes = runTime;
            }
            if (runTime > data) {  // performs elapsedMinutes calculation
                elapsedMinutes = runTime - data;
                time = "Days:h:m " + ((elapsedMinutes / 24) / 60) + ":" + ((elapsedMinutes / 60) % 24) + ":" + (elapsedMinutes) % 60;
            }
        } else { // display runTime -> no previous input
            time = "Days:h:m " + ((runTime / 24) / 60) + ":" + ((runTime / 60) % 24) + ":" + (runTime) % 60;
        }
        return time;
    }
    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
