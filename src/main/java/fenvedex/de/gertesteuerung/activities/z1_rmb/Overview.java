package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.gertesteuerung.views.Bar;
import fenvedex.de.gertesteuerung.views.BarChartView;
import fenvedex.de.tools.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Overview extends ConnectedBCSAppCompatActivity {

    private static final String LOG_TAG = "Overview";

    private int processControll_value;
    private TextView controller_1_2_average;
    private TextView controller_target_value;
    private TextView heater_status_value;
    private TextView LimiterTarget_value;
    private TextView limiter_status_value;
    private TextView sensor_mode_value;
    private TextView SENSOR_1_current_value;
    private TextView SENSOR_2_current_value;
    private TextView limiter_current_value;
    private TextView minAlarm_SENSOR_1_value;
    private TextView minAlarm_SENSOR_2_value;
    private TextView maxAlarm_SENSOR_1_value;
    private TextView maxAlarm_SENSOR_2_value;
    private TextView sensor2header;
    private TextView sens2red;
    private TextView sens2yellow;
    private TextView sens2green;
    private TextView sensor1;
    private TextView sensor2;
    private TextView limiter;
    // The sensor 2 row's labels and text colors as the layout gives them; mode 5 relabels the row.
    private CharSequence[] sensor2Labels;
    private ColorStateList[] sensor2Colors;
    private BarChartView bar_chart;
    private Bar sensor1_bar;
    private Bar sensor2_bar;
    private Bar limiter_bar;

    private int status;
    ImportDataResponse response;
    private MenuItem menuItem;

    private int temperatureUnit_value;
    private String temperatureUnit;

    private long softLimiterTargetRegister = 0;
    char modbus_address = 0x0000;
    private int request_que = 0;
    String newsoftLimiterTargetValue = "";
    private String softLimiterTarget_value_last;
    private boolean softLimiterTarget_value_expect_change = false;

    TextView action_bar_title;

    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Status 0, 1 and 2 pick the ok, warning and alarm icons. Any other value keeps the
        // current icon.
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
        setContentView(R.layout.activity_overview);

        keepScreenOn();

        controller_target_value = (TextView) findViewById(R.id.controller_target_value);
        minAlarm_SENSOR_1_value = (TextView) findViewById(R.id.preAlarm_SENSOR_1_value);
        minAlarm_SENSOR_2_value = (TextView) findViewById(R.id.preAlarm_SENSOR_2_value);
        SENSOR_1_current_value = (TextView) findViewById(R.id.SENSOR_1_current_value);
        SENSOR_2_current_value = (TextView) findViewById(R.id.SENSOR_2_current_value);
        maxAlarm_SENSOR_1_value = (TextView) findViewById(R.id.maxAlarm_SENSOR_1_value);
        maxAlarm_SENSOR_2_value = (TextView) findViewById(R.id.maxAlarm_SENSOR_2_value);
        LimiterTarget_value = (TextView) findViewById(R.id.LimiterTarget_value);
        heater_status_value = (TextView) findViewById(R.id.heater_status_value);
        limiter_status_value = (TextView) findViewById(R.id.limiter_status_value);
        limiter_current_value = (TextView) findViewById(R.id.limiter_current_value);
        sensor_mode_value = (TextView) findViewById(R.id.sensor_mode_value);
        controller_1_2_average = (TextView) findViewById(R.id.controller_1_2_average);
        sensor2header = (TextView) findViewById(R.id.sensor2);
        sens2red = (TextView) findViewById(R.id.tc_pre);
        sens2yellow = (TextView) findViewById(R.id.tc_min);
        sens2green = (TextView) findViewById(R.id.tc_max);
        sensor1 = (TextView) findViewById(R.id.sensor1);
        sensor2 = (TextView) findViewById(R.id.sensor2);
        limiter = (TextView) findViewById(R.id.limiter);
        sensor1.setBackgroundResource(R.color.sensor1_color);
        sensor2.setBackgroundResource(R.color.sensor2_color);
        limiter.setBackgroundResource(R.color.limiter_color);
        sensor2Labels = new CharSequence[]{sensor2header.getText(), sens2red.getText(), sens2green.getText()};
        sensor2Colors = new ColorStateList[]{SENSOR_2_current_value.getTextColors(), sens2red.getTextColors(),
                sens2green.getTextColors(), sens2yellow.getTextColors(), maxAlarm_SENSOR_2_value.getTextColors()};
        bar_chart = (BarChartView) findViewById(R.id.bar_chart);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.titlebar);
        prepareBars();
    }

    /**
     * The marking order is fixed, and updateBars addresses markings by index. Sensor bars use 0
     * for the min alarm, 1 for the actual value, 2 for the max alarm, 3 for the target and 4 for
     * the process value. The limiter bar uses 0 for the actual value and 1 for the target. Adding
     * or reordering markings here shifts every index there.
     */
    private void prepareBars() {
        // These are the starting scale values: 500 for each sensor and 325 for the limiter.
        // updateBars replaces them with alarm and target values.
        sensor1_bar = new Bar(500, ContextCompat.getColor(this, R.color.sensor1_color));
        sensor2_bar = new Bar(500, ContextCompat.getColor(this, R.color.sensor2_color));
        limiter_bar = new Bar(325, ContextCompat.getColor(this, R.color.limiter_color));

        sensor1_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.minalarm_color));
        sensor1_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.actual_value_color));
        sensor1_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.maxalarm_color));
        sensor1_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.sensor_color));
        sensor1_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.black));

        sensor2_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.minalarm_color));
        sensor2_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.actual_value_color));
        sensor2_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.maxalarm_color));
        sensor2_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.sensor_color));
        sensor2_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.black));

        limiter_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.actual_value_color));
        limiter_bar.addMarking((short) 0, ContextCompat.getColor(this, R.color.maxalarm_color));

        List<Bar> barList = new ArrayList<>();
        barList.add(sensor1_bar);
        barList.add(sensor2_bar);
        barList.add(limiter_bar);

        bar_chart.setBars(barList.toArray(new Bar[0]));
    }

    /**
     * Builds a new list of visible bars on every update, so a hidden bar is simply never added.
     * The remove calls on that fresh list have no effect.
     */
    private void updateBars(ImportDataResponse response) {
        // 555 marks an alarm that is switched off
        if (response.getMaxAlarm_SENSOR_2() != 555) {
            // Here the max alarm sets the bar's full scale, and an alarm that is switched off
            // keeps the previous scale.
            sensor2_bar.setValue(response.getMaxAlarm_SENSOR_2());
        }
        if (response.getMaxAlarm_SENSOR_1() != 555) {
            sensor1_bar.setValue(response.getMaxAlarm_SENSOR_1());
        }
        // The limiter target sets the limiter bar's full scale. The value is set before the
        // visibility check, and an inactive limiter then resets it to 0.
        limiter_bar.setValue(response.getTargetValue());
        List<Bar> bars = new ArrayList<>();

        // Mode 2 with one sensor hides sensor 1. Its markings are zeroed, but the target marking
        // at index 3 keeps its last value.
        if (response.getControllerMode() == 2 && response.getSensorCount() == 1) {
            sensor1_bar.setValue(0);
            sensor1_bar.getMarkings().get(0).setFirst((short) 0);
            sensor1_bar.getMarkings().get(1).setFirst((short) 0);
            sensor1_bar.getMarkings().get(2).setFirst((short) 0);
            sensor1_bar.getMarkings().get(4).setFirst((short) 0);
            bars.remove(sensor1_bar);
        } else {
            bars.add(sensor1_bar);
            sensor1_bar.getMarkings().get(0).setFirst(response.getMinAlarm_SENSOR_1());
            sensor1_bar.getMarkings().get(1).setFirst(response.getController1Actual());
            if (response.getMaxAlarm_SENSOR_1() != 555) {
                sensor1_bar.getMarkings().get(2).setFirst(response.getMaxAlarm_SENSOR_1());
                sensor1_bar.getMarkings().get(2).getSecond().setColor(ContextCompat.getColor(this, R.color.maxalarm_color));
            } else {
                // Setting the color to 0x00FFFFFF makes the max marking fully transparent when the
                // alarm is off; the branch above gives it its color back when it is switched on.
                sensor1_bar.getMarkings().get(2).getSecond().setColor(0x00FFFFFF);
            }
            sensor1_bar.getMarkings().get(3).setFirst(response.getControllerTarget());
            // The fifth marking takes the process value that requestData already worked out.
            sensor1_bar.getMarkings().get(4).setFirst((short) processControll_value);
        }

        // Sensor 2 is hidden in mode 1 with one sensor, and in mode 5 with two sensors.
        if ((response.getControllerMode() == 1 && response.getSensorCount() == 1) ||
                (response.getControllerMode() == 5 && response.getSensorCount() == 2)) {
            sensor2_bar.setValue(0);
            sensor2_bar.getMarkings().get(0).setFirst((short) 0);
            sensor2_bar.getMarkings().get(1).setFirst((short) 0);
            sensor2_bar.getMarkings().get(2).setFirst((short) 0);
            sensor2_bar.getMarkings().get(4).setFirst((short) 0);
            bars.remove(sensor2_bar);
        } else {
            bars.add(sensor2_bar);
            sensor2_bar.getMarkings().get(0).setFirst(response.getMinAlarm_SENSOR_2());
            sensor2_bar.getMarkings().get(1).setFirst(response.getController2Actual());
            if (response.getMaxAlarm_SENSOR_2() != 555) {
                sensor2_bar.getMarkings().get(2).setFirst(response.getMaxAlarm_SENSOR_2());
                sensor2_bar.getMarkings().get(2).getSecond().setColor(ContextCompat.getColor(this, R.color.maxalarm_color));
            } else {
                sensor2_bar.getMarkings().get(2).getSecond().setColor(0x00FFFFFF);
            }
            sensor2_bar.getMarkings().get(3).setFirst(response.getControllerTarget());
            sensor2_bar.getMarkings().get(4).setFirst((short) processControll_value);
        }

        // bit 7 of the status tells whether the limiter is active
        if (((response.getStatus() >> 7) & 0b1) == 1) {
            bars.add(limiter_bar);
            limiter_bar.getMarkings().get(0).setFirst(response.getActualValue());
            limiter_bar.getMarkings().get(1).setFirst(response.getTargetValue());

        } else {
            limiter_bar.setValue(0);
            limiter_bar.getMarkings().get(0).setFirst((short) 0);
            limiter_bar.getMarkings().get(1).setFirst((short) 0);
            bars.remove(limiter_bar);
        }
        bar_chart.setBars(bars.toArray(new Bar[0]));
    }


    @Override
    protected void onDestroy() {
        // Both the pending task and the timer are cancelled so the 100 ms request chain stops with
        // the activity.
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();
        requestData();
    }

    /**
     * Each answer or error schedules exactly one new one-shot task 100 ms later, so at most one
     * request is in flight at a time. A new TimerTask is needed every time because a TimerTask
     * cannot be scheduled twice.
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

    /**
     * Alternates between two requests on each call: request_que goes 1, 0, 1, 0..., so the first
     * call after start sends the Modbus read, and the full import request goes out on every second
     * call. The counter still advances when not connected, so the alternation continues across a
     * disconnect.
     */
    private void requestData() {

        request_que++;
        if (request_que == 2) {
            request_que = 0;
        }

        // When not connected, nothing is scheduled again, so polling stops until serviceReady()
        // calls requestData() once more.
        if (!bcsConnected()) {
            return;
        }

        if (request_que == 0) {
            // The success handler schedules the next poll right away on the callback thread, while
            // the UI update is posted to the UI thread. The next request can therefore start
            // before this response has been drawn.
            sendRequest(new ImportDataRequest())
                    .then(result -> {
                        this.response = (ImportDataResponse) result;
                        runOnUiThread(() -> {
                            temperatureUnit_value = this.response.getTemperatureUnit();
                            if (temperatureUnit_value == 0) {
                                temperatureUnit = "\u00B0C";
                            } else {
                                temperatureUnit = "\u00B0F";
                            }
                            // processControll_value must be set before updateBars, because the
                            // bars read it for their fifth marking. An unknown mode leaves the
                            // previous value and text in place.
                            switch (this.response.getControllerMode()) {
                                case 0:
                                    // Integer division truncates, for example 201 and 204 give an
                                    // average of 202.
                                    processControll_value = (this.response.getController1Actual() + this.response.getController2Actual()) / 2;
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;
                                case 1:
                                    processControll_value = this.response.getController1Actual();
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;
                                case 2:
                                    processControll_value = this.response.getController2Actual();
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;

                                case 3:
                                    // On a tie, mode 3 and mode 4 both take sensor 2's value.
                                    if (this.response.getController1Actual() < this.response.getController2Actual()) {
                                        processControll_value = this.response.getController1Actual();
                                    } else {
                                        processControll_value = this.response.getController2Actual();
                                    }
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;

                                case 4:
                                    if (this.response.getController1Actual() > this.response.getController2Actual()) {
                                        processControll_value = this.response.getController1Actual();
                                    } else {
                                        processControll_value = this.response.getController2Actual();
                                    }
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;

                                case 5:
                                    processControll_value = this.response.getController1Actual();
                                    controller_1_2_average.setText(String.valueOf(processControll_value) + temperatureUnit);
                                    break;
                            }

                            updateBars(this.response);

                            controller_target_value.setText(String.valueOf(this.response.getControllerTarget()) + temperatureUnit);

                            // Bit 7 of the status word gives the same limiter flag that updateBars
                            // checks. For example, a status of 0x80 gives 1.
                            int limiterActive = ((this.response.getStatus() >> 7) & 0b1);

                            if (this.response.isHeaterEnabled()) {
                                heater_status_value.setText("ON");
                                heater_status_value.setBackgroundResource(R.color.positive);
                            } else {
                                heater_status_value.setText("OFF");
                                heater_status_value.setBackgroundResource(R.color.neutral);
                            }

                            if (limiterActive == 1) {
                                LimiterTarget_value.setText(String.valueOf(this.response.getTargetValue()) + temperatureUnit);

                                if (this.response.hasTriggered()) {
                                    limiter_status_value.setText("TRIGGERED");
                                    limiter_status_value.setBackgroundResource(R.color.negative);
                                } else {
                                    limiter_status_value.setText("OK");
                                    limiter_status_value.setBackgroundResource(R.color.positive);

                                }
                                limiter_current_value.setText(String.valueOf(this.response.getActualValue()) + temperatureUnit);
                            } else {
                                limiter_status_value.setText("N/A");
                                limiter_status_value.setBackgroundResource(R.color.neutral);
                                LimiterTarget_value.setText("N/A");
                                limiter_current_value.setText("N/A");

                            }

                            // The raw mode number shows only for modes outside 0 to 5, because
                            // every known mode overwrites it right after.
                            sensor_mode_value.setText(String.valueOf(this.response.getControllerMode()));
                            switch (this.response.getControllerMode()) {
                                case 0:
                                    sensor_mode_value.setText("average");
                                    break;
                                case 1:
                                    sensor_mode_value.setText("Sensor 1");
                                    break;
                                case 2:
                                    sensor_mode_value.setText("Sensor 2");
                                    break;
                                case 3:
                                    sensor_mode_value.setText("one sensor bellow setpoint");
                                    break;
                                case 4:
                                    sensor_mode_value.setText("both sensors bellow setpoint");
                                    break;
                                case 5:
                                    sensor_mode_value.setText("Sensor 1");
                                    break;
                            }


                            if (this.response.getControllerMode() != 5) {
                                // Any other mode gives the sensor 2 row back what mode 5 relabels.
                                sensor2header.setText(sensor2Labels[0]);
                                sens2red.setText(sensor2Labels[1]);
                                sens2green.setText(sensor2Labels[2]);
                                SENSOR_2_current_value.setTextColor(sensor2Colors[0]);
                                sens2red.setTextColor(sensor2Colors[1]);
                                sens2green.setTextColor(sensor2Colors[2]);
                                sens2yellow.setTextColor(sensor2Colors[3]);
                                maxAlarm_SENSOR_2_value.setTextColor(sensor2Colors[4]);
                                sensor2.setBackgroundResource(R.color.sensor2_color);
                            }
                            if (this.response.getControllerMode() == 1) {
                                SENSOR_2_current_value.setText("-");
                                maxAlarm_SENSOR_2_value.setText("-");
                                minAlarm_SENSOR_2_value.setText("-");
                            } else {
                                SENSOR_2_current_value.setText(String.valueOf(this.response.getController2Actual()) + temperatureUnit);

                                // Mode 5 reuses the sensor 2 row for the soft limiter target,
                                // which comes from the Modbus read. Before the first read,
                                // softLimiterTarget_value_last is null and "-" is shown.
                                if (this.response.getControllerMode() == 5) {

                                    // The relabelling in mode 5 is undone above in every other
                                    // mode.
                                    SENSOR_2_current_value.setTextColor(Color.parseColor("#a9a9a9"));
                                    sensor2header.setText("Soft Limiter");
                                    sens2red.setText("Set Point Soft Limiter");
                                    sens2red.setTextColor(Color.parseColor("#a9a9a9"));
                                    sens2green.setText("Actual Value");
                                    sens2green.setTextColor(Color.parseColor("#a9a9a9"));
                                    sens2yellow.setTextColor(getResources().getColor(R.color.transparent_color));

                                    maxAlarm_SENSOR_2_value.setText(softLimiterTarget_value_last == null ? "-" : softLimiterTarget_value_last + temperatureUnit);
                                    maxAlarm_SENSOR_2_value.setTextColor(Color.parseColor("#a9a9a9"));
                                    sensor2.setBackgroundResource(R.color.light_gray);
                                } else {
                                    if (this.response.getMaxAlarm_SENSOR_2() == 555) {
                                        maxAlarm_SENSOR_2_value.setText("OFF");
                                    } else {
                                        maxAlarm_SENSOR_2_value.setText(String.valueOf(this.response.getMaxAlarm_SENSOR_2()) + temperatureUnit);
                                    }

                                    if (this.response.getMinAlarm_SENSOR_2() == 555) {
                                        minAlarm_SENSOR_2_value.setText("OFF");
                                    } else {
                                        minAlarm_SENSOR_2_value.setText(String.valueOf(this.response.getMinAlarm_SENSOR_2()) + temperatureUnit);
                                    }
                                }
                            }

                            // The second test is always true when the mode is 2, so only mode 2
                            // hides sensor 1.
                            if ((this.response.getControllerMode() == 2) && (this.response.getControllerMode() != 5)) {
                                SENSOR_1_current_value.setText("-");
                                maxAlarm_SENSOR_1_value.setText("-");
                                minAlarm_SENSOR_1_value.setText("-");
                            } else {
                                SENSOR_1_current_value.setText(String.valueOf(this.response.getController1Actual()) + temperatureUnit);

                                if (this.response.getMaxAlarm_SENSOR_1() == 555) {
                                    maxAlarm_SENSOR_1_value.setText("OFF");
                                } else {
                                    maxAlarm_SENSOR_1_value.setText(String.valueOf(this.response.getMaxAlarm_SENSOR_1()) + temperatureUnit);
                                }


                                if (this.response.getMinAlarm_SENSOR_1() == 555) {
                                    minAlarm_SENSOR_1_value.setText("OFF");
                                } else {
                                    minAlarm_SENSOR_1_value.setText(String.valueOf(this.response.getMinAlarm_SENSOR_1()) + temperatureUnit);
                                }
                            }
                            // The device status picks the menu icon in onPrepareOptionsMenu, and
                            // invalidateOptionsMenu makes that run again.
                            status = this.response.getDeviceStatus();
                            action_bar_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                            action_bar_title.setText(this.response.getBluetoothName() + '>' + "Overview");
                            invalidateOptionsMenu();
                        });
                        scheduleTask();
                    }, e -> {
                        logThrowable(e);
                        scheduleTask();
                    });

        } else {
            // Reads the Modbus register at 0x8064. Its value is shown as the soft limiter target
            // in mode 5.
            modbus_address = 0x8064;
            sendRequest(new ModbusReadRequest((char) 0x8064))
                    .then(result -> {
                        ModbusReadResponse modbusResponse = (ModbusReadResponse) result;
                        runOnUiThread(() -> {
                            softLimiterTargetRegister = modbusResponse.getModbus();
                            newsoftLimiterTargetValue = (String.valueOf(softLimiterTargetRegister));
                            // The last value changes only when the read value differs, and then
                            // the change flag is raised.
                            if (!newsoftLimiterTargetValue.equals(softLimiterTarget_value_last)) {
                                softLimiterTarget_value_last = newsoftLimiterTargetValue;
                                softLimiterTarget_value_expect_change = true;
                            }
                        });
                        scheduleTask();
                    }, e -> {
                        logThrowable(e);
                        scheduleTask();
                    })
                    .except(e -> {
                        toastAndLogErrorResponse(e);
                    });
        }
    }

    private void toastAndLogErrorResponse(Throwable e) {
        if (e instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());
        }
        logThrowable(e);
    }

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
