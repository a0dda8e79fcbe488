/*
 * Shows a connected device's limiter state and lets the user reset the limiter and save its
 * pre-alarm threshold. Once the service is ready, requestData sends an ImportDataRequest. On
 * either a reply or an error, scheduleTask queues the next request one second later on a single
 * Timer, so polling continues until onDestroy cancels the timer. Replies update the views on the
 * UI thread, store the target value that checkAllRanges uses as its upper bound, and store the
 * status that onPrepareOptionsMenu turns into the menu icon. Both buttons first obtain PINs via
 * requestPins and then send their request.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.LimiterResetRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveLimiterSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.LimiterResetResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class Limiter extends ConnectedBCSAppCompatActivity {

    private static final String LOG_TAG = "Limiter";

    private TextView limiterTargetValue;
    private TextView limiterActualValue;
    private TextView limiterHasTriggered;
    private TextView limiterResettable;
    private EditText limiterPreAlarm_value;
    private TextView prealarm_limiter_status;

    private Button save_btn;
    private Button reset_btn;

    /**
     * One timer serves the whole screen; once onDestroy cancels it, any further schedule call
     * throws, which scheduleTask catches.
     */
    private Timer dataRequestTimer = new Timer();
    /**
     * Holds the most recently scheduled poll so onDestroy can cancel it.
     */
    private TimerTask requestDataTask;


    /**
     * Last pre-alarm text written into the field; the field is only overwritten when the device
     * reports a different value, so user edits survive the one-second polls.
     */
    private String preAlarmLimiter_value_last;
    private boolean preAlarmLimiter_value_expect_change = false;
    /**
     * 0 selects °C in requestData and checkAllRanges; any other value selects °F.
     */
    private int temperatureUnit_value = 0;
    /**
     * False means the unit drawable in the pre-alarm field must be redrawn on the next reply.
     */
    boolean unitDisplayed_Flag = false;

    TextView action_bar_title;

    private MenuItem menuItem;
    /**
     * Device status from the last reply; 0, 1 and 2 pick the menu icon, and other values leave the
     * icon as it was.
     */
    private int status;

    /**
     * Stays 0 until the first reply arrives, so before then checkAllRanges allows nothing above 0.
     */
    private int targetValue;

    private String temperatureUnit;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_item, menu);
        // Kept after inflation; onPrepareOptionsMenu looks the item up again in the menu it is
        // given.
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after each invalidateOptionsMenu call in requestData.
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
        setContentView(R.layout.activity_limiter);

        keepScreenOn();
        limiterTargetValue = findViewById(R.id.limiter_targetValue);
        limiterActualValue = findViewById(R.id.limiter_actualValue);
        limiterHasTriggered = findViewById(R.id.limiter_hasTriggered);
        limiterResettable = findViewById(R.id.limiter_resettable);
        limiterPreAlarm_value = findViewById(R.id.limiterPreAlarm_value);
        prealarm_limiter_status = findViewById(R.id.prealarm_limiter_status);

        save_btn = findViewById(R.id.save_btn);
        reset_btn = findViewById(R.id.reset_btn);


        // Shows only the custom title bar; requestData later writes the device name into its
        // action_bar_title view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.titlebar);

        reset_btn.setOnClickListener(v -> {
            // The reset request is sent only after PINs are obtained; any failure along the chain
            // ends in toastAndLogErrorResponse.
            requestPins().then((Pair<String, String> pins) -> Either.fromA(sendRequest(new LimiterResetRequest(pins))))
                    .then(response -> {
                        if (((LimiterResetResponse) response).wasReset())
                            showToast("Limiter reset.");
                        else showToast("The device did not reset the limiter.");
                    })
                    .except(this::toastAndLogErrorResponse);
        });

        // Starting state before the first reply: not triggered, reset disabled, resettable shown
        // as N/A.
        hasTriggered(false);
        makeResettable(false, false);

        save_btn.setOnClickListener(v -> {
            // A nonzero count means checkRange or the parse check already showed a toast, so
            // nothing is sent.
            if (checkAllRanges() == 0) {

                // This parseInt cannot fail here, because checkAllRanges returns 1 on unparseable
                // text.
                requestPins().then((Pair<String, String> pins) -> Either.fromA(sendRequest(new SaveLimiterSettingsRequest(pins, Integer.parseInt(limiterPreAlarm_value.getText().toString())))))
                        .then(response -> {
                            // Both toasts are shown only after the device has replied.
                            showToast("Saving Settings, please wait.");
                            showToast("Settings saved.");

                        })
                        .except(this::toastAndLogErrorResponse);
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Cancels the pending poll before the timer, so a late reply's scheduleTask hits a
        // cancelled timer.
        if (requestDataTask != null)
            requestDataTask.cancel();

        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();

        // Starts the polling loop; each request schedules the next.
        requestData();
    }

    @Override
    protected String LOG_TAG(){

        return LOG_TAG;
    }

    /**
     * The button follows resettable, but the label only reports it once the limiter has triggered;
     * otherwise it shows N/A in gray.
     */
    private void makeResettable(boolean resettable, boolean hasTriggered) {
        reset_btn.setEnabled(resettable);

        if (hasTriggered) {
            if (resettable) {
                limiterResettable.setText(R.string.yes);
                limiterResettable.setBackgroundResource(R.color.positive);
            } else {
                limiterResettable.setText(R.string.no);
                limiterResettable.setBackgroundResource(R.color.negative);
            }
        } else {
            limiterResettable.setText("N/A");
            limiterResettable.setBackgroundResource(R.color.light_gray);
        }
    }

    /**
     * Triggered is shown as yes on the negative color and not triggered as no on the positive
     * color.
     */
    private void hasTriggered(boolean triggered) {
        if (triggered) {
            limiterHasTriggered.setText(R.string.yes);
            limiterHasTriggered.setBackgroundResource(R.color.negative);
        } else {
            limiterHasTriggered.setText(R.string.no);
            limiterHasTriggered.setBackgroundResource(R.color.positive);
        }
    }

    private void scheduleTask() {
        // A new task is needed each time, because a TimerTask can be scheduled only once.
        requestDataTask = new TimerTask() {

            @Override
            public void run() {
                requestData();
            }
        };
        try {
            // Runs once after one second; repeated polling comes from requestData calling this
            // again.
            dataRequestTimer.schedule(requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }


    private void requestData() {
        // If the connection is down, nothing is sent and nothing is rescheduled, so polling stops
        // until serviceReady runs again.
        if (bcsConnected()) {
            sendRequest(new ImportDataRequest()).then(response -> {
                        ImportDataResponse importDataResponse = (ImportDataResponse) response;
                        // The reply arrives off the UI thread, so all view changes are posted to
                        // it.
                        runOnUiThread(() -> {
                            hasTriggered(importDataResponse.hasTriggered());
                            makeResettable(importDataResponse.isResettable(), importDataResponse.hasTriggered());
                            short temperatureUnit_data = importDataResponse.getTemperatureUnit();

                            // The unit string is chosen from the stored unit before it is compared
                            // with the reply, so a unit change appears one poll later. For
                            // example, a reply reporting 1 while 0 is stored still shows °C, then
                            // the next reply shows °F.
                            if(temperatureUnit_value == 0){
                                temperatureUnit = "°C";
                            }
                            else{
                                temperatureUnit = "°F";
                            }


                            if(!unitDisplayed_Flag)
                            {
                                displayTemperatureUnit();
                                unitDisplayed_Flag = true;
                            }

                            // Setting the flag back to false makes the next reply redraw the unit
                            // drawable.
                            if (temperatureUnit_data != temperatureUnit_value) {

                                temperatureUnit_value = temperatureUnit_data;
                                unitDisplayed_Flag = false;

                            }

                            limiterTargetValue.setText(String.valueOf(importDataResponse.getTargetValue()) + temperatureUnit);

                            limiterActualValue.setText(String.valueOf(importDataResponse.getActualValue()) + temperatureUnit);
                            // checkAllRanges uses the target value as the upper bound.
                            targetValue = importDataResponse.getTargetValue();

                            int stat = importDataResponse.getStatus();
                            String preAlarm = String.valueOf(importDataResponse.getPreAlarm_LIMITER_SENSOR());
                            // Example: if the device reports 120 while the field last got 120, the
                            // user's typing is left untouched.
                            if(!preAlarm.equals(preAlarmLimiter_value_last)) {

                                preAlarmLimiter_value_last = preAlarm;

                                preAlarmLimiter_value_expect_change = true;
                                limiterPreAlarm_value.setText(preAlarm);
                            }



                            // A pre-alarm of 555 is shown as OFF; 555 is also the off value that
                            // checkAllRanges accepts in °C.
                            if(importDataResponse.getPreAlarm_LIMITER_SENSOR() == 555){
                                prealarm_limiter_status.setText("OFF");
                                prealarm_limiter_status.setBackgroundResource(R.color.positive);
                            }
                            else {
                                // Bit 5 of the status selects the pre-alarm display; for example,
                                // status 32 gives PRE! and status 0 gives OK.
                                if (((stat >> 5) & 1) == 0) {
                                    prealarm_limiter_status.setText("OK");
                                    prealarm_limiter_status.setBackgroundResource(R.color.positive);
                                } else {
                                    prealarm_limiter_status.setText("PRE!");
                                    prealarm_limiter_status.setBackgroundResource(R.color.minalarm_color);
                                }
                            }

                            // Looked up again on every reply in the custom view set in onCreate.
                            action_bar_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                            action_bar_title.setText(importDataResponse.getBluetoothName() + ">Limiter");

                            // invalidateOptionsMenu makes onPrepareOptionsMenu apply this status
                            // to the icon.
                            status = importDataResponse.getDeviceStatus();
                            invalidateOptionsMenu();
                        });

                        // Scheduled from the callback, so the next request waits for this one to
                        // finish and requests never overlap.
                        scheduleTask();
                    }, e -> {
                        // A failed request still reschedules, so polling continues through errors.
                        logThrowable(e);
                        scheduleTask();
                    }
            );
        }
    }

    /**
     * Only ErrorResponseException carries a device description to show; every throwable is logged.
     */
    private void toastAndLogErrorResponse(Throwable e) {
        if (e instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());

        }

        logThrowable(e);
    }
    /**
     * Returns the number of violations, and 0 lets save proceed.
     */
    private int checkAllRanges() {

        int errorCount = 0;

        int preAlarmValue;
        try {
            preAlarmValue = Integer.parseInt(limiterPreAlarm_value.getText().toString());
        } catch (NumberFormatException e) {
            showToast("Limiter PreAlarm value is not a valid number.");
            // Counted as one error; the toast already explains it.
            return 1;
        }

        // The upper bound is the target value capped at 500. For example, a target of 300 gives a
        // range of -50 to 300, while a target of 700 gives -50 to 500.
        if(temperatureUnit_value == 0){
            errorCount+= checkRange(-50, targetValue > 500 ? 500 : targetValue, 555 ,  preAlarmValue, "Limiter PreAlarm value");
        }
        else{
            // Same rule in Fahrenheit: -58 up to the target capped at 932, with 1031 meaning off.
            errorCount+= checkRange(-58, targetValue > 932 ? 932 : targetValue, 1031, preAlarmValue, "Limiter PreAlarm value");
        }

        return errorCount;
    }
    /**
     * Returns 0, 1 or 2, showing one toast per failed bound. Example: min -50, max 300, value 400
     * gives the toast "must be 300 or less" and a count of 1.
     */
    private int checkRange(int minValue, int maxValue, int offValue, int value, String type) {

        int count = 0;

        // A value equal to offValue is never reported as below or above range, so it bypasses
        // both checks.
        if ((value < minValue) && (value != offValue)) {
            showToast( type + " out of range. It must be " + minValue + " or more." );
            count++;
        }

        if ((value > maxValue) && (value != offValue)) {
            showToast( type + " out of range. It must be " + maxValue + " or less.");
            count++;
        }

        // Clears any earlier count when the value matches offValue; an offValue of 1000 gets no
        // such pass here.
        if( offValue != 1000 && value == offValue ){
            count = 0;
        }

        return count;
    }


    private void displayTemperatureUnit() {
        // Set a drawable to EditText right side.
        float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        // 14 is scaled by scaledDensity to give a 14sp text size in pixels; the unit string is
        // drawn inside the field on its right side.
        limiterPreAlarm_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSize), null);
    }

}
