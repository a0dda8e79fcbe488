/*
 * Monitors a heater circuit and edits its five current alarm thresholds. After serviceReady,
 * requestData polls ImportDataRequest in a reply-then-reschedule chain one second apart, keeps the
 * newest reply in response, and on the UI thread shows load current, differential current, heater
 * voltage and heater state, colours five alarm badges from fault and status bits, and rewrites a
 * threshold field only when the device value changed. The save button checks the five fields with
 * checkAllRanges, asks for the pins, and sends a SaveImportSettingsRequest that copies every other
 * setting from the newest reply. onDestroy cancels the timer, which ends polling.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveImportSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class HeatingCircuit extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "HeatingCircuit";
    TextView action_bar_title;
    private TextView load_current_value, differential_current_value, heater_voltage_value, heater_status, minAlarmLoadCurrent_status,
            maxAlarmLoadCurrent_status, maxAlarmDiffCurrent_status, preAlarmLoadCurrent_status, preAlarmDiffCurrent_status;
    private EditText maxAlarmLoadCurrent_value, maxAlarmDiffCurrent_value, minAlarmLoadCurrent_value, preAlarmLoadCurrent_value, preAlarmDiffCurrent_value;

    /**
     * Text last written into each threshold field from a reply; a field is rewritten only when the
     * device value differs from this, so a value the user is typing survives the polls until the
     * device value itself changes.
     */
    private String minAlarmLoadCurrent_value_last;
    private String maxAlarmLoadCurrent_value_last;
    private String maxAlarmDiffCurrent_value_last;
    private String preAlarmLoadCurrent_value_last;
    private String preAlarmDiffCurrent_value_last;

    /**
     * Each flag is set to true whenever its field is rewritten from a reply.
     */
    private boolean minAlarmLoadCurrent_value_expect_change = false;
    private boolean maxAlarmLoadCurrent_value_expect_change = false;
    private boolean maxAlarmDiffCurrent_value_expect_change = false;
    private boolean preAlarmLoadCurrent_value_expect_change = false;
    private boolean preAlarmDiffCurrent_value_expect_change = false;
    private int status;
    private Button save_heater_changes;
    private MenuItem menuItem;
    /**
     * Newest ImportDataResponse, written on the reply's thread; null until the first reply, and
     * the save button takes every setting it does not edit from it.
     */
    ImportDataResponse response;
    /**
     * Makes the unit labels get attached only on the first reply.
     */
    boolean unitDisplayed_Flag = false;
    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;


    //-----------------------------------------------------------------menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (status) { // switch die status matrix, um das richtige icon zu setzen.
            // 0, 1 and 2 pick the ok, warning and alarm icon; any other status leaves the icon
            // unchanged.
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
    //-----------------------------------------------------------------menu

    //Activity Start
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_circuit);
        keepScreenOn();
        heater_status = findViewById(R.id.heater_status);
        load_current_value = findViewById(R.id.load_current_value);
        differential_current_value = findViewById(R.id.differential_current_value);
        heater_voltage_value = findViewById(R.id.heater_voltage_value);
        save_heater_changes = findViewById(R.id.save_heater_changes);
        minAlarmLoadCurrent_value = findViewById(R.id.minAlarmLoadCurrent_value);
        maxAlarmLoadCurrent_value = findViewById(R.id.maxAlarmLoadCurrent_value);
        maxAlarmDiffCurrent_value = findViewById(R.id.maxAlarmDiffCurrent_value);
        preAlarmLoadCurrent_value = findViewById(R.id.preAlarmLoadCurrent_value);
        preAlarmDiffCurrent_value = findViewById(R.id.preAlarmDiffCurrent_value);
        minAlarmLoadCurrent_status = findViewById(R.id.minAlarmLoadCurrent_status);
        maxAlarmLoadCurrent_status = findViewById(R.id.maxAlarmLoadCurrent_status);
        maxAlarmDiffCurrent_status = findViewById(R.id.maxAlarmDiffCurrent_status);
        preAlarmLoadCurrent_status = findViewById(R.id.preAlarmLoadCurrent_status);
        preAlarmDiffCurrent_status = findViewById(R.id.preAlarmDiffCurrent_status);

        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        action_bar.setCustomView(R.layout.titlebar);

        // Saving needs a reply, a passing range check, and then the pins before anything is sent.
        save_heater_changes.setOnClickListener(view -> {
            if (response == null) return; // no reply yet to take the other settings from
            // An empty or non-numeric field counts in checkAllRanges as out of range, so nothing
            // goes out.
            if (checkAllRanges() == 0) {
                // The fields are parsed when the pins arrive, not when the button is pressed. Load
                // current thresholds go out in tenths: "12.5" becomes 125, and the int cast
                // truncates, so "12.57" also gives 125; differential thresholds are sent as whole
                // numbers.
                requestPins().then((Pair<String, String> pins) -> Either.fromA(sendRequest(new SaveImportSettingsRequest(
                        pins,
                        response.getControllerTarget(),
                        response.getSensorCount(),
                        response.getControllerMode(),
                        response.getStandstillMonitoringTime(),
                        response.getStandstillTestTime(),
                        response.getStandstillMinAlarm(),
                        response.getAlarmEnrollmentTime(),
                        response.getHysteresis(),
                        response.getMinAlarm_SENSOR_1(),
                        response.getMinAlarm_SENSOR_2(),
                        (int) (Float.parseFloat(minAlarmLoadCurrent_value.getText().toString()) * 10),
                        response.getPreAlarm_SENSOR_1(),
                        response.getPreAlarm_SENSOR_2(),
                        (int) (Float.parseFloat(preAlarmLoadCurrent_value.getText().toString()) * 10),
                        Integer.parseInt((preAlarmDiffCurrent_value.getText().toString())),
                        response.getPreAlarm_LIMITER_SENSOR(),
                        response.getMaxAlarm_SENSOR_1(),
                        response.getMaxAlarm_SENSOR_2(),
                        (int) (Float.parseFloat(maxAlarmLoadCurrent_value.getText().toString()) * 10),
                        Integer.parseInt((maxAlarmDiffCurrent_value.getText().toString())),
                        response.getTemperatureUnit(),
                        response.getRemoteMaintenance())))
                ).then(response -> {
                    showToast("Saving Settings, please wait.");
                    showToast("Settings saved.");
                }).except(e -> toastAndLogErrorResponse(e));
            } else {
                // checkAllRanges has already shown a toast for each bad field.
                showToast("Review the out of range values then try again.");
            }
        });
    }

    @Override
    protected void onDestroy(){
        // Cancels the pending task and the timer; any later scheduleTask throws and is caught.
        if (requestDataTask != null) requestDataTask.cancel();
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();
        // First request; each later one is scheduled from its reply or error.
        requestData();
    }

    private void scheduleTask(){
        // A fresh TimerTask each time, since a scheduled TimerTask cannot be scheduled again.
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            // One-shot run after 1000 ms, so requests in the chain never overlap.
            dataRequestTimer.schedule(requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    private void requestData(){
        // When bcsConnected() is false nothing is sent and nothing is rescheduled, so polling
        // stops here.
        if(bcsConnected()) sendRequest(new ImportDataRequest())
                .then(response -> {
                    // Stored before switching threads, so the save button sees the newest reply.
                    this.response = (ImportDataResponse) response;
                    runOnUiThread(() -> {

                        if (unitDisplayed_Flag == false) {
                            displayTemperatureUnit();
                            unitDisplayed_Flag = true;
                        }

                        load_current_value.setText(String.valueOf((this.response.getLoadCurrent())));
                        differential_current_value.setText(String.valueOf((this.response.getDifferentialCurrent())));
                        heater_voltage_value.setText(String.valueOf(this.response.getHeaterVoltage()));

                        int voltage = this.response.getHeaterVoltage();
                        if (voltage > Integer.parseInt(heater_voltage_value.getText().toString())) {
                            showToast(String.valueOf(this.response.getHeaterVoltage()));
                        }

                        // Load current thresholds come in tenths: 125 is shown as "12.5".
                        // Comparing with the last written text rather than the field keeps unsaved
                        // edits.
                        String value = String.valueOf((float) this.response.getMinAlarm_LOAD_CURRENT() / 10);
                        if (!value.equals(minAlarmLoadCurrent_value_last)) { // erster Durchlauf last = null
                            minAlarmLoadCurrent_value_last = value;
                            minAlarmLoadCurrent_value_expect_change = true;
                            minAlarmLoadCurrent_value.setText(value);
                        }

                        value = String.valueOf((float) this.response.getMaxAlarm_LOAD_CURRENT() / 10);
                        if (!value.equals(maxAlarmLoadCurrent_value_last)) {
                            maxAlarmLoadCurrent_value_last = value;
                            maxAlarmLoadCurrent_value_expect_change = true;
                            maxAlarmLoadCurrent_value.setText(value);
                        }

                        // Differential thresholds are shown as whole numbers, with no scaling.
                        value = String.valueOf(this.response.getMaxAlarm_DIFFERENTIAL_CURRENT());
                        if (!value.equals(maxAlarmDiffCurrent_value_last)) {
                            maxAlarmDiffCurrent_value_last = value;
                            maxAlarmDiffCurrent_value_expect_change = true;
                            maxAlarmDiffCurrent_value.setText(value);
                        }

                        value = String.valueOf((float) this.response.getPreAlarm_LOAD_CURRENT() / 10);
                        if (!value.equals(preAlarmLoadCurrent_value_last)) {
                            preAlarmLoadCurrent_value_last = value;
                            preAlarmLoadCurrent_value_expect_change = true;
                            preAlarmLoadCurrent_value.setText(value);
                        }

                        value = String.valueOf(this.response.getPreAlarm_DIFFERENTIAL_CURRENT());
                        if (!value.equals(preAlarmDiffCurrent_value_last)) {
                            preAlarmDiffCurrent_value_last = value;
                            preAlarmDiffCurrent_value_expect_change = true;
                            preAlarmDiffCurrent_value.setText(value);
                        }

                        // Each badge below tests one bit, where a set bit means the alarm is
                        // active.
                        int statusBits = this.response.getStatus();
                        long faultBits = this.response.getFaultBits();

                        // Bits 3, 4 and 5 of faultBits drive the min load, max load and max
                        // differential badges: faultBits 0x18 (binary 11000) sets bits 3 and 4, so
                        // those read MIN and MAX! while the differential badge stays OK.
                        if (((faultBits >> 3) & 1) == 0) {
                            minAlarmLoadCurrent_status.setText("OK");
                            minAlarmLoadCurrent_status.setBackgroundResource(R.color.positive);
                        } else {
                            minAlarmLoadCurrent_status.setText("MIN");
                            minAlarmLoadCurrent_status.setBackgroundResource(R.color.minalarm_color);
                        }

                        if (((faultBits >> 4) & 1) == 0) {
                            maxAlarmLoadCurrent_status.setText("OK");
                            maxAlarmLoadCurrent_status.setBackgroundResource(R.color.positive);
                        } else {
                            maxAlarmLoadCurrent_status.setText("MAX!");
                            maxAlarmLoadCurrent_status.setBackgroundResource(R.color.negative);
                        }

                        if (((faultBits >> 5) & 1) == 0) {
                            maxAlarmDiffCurrent_status.setText("OK");
                            maxAlarmDiffCurrent_status.setBackgroundResource(R.color.positive);
                        } else {
                            maxAlarmDiffCurrent_status.setText("MAX");
                            maxAlarmDiffCurrent_status.setBackgroundResource(R.color.negative);
                        }
                        // Bit 8 of statusBits drives the load current pre-alarm badge, and bit 6
                        // below drives the differential one.
                        if (((statusBits >> 8) & 1) == 0) {
                            preAlarmLoadCurrent_status.setText("OK");
                            preAlarmLoadCurrent_status.setBackgroundResource(R.color.positive);
                        } else {
                            preAlarmLoadCurrent_status.setText("PRE!");
                            preAlarmLoadCurrent_status.setBackgroundResource(R.color.minalarm_color);
                        }
                        if (((statusBits >> 6) & 1) == 0) {
                            preAlarmDiffCurrent_status.setText("OK");
                            preAlarmDiffCurrent_status.setBackgroundResource(R.color.positive);
                        } else {
                            preAlarmDiffCurrent_status.setText("PRE");
                            preAlarmDiffCurrent_status.setBackgroundResource(R.color.minalarm_color);
                        }

                        // Heater state sets both the colour and the on/off text of its badge.
                        if (this.response.isHeaterEnabled()) {
                            heater_status.setBackgroundResource(R.color.positive);
                            heater_status.setText(R.string.on);
                        } else {
                            heater_status.setBackgroundResource(R.color.neutral);
                            heater_status.setText(R.string.off);
                        }

                        // The title view lives in the custom titlebar set in onCreate and is
                        // looked up again on each reply.
                        action_bar_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                        action_bar_title.setText(this.response.getBluetoothName() + ">HeatingCircuit");
                        // Status 0, 1 or 2 picks the menu icon in onPrepareOptionsMenu.
                        status = this.response.getDeviceStatus();
                        invalidateOptionsMenu(); // status fürs menu abgleich
                    });
                    // Scheduled from the reply's thread, outside runOnUiThread, so the next
                    // request goes out one second after this reply whatever the UI is doing.
                    scheduleTask();
                }, e -> {
                    // A failed request still reschedules, so one error does not stop polling.
                    logThrowable(e);
                    scheduleTask();
                });
    }

    private void toastAndLogErrorResponse(Throwable e) {
        // Only an ErrorResponseException gets a toast, with the device's description; every error
        // is logged.
        if (e instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());
        }
        logThrowable(e);
    }

    // Returns the number of out-of-range values; each one is reported by a toast. An empty or
    // non-numeric field (a decimal in a differential field) counts as one and ends the check.
    private int checkAllRanges() {
        int errorCount = 0;
        try {
            // Load current fields are scaled by 10 before the check, so 0 to 325 means 0.0 to 32.5
            // A: "32.6" gives 326 and one toast. Differential fields are compared as entered, 0 to
            // 325 mA. Toasts from checks before a parse failure have already been shown.
            errorCount += checkRange(0, 325, (int) (Float.parseFloat(minAlarmLoadCurrent_value.getText().toString()) * 10), "Load Current min Alarm value");
            errorCount += checkRange(0, 325, (int) (Float.parseFloat(maxAlarmLoadCurrent_value.getText().toString()) * 10), "Load Current max Alarm value");
            errorCount += checkRange(0, 325, Integer.parseInt((maxAlarmDiffCurrent_value.getText().toString())), "Diff. Current max Alarm value");
            errorCount += checkRange(0, 325, Integer.parseInt((preAlarmDiffCurrent_value.getText().toString())), "Diff. Current pre Alarm value");
            errorCount += checkRange(0, 325, (int) (Float.parseFloat(preAlarmLoadCurrent_value.getText().toString()) * 10), "Load Current pre Alarm value");
        } catch (NumberFormatException e) {
            errorCount++;
        }
        return errorCount;
    }

    /**
     * Returns 0 or 1 whenever min is not above max, since val cannot be both below min and above
     * max; each breach shows a toast naming the field and the bound.
     */
    private int checkRange(int min, int max, int val, String name) {
        int errorCount = 0;
        if (val < min) {
            showToast(name + " out of range. It must be " + min + " or more.");
            errorCount = errorCount + 1;
        }
        if (val > max) {
            showToast(name + " out of range. It must be " + max + " or less.");
            errorCount = errorCount + 1;
        }
        return errorCount;
    }

    private void displayTemperatureUnit() {

        int textSizeSp = 14;
        // Converts 14 sp to pixels for the label text: with a scaledDensity of 2.0 the labels are
        // 28 px.
        float scaledSizeInPixels = textSizeSp * getResources().getDisplayMetrics().scaledDensity;

        //  todo nochmals überprüfen, da unit nicht relevant.
        minAlarmLoadCurrent_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", scaledSizeInPixels), null);
        // Each label is the right-hand compound drawable: A beside load current fields, mA beside
        // differential fields.
        maxAlarmLoadCurrent_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", scaledSizeInPixels), null);
        maxAlarmDiffCurrent_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("mA", scaledSizeInPixels), null);
        preAlarmDiffCurrent_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("mA", scaledSizeInPixels), null);
        preAlarmLoadCurrent_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", scaledSizeInPixels), null);
    }

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
