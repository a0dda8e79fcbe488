/*
 * Shows live readings from a connected device on one screen and offers a limiter reset. Once the
 * inherited service reports ready, requestData sends an ImportDataRequest. Each reply, good or
 * failed, schedules one more request 1000 ms later through scheduleTask, which forms a polling
 * loop that ends when the timer is cancelled in onDestroy. Each reply updates the limiter state,
 * currents, voltage, controller values, heater state and title on the UI thread. It also stores
 * the device status that onPrepareOptionsMenu turns into the menu icon. The reset button asks for
 * PINs and sends a LimiterResetRequest.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.LimiterResetRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.LimiterResetResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class Testing extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "Testing";

    /**
     * Looked up again from the custom title bar view on every reply.
     */
    private TextView action_bar_title;
    /**
     * Suffix added to each temperature shown, chosen from the unit code of the latest reply.
     */
    private String temperatureUnit;
    /**
     * Last unit code seen; starts at 0, so a first reply with code 0 counts as no change.
     */
    private int temperatureUnit_value = 0;
    boolean unitDisplayed_Flag = false;

    private TextView controller_1_actual2;
    private TextView controller_2_actual2;
    /**
     * Last controller strings shown; both start null, so the first reply always counts as a
     * change.
     */
    private String controller_1_actual_last;
    private String controller_2_actual_last;

    private TextView limiterTargetValue2;
    private TextView limiterActualValue2;

    private TextView limiterHasTriggered2;
    private TextView limiterResettable2;
    private TextView heater_status;
    private TextView prealarm_limiter_status;
    private Button reset_btn2;
    private TextView load_current_value2;
    private TextView differential_current_value2;
    private TextView heater_voltage_value2;


    /**
     * One timer serves the whole life of the screen; once cancelled it rejects new tasks.
     */
    private Timer dataRequestTimer = new Timer();

    /**
     * Only the most recently scheduled one-shot task, which is the one onDestroy cancels.
     */
    private TimerTask requestDataTask = null;

    /**
     * Latest reply; written in the request callback and read inside the posted UI update.
     */
    ImportDataResponse response;

    /**
     * Device status code from the latest reply; before any reply it is 0, which shows the ok icon.
     */
    private int status;
    private MenuItem menuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // 0 : ok
        // 1 : warning
        // 2 : alarm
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
        setContentView(R.layout.activity_testing);

        keepScreenOn();

        // ui elements
        controller_1_actual2     = (TextView) findViewById(R.id.controller_1_actual2);
        controller_2_actual2     = (TextView) findViewById(R.id.controller_2_actual2);
        limiterTargetValue2      = (TextView) findViewById(R.id.limiter_targetValue2);
        limiterActualValue2      = (TextView) findViewById(R.id.limiter_actualValue2);
        limiterHasTriggered2     = (TextView) findViewById(R.id.limiter_hasTriggered2);
        limiterResettable2       = (TextView) findViewById(R.id.limiter_resettable2);
        reset_btn2               = (Button)   findViewById(R.id.reset_btn2);
        heater_status            = (TextView) findViewById(R.id.heater_status);
        load_current_value2      = (TextView) findViewById(R.id.load_current_value2);
        differential_current_value2 = (TextView) findViewById(R.id.differential_current_value2);
        heater_voltage_value2    = (TextView) findViewById(R.id.heater_voltage_value2);

        // show the custom title bar view
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.titlebar);

        // The PIN pair goes into a LimiterResetRequest; its reply is cast to LimiterResetResponse
        // and wasReset picks the toast; a failure at any step ends in toastAndLogErrorResponse.
        this.reset_btn2.setOnClickListener(view -> requestPins()
                .then((Pair<String, String> pins) -> Either.fromA(sendRequest(new LimiterResetRequest(pins))))
                .then(res -> {
                    if (((LimiterResetResponse) res).wasReset())
                        showToast("Limiter reset.");
                    else
                        showToast("The device did not reset the limiter.");
                })
                .except(e -> toastAndLogErrorResponse(e))
        );


        // Clears the inherited pending PIN before asking for confirmation.
        unconfirmed_device_pin = null;
        confirmDevicePin();

        // show the limiter as not triggered
        hasTriggered(false);
        // reset state is unknown until the first data arrives
        makeResettable(false, false);

    }


    @Override
    protected void onDestroy() {
        // The task is cancelled first, then the timer, so no queued request runs after the screen
        // is gone.
        if (this.requestDataTask != null)
            this.requestDataTask.cancel();

        // After cancel, the Timer rejects any further schedule call, so a reply that arrives after
        // destruction ends the polling in scheduleTask.
        this.dataRequestTimer.cancel();

        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        // Polling starts only here, so no request goes out before the service is ready.
        super.serviceReady();

        requestData();
    }


    /**
     * The button follows resettable even when valid is false; valid only decides between yes/no
     * and N/A. Example: resettable true, valid false gives an enabled button with an N/A label.
     */
    private void makeResettable(boolean resettable, boolean valid) {
        // enable reset button if power controller supports reset
        reset_btn2.setEnabled(resettable);


        if (valid) {
            if (resettable) {
                limiterResettable2.setText(R.string.yes);
                limiterResettable2.setBackgroundResource(R.color.positive);
            } else {
                limiterResettable2.setText(R.string.no);
                limiterResettable2.setBackgroundResource(R.color.negative);
            }
        } else {
            limiterResettable2.setText("N/A");
            limiterResettable2.setBackgroundResource(R.color.light_gray);
        }
    }

    private void hasTriggered(boolean hasTriggered) {
        // Triggered shows in the negative colour and not triggered in the positive one.
        if (hasTriggered) {
            limiterHasTriggered2.setText(R.string.yes);
            limiterHasTriggered2.setBackgroundResource(R.color.negative);
        } else {
            limiterHasTriggered2.setText(R.string.no);
            limiterHasTriggered2.setBackgroundResource(R.color.positive);
        }
    }



    /**
     * One-shot rather than periodic: the next request is queued only after a reply or error, so
     * requests never overlap and the gap is 1 s after each answer.
     */
    private void scheduleTask() {
        this.requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };

        try {
            this.dataRequestTimer.schedule(this.requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }



    /**
     * Runs on the Timer's background thread for every request after the first.
     */
    private void requestData() {
        // When not connected nothing is sent and nothing is rescheduled, so polling stops until
        // requestData is called again.
        if(bcsConnected())
        sendRequest(new ImportDataRequest()).then(res -> {
            response = (ImportDataResponse) res;

            // View changes are posted to the main thread; scheduleTask runs right after posting,
            // without waiting for them.
            runOnUiThread(() -> {
                // display whether the limiter or the protection controller has triggered
                this.hasTriggered(this.response.hasTriggered());

                // and whether the protective controller can be reset
                this.makeResettable(
                        this.response.isResettable(),
                        this.response.hasTriggered());

                // The unit text is chosen from the unit of this reply; the stored value below
                // only tells whether the unit changed.
                short currentTemperatureUnit = this.response.getTemperatureUnit();
                // Code 0 gives °C; any other code gives °F.
                if (currentTemperatureUnit == 0) {
                    temperatureUnit = "°C";
                } else {
                    temperatureUnit = "°F";
                }

                if (!unitDisplayed_Flag) {
                    displayTemperatureUnit();
                    unitDisplayed_Flag = true;
                }

                // A change of unit code clears the flag, so the next reply runs the unit display
                // step again. Example: stored 0, reply 1 stores 1 and clears the flag.
                if (currentTemperatureUnit != temperatureUnit_value) {
                    temperatureUnit_value = currentTemperatureUnit;
                    unitDisplayed_Flag = false;
                }

                // Currents and voltage are shown as raw numbers, without a unit.
                load_current_value2.setText(String.valueOf(this.response.getLoadCurrent()));
                differential_current_value2.setText(String.valueOf(this.response.getDifferentialCurrent()));
                heater_voltage_value2.setText(String.valueOf(this.response.getHeaterVoltage()));
                if (this.response.getHeaterVoltage() > Integer.parseInt(heater_voltage_value2.getText().toString())) {
                    showToast(String.valueOf(this.response.getHeaterVoltage()));
                }

                // Limiter values get the unit directly after the number, with no space between
                // them.
                limiterTargetValue2.setText(String.valueOf(this.response.getTargetValue()) + temperatureUnit);
                limiterActualValue2.setText(String.valueOf(this.response.getActualValue()) + temperatureUnit);

                // Controller labels are rewritten only when either value's text differs from the
                // last reply, so a unit change alone does not refresh them.
                int changed = 0;
                String current_1_A = String.valueOf(this.response.getController1Actual());
                if (!current_1_A.equals(controller_1_actual_last)) {
                    controller_1_actual_last = current_1_A;
                    changed++;
                }

                String current_2_A = String.valueOf(this.response.getController2Actual());
                if (!current_2_A.equals(controller_2_actual_last)) {
                    controller_2_actual_last = current_2_A;
                    changed++;
                }

                if (this.response.isHeaterEnabled()) {
                    heater_status.setBackgroundResource(R.color.positive);
                    heater_status.setText(R.string.on);
                } else {
                    heater_status.setBackgroundResource(R.color.neutral);
                    heater_status.setText(R.string.off);
                }




                if (changed > 0) {

                    // Mode 2 with one sensor shows not available for controller 1. The other
                    // listed modes show both values, and unlisted modes leave the labels
                    // unchanged.
                    switch (this.response.getControllerMode()) {
                        case 0:
                            controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                            controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            break;
                        case 1:

                            controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);

                            if(this.response.getSensorCount() == 1){
                                controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            } else {

                                controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            }
                            break;
                        case 3:
                            controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                            controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            break;
                        case 2:
                            if(this.response.getSensorCount() == 1){
                                controller_1_actual2.setText(R.string.not_available);
                            } else {
                                controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                            }

                            controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            break;
                        case 4:

                            controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                            controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            break;
                        case 5:
                            controller_1_actual2.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                            controller_2_actual2.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                            break;
                        default:

                    }


                }

                View customView = getSupportActionBar().getCustomView();

                action_bar_title = (TextView) customView.findViewById(R.id.action_bar_title);
                // Title is the device's Bluetooth name followed by ">Testing".
                action_bar_title.setText(this.response.getBluetoothName() + ">Testing");

                this.status = this.response.getDeviceStatus();
                // Asks for the menu to be rebuilt, which runs onPrepareOptionsMenu with the new
                // status.
                invalidateOptionsMenu();
            });

            // Rescheduling happens on both the success and error paths, so a failed request does
            // not stop the polling.
            this.scheduleTask();
        }, e -> {
            this.logThrowable(e);
            this.scheduleTask();
        });
    }

    @Override
    protected String LOG_TAG() {
        // Supplies this screen's tag to the inherited logging.
        return LOG_TAG;
    }

    private void toastAndLogErrorResponse(Throwable e) {
        // Only error responses from the device get a toast with their description; every throwable
        // is logged.
        if (e instanceof ErrorResponseException)
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());

        logThrowable(e);
    }

    private void displayTemperatureUnit() {
    }

}
