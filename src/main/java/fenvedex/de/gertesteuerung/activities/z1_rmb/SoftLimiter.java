/*
 * Shows and edits a device's soft limiter settings over a Bluetooth connection that the base
 * activity provides through sendRequest, requestPins and bcsConnected. Once the service is ready,
 * requestData polls in a fixed cycle of seven slots: slot 0 imports general device data such as
 * the actual value, temperature unit, fault bits and status, and slots 1 to 6 each read one Modbus
 * register and refresh one part of the screen. Only one poll is in flight at a time, because each
 * reply or failure schedules the next one 100 ms later on a shared Timer, which onDestroy cancels.
 * The save button, the reset button and the smart reset switch each ask for PINs and then send a
 * write request.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusWriteCoilsRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusWriteRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusWriteCoilsResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.Response;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class SoftLimiter extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "SoftLimiter";
    @Override
    protected String LOG_TAG() {return LOG_TAG;}

    /**
     * Device status from the last slot 0 import; onPrepareOptionsMenu maps 0, 1 and 2 to the ok,
     * warning and alarm icons, and any other value leaves the icon as it was.
     */
    private int status;
    private MenuItem menuItem;

    private Boolean edited=true;

    private Button save_btn;
    private Button reset_btn;

    //Devices
    private EditText softLimiterTargetValue;
    private EditText softLimiterPreAlarm_value;
    private TextView prealarm_soft_limiter_status;
    private TextView softLimiterActualValue;
    private TextView softLimiterHasTriggered;
    private TextView softLimiterResettable;
    private TextView softLimiterWaitTime;
    private EditText sl_hysteresis_value;
    private EditText sl_delay_time_value;
    private Boolean toggBtn_last = null;
    private Button save_remote_changes;
    private TextView modbusRead;
    private TextView softLimiterStatus;
    private TextView smartResetStatus;
    private Switch smartResetSwitch;

    //Old values:
    private String softLimiterActual_value_last = " ";
    private boolean softLimiterActual_value_expect_change = false;
    private String softLimiterWaitTime_value_last;
    private boolean softLimiterWaitTime_value_expect_change = false;
    private String softLimiterTarget_value_last;
    private boolean softLimiterTarget_value_expect_change = false;
    private String preAlarmSoftLimiter_value_last;
    private boolean preAlarmSoftLimiter_value_expect_change = false;
    private String sl_delay_time_value_last;
    private boolean sl_delay_time_value_expect_change = false;
    private String sl_hysteresis_value_last;
    private boolean sl_hysteresis_value_expect_change = false;
    private boolean sl_smart_reset_expect_change = false;
    private boolean sl_smart_reset_value_last = false;
    private String sl_delay_time_last;

    //Temperature unit
    private int temperatureUnit_value = 0;
    boolean unitDisplayed_Flag = false;
    TextView action_bar_title;
    private String temperatureUnit;

    //Background functionality
    private int request_que = 0;
    private long result = 0;
    private long timer_status = 0;
    long softReset_status_last = 0;
    /**
     * Controller 2 actual value from the last slot 0 import, compared in slot 5 against target
     * minus hysteresis to decide whether a reset is allowed; it stays 0 until the first import
     * arrives.
     */
    private int actual_value;
    int deviceStatus = 0;
    long runTime = 0;


    //DEVICE SPECIFIC
    char modbus_address = '\0';
    private long targetRegister = 0;
    private long hysteresisRegister = 0;
    private long preAlarmRegister = 0;
    private long delayTimeRegister = 0;
    private long statusRegister = 0;
    private long waitTimeRegister = 0;
    /**
     * Heater flag from slot 0; in slot 5 it decides between "Wait" and "Disabled" when smart reset
     * is on but the enable bit is clear.
     */
    boolean heating_status=false;
    /**
     * Set from fault bit 28 in slot 0, and it blocks the reset in slot 5 while true.
     */
    boolean sensor2_error = false;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    /**
     * Runs after invalidateOptionsMenu in slot 0, so the toolbar icon follows the device status
     * once per polling round.
     */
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

    /**
     * The views must be looked up before hasTriggered and makeResettable run, since both write to
     * them, and before any poll reply can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft_limiter);

        //Keep Screen On
        keepScreenOn();

        softLimiterTargetValue = (EditText) findViewById(R.id.softLimiter_targetValue);
        softLimiterActualValue = (TextView) findViewById(R.id.softLimiter_actualValue);
        softLimiterHasTriggered = (TextView) findViewById(R.id.softLimiter_hasTriggered);
        softLimiterPreAlarm_value = (EditText) findViewById(R.id.softLimiterPreAlarm_value);
        prealarm_soft_limiter_status = (TextView) findViewById(R.id.prealarm_soft_limiter_status);
        save_btn = (Button) findViewById(R.id.save_btn);
        reset_btn = (Button)findViewById(R.id.sl_reset_btn);
        sl_hysteresis_value = (EditText) findViewById(R.id.sl_hysteresis_value);
        sl_delay_time_value = (EditText) findViewById(R.id.sl_delay_time_value);
        modbusRead = (TextView) findViewById(R.id.modbusRead);
        softLimiterStatus = (TextView) findViewById(R.id.softLimiter_status);
        smartResetStatus = (TextView) findViewById(R.id.smart_reset_status);
        softLimiterWaitTime = (TextView) findViewById(R.id.softLimiter_wait_time);
        smartResetSwitch = (Switch) findViewById(R.id.smartResetSwitch);

        // Custom title bar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Slot 0 later finds action_bar_title inside this custom view to show the device name, so
        // this view must stay set for the whole life of the screen.
        getSupportActionBar().setCustomView(R.layout.titlebar);

                // Same four-byte layout as the save payload: address low byte, address high byte,
                // value low byte, value high byte, so this writes 1 to coil address 4.
                final byte[] resetCoils = {4, 0, 1, 0};
        // The reset button starts disabled and is enabled only by slot 5 when the limiter has
        // triggered and the reset conditions hold.
        reset_btn.setOnClickListener(v -> requestPins()
                .then((Pair<String, String> pins) -> Either.fromA(sendRequest(new ModbusWriteCoilsRequest(pins, resetCoils))))
                .then((response) -> {
                    if (((ModbusWriteCoilsResponse) response).wasWritten())
                        showToast("Soft Limiter reset.");
                    else
                        showToast("The device did not reset the soft limiter.");
                })
                .except(this::toastAndLogErrorResponse)
        );

        // Until the first slot 5 read, the screen shows "not triggered" and keeps reset disabled.
        hasTriggered(false);
        makeResettable(false, false);

        // Builds a 16-byte write of four address/value pairs for addresses 100 to 103, in the
        // order target, hysteresis, pre-alarm, delay time, and sends it only when checkAllRanges
        // finds no error.
        save_btn.setOnClickListener(v -> {
            int value;
            byte[] coilsToSend = new byte[16];
            int index = 0;

            // All four fields are parsed before the range check, so an empty or non-numeric field
            // ends the save here with a toast and nothing is sent.
            try {
            // Each value goes out as 16 bits with the low byte first, so a target of 300 (0x012C)
            // becomes the bytes 100, 0, 0x2C, 0x01; bits above 16 are dropped, so 70000 is sent as
            // 4464, and -1 is sent as 0xFF, 0xFF.
            value = Integer.parseInt(softLimiterTargetValue.getText().toString());
            //start address
            coilsToSend[index++] = (byte)100;
            coilsToSend[index++] = (byte)(0x00);
            // coil value
            coilsToSend[index++] = (byte)((value >> 0) & 0xFF);
            coilsToSend[index++] = (byte)((value >> 8) & 0xFF);

            value = Integer.parseInt(sl_hysteresis_value.getText().toString());
            coilsToSend[index++] = (byte)(101);
            coilsToSend[index++] = (byte)(0x00);
            coilsToSend[index++] = (byte)((value >> 0) & 0xFF);
            coilsToSend[index++] = (byte)((value >> 8) & 0xFF);

            value = Integer.parseInt(softLimiterPreAlarm_value.getText().toString());
            coilsToSend[index++] = (byte)(102);
            coilsToSend[index++] = (byte)(0x00);
            coilsToSend[index++] = (byte)((value >> 0) & 0xFF);
            coilsToSend[index++] = (byte)((value >> 8) & 0xFF);

            value = Integer.parseInt(sl_delay_time_value.getText().toString());
            coilsToSend[index++] = (byte)(103);
            coilsToSend[index++] = (byte)(0x00);
            coilsToSend[index++] = (byte)((value >> 0) & 0xFF);
            coilsToSend[index++] = (byte)((value >> 8) & 0xFF);
            } catch (NumberFormatException e) {
                showToast("Each value must be a whole number.");
                return;
            }

            // The payload is already built at this point, but nothing is sent unless every checked
            // field is in range; each field out of range shows its own toast.
            if (checkAllRanges()==0) {
                requestPins()
                        .then((Pair<String, String> pins) -> Either.fromA(sendRequest(
                                new ModbusWriteRequest(pins, coilsToSend))))
                        .then(response -> {
                            // Both toasts run only after the device has answered, so the "please
                            // wait" text appears together with the success text.
                            showToast("Saving Settings, please wait.");
                            showToast("Settings saved.");
                        })
                        .except(this::toastAndLogErrorResponse);
            }

        });
    }

    /**
     * Cancelling the Timer makes any later schedule call throw IllegalStateException, which
     * scheduleTask catches, so a reply that arrives after this point ends the polling.
     */
    @Override
    protected void onDestroy() {
        if (requestDataTask != null) requestDataTask.cancel();
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    /**
     * Starts the polling cycle once the base class has the service ready; every later poll is
     * scheduled from a reply callback.
     */
    @Override
    protected void serviceReady() {
        super.serviceReady();
        requestData();
    }

    //Buttons False disables them
    private void makeResettable(boolean resettable, boolean buttonResetable) {
        reset_btn.setEnabled(resettable);
    }

    /**
     * Used only for the initial state; slot 5 sets the same view directly with literal "yes"/"no"
     * text.
     */
    private void hasTriggered(boolean hasTriggered) {
        if (hasTriggered) {
            softLimiterHasTriggered.setText(R.string.yes);
            softLimiterHasTriggered.setBackgroundResource(R.color.negative);
        } else {
            softLimiterHasTriggered.setText(R.string.no);
            softLimiterHasTriggered.setBackgroundResource(R.color.positive);
        }
    }

    /**
     * Shows ON/OFF from bit 0 of the status register, which slot 5 passes in.
     */
    private void isEnabled(boolean status) {
        if(status){
            softLimiterStatus.setText(R.string.on);
            softLimiterStatus.setBackgroundResource(R.color.positive);
        }else {
            softLimiterStatus.setText(R.string.off);
            softLimiterStatus.setBackgroundResource(R.color.negative);
        }
    }

    /**
     * Schedules one requestData call 100 ms from now on the timer thread; every reply path calls
     * this, which is what keeps the polling loop running.
     */
    private void scheduleTask()
    {
        // A fresh TimerTask is needed each time because java.util.Timer will not schedule a task
        // that has already been scheduled once.
        requestDataTask = new TimerTask() {
            public void run()
            {
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask,100);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }
    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;
    /**
     * Moves request_que to the next slot (1, 2, ... 6, then 0) and sends that slot's request; the
     * first call after start lands on slot 1, so the first import comes seven polls in.
     */
    private void requestData() {
        request_que++;
        // The counter wraps at 7, which keeps the slots in the range 0 to 6.
        if (request_que==7) {
            request_que=0;
        }
        // When the connection is down nothing is sent and no next poll is scheduled, so polling
        // stops until requestData is called again, for example from serviceReady.
        if(bcsConnected()) {
            if (request_que==0) {
                // Slot 0 reply handler; a failure is only logged and then the next poll is
                // scheduled, so one bad import does not stop the cycle.
                sendRequest(new ImportDataRequest())
                        .then(response -> {
                            ImportDataResponse iData = (ImportDataResponse) response;
                            // The reply arrives off the UI thread, and views may only be changed
                            // on the UI thread, so all view updates are posted there.
                            runOnUiThread(() -> {

                                short temperature_unit_in = iData.getTemperatureUnit();
                                // The unit text is taken from the unit value stored in the
                                // previous round, and a new device unit only clears
                                // unitDisplayed_Flag, so a change from °C to °F shows up on the
                                // fields one full round (seven polls) later.
                                if (temperatureUnit_value == 0)
                                    temperatureUnit = "°C";
                                else
                                    temperatureUnit = "°F";

                                if (!(unitDisplayed_Flag)) {
                                    displayTemperatureUnit();
                                    unitDisplayed_Flag = true;
                                }
                                if (temperature_unit_in != temperatureUnit_value) {
                                    temperatureUnit_value = temperature_unit_in;
                                    unitDisplayed_Flag = false;
                                }

                                heating_status = iData.isHeaterEnabled();
                                String softLimActual = String.valueOf(iData.getController2Actual());

                                // The last value starts as a single space, which no number string
                                // equals, so the first reading is always shown; after that the
                                // text is rewritten only when the value changes.
                                if (!softLimActual.equals(softLimiterActual_value_last)) {
                                    softLimiterActual_value_last = softLimActual;
                                    softLimiterActual_value_expect_change = true;
                                    softLimiterActualValue.setText(softLimActual + temperatureUnit);
                                }
                                actual_value = iData.getController2Actual();

                                // Fault bit 28 flags a sensor 2 error
                                long checkBit = ((iData.getFaultBits() >> 28) & 1);
                                if(checkBit==1) sensor2_error = true;
                                else            sensor2_error = false;

                                // The title is rebuilt each round as "<Bluetooth
                                // name>>SoftLimiter" from the custom view set up in onCreate.
                                action_bar_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                                action_bar_title.setText(iData.getBluetoothName() + ">" + "SoftLimiter");
                                status = iData.getDeviceStatus();
                                // Refresh the status icon
                                invalidateOptionsMenu();

                            });
                            // Runs on the callback thread right after posting the UI work, so the
                            // next poll can start before that UI work has run.
                            scheduleTask();
                        }, ex -> {logThrowable(ex); scheduleTask();})
                        ;
            } else {
                // Each of slots 1 to 6 reads one register, and the case in the reply switch below
                // with the same slot number decodes it: 1 target, 2 hysteresis, 3 pre-alarm, 4
                // delay time, 5 status bits, 6 wait time.
                switch (request_que) {
                        case 1: modbus_address = 0x8064; break;
                        case 2: modbus_address = 0x8065; break;
                        case 3: modbus_address = 0x8066; break;
                        case 4: modbus_address = 0x8067; break;
                        case 5: modbus_address = 100;
                            break;
                        case 6: modbus_address = 102;
                            break;
                    }

                // The slot is copied here because request_que is a field that the next timer tick
                // can change before the posted UI code runs.
                final int step = request_que;
                sendRequest(new ModbusReadRequest(modbus_address))
                        .then(response -> {
                            ModbusReadResponse mres = (ModbusReadResponse) response;
                            runOnUiThread(() -> {
                                // This switches on the slot of the request, so each case must
                                // match the address chosen for that slot above.
                                switch (step) {
                                    // SoftLimiter target value
                                    case 1: {
                                        // Fields 1 to 4 are rewritten only when the register
                                        // differs from the last value read, so what the user types
                                        // stays in place until the device value itself changes.
                                        targetRegister = mres.getModbus();
                                        String softLimTarget = String.valueOf(targetRegister);

                                        if (!softLimTarget.equals(softLimiterTarget_value_last)) {
                                            softLimiterTarget_value_last = softLimTarget;
                                            softLimiterTargetValue.setText(softLimTarget);
                                            softLimiterTarget_value_expect_change = true;
                                        }
                                        break;
                                    }
                                    // SoftLimiter hysteresis value
                                    case 2: {
                                        hysteresisRegister = mres.getModbus();
                                        String softLimHysteresis = String.valueOf(hysteresisRegister);

                                        if (!softLimHysteresis.equals(sl_hysteresis_value_last)) {
                                            sl_hysteresis_value_last = softLimHysteresis;
                                            sl_hysteresis_value_expect_change = true;
                                            sl_hysteresis_value.setText(softLimHysteresis);
                                        }
                                        break;
                                    }
                                    // SoftLimiter prealarm value
                                    case 3: {
                                        preAlarmRegister = mres.getModbus();
                                        String prealarmSoftLimiterValue = String.valueOf(preAlarmRegister);

                                        if (!prealarmSoftLimiterValue.equals(preAlarmSoftLimiter_value_last)) {
                                            preAlarmSoftLimiter_value_last = prealarmSoftLimiterValue;
                                            preAlarmSoftLimiter_value_expect_change = true;
                                            softLimiterPreAlarm_value.setText(prealarmSoftLimiterValue);
                                        }
                                        break;
                                    }
                                    // SoftLimiter delay time value
                                    case 4: {
                                        delayTimeRegister = mres.getModbus();
                                        String SoftLimiterDelayTime = String.valueOf(delayTimeRegister);
                                        if (!SoftLimiterDelayTime.equals(sl_delay_time_value_last)) {
                                            sl_delay_time_value_last = SoftLimiterDelayTime;
                                            sl_delay_time_value_expect_change = true;
                                            sl_delay_time_value.setText(SoftLimiterDelayTime);
                                        }
                                        break;
                                    }
                                    // Soft Limiter status register
                                    case 5: {
                                        // Bits used below: 0 limiter on, 2 smart limiter enabled,
                                        // 4 pre-alarm active, 5 limiter triggered, 6 smart reset
                                        // selected.
                                        statusRegister = mres.getModbus();
                                        // The pre-alarm text comes from slot 3, which runs before
                                        // slot 5 in every round, but stays null until a slot 3
                                        // read succeeds. A pre-alarm of 555 is the value
                                        // checkRange accepts in Celsius, and it is shown here as
                                        // OFF.
                                        if("555".equals(preAlarmSoftLimiter_value_last)){
                                            prealarm_soft_limiter_status.setText("OFF");
                                            prealarm_soft_limiter_status.setBackgroundResource(R.color.neutral);
                                        }else {
                                            // With bit 4 clear the pre-alarm shows "OK", and with
                                            // it set "PRE!", e.g. a status of 0x10 gives "PRE!".
                                            if (((statusRegister >> 4) & 1) == 0) {
                                                prealarm_soft_limiter_status.setText("OK");
                                                prealarm_soft_limiter_status.setBackgroundResource(R.color.positive);
                                            } else {
                                                prealarm_soft_limiter_status.setText("PRE!");
                                                prealarm_soft_limiter_status.setBackgroundResource(R.color.minalarm_color);
                                            }
                                        }

                                        Boolean resettable = null;
                                        Boolean resetButtonEnabled = null;

                                        // A status with bit 5 clear, for example 0x01, shows "no"
                                        // and leaves reset disabled whatever the fields hold.
                                        if(((statusRegister >> 5) & 1)==0){
                                            softLimiterHasTriggered.setText("no");
                                            softLimiterHasTriggered.setBackgroundResource(R.color.positive);
                                            resettable = false;
                                            resetButtonEnabled = false;
                                        }else{
                                            softLimiterHasTriggered.setText("yes");
                                            softLimiterHasTriggered.setBackgroundResource(R.color.negative);
                                            resetButtonEnabled = true;

                                            // A reset is allowed only once the actual value has
                                            // dropped to target minus hysteresis or below, and
                                            // sensor 2 reports no error. For example, with target
                                            // 300 and hysteresis 10, an actual value of 295 is
                                            // above 290, so the limiter is not resettable.
                                            // A target or hysteresis field that holds no number,
                                            // e.g. while the user edits it, is not resettable.
                                            try {
                                            if (softLimiterTargetValue.getText().toString().equals("") ||
                                                    (Integer.parseInt(softLimiterTargetValue.getText().toString())-Integer.parseInt(sl_hysteresis_value.getText().toString())) < actual_value ||
                                                    sensor2_error){
                                                resettable = false;
                                            }else{resettable = true;}
                                            } catch (NumberFormatException e) {
                                                resettable = false;
                                            }
                                        }

                                        Boolean smartReset;
                                        // Bit 6 selects smart reset; for example a status of 0x44
                                        // (bits 6 and 2) shows "Enabled", and 0x40 shows "Wait" or
                                        // "Disabled" depending on the heater flag from slot 0.
                                        if(((statusRegister >>6) & 1)==0){
                                            smartReset = false;
                                        }else{
                                            smartReset = true;
                                        }

                                        toggBtn_last = smartReset;
                                        softReset_status_last = (result>>2) & 1;

                                        if(smartReset){
                                            if(((statusRegister >>2) & 1)==1){//Smart Limiter enabled bit from Modbus register
                                                smartResetStatus.setBackgroundResource(R.color.positive);
                                                smartResetStatus.setText("Enabled");
                                            }else{
                                                if (!heating_status) {
                                                    smartResetStatus.setBackgroundResource(R.color.minalarm_color);
                                                    smartResetStatus.setText("Wait");
                                                }else{
                                                    smartResetStatus.setBackgroundResource(R.color.light_gray);
                                                    smartResetStatus.setText("Disabled");
                                                }
                                            }
                                            // The switch is set from the device on every slot 5
                                            // read, so a tap that the device did not apply is
                                            // undone within one polling round.
                                            smartResetSwitch.setChecked(true);
                                        }else{
                                            smartResetStatus.setBackgroundResource(R.color.light_gray);
                                            smartResetStatus.setText("Disabled");
                                            smartResetSwitch.setChecked(false);
                                        }
                                        edited = false;

                                        // Bit 0 of the status register drives the ON/OFF label,
                                        // e.g. 0x21 shows ON and triggered.
                                        isEnabled(((statusRegister >> 0) & 1) == 0 ? false: true);
                                        // Only the first argument reaches the button, so the reset
                                        // button is enabled exactly when resettable was found true
                                        // above.
                                        makeResettable(resettable, resetButtonEnabled);
                                        break;
                                    }
                                    // Wait time countdown timer
                                    case 6: {
                                        // Slot 6 shows the wait-time register as seconds; the text
                                        // is updated only when the number changes.
                                        waitTimeRegister = mres.getModbus();
                                        timer_status = result;

                                        String softLimiter_wait_time = String.valueOf(waitTimeRegister);
                                        if (!softLimiter_wait_time.equals(softLimiterWaitTime_value_last)) {
                                            softLimiterWaitTime_value_last = softLimiter_wait_time;
                                            softLimiterWaitTime_value_expect_change = true;
                                            softLimiterWaitTime.setText(softLimiter_wait_time + " sec");
                                        }
                                        break;
                                    }
                                } //switch end
                            });// run on UI Thread end
                            // Success and failure both reschedule, so a failed read skips one slot
                            // and the cycle goes on.
                            scheduleTask();
                            }, e ->{logThrowable(e); scheduleTask();})
                            .except(this::toastAndLogErrorResponse);
            }
        }
    }


    /**
     * Every error is logged, but only device error responses, as ErrorResponseException, also show
     * their description in a toast.
     */
    private void toastAndLogErrorResponse(Throwable ex) {
        if (ex instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) ex).getErrorResponse().getDescription());
        }
        logThrowable(ex);
    }


    /**
     * Sends the switch's new position to coil address 5, 1 for on and 0 for off; the label under
     * the switch changes only when a later slot 5 read reports the new bits.
     */
    public void toggleclickSmart(View view) {
        byte[] coilsToSend = new byte[4];

        int index = 0;
        int value = 0;
        if (smartResetSwitch.isChecked()) {
            setEdited(true);
            value = 1;
        }else {setEdited(false);}

                //start address
                coilsToSend[index++] = (byte)5;
                // Same address-low, address-high, value-low, value-high layout as the reset write.
                coilsToSend[index++] = (byte)(0x00);
                // coil value
                coilsToSend[index++] = (byte)((value >> 0) & 0xFF);
                coilsToSend[index++] = (byte)((value >> 8) & 0xFF);

                // Copied to a final local so the reply callback can pick the matching toast text.
                final int newValue = value;
                requestPins()
                        .then((Pair<String, String> pins) -> Either.fromA(sendRequest(
                                new ModbusWriteCoilsRequest(pins, coilsToSend))))
                        .then(response -> {
                            if(((ModbusWriteCoilsResponse) response).wasWritten()) {
                              if(newValue == 1) showToast("Smart Limiter turned ON");
                                else showToast("Smart Limiter turned OFF");
                            }
                            else showToast("The device did not set the Smart reset.");

                        })
                        .except(this::toastAndLogErrorResponse);
        edited = true;
    }
    /**
     * Sets the switch's checked state to the given value; it is called with the state the switch
     * already has, so the check mark does not change here.
     */
    private void setEdited(boolean value){
        smartResetSwitch.setChecked(value);
    }
/**
 * Returns the number of range errors over pre-alarm, hysteresis and delay time, and the caller
 * saves only when this is 0; the target itself is not range-checked and targetRange stays 0. The
 * fields parse here without error because the save handler has already parsed all four.
 */
private int checkAllRanges(){
    int timeRange =0;
    int targetRange = 0;
    int preAlarmRange = 0;
    int hysteresisRange = 0;
    targetRange=0;
    // Unit 0 (°C) allows a pre-alarm from 0 to target minus 2, with 555 exempt; any other unit
    // (°F) allows 32 to target minus 4, with 1031 exempt. For example, with target 300 in °C a
    // pre-alarm of 299 fails with "must be 298 or less", while 555 passes.
    if (temperatureUnit_value==0){

        // Check PreAlarm value range
        preAlarmRange += checkRange(0, Integer.parseInt(softLimiterTargetValue.getText().toString())-2, 555, Integer.parseInt(softLimiterPreAlarm_value.getText().toString()),"Soft Limiter PreAlarm value");
        // Check hysteresis range
        hysteresisRange += checkRange(2,25,1000,Integer.parseInt(sl_hysteresis_value.getText().toString()),"Soft Limiter hysteresis value");
        // Check delay time range
        timeRange += checkRange(120,3600,1000,Integer.parseInt(sl_delay_time_value.getText().toString()),"Soft Limiter delay time value");
    }else {
        targetRange+=0;
        // Check PreAlarm value range
        preAlarmRange += checkRange(32,Integer.parseInt(softLimiterTargetValue.getText().toString())-4,1031,Integer.parseInt(softLimiterPreAlarm_value.getText().toString()),"Soft Limiter PreAlarm value");
        // Check hysteresis range
        hysteresisRange +=  checkRange(2,25,1000,Integer.parseInt(sl_hysteresis_value.getText().toString()),"Soft Limiter hysteresis value");
        // Check delay time range
        timeRange +=  checkRange(120,3600,1000,Integer.parseInt(sl_delay_time_value.getText().toString()),"Soft Limiter delay time value");
    }
    // The sum counts each bound that is crossed; for example a hysteresis of 30 and a delay of 60
    // give 2, and nothing is sent.
    return targetRange + preAlarmRange + hysteresisRange + timeRange;
}
    /**
     * Counts how many of the two bounds the value breaks (0 or 1, since min is not above max at
     * any call here) and shows one toast per broken bound; a value equal to ignore never counts,
     * e.g. checkRange(2, 25, 1000, 1, ...) returns 1, and checkRange(0, 298, 555, 555, ...)
     * returns 0.
     */
    private int checkRange(int min, int max, int ignore, int value, String valueName){
        int rangeValue =0;
        if (value < min&&value!=ignore){
            showToast(valueName +" out of range. It must be " + min +" or more.");
            rangeValue++;
        }
        if (value > max&&value!=ignore){
            showToast(valueName +" out of range. It must be " + max +" or less.");
            rangeValue++;
        }
        if(ignore==1000) {
            return rangeValue;
        }
        if(value==ignore) rangeValue=0;
        return rangeValue;
    }

    /**
     * Draws the unit text at the right end of the input fields; slot 0 calls this once per change
     * of unit, after temperatureUnit has been set.
     */
    private void displayTemperatureUnit(){
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // 14 scaled pixels, so the unit text follows the user's font size setting like 14sp text.
        float size = 14 * scale;
        sl_delay_time_value.setCompoundDrawablesWithIntrinsicBounds(null,null,new TextDrawable("sec", size),null);
        softLimiterTargetValue.setCompoundDrawablesWithIntrinsicBounds(null,null,new TextDrawable(temperatureUnit, size),null);
        softLimiterPreAlarm_value.setCompoundDrawablesWithIntrinsicBounds(null,null,new TextDrawable(temperatureUnit, size),null);
    }
}
