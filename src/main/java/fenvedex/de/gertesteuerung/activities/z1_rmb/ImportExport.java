/*
 * Shows a device's stored settings in editable fields, keeps them current by polling over
 * Bluetooth, checks and writes edited values back, and can dump them into a text file. Polling
 * starts in serviceReady. Each reply schedules the next requestData call 200 ms later, cycling
 * request_que through four single-register Modbus reads and one full ImportDataRequest. The full
 * reply fills response, the unit, MAC and name, and detects old firmware, which changes the cycle
 * and hides the soft limiter fields. Saving runs check_all_ranges and check_range, then sends
 * either one SaveImportSettingsRequest or a Modbus write whose remaining settings follow through
 * settingsPending.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.SemanticVersion;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusWriteRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveImportSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusWriteResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.SaveImportSettingsResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.TypeAndVersionResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.ConvertTempUnit;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.Timer;
import java.util.TimerTask;

public class ImportExport extends ConnectedBCSAppCompatActivity{

    /**
     * Returned by the LOG_TAG() override near the end of the class.
     */
    private final static String LOG_TAG = "Device Settings";
    static final int _REQUEST_DELETE = 152;
    static final int _REQUEST_READ = 151;
    /**
     * Request code passed to requestPermissions whenever the storage write grant is missing.
     */
    static final int _REQUEST_WRITE = 150;
    /**
     * One edit field per device setting; the poll writes them, and the save, the range check and
     * the file export read their text.
     */
    private EditText controllerTarget ,sensorCount, controllerMode, standstillMonitoringTime, standstillTestTime, standstillMinAlarm, alarmEnrollmentTime, hysteresis;
    private EditText minAlarm_SENSOR_1, minAlarm_SENSOR_2, minAlarm_LOAD_CURRENT;
    private EditText preAlarm_SENSOR_1, preAlarm_SENSOR_2, preAlarm_LOAD_CURRENT, preAlarm_DIFFERENTIAL_CURRENT, preAlarm_LIMITER_SENSOR;
    private EditText  maxAlarm_SENSOR_1, maxAlarm_SENSOR_2, maxAlarm_LOAD_CURRENT, maxAlarm_DIFFERENTIAL_CURRENT;
    private EditText softLimiterTargetValue, sl_hysteresis_value, softLimiterPreAlarm_value, sl_delay_time_value;
    /**
     * Text last written into each field by the poll, compared with the next reply so a field is
     * rewritten only when the device value changes. All start null, and equals(null) is false, so
     * the first reply always fills every field; after that, a user's edit stays until the device
     * reports a different value.
     */
    private String controllerTarget_last, sensorCount_last, controllerMode_last, standstillMonitoringTime_last, standstillTestTime_last, standstillMinAlarm_last, alarmEnrollmentTime_last, hysteresis_last,
            minAlarm_SENSOR_1_last, minAlarm_SENSOR_2_last, minAlarm_LOAD_CURRENT_last,
            preAlarm_SENSOR_1_last, preAlarm_SENSOR_2_last, preAlarm_LOAD_CURRENT_last, preAlarm_DIFFERENTIAL_CURRENT_last, preAlarm_LIMITER_SENSOR_last,
            maxAlarm_SENSOR_1_last, maxAlarm_SENSOR_2_last, maxAlarm_LOAD_CURRENT_last, maxAlarm_DIFFERENTIAL_CURRENT_last,
            softLimiterTarget_value_last, sl_hysteresis_value_last, preAlarmSoftLimiter_value_last, sl_delay_time_value_last;
    /**
     * Each flag is set to true whenever the poll writes its field's text.
     */
    private boolean controllerTarget_expect_change = false, sensorCount_expect_change = false, controllerMode_expect_change = false, standstillMonitoringTime_expect_change = false,
            standstillTestTime_expect_change = false, standstillMinAlarm_expect_change = false, alarmEnrollmentTime_expect_change = false, hysteresis_expect_change = false,
            minAlarm_SENSOR_1_expect_change = false, minAlarm_SENSOR_2_expect_change = false, minAlarm_LOAD_CURRENT_expect_change = false,
            preAlarm_SENSOR_1_expect_change = false, preAlarm_SENSOR_2_expect_change = false, preAlarm_LOAD_CURRENT_expect_change = false, preAlarm_DIFFERENTIAL_CURRENT_expect_change = false, preAlarm_LIMITER_SENSOR_expect_change = false,
            maxAlarm_SENSOR_1_expect_change = false, maxAlarm_SENSOR_2_expect_change = false, maxAlarm_LOAD_CURRENT_expect_change = false, maxAlarm_DIFFERENTIAL_CURRENT_expect_change = false,
            softLimiterTarget_value_expect_change = false, preAlarmSoftLimiter_value_expect_change = false, sl_delay_time_value_expect_change = false, sl_hysteresis_value_expect_change = false;
    /**
     * Unit suffix drawn after temperature fields; each full reply replaces it with "°C" or "°F"
     * before it is first drawn.
     */
    private String temperatureUnit = " °C";
    /**
     * Device unit code from the full reply; 0 is treated as Celsius, any other value as Fahrenheit
     * for the file, the range limits and the off values.
     */
    private int temperatureUnit_value;
    private Button import_btn, export_btn, save_all_btn;
    /**
     * Device status from the last full reply; 0, 1 and 2 pick the menu icon, other values leave
     * the icon as it was.
     */
    private int status;
    private MenuItem menuItem;
    TextView action_bar_title;
    /**
     * False means the unit suffixes must be drawn again on the next full reply.
     */
    boolean unitDisplayed_Flag = false;
    FileIO fileIO = new FileIO();
    /**
     * Taken from each full reply and passed to FileIO.saveFile; the name stays null until the
     * first full reply is handled.
     */
    String deviceMac, blueToothName;
    /**
     * Latest full reply, set on the reply callback and read by the save button, the range check
     * and the file export; null until the first full reply.
     */
    ImportDataResponse response;
    /**
     * Pin pair obtained on save, kept so the deferred settings save in requestData can reuse it.
     */
    Pair<String, String> passcode;
    /**
     * Set after the Modbus write succeeds; the next full reply sends the remaining settings and
     * clears it.
     */
    boolean settingsPending = false;
    /**
     * Set once a full reply shows firmware 3.4 or lower; nothing here sets it back to false.
     */
    boolean old_version = false;
    /**
     * Four 4-byte entries built by modbus() and sent by ModbusWriteRequest.
     */
    byte[] modbus_data = new byte[16];
    /**
     * Position in the poll cycle: 1 to 4 read one soft limiter register each, 0 sends the full
     * settings request.
     */
    private int request_que = 0;
    /**
     * Unit code copied from temperatureUnit_value on save (0 stays 0, anything else becomes 1) and
     * passed first to ConvertTempUnit.change_unit.
     */
    int unit;

    /**
     * Inflates the single status item and keeps a reference to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    /**
     * Picks the status icon; invalidateOptionsMenu after each full reply makes the system call
     * this again, so the icon follows the device status.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        switch (status){
            case (0):
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_ok);
                break;
            case (1):
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_warning);
                break;
            case (2):
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_alarm);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the fields and buttons, sets the custom title bar, prepares the storage directory and
     * wires the three buttons. Polling does not start here but in serviceReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export);

        keepScreenOn();

        controllerTarget = (EditText)findViewById(R.id.controller_target_value);
        sensorCount = (EditText)findViewById(R.id.sensorCount);
        controllerMode = (EditText)findViewById(R.id.controllerMode);
        standstillMonitoringTime = (EditText)findViewById(R.id.standstillMonitoringTime);
        standstillMinAlarm = (EditText)findViewById(R.id.standstillMinAlarm);
        alarmEnrollmentTime = (EditText)findViewById(R.id.standstillTestTime);
        hysteresis = (EditText)findViewById(R.id.hysteresis);
        minAlarm_SENSOR_1 = (EditText)findViewById(R.id.preAlarm_SENSOR_1_value);
        minAlarm_SENSOR_2= (EditText)findViewById(R.id.minAlarm_SENSOR_2);
        minAlarm_LOAD_CURRENT= (EditText)findViewById(R.id.minAlarm_LOAD_CURRENT);
        preAlarm_SENSOR_1 = (EditText)findViewById(R.id.preAlarm_SENSOR_1);
        preAlarm_SENSOR_2 = (EditText)findViewById(R.id.preAlarm_SENSOR_2);
        preAlarm_LOAD_CURRENT = (EditText)findViewById(R.id.preAlarm_LOAD_CURRENT);
        preAlarm_DIFFERENTIAL_CURRENT = (EditText)findViewById(R.id.preAlarm_DIFFERENTIAL_CURRENT);
        preAlarm_LIMITER_SENSOR = (EditText)findViewById(R.id.preAlarm_LIMITER_SENSOR);
        maxAlarm_SENSOR_1 = (EditText)findViewById(R.id.maxAlarm_SENSOR_1);
        maxAlarm_SENSOR_2 = (EditText)findViewById(R.id.maxAlarm_SENSOR_2);
        maxAlarm_LOAD_CURRENT = (EditText)findViewById(R.id.maxAlarm_LOAD_CURRENT);
        maxAlarm_DIFFERENTIAL_CURRENT = (EditText)findViewById(R.id.maxAlarm_DIFFERENTIAL_CURRENT);
        sl_hysteresis_value = (EditText)findViewById(R.id.sl_hysteresis_value);
        sl_delay_time_value = (EditText)findViewById(R.id.sl_delay_time_value);
        softLimiterTargetValue = (EditText)findViewById(R.id.softLimiter_targetValue);
        softLimiterPreAlarm_value = (EditText)findViewById(R.id.softLimiterPreAlarm_value);


        //Load custom layout in ActionBar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The full reply later looks up action_bar_title in this custom view, so it must be set
        // before polling fills it.
        getSupportActionBar().setCustomView(R.layout.titlebar);

        import_btn = (Button)findViewById(R.id.import_btn);
        export_btn = (Button)findViewById(R.id.export_selected_file_btn);
        save_all_btn = (Button)findViewById(R.id.save_all_btn);
        // Enabled from the start; the save handler's setEdited(true) keeps it enabled.
        save_all_btn.setEnabled(true);

        // Gives focus to the save button, so the screen does not open with focus in one of the
        // edit fields.
        findViewById(R.id.save_all_btn).requestFocus();

        // From Android 6 on, storage access needs a runtime grant. The Download directory is created,
        // and the BARTEC directory scanned, only once the permission is held. If the grant is still
        // pending, the directory is not created here.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        _REQUEST_WRITE);
            } else {
                fileIO.createDirOnExternalStorage();
                // Asks the media scanner to index the directory so it shows up to other apps
                // browsing storage.
                MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory() + "/BARTEC/"}, null, null);
            }
        } else {
            // Before Android 6 the manifest permission is enough, so the directory is prepared at
            // once.
            fileIO.createDirOnExternalStorage();
            MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory() + "/BARTEC/"}, null, null);
        }

        // Save to text button
        import_btn.setOnClickListener(v -> {
            // Ignored until the first full reply is shown: the file takes the load currents and
            // the name from it, and the name is set here on the UI thread after the reply.
            if (blueToothName == null) return;
            // Shown before the permission check, so it also appears when the tap only raises the
            // permission request.
            showToast("Saving settings to Download folder in Internal memory");
            // Without the grant, the tap only requests it and saves nothing; the user has to tap
            // again after granting.
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            _REQUEST_WRITE);
                } else {
                    // Letter written as temperature_Unit: "C" for code 0, "F" for any other code.
                    String unit = "C";
                    if (temperatureUnit_value != 0)
                        unit = "F";

                    // Newer firmware adds the four soft limiter lines at the end; old firmware
                    // files stop after temperature_Unit.
                    if(!old_version) {
                        // Builds "key:value" lines joined by CRLF, in a fixed order. Most values
                        // are the field text as shown, but the three load current lines use the
                        // reply's raw integer instead. For example, a reply value of 125 shows as
                        // 12.5 in its field but is written as 125, and an unsaved edit in those
                        // fields does not reach the file.
                        String data = "setPointController:" + controllerTarget.getText() + "\r\n" + "SingleOrBothSenors:" + sensorCount.getText()
                                + "\r\n" + "ControlControlledBySensor:" + controllerMode.getText() + "\r\n" + "AHC_cycle_time_value:" + standstillMonitoringTime.getText() + "\r\n" +
                                "AHC_min_Load_Current_Value:" + standstillMinAlarm.getText() + "\r\n" + "alarmDelayTime:" + alarmEnrollmentTime.getText() + "\r\n" +
                                "hysteresis:" + hysteresis.getText() + "\r\n" + "minAlarm_SENSOR_1:" + minAlarm_SENSOR_1.getText() + "\r\n" + "minAlarm_SENSOR_2:" +
                                minAlarm_SENSOR_2.getText() + "\r\n" + "minAlarm_LOAD_CURRENT:" + (int)response.getMinAlarm_LOAD_CURRENT() + "\r\n" +
                                "preAlarm_SENSOR_1min:" + preAlarm_SENSOR_1.getText() + "\r\n" + "preAlarm_SENSOR_2min:" + preAlarm_SENSOR_2.getText() + "\r\n" +
                                "preAlarm_LOAD_CURRENTmax:" + (int)response.getPreAlarm_LOAD_CURRENT() + "\r\n" + "preAlarm_DIFFERENTIAL_CURRENT:" + preAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                                "preAlarm_LIMITER_SENSOR:" + preAlarm_LIMITER_SENSOR.getText() + "\r\n" + "maxAlarm_SENSOR_1:" + maxAlarm_SENSOR_1.getText() + "\r\n" +
                                "maxAlarm_SENSOR_2:" + maxAlarm_SENSOR_2.getText() + "\r\n" + "maxAlarm_LOAD_CURRENT:" + (int)response.getMaxAlarm_LOAD_CURRENT()
                                + "\r\n" + "maxAlarm_DIFFERENTIAL_CURRENT:" + maxAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                                "temperature_Unit:" + unit + "\r\n" + "setPointSoftLimiter:" + softLimiterTargetValue.getText() + "\r\n" +
                                "softLimiterPreAlarmValue:" + softLimiterPreAlarm_value.getText() + "\r\n" + "softLimiterHysteresis:" + sl_hysteresis_value.getText() +
                                "\r\n" + "softLimiterDelayTime:" + sl_delay_time_value.getText();

                        // Stored under the device's MAC and Bluetooth name from the last full
                        // reply.
                        fileIO.saveFile(data, deviceMac, blueToothName);
                    }
                     else {
                        // Same lines as above, ending with temperature_Unit, without the soft
                        // limiter keys.
                        String data = "setPointController:" + controllerTarget.getText() + "\r\n" + "SingleOrBothSenors:" + sensorCount.getText()
                                + "\r\n" + "ControlControlledBySensor:" + controllerMode.getText() + "\r\n" + "AHC_cycle_time_value:" + standstillMonitoringTime.getText() + "\r\n" +
                                "AHC_min_Load_Current_Value:" + standstillMinAlarm.getText() + "\r\n" + "alarmDelayTime:" + alarmEnrollmentTime.getText() + "\r\n" +
                                "hysteresis:" + hysteresis.getText() + "\r\n" + "minAlarm_SENSOR_1:" + minAlarm_SENSOR_1.getText() + "\r\n" + "minAlarm_SENSOR_2:" +
                                minAlarm_SENSOR_2.getText() + "\r\n" + "minAlarm_LOAD_CURRENT:" + (int)response.getMinAlarm_LOAD_CURRENT() + "\r\n" +
                                "preAlarm_SENSOR_1min:" + preAlarm_SENSOR_1.getText() + "\r\n" + "preAlarm_SENSOR_2min:" + preAlarm_SENSOR_2.getText() + "\r\n" +
                                "preAlarm_LOAD_CURRENTmax:" + (int)response.getPreAlarm_LOAD_CURRENT() + "\r\n" + "preAlarm_DIFFERENTIAL_CURRENT:" + preAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                                "preAlarm_LIMITER_SENSOR:" + preAlarm_LIMITER_SENSOR.getText() + "\r\n" + "maxAlarm_SENSOR_1:" + maxAlarm_SENSOR_1.getText() + "\r\n" +
                                "maxAlarm_SENSOR_2:" + maxAlarm_SENSOR_2.getText() + "\r\n" + "maxAlarm_LOAD_CURRENT:" + (int)response.getMaxAlarm_LOAD_CURRENT()
                                + "\r\n" + "maxAlarm_DIFFERENTIAL_CURRENT:" + maxAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                                "temperature_Unit:" + unit;

                        fileIO.saveFile(data, deviceMac, blueToothName);
                    }
                    // Shown once saveFile returns, in both firmware branches.
                    showToast("File saved");
                }
            } else {
                // Pre-Android 6 path: same content as above, with no runtime permission step.
                String unit = "C";
                if (temperatureUnit_value != 0)
                    unit = "F";
                if(!old_version) {
                    String data = "setPointController:" + controllerTarget.getText() + "\r\n" + "SingleOrBothSenors:" + sensorCount.getText()
                            + "\r\n" + "ControlControlledBySensor:" + controllerMode.getText() + "\r\n" + "AHC_cycle_time_value:" + standstillMonitoringTime.getText() + "\r\n" +
                            "AHC_min_Load_Current_Value:" + standstillMinAlarm.getText() + "\r\n" + "alarmDelayTime:" + alarmEnrollmentTime.getText() + "\r\n" +
                            "hysteresis:" + hysteresis.getText() + "\r\n" + "minAlarm_SENSOR_1:" + minAlarm_SENSOR_1.getText() + "\r\n" + "minAlarm_SENSOR_2:" +
                            minAlarm_SENSOR_2.getText() + "\r\n" + "minAlarm_LOAD_CURRENT:" + (int) response.getMinAlarm_LOAD_CURRENT() + "\r\n" +
                            "preAlarm_SENSOR_1min:" + preAlarm_SENSOR_1.getText() + "\r\n" + "preAlarm_SENSOR_2min:" + preAlarm_SENSOR_2.getText() + "\r\n" +
                            "preAlarm_LOAD_CURRENTmax:" + (int) response.getPreAlarm_LOAD_CURRENT() + "\r\n" + "preAlarm_DIFFERENTIAL_CURRENT:" + preAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                            "preAlarm_LIMITER_SENSOR:" + preAlarm_LIMITER_SENSOR.getText() + "\r\n" + "maxAlarm_SENSOR_1:" + maxAlarm_SENSOR_1.getText() + "\r\n" +
                            "maxAlarm_SENSOR_2:" + maxAlarm_SENSOR_2.getText() + "\r\n" + "maxAlarm_LOAD_CURRENT:" + (int) response.getMaxAlarm_LOAD_CURRENT()
                            + "\r\n" + "maxAlarm_DIFFERENTIAL_CURRENT:" + maxAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                            "temperature_Unit:" + unit + "\r\n" + "setPointSoftLimiter:" + softLimiterTargetValue.getText() + "\r\n" +
                            "softLimiterPreAlarmValue:" + softLimiterPreAlarm_value.getText() + "\r\n" + "softLimiterHysteresis:" + sl_hysteresis_value.getText() +
                            "\r\n" + "softLimiterDelayTime:" + sl_delay_time_value.getText();

                    fileIO.saveFile(data, deviceMac, blueToothName);
                }
                else{
                    String data = "setPointController:" + controllerTarget.getText() + "\r\n" + "SingleOrBothSenors:" + sensorCount.getText()
                            + "\r\n" + "ControlControlledBySensor:" + controllerMode.getText() + "\r\n" + "AHC_cycle_time_value:" + standstillMonitoringTime.getText() + "\r\n" +
                            "AHC_min_Load_Current_Value:" + standstillMinAlarm.getText() + "\r\n" + "alarmDelayTime:" + alarmEnrollmentTime.getText() + "\r\n" +
                            "hysteresis:" + hysteresis.getText() + "\r\n" + "minAlarm_SENSOR_1:" + minAlarm_SENSOR_1.getText() + "\r\n" + "minAlarm_SENSOR_2:" +
                            minAlarm_SENSOR_2.getText() + "\r\n" + "minAlarm_LOAD_CURRENT:" + (int)response.getMinAlarm_LOAD_CURRENT() + "\r\n" +
                            "preAlarm_SENSOR_1min:" + preAlarm_SENSOR_1.getText() + "\r\n" + "preAlarm_SENSOR_2min:" + preAlarm_SENSOR_2.getText() + "\r\n" +
                            "preAlarm_LOAD_CURRENTmax:" + (int)response.getPreAlarm_LOAD_CURRENT() + "\r\n" + "preAlarm_DIFFERENTIAL_CURRENT:" + preAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                            "preAlarm_LIMITER_SENSOR:" + preAlarm_LIMITER_SENSOR.getText() + "\r\n" + "maxAlarm_SENSOR_1:" + maxAlarm_SENSOR_1.getText() + "\r\n" +
                            "maxAlarm_SENSOR_2:" + maxAlarm_SENSOR_2.getText() + "\r\n" + "maxAlarm_LOAD_CURRENT:" + (int)response.getMaxAlarm_LOAD_CURRENT()
                            + "\r\n" + "maxAlarm_DIFFERENTIAL_CURRENT:" + maxAlarm_DIFFERENTIAL_CURRENT.getText() + "\r\n" +
                            "temperature_Unit:" + unit;

                    fileIO.saveFile(data, deviceMac, blueToothName);
                }
                showToast("File saved");
            }
        });

        // Opens the ChooseFile screen; nothing is sent to the device from here.
        export_btn.setOnClickListener(v -> startActivity(new Intent(ImportExport.this, ChooseFile.class)));

        // Saves in two stages on newer firmware. First, the soft limiter registers are written
        // with ModbusWriteRequest. The other settings then follow with the next full poll, through
        // the settingsPending flag. Old firmware sends everything at once in
        // SaveImportSettingsRequest.
        save_all_btn.setOnClickListener(v -> {
            // Ignored until the first full reply: the range check and the save read it.
            if (response == null) return;
            // Keeps the save button enabled; nothing in this class disables it.
            setEdited(true);
            int range;
            try {
                // Old firmware hides and never fills the soft limiter fields, so they are not read.
                if (!old_version) modbus();
                // Returns the number of violations, each already shown in its own toast; 0 means
                // every field passed.
                range = check_all_ranges();
            } catch (NumberFormatException e) {
                // An empty or non-numeric field is refused like an out-of-range value.
                range = 1;
            }
            // Any violation or parse failure stops the save here, before a pin is asked for.
            if(range == 0) {
                // Fixes the unit code used by every change_unit call of this save, including the
                // deferred one.
                if (temperatureUnit_value == 0)
                    unit = 0;
                else
                    unit = 1;
            if(!old_version) {
                // requestPins supplies the passcode; the chained steps only run once it has been
                // given.
                requestPins().then(rpins -> {
                    passcode=rpins;
                    // Writes the four soft limiter registers built by modbus() just before the
                    // range check.
                    return Either.fromA(sendRequest(new ModbusWriteRequest(passcode,modbus_data)));
                }).then(response -> {
                    showToast("Saving Settings, please wait.");
                    // The cast checks the reply type; the value itself is not used.
                    final ModbusWriteResponse modbusWriteResponse = (ModbusWriteResponse) response;
                    // The remaining settings are written with the next data request, which tells
                    // the user once they are saved.
                    settingsPending = true;
                }).except(this::toastAndLogErrorResponse);
            }
            else {
                // Old firmware: every setting travels in one SaveImportSettingsRequest, with no
                // Modbus write.
                requestPins().then(rpins -> {
                    passcode=rpins;
                    // Fields are parsed again here, after the pin prompt, so they carry the text
                    // present at that moment. Temperatures go through change_unit with the chosen
                    // unit and the device unit. Load currents are sent in tenths, so "12.5"
                    // becomes 125. The standstill test time is copied from the reply, not from a
                    // field.
                    return Either.fromA(sendRequest(new SaveImportSettingsRequest(passcode,
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(controllerTarget.getText().toString())),
                            Integer.parseInt(sensorCount.getText().toString()),
                            Integer.parseInt(controllerMode.getText().toString()),
                            Integer.parseInt(standstillMonitoringTime.getText().toString()),
                            response.getStandstillTestTime(),
                            Integer.parseInt(standstillMinAlarm.getText().toString()),
                            Integer.parseInt(alarmEnrollmentTime.getText().toString()),
                            Integer.parseInt(hysteresis.getText().toString()),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(minAlarm_SENSOR_1.getText().toString())),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(minAlarm_SENSOR_2.getText().toString())),
                            (int)(10 * Float.parseFloat(minAlarm_LOAD_CURRENT.getText().toString())),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_SENSOR_1.getText().toString())),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_SENSOR_2.getText().toString())),
                            (int)(10 * Float.parseFloat(preAlarm_LOAD_CURRENT.getText().toString())),
                            Integer.parseInt(preAlarm_DIFFERENTIAL_CURRENT.getText().toString()),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_LIMITER_SENSOR.getText().toString())),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(maxAlarm_SENSOR_1.getText().toString())),
                            ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(maxAlarm_SENSOR_2.getText().toString())),
                            (int)(10 * Float.parseFloat(maxAlarm_LOAD_CURRENT.getText().toString())),
                            Integer.parseInt(maxAlarm_DIFFERENTIAL_CURRENT.getText().toString()),
                            temperatureUnit_value,false)));
                }).then(response -> {
                    // Two toasts are queued back to back; the second confirms the device accepted
                    // the request.
                    showToast("Saving Settings, please wait.");
                    final SaveImportSettingsResponse saveimportsettingsresponse = (SaveImportSettingsResponse) response;
                    showToast("Settings saved.");
                }).except(this::toastAndLogErrorResponse);

                }
            }
            else
               showToast("Review the out of range values then try again.");
        });
    }

    /**
     * Stops polling: the pending task is cancelled and the timer thread ended.
     */
    @Override
    protected void onDestroy() {
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        // Once the timer is cancelled, any later schedule call throws IllegalStateException, which
        // scheduleTask catches.
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    /* Schedule requesting data from BCS. */
    private Timer dataRequestTimer = new Timer();
    /**
     * Most recently scheduled poll, kept so onDestroy can cancel it.
     */
    private TimerTask requestDataTask = null;

    /**
     * First poll once the Bluetooth service is ready; each reply then schedules the next one.
     */
    @Override
    protected void serviceReady() {
        super.serviceReady();
        requestData();
    }

    /**
     * Schedules one poll 200 ms from now. A TimerTask can be scheduled only once, so a new one is
     * made each time. Because scheduling happens after each reply, the poll interval is the round
     * trip plus 200 ms, not a fixed rate.
     */
    private void scheduleTask() {
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask, 200 /* ms */);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    /**
     * Fills modbus_data with four entries: register low byte (100 to 103), 0, then the value's low
     * and high byte. For example, 300 (0x012C) gives 0x2C, 0x01, and -5 gives 0xFB, 0xFF. Bits
     * above 16 are dropped. The register numbers 100 to 103 equal the low bytes of the read
     * addresses 0x8064 to 0x8067. An empty or non-numeric field throws NumberFormatException to
     * the caller.
     */
    private void modbus() {
        int value = Integer.parseInt(softLimiterTargetValue.getText().toString());
        modbus_data[0] = (byte) 100;
        modbus_data[1] = (byte) 0x0;
        modbus_data[2] = (byte) (value >> 0 & 0xFF);
        modbus_data[3] = (byte) (value >> 8 &  0xFF);

        value = Integer.parseInt(sl_hysteresis_value.getText().toString());
        modbus_data[4] = (byte) 101;
        modbus_data[5] = (byte) 0;
        modbus_data[6] = (byte) (value >> 0 & 0xFF);
        modbus_data[7] = (byte) (value >> 8 &  0xFF);

        value = Integer.parseInt(softLimiterPreAlarm_value.getText().toString());
        modbus_data[8] = (byte) 102;
        modbus_data[9] = (byte) 0;
        modbus_data[10] = (byte) (value >> 0 & 0xFF);
        modbus_data[11] = (byte) (value >> 8 &  0xFF);

        value = Integer.parseInt(sl_delay_time_value.getText().toString());
        modbus_data[12] = (byte) 103;
        modbus_data[13] = (byte) 0;
        modbus_data[14] = (byte) (value >> 0 & 0xFF);
        modbus_data[15] = (byte) (value >> 8 &  0xFF);
    }
    /**
     * char is used because it holds the unsigned 16-bit addresses 0x8064 and up, which a short
     * cannot.
     */
    char modbus_address = 0;

    /**
     * One poll step. The counter starts at 0 and is incremented first, so the cycle runs 1, 2, 3,
     * 4, 0, 1 and so on. A fresh screen therefore makes four register reads before its first full
     * reply. Until then, response and blueToothName stay null, and old firmware is not yet known.
     */
    private void requestData(){
        /* Cycle through the four soft limiter registers and the full settings request. */
        if (++request_que == 5)
            request_que = 0;
        // Returns without scheduling, so the poll chain ends when the link is down.
        if (!bcsConnected()){
            return;
        }
        // Once old_version is set, every step takes the full request, whatever the counter says.
        if(request_que != 0 && !old_version) {
                switch (request_que) {
                    case 1:
                        modbus_address = 0x8064;
                        break;
                    case 2:
                        modbus_address = 0x8065;
                        break;
                    case 3:
                        modbus_address = 0x8066;
                        break;
                    case 4:
                        modbus_address = 0x8067;
                        break;
                }
                // Captured because request_que may already have moved on when the UI runnable
                // runs.
                final int step = request_que;
                // Success and failure both schedule the next poll, so one failed read does not end
                // polling.
                sendRequest(new ModbusReadRequest(modbus_address)).then(response -> {
                    final ModbusReadResponse modbusReadResponse = (ModbusReadResponse) response;
                    runOnUiThread(() -> {
                        switch (step) {
                            case 1:
                                // The raw register value is shown as is, with no scaling.
                                String targetValue = String.valueOf(modbusReadResponse.getModbus());
                                if (!targetValue.equals(softLimiterTarget_value_last)) {
                                    softLimiterTarget_value_last = targetValue;
                                    softLimiterTarget_value_expect_change = true;
                                    softLimiterTargetValue.setText(targetValue);
                                }
                                break;
                            case 2:
                                String hysteresisValue = String.valueOf(modbusReadResponse.getModbus());
                                if (!hysteresisValue.equals(sl_hysteresis_value_last)) {
                                    sl_hysteresis_value_last = hysteresisValue;
                                    sl_hysteresis_value_expect_change = true;
                                    sl_hysteresis_value.setText(hysteresisValue);
                                }
                                break;
                            case 3:
                                String preAlarmValue = String.valueOf(modbusReadResponse.getModbus());
                                if (!preAlarmValue.equals(preAlarmSoftLimiter_value_last)) {
                                    preAlarmSoftLimiter_value_last = preAlarmValue;
                                    preAlarmSoftLimiter_value_expect_change = true;
                                    softLimiterPreAlarm_value.setText(preAlarmValue);
                                }
                                break;
                            case 4:
                                String delayTimeValue = String.valueOf(modbusReadResponse.getModbus());
                                if (!delayTimeValue.equals(sl_delay_time_value_last)) {
                                    sl_delay_time_value_last = delayTimeValue;
                                    sl_delay_time_value_expect_change = true;
                                    sl_delay_time_value.setText(delayTimeValue);
                                }
                                break;
                        }
                    });
                    // Scheduled after the UI update has been posted, not after it has run.
                    scheduleTask();
                }, failure -> {
                    /* Schedule another task. */
                    logThrowable(failure);
                    scheduleTask();
                }).except(this::toastAndLogErrorResponse);
        }
        else {
                // Full settings request, sent at step 0 and on every step for old firmware.
                sendRequest(new ImportDataRequest())
                        .then(dataResponse -> {
    // Stored before the UI runnable so the save handlers and the range check see the newest reply.
    response = (ImportDataResponse) dataResponse;

    runOnUiThread(() -> {
        String value;
        String unitText;
        // settingsPending is set by the save button after the soft limiter registers are written.
        // The remaining settings are sent here with the first full reply that follows, then
        // settingsPending is cleared, so they are sent once per save.
        if(settingsPending){
            modbus();
            // Field text is read now, not at button press, so edits made in the meantime are
            // included; the passcode and unit come from that save.
            sendRequest(new SaveImportSettingsRequest(passcode,
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(controllerTarget.getText().toString())),
                    Integer.parseInt(sensorCount.getText().toString()),
                    Integer.parseInt(controllerMode.getText().toString()),
                    Integer.parseInt(standstillMonitoringTime.getText().toString()),
                    response.getStandstillTestTime(),
                    Integer.parseInt(standstillMinAlarm.getText().toString()),
                    Integer.parseInt(alarmEnrollmentTime.getText().toString()),
                    Integer.parseInt(hysteresis.getText().toString()),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(minAlarm_SENSOR_1.getText().toString())),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(minAlarm_SENSOR_2.getText().toString())),
                    (int)(10 * Float.parseFloat(minAlarm_LOAD_CURRENT.getText().toString())),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_SENSOR_1.getText().toString())),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_SENSOR_2.getText().toString())),
                    (int)(10 * Float.parseFloat(preAlarm_LOAD_CURRENT.getText().toString())),
                    Integer.parseInt(preAlarm_DIFFERENTIAL_CURRENT.getText().toString()),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(preAlarm_LIMITER_SENSOR.getText().toString())),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(maxAlarm_SENSOR_1.getText().toString())),
                    ConvertTempUnit.change_unit(unit, temperatureUnit_value,Integer.parseInt(maxAlarm_SENSOR_2.getText().toString())),
                    (int)(10 * Float.parseFloat(maxAlarm_LOAD_CURRENT.getText().toString())),
                    Integer.parseInt(maxAlarm_DIFFERENTIAL_CURRENT.getText().toString()),
                    temperatureUnit_value, false)).then(response -> {
                final SaveImportSettingsResponse saveimportsettingsresponse = (SaveImportSettingsResponse) response;
                showToast("Settings saved.");
            }, this::toastAndLogErrorResponse);

            // Cleared as soon as the request is sent; a failed reply only shows a toast and is not
            // retried.
            settingsPending = false;
        }
        /* Treat the data received from the BCS. */
            unitText = String.valueOf(response.getTemperatureUnit());
            deviceMac = String.valueOf(response.getMac());
            blueToothName = String.valueOf(response.getBluetoothName());
            if (unitText.equals("0"))
                temperatureUnit = "°C";
            else
                temperatureUnit = "°F";
            // Trace: the first reply with unit 0 draws °C and sets the flag. A later reply with
            // unit 1 sets temperatureUnit to °F but does not redraw, because the flag is still
            // set. Since "1" differs from the stored 0, the value becomes 1 and the flag is
            // cleared. The next full reply then draws °F, one cycle late.
            if(unitDisplayed_Flag == false) {
                displayTemperatureUnit();
                unitDisplayed_Flag = true;
            }
            if(!(unitText.equals(String.valueOf(temperatureUnit_value)))) {
                temperatureUnit_value = Integer.parseInt(unitText);
                unitDisplayed_Flag = false;
            }
            // Each field below follows the same rule: compare with its _last string, and write
            // text only on change.
            value = String.valueOf(response.getControllerTarget());
            if(!(value.equals(controllerTarget_last))){
                controllerTarget_last = value;
                controllerTarget_expect_change = true;
                controllerTarget.setText(value);
            }
            value = String.valueOf(response.getSensorCount());
            if(!(value.equals(sensorCount_last))){
                sensorCount_last = value;
                sensorCount_expect_change = true;
                sensorCount.setText(value);
            }
            value = String.valueOf(response.getControllerMode());
            if(!(value.equals(controllerMode_last))){
                controllerMode_last = value;
                controllerMode_expect_change = true;
                controllerMode.setText(value);
            }
            value = String.valueOf(response.getStandstillMonitoringTime());
            if(!(value.equals(standstillMonitoringTime_last))){
                standstillMonitoringTime_last = value;
                standstillMonitoringTime_expect_change = true;
                standstillMonitoringTime.setText(value);
            }
            value = String.valueOf(response.getStandstillMinAlarm());
            if(!(value.equals(standstillMinAlarm_last))){
                standstillMinAlarm_last = value;
                standstillMinAlarm_expect_change = true;
                standstillMinAlarm.setText(value);
            }
            value = String.valueOf(response.getAlarmEnrollmentTime());
            if(!(value.equals(alarmEnrollmentTime_last))){
                alarmEnrollmentTime_last = value;
                alarmEnrollmentTime_expect_change = true;
                alarmEnrollmentTime.setText(value);
            }

            value = String.valueOf(response.getHysteresis());
            if(!(value.equals(hysteresis_last))){
                hysteresis_last = value;
                hysteresis_expect_change = true;
                hysteresis.setText(value);
            }
            value = String.valueOf(response.getMinAlarm_SENSOR_1());
            if(!(value.equals(minAlarm_SENSOR_1_last))){
                minAlarm_SENSOR_1_last = value;
                minAlarm_SENSOR_1_expect_change = true;
                minAlarm_SENSOR_1.setText(value);
            }
            value = String.valueOf(response.getMinAlarm_SENSOR_2());
            if(!(value.equals(minAlarm_SENSOR_2_last))){
                minAlarm_SENSOR_2_last = value;
                minAlarm_SENSOR_2_expect_change = true;
                minAlarm_SENSOR_2.setText(value);
            }
            // Load currents arrive in tenths and are shown as a float: 125 becomes "12.5", and 120
            // becomes "12.0".
            value = String.valueOf((response.getMinAlarm_LOAD_CURRENT())/10.0f);
            if(!(value.equals(minAlarm_LOAD_CURRENT_last))){
                minAlarm_LOAD_CURRENT_last = value;
                minAlarm_LOAD_CURRENT_expect_change = true;
                minAlarm_LOAD_CURRENT.setText(value);
            }
            value = String.valueOf(response.getPreAlarm_SENSOR_1());
            if(!(value.equals(preAlarm_SENSOR_1_last))){
                preAlarm_SENSOR_1_last = value;
                preAlarm_SENSOR_1_expect_change = true;
                preAlarm_SENSOR_1.setText(value);
            }
            value = String.valueOf(response.getPreAlarm_SENSOR_2());
            if(!(value.equals(preAlarm_SENSOR_2_last))){
                preAlarm_SENSOR_2_last = value;
                preAlarm_SENSOR_2_expect_change = true;
                preAlarm_SENSOR_2.setText(value);
            }
            value = String.valueOf((response.getPreAlarm_LOAD_CURRENT())/10.0f);
            if(!(value.equals(preAlarm_LOAD_CURRENT_last))){
                preAlarm_LOAD_CURRENT_last = value;
                preAlarm_LOAD_CURRENT_expect_change = true;
                preAlarm_LOAD_CURRENT.setText(value);
            }
            value = String.valueOf(response.getPreAlarm_DIFFERENTIAL_CURRENT());
            if(!(value.equals(preAlarm_DIFFERENTIAL_CURRENT_last))){
                preAlarm_DIFFERENTIAL_CURRENT_last = value;
                preAlarm_DIFFERENTIAL_CURRENT_expect_change = true;
                preAlarm_DIFFERENTIAL_CURRENT.setText(value);
            }
            value = String.valueOf(response.getPreAlarm_LIMITER_SENSOR());
            if(!(value.equals(preAlarm_LIMITER_SENSOR_last))){
                preAlarm_LIMITER_SENSOR_last = value;
                preAlarm_LIMITER_SENSOR_expect_change = true;
                preAlarm_LIMITER_SENSOR.setText(value);
            }
            value = String.valueOf(response.getMaxAlarm_SENSOR_1());
            if(!(value.equals(maxAlarm_SENSOR_1_last))){
                maxAlarm_SENSOR_1_last = value;
                maxAlarm_SENSOR_1_expect_change = true;
                maxAlarm_SENSOR_1.setText(value);
            }
            value = String.valueOf(response.getMaxAlarm_SENSOR_2());
            if(!(value.equals(maxAlarm_SENSOR_2_last))){
                maxAlarm_SENSOR_2_last = value;
                maxAlarm_SENSOR_2_expect_change = true;
                maxAlarm_SENSOR_2.setText(value);
            }
            value = String.valueOf((response.getMaxAlarm_LOAD_CURRENT())/10.0f);
            if(!(value.equals(maxAlarm_LOAD_CURRENT_last))){
                maxAlarm_LOAD_CURRENT_last = value;
                maxAlarm_LOAD_CURRENT_expect_change = true;
                maxAlarm_LOAD_CURRENT.setText(value);
            }
            value = String.valueOf(response.getMaxAlarm_DIFFERENTIAL_CURRENT());
            if(!(value.equals(maxAlarm_DIFFERENTIAL_CURRENT_last))){
                maxAlarm_DIFFERENTIAL_CURRENT_last = value;
                maxAlarm_DIFFERENTIAL_CURRENT_expect_change = true;
                maxAlarm_DIFFERENTIAL_CURRENT.setText(value);
            }
        // Checked on every full reply, so a version read later still switches the screen to the
        // old layout.
        SemanticVersion version = TypeAndVersionResponse.getSoftwareVersion();
        int major = version.getMajor();
        int minor = version.getMinor();
        // Firmware up to 3.4 has no soft limiter registers. The app switches to the old request
        // cycle and hides and disables the four soft limiter fields.
        if(major < 3 || major == 3 && minor <= 4) {
            old_version = true;
            // The next increment wraps the counter to 0; after this, old_version alone sends every
            // step to the full request.
            request_que = 4;
            softLimiterTargetValue.setVisibility(View.GONE);
            softLimiterTargetValue.setEnabled(false);
            sl_hysteresis_value.setVisibility(View.GONE);
            sl_hysteresis_value.setEnabled(false);
            softLimiterPreAlarm_value.setVisibility(View.GONE);
            softLimiterPreAlarm_value.setEnabled(false);
            sl_delay_time_value.setVisibility(View.GONE);
            sl_delay_time_value.setEnabled(false);
        }

        // Looked up in the custom view set in onCreate; the title shows the device name.
        action_bar_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        action_bar_title.setText(response.getBluetoothName() + ">" + "Device Settings");
        status = response.getDeviceStatus();
        // Triggers onPrepareOptionsMenu so the icon matches the new status.
        invalidateOptionsMenu();

    });

                            /* Schedule another task. */
                            scheduleTask();
                        }, failure -> {

                            /* Log the failure. */
                            logThrowable(failure);

                            /* Schedule another task anyways. */
                            scheduleTask();
                        });
            }
        }

    /**
     * Only ErrorResponseException carries a device description worth toasting; every throwable is
     * logged.
     */
    private void toastAndLogErrorResponse(Throwable e) {
        if (e instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) e).getErrorResponse().getDescription());
        }
        logThrowable(e);
    }

    /**
     * Draws unit text at the right end of each field as a compound drawable, 14 sp converted to
     * pixels. Temperature fields take the current °C/°F suffix, while others get fixed suffixes.
     * The sensor count, controller mode, hysteresis and soft limiter hysteresis fields get none.
     * Calling it again replaces the earlier drawables.
     */
    private void displayTemperatureUnit(){
        float textSizeFinal = 14 * getResources().getDisplayMetrics().scaledDensity;

        controllerTarget.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        standstillMonitoringTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("min", textSizeFinal), null);

        standstillMinAlarm.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", textSizeFinal), null);

        alarmEnrollmentTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("s", textSizeFinal), null);

        minAlarm_SENSOR_1.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        minAlarm_SENSOR_2.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        minAlarm_LOAD_CURRENT.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", textSizeFinal), null);

        preAlarm_SENSOR_1.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        preAlarm_SENSOR_2.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        preAlarm_LOAD_CURRENT.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", textSizeFinal), null);

        preAlarm_DIFFERENTIAL_CURRENT.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("mA", textSizeFinal), null);

        preAlarm_LIMITER_SENSOR.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        maxAlarm_SENSOR_1.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        maxAlarm_SENSOR_2.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        maxAlarm_LOAD_CURRENT.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("A", textSizeFinal), null);

        maxAlarm_DIFFERENTIAL_CURRENT.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("mA", textSizeFinal), null);

        sl_delay_time_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("sec", textSizeFinal), null);

        softLimiterTargetValue.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

        softLimiterPreAlarm_value.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable(temperatureUnit, textSizeFinal), null);

    }

        /**
         * Supplies this screen's tag to the inherited logging.
         */
        @Override
        protected String LOG_TAG() {
        return LOG_TAG;
    }

    /**
     * Enables or disables the save button.
     */
    private void setEdited(boolean enabled) {
        save_all_btn.setEnabled(enabled);
    }
    /**
     * Adds up violations over all fields and shows a toast for each. Limits depend on the unit,
     * with Fahrenheit bounds matching the Celsius ones converted, e.g. -50 to -58 and 500 to 932.
     * Unparsable text throws NumberFormatException to the save handler. Load currents are compared
     * in tenths, so the limit 300 means 30.0 A, and "0.15" truncates to 1.
     */
    private int check_all_ranges(){
        int error = 0;
        // The limiter pre-alarm ceiling comes from the device reply, not from the set point field
        // being edited.
        short controllerTarget_sv = response.getTargetValue() ;
        int min_off = minAlarmOffValue();
        if(temperatureUnit_value == 0) {
            short maxTemperature = 500;
            // A reply target of 120 gives a ceiling of 120; a target of 600 is capped to 500.
            short limiterPreAlarmMax = controllerTarget_sv > maxTemperature ? maxTemperature : controllerTarget_sv;
            // The third argument is the value accepted outside the range. 1000 serves as "none"
            // here, because check_range rejects 1000 above max anyway.
            error += check_range(-50, 500, 1000, Integer.parseInt(controllerTarget.getText().toString()),  "Set Point");
            error += check_range(1, 2, 1000, Integer.parseInt(sensorCount.getText().toString()), "Sensor count");
            error += check_range(0, 5, 1000, Integer.parseInt(controllerMode.getText().toString()), "Controller mode");
            error += check_range(0, 10080, 1000 , Integer.parseInt(standstillMonitoringTime.getText().toString()), "standstill Monitoring Time");
            error += check_range(0, 300, 1000 , Integer.parseInt(standstillMinAlarm.getText().toString()), "standstill Min Alarm");
            error += check_range(0, 30, 1000 , Integer.parseInt(alarmEnrollmentTime.getText().toString()), "alarm Enrollment Time");
            error += check_range(3, 15, 1000 , Integer.parseInt(hysteresis.getText().toString()), "hysteresis");
            // For minimum alarms, the switch-off value depends on the firmware version. See
            // minAlarmOffValue.
            error += check_range(-50, 500, min_off, Integer.parseInt(minAlarm_SENSOR_1.getText().toString()), "minAlarm SENSOR 1");
            error += check_range(-50, 500, min_off, Integer.parseInt(minAlarm_SENSOR_2.getText().toString()), "minAlarm SENSOR 2");
            error += check_range(0, 300, 1000 , (int)(Float.parseFloat(minAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "minAlarm LOAD CURRENT");
            // 555 is the value accepted outside -50..500 for these Celsius alarms.
            error += check_range(-50, 500, 555, Integer.parseInt(preAlarm_SENSOR_1.getText().toString()), "preAlarm SENSOR 1");
            error += check_range(-50, 500, 555, Integer.parseInt(preAlarm_SENSOR_2.getText().toString()), "preAlarm SENSOR 2");
            error += check_range(0, 300, 1000 , (int)(Float.parseFloat(preAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "preAlarm LOAD CURRENT");
            error += check_range(10, 300, 1000 , Integer.parseInt(preAlarm_DIFFERENTIAL_CURRENT.getText().toString()), "preAlarm DIFFERENTIAL CURRENT");
            error += check_range(-50, limiterPreAlarmMax, 555, Integer.parseInt(preAlarm_LIMITER_SENSOR.getText().toString()), "preAlarm LIMITER SENSOR");
            error += check_range(-50, 500, 555, Integer.parseInt(maxAlarm_SENSOR_1.getText().toString()), "maxAlarm SENSOR 1");
            error += check_range(-50, 500, 555, Integer.parseInt(maxAlarm_SENSOR_2.getText().toString()), "maxAlarm SENSOR 2");
            error += check_range(0, 300, 1000 , (int)(Float.parseFloat(maxAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "maxAlarm LOAD CURRENT");
            error += check_range(0, 300, 1000 , Integer.parseInt(maxAlarm_DIFFERENTIAL_CURRENT.getText().toString()), "maxAlarm DIFFERENTIAL CURRENT");
            if(!old_version) {
                // The upper bound follows the soft limiter target field: a target of 100 allows 0
                // to 98, plus 555.
                error += check_range(0, Integer.parseInt(softLimiterTargetValue.getText().toString()) - 2, 555, Integer.parseInt(softLimiterPreAlarm_value.getText().toString()), "Soft Limiter PreAlarm value");
                error += check_range(2, 25, 1000, Integer.parseInt(sl_hysteresis_value.getText().toString()), "Soft Limiter hysteresis value");
                error += check_range(120, 3600, 1000, Integer.parseInt(sl_delay_time_value.getText().toString()), "Soft Limiter delay time value");
            }
            // Extra rule on top of the 0..10080 range: any value from 1 to 299 is refused, so 0
            // and 300 pass but 150 does not.
            if (Integer.parseInt(standstillMonitoringTime.getText().toString())> 0 && Integer.parseInt(standstillMonitoringTime.getText().toString()) < 300) {
                error++;
                showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
            }
        }
        else{
            short maxTemperature = 932;
            short limiterPreAlarmMax = controllerTarget_sv > maxTemperature ? maxTemperature : controllerTarget_sv;
            error += check_range(-58, 932, 1000, Integer.parseInt(controllerTarget.getText().toString()), "Controller Target");
            error += check_range(1, 2, 1000, Integer.parseInt(sensorCount.getText().toString()), "Sensor count");
            error += check_range(0, 5, 1000, Integer.parseInt(controllerMode.getText().toString()), "Controller mode");
            error += check_range(0, 10080, 1000, Integer.parseInt(standstillMonitoringTime.getText().toString()), "standstill Monitoring Time");
            error += check_range(0, 300, 1000, Integer.parseInt(standstillMinAlarm.getText().toString()), "standstill Min Alarm");
            error += check_range(0, 30, 1000, Integer.parseInt(alarmEnrollmentTime.getText().toString()), "Alarm Delay Time");
            error += check_range(3, 15, 1000, Integer.parseInt(hysteresis.getText().toString()), "hysteresis");
            // check_range refuses 1000 above max, so the switch-off value 1000 of firmware below
            // 3.4.2 is not passed to it.
            int minAlarmSensor1 = Integer.parseInt(minAlarm_SENSOR_1.getText().toString());
            if (minAlarmSensor1 != min_off) error += check_range(-58, 932, min_off, minAlarmSensor1, "minAlarm SENSOR 1");
            int minAlarmSensor2 = Integer.parseInt(minAlarm_SENSOR_2.getText().toString());
            if (minAlarmSensor2 != min_off) error += check_range(-58, 932, min_off, minAlarmSensor2, "minAlarm SENSOR 2");
            error += check_range(0, 300, 1000, (int) (Float.parseFloat(minAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "minAlarm LOAD CURRENT");
            // 1031 plays the role that 555 plays in the Celsius branch.
            error += check_range(-58, 932, 1031, Integer.parseInt(preAlarm_SENSOR_1.getText().toString()), "preAlarm SENSOR 1");
            error += check_range(-58, 932, 1031, Integer.parseInt(preAlarm_SENSOR_2.getText().toString()), "preAlarm SENSOR 2");
            error += check_range(0, 300, 1000, (int) (Float.parseFloat(preAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "preAlarm LOAD CURRENT");
            error += check_range(10, 300, 1000, (Integer.parseInt(preAlarm_DIFFERENTIAL_CURRENT.getText().toString())), "preAlarm DIFFERENTIAL CURRENT");
            error += check_range(-58, limiterPreAlarmMax, 1031, Integer.parseInt(preAlarm_LIMITER_SENSOR.getText().toString()), "preAlarm LIMITER SENSOR");
            error += check_range(-58, 932, 1031, Integer.parseInt(maxAlarm_SENSOR_1.getText().toString()), "maxAlarm SENSOR 1");
            error += check_range(-58, 932, 1031, Integer.parseInt(maxAlarm_SENSOR_2.getText().toString()), "maxAlarm SENSOR 2");
            error += check_range(0, 300, 1000, (int) (Float.parseFloat(maxAlarm_LOAD_CURRENT.getText().toString()) * 10.0f), "maxAlarm LOAD CURRENT");
            error += check_range(0, 300, 1000, Integer.parseInt(maxAlarm_DIFFERENTIAL_CURRENT.getText().toString()), "maxAlarm DIFFERENTIAL CURRENT");
            if(!old_version){
                // Fahrenheit margin is 4 below the target, with a floor of 32: a target of 212
                // allows 32 to 208, plus 1031.
                error += check_range(32, Integer.parseInt(softLimiterTargetValue.getText().toString()) - 4, 1031, Integer.parseInt(softLimiterPreAlarm_value.getText().toString()), "Soft Limiter PreAlarm value");
                error += check_range(2, 25, 1000, Integer.parseInt(sl_hysteresis_value.getText().toString()), "Soft Limiter hysteresis value");
                error += check_range(120, 3600, 1000, Integer.parseInt(sl_delay_time_value.getText().toString()), "Soft Limiter delay time value");
            }
            if (Integer.parseInt(standstillMonitoringTime.getText().toString())> 0 && Integer.parseInt(standstillMonitoringTime.getText().toString()) < 300) {
                error++;
                showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
            }
        }
        return error;
    }

    /* Value that switches a minimum alarm off, depending on firmware version and unit. */
    private int minAlarmOffValue(){
        int value = 0;
        SemanticVersion version = TypeAndVersionResponse.getSoftwareVersion();
        int versionNumber = version.getMajor() * 100;
        versionNumber += version.getMinor() * 10;
        versionNumber += version.getBugfix();
        if (versionNumber < 342) {
            if (temperatureUnit_value == 0) {
                value = 500;
            } else {
                value = 1000;
            }
        }
        else
        {
            if (temperatureUnit_value == 0) {
                value = 555;
            } else {
                value = 1031;
            }
        }
        return value;
    }

    /* Counts the range violations of value; offValue is accepted outside the range. */
    private int check_range(int min, int max, int offValue, int value, String name){
        int errorCount =0;
            // 1000 above max is counted as an error even when it is passed as offValue.
            if(value == 1000 && value > max) {
                showToast(name + " out of range. It must be " + max + " or less.");
                errorCount++;
            }
            // The off value is exempt from both bounds, so a value equal to offValue never fails
            // these two checks.
            if(value < min && value!=offValue) {
                showToast(name + " out of range. It must be " + min + " or more.");
                errorCount++;
            }
            if(value > max && value!=offValue) {
                showToast(name + " out of range. It must be " + max + " or less.");
                errorCount++;
            }


        return errorCount;
    }

}
