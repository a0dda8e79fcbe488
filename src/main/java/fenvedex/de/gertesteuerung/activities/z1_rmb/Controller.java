/*
 * Shows and edits the controller and alarm settings of a device reached over the base activity's
 * Bluetooth connection. Once serviceReady fires, requestData sends an ImportDataRequest. Each
 * reply or failure schedules one more request a second later on dataRequestTimer, so polling runs
 * as a chain until the connection check fails or onDestroy cancels the timer. Each reply is stored
 * in response and, on the UI thread, copied into the fields, the temperature views, the alarm
 * status views, the title and the status icon. The save button checks the edited fields with
 * checkAllRanges and then sends a SaveImportSettingsRequest built from those fields and the stored
 * response.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.SemanticVersion;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveImportSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.TypeAndVersionResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the state shared by the poll callback and the save button: the views, the last text shown
 * for each device value, flags that mark a field change as made by the code, the temperature unit
 * and the last reply.
 */
public class Controller extends ConnectedBCSAppCompatActivity {

    private static final String LOG_TAG = "Controller";
    private TextView controller_1_actual;
    private TextView controller_2_actual;
    private EditText controller_target_value;
    private Button save_controller_changes;
    private EditText hysteresis_value;
    private EditText minAlarm_SENSOR_1_value;
    private EditText maxAlarm_SENSOR_1_value;
    private EditText minAlarm_SENSOR_2_value;
    private EditText maxAlarm_SENSOR_2_value;
    private EditText preAlarm_SENSOR_1_value;
    private EditText preAlarm_SENSOR_2_value;
    private TextView controller_1_2_average;
    private TextView sensor1_maxalarm_status;
    private TextView sensor1_minalarm_status;
    private TextView sensor1_prealarm_status;
    private TextView sensor2_maxalarm_status;
    private TextView sensor2_minalarm_status;
    private TextView sensor2_prealarm_status;
    /**
     * Last values written to the screen, kept as text. They are null until the first reply, so the
     * first poll finds every value changed and fills all fields.
     */
    private String controller_1_actual_last;
    private String controller_2_actual_last;
    private String controller_target_value_last;
    private String hysteresis_value_last;
    private String minAlarm_SENSOR_1_value_last;
    private String maxAlarm_SENSOR_1_value_last;
    private String minAlarm_SENSOR_2_value_last;
    private String maxAlarm_SENSOR_2_value_last;
    private String preAlarm_SENSOR_1_value_last;
    private String preAlarm_SENSOR_2_value_last;
    /**
     * Set just before the poll writes a field, so that the field's text watcher can tell that
     * change apart from typing.
     */
    private boolean hysteresis_value_expect_change=false;
    private boolean minAlarm_SENSOR_1_value_expect_change=false;
    private boolean maxAlarm_SENSOR_1_value_expect_change=false;
    private boolean minAlarm_SENSOR_2_value_expect_change=false;
    private boolean maxAlarm_SENSOR_2_value_expect_change=false;
    private boolean preAlarm_SENSOR_1_value_expect_change=false;
    private boolean preAlarm_SENSOR_2_value_expect_change=false;
    private boolean controller_target_value_expect_change=false;
    /**
     * Unit suffix for the temperature views and the field decorations, set from
     * temperatureUnit_value at the start of each poll.
     */
    private String temperatureUnit;
    /**
     * Unit code from the last reply. 0 is treated as Celsius and any other value as Fahrenheit. It
     * also selects the switch-off value and the ranges used by checkAllRanges.
     */
    private int temperatureUnit_value = 0;
    /**
     * False means the unit decorations on the fields must be redrawn. It is cleared when the
     * reported unit changes and set again after displayTemperatureUnit runs.
     */
    boolean unitDisplayed_Flag = false;
    private TextView action_bar_title;
    private MenuItem menuItem;
    /**
     * Device status from the last reply, read by onPrepareOptionsMenu to pick the icon.
     */
    private int status;

    /**
     * One timer for the whole screen. Each poll schedules a single one-shot task on it, and
     * cancelling it in onDestroy ends the chain.
     */
    private Timer dataRequestTimer = new Timer();
    /**
     * Task scheduled most recently, kept so onDestroy can cancel it; null before the first
     * scheduling.
     */
    private TimerTask requestDataTask  = null;



    /**
     * Last ImportDataResponse received, null until the first reply. It is written in the reply
     * callback and read on the UI thread and by the save button, which copies from it every
     * setting the screen does not show.
     */
    ImportDataResponse response;

    /**
     * Inflates the status item that onPrepareOptionsMenu later gives its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;

    }

    /**
     * Runs again after each invalidateOptionsMenu from the poll and sets the icon from status: 0
     * ok, 1 warning, 2 alarm. Any other value leaves the icon as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (status) {
                case 0:{
                    menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_ok);
                    break;
                }
                case 1:{
                    menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_warning);
                    break;
                }
                case 2:{
                    menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_alarm);
                    break;
                }
            }




        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Supplies the log tag that the base activity asks for.
     */
    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }

    /**
     * Binds the views and installs the listeners. No data is requested here; polling starts only
     * when the base class calls serviceReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);
        keepScreenOn();

        // Every view found here is used later without a null check, so each id must exist in
        // activity_controller.
        controller_1_actual = findViewById(R.id.controller_1_actual);
        controller_2_actual = findViewById(R.id.controller_2_actual);
        controller_target_value = findViewById(R.id.controller_target_value);
        save_controller_changes= findViewById(R.id.save_controller_changes);
        hysteresis_value = findViewById(R.id.hysteresis_value);
        minAlarm_SENSOR_1_value = findViewById(R.id.minAlarm_SENSOR_1_value);
        sensor1_minalarm_status = findViewById(R.id.sensor1_minalarm_status);
        maxAlarm_SENSOR_1_value = findViewById(R.id.maxAlarm_SENSOR_1_value);
        sensor1_maxalarm_status = findViewById(R.id.sensor1_maxalarm_status);
        minAlarm_SENSOR_2_value = findViewById(R.id.minAlarm_SENSOR_2_value);
        sensor2_minalarm_status = findViewById(R.id.sensor2_minalarm_status);
        preAlarm_SENSOR_1_value = findViewById(R.id.preAlarm_SENSOR_1_value);
        sensor1_prealarm_status = findViewById(R.id.sensor1_prealarm_status);
        preAlarm_SENSOR_2_value = findViewById(R.id.preAlarm_SENSOR_2_value);
        sensor2_prealarm_status = findViewById(R.id.sensor2_prealarm_status);
        maxAlarm_SENSOR_2_value = findViewById(R.id.maxAlarm_SENSOR_2_value);
        sensor2_maxalarm_status = findViewById(R.id.sensor2_maxalarm_status);
        controller_1_2_average = findViewById(R.id.controller_1_2_average);

        // Replaces the standard title with the titlebar layout, whose text view each poll fills
        // with the device name.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); //show custom title
        getSupportActionBar().setCustomView(R.layout.titlebar);

        // The button is usable from the start; the click handler itself returns early while no
        // reply has arrived.
        save_controller_changes.setEnabled(true);

        // A change made by the poll is swallowed by its expect flag, while a change by the user
        // marks the screen edited.
        controller_target_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag is reset after one change, so a setText from the poll is ignored once
                // and the next keystroke counts as an edit.
                if(controller_target_value_expect_change){
                    controller_target_value_expect_change = false;
                }else {
                    setEdited(true);
                }

            }
        });

        save_controller_changes.setOnClickListener(view -> {
            if (response == null) return; // no reply yet to take the settings the screen does not show from
            // Marks the screen edited again before checking, so the button stays enabled whether
            // or not the save goes through.
            setEdited(true);

            // The save request is built only when every field passes the range check. It merges
            // the edited fields with the values from the last ImportDataResponse for everything
            // the screen does not show. For that reason it needs at least one successful poll
            // first, so that response is not null; an earlier tap returns above.
            if(checkAllRanges() == 0){
                    // requestPins runs first, and its result, pair, becomes the first argument of
                    // the request, so the save is sent only after that step resolves.
                    requestPins().then(pair -> {
                    return Either.fromA(
                            sendRequest(new SaveImportSettingsRequest (
                                    pair,
                                    Integer.parseInt(controller_target_value.getText().toString()) ,
                                    response.getSensorCount(),
                                    response.getControllerMode(),
                                    response.getStandstillMonitoringTime(),
                                    response.getStandstillTestTime(),
                                    response.getStandstillMinAlarm(),
                                    response.getAlarmEnrollmentTime(),
                                    Integer.parseInt(hysteresis_value.getText().toString()),
                                    Integer.parseInt(minAlarm_SENSOR_1_value.getText().toString()),
                                    Integer.parseInt(minAlarm_SENSOR_2_value.getText().toString()),
                                    response.getMinAlarm_LOAD_CURRENT(),
                                    Integer.parseInt(preAlarm_SENSOR_1_value.getText().toString()),
                                    Integer.parseInt(preAlarm_SENSOR_2_value.getText().toString()),
                                    response.getPreAlarm_LOAD_CURRENT(),
                                    response.getPreAlarm_DIFFERENTIAL_CURRENT(),
                                    response.getPreAlarm_LIMITER_SENSOR(),
                                    Integer.parseInt(maxAlarm_SENSOR_1_value.getText().toString()),
                                    Integer.parseInt(maxAlarm_SENSOR_2_value.getText().toString()),
                                    response.getMaxAlarm_LOAD_CURRENT(),
                                    response.getMaxAlarm_DIFFERENTIAL_CURRENT(),
                                    response.getTemperatureUnit(),
                                    response.getRemoteMaintenance()

                                    )
                            )

                    );
                }).then(response ->{
                            // The response named here is the reply to the save request, not the
                            // field of the same name. Both toasts are shown only after the save
                            // has been answered.
                            showToast("Saving Settings, please wait.");
                            showToast("Settings saved.");
                        }

                ).except(e -> toastAndLogErrorResponse(e));            }
                                              }
        );




    }

    /**
     * Stops polling before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        // Once the timer is cancelled, any later schedule call throws, and scheduleTask catches
        // that. This is how a reply that arrives after destruction ends the chain.
        dataRequestTimer.cancel();

        super.onDestroy();
    }



    /**
     * Starts the polling chain with one immediate request once the connection service is usable.
     */
    @Override
    protected void serviceReady() {
        super.serviceReady();
        requestData();
    }
    /**
     * Schedules one call of requestData one second from now. A new TimerTask is built each time
     * because a TimerTask can be scheduled only once.
     */
    private void scheduleTask(){
        requestDataTask  = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, so requestData is called off the UI thread; the
                // view updates in it go through runOnUiThread.
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    /**
     * Sends one ImportDataRequest, then stores the reply, posts the screen update and schedules
     * the next poll. A failure is logged and also schedules the next poll, so a single error does
     * not stop polling.
     */
    private void requestData() {
        // When the device is not connected, nothing is sent and no further task is scheduled, so
        // the chain stops here until something calls requestData again.
        if(bcsConnected()) {
            sendRequest(new ImportDataRequest()).then(response -> {
                // The reply is cast to ImportDataResponse, which the save button and the UI update
                // below read from the field.
                this.response=(ImportDataResponse) response;

                // Views may only be changed on the UI thread, and this callback is not assumed to
                // run there.
                runOnUiThread(() -> {
                    int offValue;
                    short temperatureUnitTemp;
                    int changedValues = 0;

                        // offValue and the unit string come from the unit stored by the previous
                        // reply. Example: a reply reporting unit 1 after unit 0 still uses 555 and
                        // °C on this pass, then stores 1 and clears unitDisplayed_Flag. The next
                        // pass then uses 1031 and °F and redraws the decorations.
                        temperatureUnitTemp=this.response.getTemperatureUnit();
                        if (temperatureUnit_value == 0) {
                            offValue = 555;
                            temperatureUnit = "\u00B0C";
                        } else {
                            offValue = 1031;
                            temperatureUnit = "\u00B0F";
                        }
                        // The decorations are redrawn once after each unit change, not on every
                        // poll.
                        if(!unitDisplayed_Flag) {
                            displayTemperatureUnit();
                            unitDisplayed_Flag = true;
                        }


                    // A new unit takes effect from the next poll on.
                    if(temperatureUnitTemp != temperatureUnit_value)
                       {
                       temperatureUnit_value = temperatureUnitTemp;
                       unitDisplayed_Flag = false;
                       }

                                    // Each value is compared with the text it had last time, so
                                    // the fields are rewritten only when the device reports
                                    // something new. Otherwise the user's typing would be
                                    // overwritten every second. changedValues counts how
                                    // many values changed. The temperature views are redrawn
                                    // only when it is above zero, and a hysteresis change does not
                                    // count toward it; the status views are redrawn on every poll.
                                    if(!String.valueOf(this.response.getController1Actual()).equals(controller_1_actual_last)) {
                                        controller_1_actual_last = String.valueOf(this.response.getController1Actual());
                                        changedValues = 1;

                                    }
                                    if(!String.valueOf(this.response.getController2Actual()).equals(controller_2_actual_last)) {
                                        controller_2_actual_last = String.valueOf(this.response.getController2Actual());
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getControllerTarget()).equals(controller_target_value_last)) {
                                        controller_target_value_last = String.valueOf(this.response.getControllerTarget());
                                        controller_target_value_expect_change=true;
                                        controller_target_value.setText(String.valueOf(this.response.getControllerTarget()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getHysteresis()).equals(hysteresis_value_last)) {
                                        hysteresis_value_last = String.valueOf(this.response.getHysteresis());
                                        hysteresis_value_expect_change=true;
                                        hysteresis_value.setText(String.valueOf(this.response.getHysteresis()));
                                    }
                                    if(!String.valueOf(this.response.getMinAlarm_SENSOR_1()).equals(minAlarm_SENSOR_1_value_last)){
                                        minAlarm_SENSOR_1_value_last = String.valueOf(this.response.getMinAlarm_SENSOR_1());
                                        minAlarm_SENSOR_1_value_expect_change=true;
                                        minAlarm_SENSOR_1_value.setText(String.valueOf(this.response.getMinAlarm_SENSOR_1()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getMaxAlarm_SENSOR_1()).equals(maxAlarm_SENSOR_1_value_last)){
                                        maxAlarm_SENSOR_1_value_last = String.valueOf(this.response.getMaxAlarm_SENSOR_1());
                                        maxAlarm_SENSOR_1_value_expect_change=true;
                                        maxAlarm_SENSOR_1_value.setText(String.valueOf(this.response.getMaxAlarm_SENSOR_1()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getPreAlarm_SENSOR_1()).equals(preAlarm_SENSOR_1_value_last)){
                                        preAlarm_SENSOR_1_value_last = String.valueOf(this.response.getPreAlarm_SENSOR_1());
                                        preAlarm_SENSOR_1_value_expect_change=true;
                                        preAlarm_SENSOR_1_value.setText(String.valueOf(this.response.getPreAlarm_SENSOR_1()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getMinAlarm_SENSOR_2()).equals(minAlarm_SENSOR_2_value_last)){
                                        minAlarm_SENSOR_2_value_last = String.valueOf(this.response.getMinAlarm_SENSOR_2());
                                        minAlarm_SENSOR_2_value_expect_change=true;
                                        minAlarm_SENSOR_2_value.setText(String.valueOf(this.response.getMinAlarm_SENSOR_2()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getMaxAlarm_SENSOR_2()).equals(maxAlarm_SENSOR_2_value_last)){
                                        maxAlarm_SENSOR_2_value_last = String.valueOf(this.response.getMaxAlarm_SENSOR_2());
                                        maxAlarm_SENSOR_2_value_expect_change=true;
                                        maxAlarm_SENSOR_2_value.setText(String.valueOf(this.response.getMaxAlarm_SENSOR_2()));
                                        changedValues++;
                                    }
                                    if(!String.valueOf(this.response.getPreAlarm_SENSOR_2()).equals(preAlarm_SENSOR_2_value_last)){
                                        preAlarm_SENSOR_2_value_last = String.valueOf(this.response.getPreAlarm_SENSOR_2());
                                        preAlarm_SENSOR_2_value_expect_change=true;
                                        preAlarm_SENSOR_2_value.setText(String.valueOf(this.response.getPreAlarm_SENSOR_2()));
                                        changedValues++;
                                    }
                                    if(changedValues > 0) {
                                        // The controller mode decides what the third view shows:
                                        // mode 0 the mean of both readings, 1 sensor 1, 2 sensor
                                        // 2, 3 the lower reading, 4 the higher reading, and 5
                                        // sensor 1. Any other mode leaves all three views
                                        // unchanged.
                                        switch (this.response.getControllerMode()) {
                                            case 0: {
                                                controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                controller_2_actual.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                // Example: readings 20 and 26 show 23 with the unit.
                                                controller_1_2_average.setText(String.valueOf((this.response.getController1Actual() + this.response.getController2Actual()) / 2) + " " + temperatureUnit);
                                                break;
                                            }
                                            case 1: {
                                                controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                // With a single sensor, the second reading is
                                                // replaced by the not-available text.
                                                if (this.response.getSensorCount() == 1) {
                                                    controller_2_actual.setText(R.string.not_available);
                                                } else {
                                                    controller_2_actual.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                }
                                                controller_1_2_average.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                break;
                                            }
                                            case 2: {
                                                // With a single sensor, the first reading is
                                                // replaced by the not-available text, while sensor 2
                                                // is both shown and used.
                                                if (this.response.getSensorCount() == 1) {
                                                    controller_1_actual.setText(R.string.not_available);
                                                } else {
                                                    controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                }

                                                controller_2_actual.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                controller_1_2_average.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                break;
                                            }
                                            case 3: {
                                                controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                controller_2_actual.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                // Example: readings 18 and 21 show 18; equal
                                                // readings show the second one.
                                                if (this.response.getController1Actual() < this.response.getController2Actual()) {
                                                    controller_1_2_average.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                } else {
                                                    controller_1_2_average.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                }
                                                break;
                                            }
                                            case 4: {
                                                controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                controller_2_actual.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                // Example: readings 18 and 21 show 21; equal
                                                // readings show the second one.
                                                if (this.response.getController1Actual() > this.response.getController2Actual()) {
                                                    controller_1_2_average.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                } else {
                                                    controller_1_2_average.setText(String.valueOf(this.response.getController2Actual()) + " " + temperatureUnit);
                                                }
                                                break;
                                            }
                                            // Mode 5 never shows the second reading, whatever the
                                            // sensor count.
                                            case 5: {
                                                controller_1_actual.setText(String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit);
                                                controller_2_actual.setText(R.string.not_available);
                                                controller_1_2_average.setText((String.valueOf(this.response.getController1Actual()) + " " + temperatureUnit));
                                                break;
                                            }

                                        }
                                    }


                    // >>>>>>>>>>>>>>>>>>>Status of controller and sensors<<<<<<<<<<<<<<<<<<<<<
                    int controllerStatus = this.response.getStatus();
                    // Bits 17 and 18 of these fault bits feed the MIN state of sensors 1 and 2,
                    // and bits 6 and 7 their MAX state. Bits 3 and 4 of controllerStatus feed
                    // their PRE state.
                    long inputStatusLong = this.response.getFaultBits();

                    // Sensor 2 states are painted in every mode except 1. Sensor 1 backgrounds are
                    // cleared first, and the sensor 1 block below paints them again in modes other
                    // than 2. Only their backgrounds are cleared; their text stays as it was.
                    if(this.response.getControllerMode() !=1) {
                        sensor1_prealarm_status.setBackgroundResource(R.color.transparent_color);
                        sensor1_minalarm_status.setBackgroundResource(R.color.transparent_color);
                        sensor1_maxalarm_status.setBackgroundResource(R.color.transparent_color);
                        // Example: fault bits 0x40000 have bit 18 set and show MIN, while 0 shows
                        // OK.
                        if ((inputStatusLong >> 18 & 1) == 0) {
                            sensor2_minalarm_status.setText("OK");
                            sensor2_minalarm_status.setBackgroundResource(R.color.positive);
                        } else {
                            sensor2_minalarm_status.setText("MIN");
                            sensor2_minalarm_status.setBackgroundResource(R.color.minalarm_color);
                        }
                        //sensor 2 Min off condition
                        if (this.response.getMinAlarm_SENSOR_2() == offValue) {
                            // A minimum limit equal to offValue shows OFF whatever the fault bit
                            // says, replacing the state just set.
                            sensor2_minalarm_status.setText("OFF");
                            sensor2_minalarm_status.setBackgroundResource(R.color.positive);
                        }

                            // >>>> MAX alarm sensor2


                        if (offValue == this.response.getMaxAlarm_SENSOR_2()) {
                                sensor2_maxalarm_status.setText("OFF");
                                sensor2_maxalarm_status.setBackgroundResource(R.color.positive);


                        } else if ((inputStatusLong >> 7 & 1) == 0) {
                                sensor2_maxalarm_status.setText("OK");
                                sensor2_maxalarm_status.setBackgroundResource(R.color.positive);
                        } else {
                                sensor2_maxalarm_status.setText("MAX!");
                                sensor2_maxalarm_status.setBackgroundResource(R.color.negative);
                        }
                            // >>>>> PreAlarm sensor2

                        int  PreAlarmSensor2_status = (controllerStatus >> 4) & 1;



                            // Same order as the maximum alarm: a limit equal to offValue shows OFF
                            // before the status bit is looked at.
                            if (offValue == this.response.getPreAlarm_SENSOR_2()) {
                                sensor2_prealarm_status.setText("OFF");
                                sensor2_prealarm_status.setBackgroundResource(R.color.positive);


                            } else if (PreAlarmSensor2_status == 0) {
                                sensor2_prealarm_status.setText("OK");
                                sensor2_prealarm_status.setBackgroundResource(R.color.positive);
                            } else {
                                sensor2_prealarm_status.setText("PRE!");
                                sensor2_prealarm_status.setBackgroundResource(R.color.minalarm_color);
                            }


                    }



                    // Sensor 1 states are painted in every mode except 2. In mode 1 the sensor 2
                    // backgrounds are cleared here, because its block above was skipped.
                    if(this.response.getControllerMode() !=2) {
                        if (this.response.getControllerMode() == 1) {
                            sensor2_prealarm_status.setBackgroundResource(R.color.transparent_color);
                            sensor2_minalarm_status.setBackgroundResource(R.color.transparent_color);
                            sensor2_maxalarm_status.setBackgroundResource(R.color.transparent_color);
                        }


                        // >>>>> PreAlarm sensor1
                        int  PreAlarmSensor1_status = (controllerStatus >> 3) & 1;

                        // Example in °C: a pre-alarm limit of 555 shows OFF. Any other limit shows
                        // PRE! when bit 3 of controllerStatus is set and OK otherwise.
                        if (offValue == this.response.getPreAlarm_SENSOR_1()) {
                            sensor1_prealarm_status.setText("OFF");
                            sensor1_prealarm_status.setBackgroundResource(R.color.positive);


                        } else if (PreAlarmSensor1_status == 0) {
                            sensor1_prealarm_status.setText("OK");
                            sensor1_prealarm_status.setBackgroundResource(R.color.positive);
                        } else {
                            sensor1_prealarm_status.setText("PRE!");
                            sensor1_prealarm_status.setBackgroundResource(R.color.minalarm_color);
                        }


                        //>>>>>MIN alarm sensor 1
                        if ((inputStatusLong >> 17 & 1) == 0) {
                            // Bit 17 of the fault bits selects between OK and MIN; the OFF test
                            // after it can replace either.
                            sensor1_minalarm_status.setText("OK");
                            sensor1_minalarm_status.setBackgroundResource(R.color.positive);
                        } else {
                            sensor1_minalarm_status.setText("MIN");
                            sensor1_minalarm_status.setBackgroundResource(R.color.minalarm_color);
                        }
                        //sensor 1 Min off condition
                        if (this.response.getMinAlarm_SENSOR_1() == offValue) {
                            sensor1_minalarm_status.setText("OFF");
                            sensor1_minalarm_status.setBackgroundResource(R.color.positive);
                        }

                        // >>>> MAX alarm sensor1


                        if (offValue == this.response.getMaxAlarm_SENSOR_1()) {
                            sensor1_maxalarm_status.setText("OFF");
                            sensor1_maxalarm_status.setBackgroundResource(R.color.positive);

                        }

                        else if ((inputStatusLong >> 6 & 1) == 0) {
                            // Reached only when the limit is not switched off; bit 6 then decides
                            // between OK and MAX!.
                            sensor1_maxalarm_status.setText("OK");
                            sensor1_maxalarm_status.setBackgroundResource(R.color.positive);
                        } else {
                            sensor1_maxalarm_status.setText("MAX!");
                            sensor1_maxalarm_status.setBackgroundResource(R.color.negative);
                        }
                    }
                    // The title view is looked up again on every poll, from the custom action bar
                    // view set in onCreate.
                    action_bar_title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                    action_bar_title.setText(this.response.getBluetoothName()+">"+"Controller");
                    // Stored for onPrepareOptionsMenu; invalidateOptionsMenu makes the framework
                    // call it again, so the icon follows the device.
                    status = this.response.getDeviceStatus();
                    invalidateOptionsMenu();

                });
                // The next poll is scheduled as soon as the update is posted, without waiting for
                // the UI thread to run it.
                scheduleTask();
               } , throwable -> {
                   // A failed request is logged and retried a second later, the same as after a
                   // success.
                   logThrowable(throwable);
                    scheduleTask();
               }

            );
        }
    }

    /**
     * Shows the device's error description only for an ErrorResponseException; every throwable,
     * whatever its type, is logged.
     */
    private void toastAndLogErrorResponse(Throwable input) {
        if (input instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) input).getErrorResponse().getDescription());
        }
        logThrowable(input);
    }

    /**
     * Enables or disables the save button.
     */
    private void setEdited(boolean isEdited) {
        save_controller_changes.setEnabled(isEdited);
    }

    /**
     * Returns the minimum-alarm value that checkAllRanges accepts as switched off, chosen by
     * firmware version and unit.
     */
    private int checkMinOff() {
        SemanticVersion semanticVersion = TypeAndVersionResponse.getSoftwareVersion();
        // The version is packed into one number: major times 100, minor times 10, plus bugfix.
        // Example: 3.4.1 gives 300 + 40 + 1 = 341, below 342, so the result is 500 in °C or 1000
        // in °F. 3.5.0 gives 350, so the result is 555 or 1031.
        int checkMinOff = semanticVersion.getMajor()*100
                + semanticVersion.getMinor()*10
                + semanticVersion.getBugfix();
            if (checkMinOff < 342) {
                if (temperatureUnit_value == 0) {
                    checkMinOff = 500;
                } else {
                    checkMinOff = 1000;
                }
            } else {
                if (temperatureUnit_value == 0) {
                    checkMinOff = 555;
                } else {
                    checkMinOff = 1031;
                }
            }
        return checkMinOff;
    }

    /**
     * Returns the total error count over all eight fields. 0 means every value may be sent. An
     * empty or non-numeric field counts as one error, with a toast, and ends the check there.
     */
    private int checkAllRanges(){
        // Each checkRange call adds its own count and shows a toast per error, so one tap can show
        // several toasts.
        int checkError =0;
        // Read once per check, so both minimum alarms are tested against the same switch-off
        // value.
        int checkMinOff = checkMinOff();
        // The first field that fails to parse jumps to the catch. The fields after it are not
        // checked, and the errors found before it stay counted.
        try {
            // The unit from the last reply picks the ranges, so they follow the device, not the
            // user's input.
            if (temperatureUnit_value == 0) {
        // Controller target and hysteresis pass 1000 as their switch-off value, which checkRange
        // never accepts, so these two let nothing outside their range through.
        checkError += checkRange(-50,500,1000,Integer.parseInt(controller_target_value.getText().toString()),"Controller Target");
        checkError += checkRange(1,15,1000,Integer.parseInt(hysteresis_value.getText().toString()),"Hysteresis value");
        // Example: on firmware from 3.4.2 on, a minimum alarm of 555 is above 500 but equals the
        // switch-off value, so it adds no error. A maximum or pre-alarm of 555 passes the same way
        // through the fixed 555.
        checkError += checkRange(-50,500,checkMinOff,Integer.parseInt(minAlarm_SENSOR_1_value.getText().toString()),"MinAlarm SENSOR 1 value");
        checkError += checkRange(-50,500,555,Integer.parseInt(maxAlarm_SENSOR_1_value.getText().toString()),"MaxAlarm SENSOR 1 value");
        checkError += checkRange(-50,500,checkMinOff,Integer.parseInt(minAlarm_SENSOR_2_value.getText().toString()),"MinAlarm SENSOR 2 value");
        checkError += checkRange(-50,500,555,Integer.parseInt(maxAlarm_SENSOR_2_value.getText().toString()),"MaxAlarm SENSOR 2 value");
        checkError += checkRange(-50,500,555,Integer.parseInt(preAlarm_SENSOR_1_value.getText().toString()),"PreAlarm SENSOR 1 value");
        checkError += checkRange(-50,500,555,Integer.parseInt(preAlarm_SENSOR_2_value.getText().toString()),"PreAlarm SENSOR 2 value");


            } else {

        // Fahrenheit ranges; the maximum and pre-alarm fields accept 1031 as switched off.
        checkError += checkRange(-58,932,1000,Integer.parseInt(controller_target_value.getText().toString()),"Controller Target");
        checkError += checkRange(1,15,1000,Integer.parseInt(hysteresis_value.getText().toString()),"Hysteresis value");
        // checkRange refuses 1000, so the switch-off value 1000 of firmware below 3.4.2 is not
        // passed to it.
        int minAlarmSensor1 = Integer.parseInt(minAlarm_SENSOR_1_value.getText().toString());
        // Example: on firmware below 3.4.2, a minimum alarm of 1000 equals checkMinOff and is not
        // checked at all. A value of 1031 there is above 932 and does not match, so it counts as
        // one error.
        if (minAlarmSensor1 != checkMinOff)
            checkError += checkRange(-58,932,checkMinOff,minAlarmSensor1,"MinAlarm SENSOR 1 value");
        checkError += checkRange(-58,932,1031,Integer.parseInt(maxAlarm_SENSOR_1_value.getText().toString()),"MaxAlarm SENSOR 1 value");
        int minAlarmSensor2 = Integer.parseInt(minAlarm_SENSOR_2_value.getText().toString());
        if (minAlarmSensor2 != checkMinOff)
            checkError += checkRange(-58,932,checkMinOff,minAlarmSensor2,"MinAlarm SENSOR 2 value");
        checkError += checkRange(-58, 932, 1031, Integer.parseInt(maxAlarm_SENSOR_2_value.getText().toString()), "MaxAlarm SENSOR 2 value");
        checkError += checkRange(-58, 932, 1031, Integer.parseInt(preAlarm_SENSOR_1_value.getText().toString()), "PreAlarm SENSOR 1 value");
        checkError += checkRange(-58, 932, 1031, Integer.parseInt(preAlarm_SENSOR_2_value.getText().toString()), "PreAlarm SENSOR 2 value");

            }
        } catch (NumberFormatException e) {
            // One error is added for the field that could not be parsed.
            showToast("Each value must be a whole number.");
            checkError++;
        }


         return checkError;
    }

    /**
     * Returns how many rules the value breaks, 0 to 2, and shows a toast for each. skip is the
     * switch-off value exempt from the range check. It is never accepted when it is 1000, since
     * 1000 fails the first test.
     */
    private int checkRange(int min,int max,int skip, int value,String parameter){
        int errorCount =0;
        // A value of 1000 is one error on its own. Example: 1000 with range -50..500 and skip 555
        // counts twice, once here and once for being above the maximum.
        if (value == 1000){
            showToast(parameter + " out of range. It must " + min + " or less.");
            errorCount++;
        }
        // A value below min is an error unless it equals skip; the same holds above max.
        if (value < min){
            if(value != skip) {
                showToast(parameter + " out of range. It must be " + min + " or more.");
                errorCount++;
            }
        }
        if (value > max) {
            if(value != skip) {
                showToast(parameter + " out of range. It must be " + max + " or less.");
                errorCount++;
            }
        }
        // the "off" value is accepted unless it is the 1000 sentinel
        if(skip != 1000) {
            if (value == skip) {
                errorCount = 0;
            }
        }


        return errorCount;
    }

    /**
     * Draws the unit text at the right end of the seven temperature fields; the hysteresis field
     * gets none.
     */
    private void displayTemperatureUnit() {
        Resources resources = this.getResources();
        // Converts 14 scaled pixels to pixels with the font scale. Example: a scaledDensity of 2.0
        // gives 28 px.
        float pixelSizeUnit = 14 * resources.getDisplayMetrics().scaledDensity;
            // Each field gets a new TextDrawable built with the current temperatureUnit.
            controller_target_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            minAlarm_SENSOR_1_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            maxAlarm_SENSOR_1_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            minAlarm_SENSOR_2_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            maxAlarm_SENSOR_2_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            preAlarm_SENSOR_1_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);
            preAlarm_SENSOR_2_value.setCompoundDrawablesWithIntrinsicBounds( null, null,new TextDrawable(temperatureUnit, pixelSizeUnit), null);

            }
}
