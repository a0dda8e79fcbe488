/*
 * Lets the user view and edit a connected device's sensor settings: the sensor count, the sensor
 * mode and the temperature unit. Once the service is ready, requestData sends a SensorDataRequest,
 * copies the reply into the radio groups and the status icon on the UI thread, then has
 * scheduleTask repeat the poll one second later; errors also reschedule, while a missing
 * connection or the timer cancelled in onDestroy ends the loop. The expect_change flags let the
 * group listeners tell device updates from user edits, and only user edits enable the save button.
 * Saving maps the selection to a mode code from 0 to 5, validates it against the sensor count,
 * fetches pins and sends a SaveSensorDataRequest.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveSensorDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SensorDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.SensorDataResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;

import java.util.Timer;
import java.util.TimerTask;

public class SensorOverview extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "SensorOverview";

    /**
     * Sensor count from the last device reply; null until the first reply, so the first poll
     * always sets the group.
     */
    private Boolean num_sensors_group_last = null;
    /**
     * Set while requestData checks a button in num_sensors_group, so the listener consumes it
     * instead of marking the screen edited.
     */
    private boolean num_sensors_group_expect_change = false;
    private RadioGroup num_sensors_group;
    /**
     * Mode code from the last device reply; null until the first reply so the first poll always
     * applies it.
     */
    private Short sensor_mode_group_last = null;
    private boolean sensor_mode_group_expect_change = false;
    private RadioGroup sensor_mode_group;
    private RadioGroup temp_unit_group;
    private RadioButton sensor_count_single;
    private RadioButton sensor_count_two;
    private RadioButton sensor_soft_limiter;
    private RadioButton sensor_mode_average;
    private RadioButton sensor_mode_only_one;
    private RadioButton sensor_mode_only_two;
    private RadioButton sensor_mode_lower;
    private RadioButton sensor_mode_higher;
    private boolean softLimiter_selected = false;
    private MenuItem menuItem;
    /**
     * Device status from the latest reply; 0, 1 and 2 select the ok, warning and alarm icons, and
     * other values leave the icon as it was.
     */
    private int status;
    private RadioButton celsius;
    private RadioButton fahrenheit;
    private Button save_sensor_changes;
    private Boolean temp_unit_group_last = null;
    private boolean temp_unit_group_expect_change = false;
    boolean hasTwoSensors = false;
    /**
     * Written only by the save click; the -1 start value fails the 0..5 range check if no mode
     * button matched.
     */
    short sensorMode = -1;
    boolean tempUnit;
    /**
     * One timer for the whole screen; after onDestroy cancels it, schedule throws
     * IllegalStateException, which scheduleTask catches.
     */
    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;
    /**
     * Code sent in the save request: 1 for Fahrenheit, 0 for Celsius.
     */
    private int temperatureUnit;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item,menu);
        // The icon is chosen in onPrepareOptionsMenu, which invalidateOptionsMenu triggers again
        // after each reply.
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_overview);

        keepScreenOn();

        num_sensors_group = findViewById(R.id.num_sensors_group);
        sensor_mode_group = findViewById(R.id.sensor_mode_group);
        temp_unit_group = findViewById(R.id.temp_unit_group);
        sensor_count_single = findViewById(R.id.sensor_count_single);
        sensor_count_two = findViewById(R.id.sensor_count_two);
        sensor_soft_limiter = findViewById(R.id.sensor_soft_limiter);
        sensor_mode_average = findViewById(R.id.sensor_mode_average);
        sensor_mode_only_one = findViewById(R.id.sensor_mode_only_one);
        sensor_mode_only_two = findViewById(R.id.sensor_mode_only_two);
        sensor_mode_lower = findViewById(R.id.sensor_mode_lower);
        sensor_mode_higher = findViewById(R.id.sensor_mode_higher);
        save_sensor_changes = findViewById(R.id.save_controller_changes);
        // Stays disabled until a listener sees a user change through setEdited(true).
        save_sensor_changes.setEnabled(false);


        // Consumes the flag once for a device-driven check; any other change counts as a user
        // edit.
        num_sensors_group.setOnCheckedChangeListener((group, checkedId) -> {
            if (num_sensors_group_expect_change)
                num_sensors_group_expect_change = false;
            else
                setEdited(true);
        });

        // Soft limiter, average, higher and lower all need two sensors, so the count is forced to
        // two; that check goes through the count listener, which marks the screen edited unless
        // its own flag is set.
        sensor_mode_group.setOnCheckedChangeListener((group, checkedId) -> {
            if (sensor_mode_group.getCheckedRadioButtonId() == R.id.sensor_soft_limiter)
                num_sensors_group.check(R.id.sensor_count_two);
            if (sensor_mode_group.getCheckedRadioButtonId() == R.id.sensor_mode_average)
                num_sensors_group.check(R.id.sensor_count_two);
            if (sensor_mode_group.getCheckedRadioButtonId() == R.id.sensor_mode_higher)
                num_sensors_group.check(R.id.sensor_count_two);
            if (sensor_mode_group.getCheckedRadioButtonId() == R.id.sensor_mode_lower)
                num_sensors_group.check(R.id.sensor_count_two);

            if (this.sensor_mode_group_expect_change)
                this.sensor_mode_group_expect_change = false;
            else
                setEdited(true);
        });

        temp_unit_group.setOnCheckedChangeListener((group, checkedId) -> {
            if (temp_unit_group_expect_change)
                temp_unit_group_expect_change = false;
            else
                setEdited(true);
        });

        save_sensor_changes.setOnClickListener(view -> {
            // Disables the button at once, before the request is sent, so a later edit must occur
            // to enable it again.
            setEdited(false);
            hasTwoSensors = num_sensors_group.getCheckedRadioButtonId() == R.id.sensor_count_two;

            // If no mode button is checked, no case matches and sensorMode keeps its previous
            // value.
            switch (sensor_mode_group.getCheckedRadioButtonId()) {
                case R.id.sensor_mode_average:
                    sensorMode = 0;
                    break;
                case R.id.sensor_mode_only_one:
                    sensorMode = 1;
                    break;
                case R.id.sensor_mode_only_two:
                    sensorMode = 2;
                    break;
                case R.id.sensor_mode_lower:
                    sensorMode = 3;
                    break;
                case R.id.sensor_mode_higher:
                    sensorMode = 4;
                    break;
                case R.id.sensor_soft_limiter:
                    sensorMode = 5;
                    break;
            }
            // with a single sensor only the "only one" / "only two" modes are allowed
            boolean validMode;
            if(!hasTwoSensors){
                validMode = !(sensorMode == 0 || sensorMode == 3 || sensorMode == 4 || sensorMode == 5 );
            } else {
                validMode = true;
            }
            // Rejects codes outside 0..5, such as the initial -1. Example: one sensor with mode 3
            // (lower) fails the first check; one sensor with mode 1 passes both.
            validMode &= (sensorMode <= 5 && sensorMode >=0);
            if(validMode){
                requestPins().then(pins -> {
                    // The unit is read when the pins arrive, not at the click, so a change in
                    // between is what gets saved.
                    tempUnit = temp_unit_group.getCheckedRadioButtonId() == R.id.fahrenheit;
                    if(tempUnit){
                        temperatureUnit = 1;
                    } else {
                        temperatureUnit = 0;
                    }
                    // Sends the pins with the count, mode code and unit code; its result goes to
                    // the next step.
                    return Either.fromA(sendRequest(new SaveSensorDataRequest(pins, hasTwoSensors, sensorMode, temperatureUnit)));
                }).then(response -> {
                    showToast("Settings saved.");
                }).except(e -> toastAndLogErrorResponse(e));
            } else {
                showToast("Invalid sensor mode, sensor 1 or sensor 2 must be selected!");
            }

        });

    }

    @Override
    protected void onDestroy() {
        // Cancels the pending poll and the timer so no request starts after the screen is gone; a
        // reply already in flight still calls scheduleTask, which then hits the caught exception.
        if (this.requestDataTask != null)
            this.requestDataTask.cancel();
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();
        // Starts the polling loop; each reply or error schedules the next request.
        this.requestData();

    }

    private void scheduleTask() {
        // A fresh one-shot task each time, since a TimerTask cannot be scheduled twice; it runs
        // requestData on the timer's thread.
        this.requestDataTask = new TimerTask() {
            @Override
            public void run() {
                SensorOverview.this.requestData();
            }
        };
        try {
            this.dataRequestTimer.schedule(this.requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    private void requestData() {
        // With no connection nothing is sent and nothing is rescheduled, so polling stops until
        // serviceReady calls this again.
        if (bcsConnected()) {
            sendRequest(new SensorDataRequest()).then(response -> {
                final SensorDataResponse sensorResponse = (SensorDataResponse) response;
                // View changes run on the UI thread because polls are started from the timer's
                // thread.
                runOnUiThread(() -> {
                    // Applied only when the device value differs from the last one received, so an
                    // unsaved user choice is not overwritten each second while the device value
                    // stays the same.
                    if (num_sensors_group_last == null || sensorResponse.hasTwoSensors() != num_sensors_group_last) {
                        num_sensors_group_last = sensorResponse.hasTwoSensors();
                        // Set before check() so the listener sees the flag and does not mark the
                        // screen as edited. If the check does not change the selection, no
                        // callback fires, so the flag is cleared after it; else the next user
                        // change would be swallowed.
                        num_sensors_group_expect_change = true;
                        if (sensorResponse.hasTwoSensors()) {
                            num_sensors_group.check(R.id.sensor_count_two);
                        } else {
                            num_sensors_group.check(R.id.sensor_count_single);
                        }
                        num_sensors_group_expect_change = false;
                    }
                    // Same pattern as the sensor count: the flag guards the check and is cleared
                    // after it.
                    if (temp_unit_group_last == null || sensorResponse.isFahrenheit() != temp_unit_group_last) {
                        temp_unit_group_last = sensorResponse.isFahrenheit();
                        temp_unit_group_expect_change = true;
                        if (sensorResponse.isFahrenheit()) {
                            temp_unit_group.check(R.id.fahrenheit);
                        } else {
                            temp_unit_group.check(R.id.celsius);
                        }
                        temp_unit_group_expect_change = false;
                    }
                    // A mode outside 0..5 records the value but checks nothing.
                    if (sensor_mode_group_last == null || sensorResponse.getControllerMode() != sensor_mode_group_last) {
                        sensor_mode_group_last = sensorResponse.getControllerMode();
                        sensor_mode_group_expect_change = true;
                        switch (sensorResponse.getControllerMode()) {
                            case 0:
                                sensor_mode_group.check(R.id.sensor_mode_average);
                                break;
                            case 1:
                                sensor_mode_group.check(R.id.sensor_mode_only_one);
                                break;
                            case 2:
                                sensor_mode_group.check(R.id.sensor_mode_only_two);
                                break;
                            case 3:
                                sensor_mode_group.check(R.id.sensor_mode_lower);
                                break;
                            case 4:
                                sensor_mode_group.check(R.id.sensor_mode_higher);
                                break;
                            case 5:
                                sensor_mode_group.check(R.id.sensor_soft_limiter);
                                break;
                        }
                        sensor_mode_group_expect_change = false;
                    }
                    // Stores the status and rebuilds the menu so onPrepareOptionsMenu picks the
                    // matching icon.
                    this.status = sensorResponse.getDeviceStatus();
                    invalidateOptionsMenu();

                });
                // Scheduled outside runOnUiThread, so the next poll is queued without waiting for
                // the views to update.
                this.scheduleTask();
            }, e -> {
                // A failed request is logged and polling goes on one second later.
                logThrowable(e);
                this.scheduleTask();
            });
        }
    }
    private void toastAndLogErrorResponse(Throwable e) {
        // Only ErrorResponseException gives the user its description as a toast; every error is
        // logged.
        if (e instanceof ErrorResponseException)
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());
        logThrowable(e);
    }


    private void setEdited(boolean edit) {
        // The single place that enables or disables the save button.
        save_sensor_changes.setEnabled(edit);
    }

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
