/*
 * An Android screen that loads a plain-text settings file, shows its values and writes them to the
 * connected device. onActivityResult reads the chosen file, requires each line to contain the next
 * key of configLines, and stores the matching lines in lines; each value is the text after the
 * last colon. serviceReady starts polling: each requestData reply schedules the next call one
 * second later. Each call sends either an import request or a Modbus read, copies file values into
 * the views and detects firmware 3.4 or older. The export button runs checkAllRanges, then sends
 * either one SaveImportSettingsRequest, or a Modbus write whose success sets settingsPending so
 * that the next import reply sends the remaining settings.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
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
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Device traffic goes through the inherited serviceReady, bcsConnected, sendRequest and
 * requestPins calls, and requestData ties them to a polling loop.
 */
public class ChooseFile extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "Choose file";

    /**
     * Stored on each export from requestPins, so that the deferred SaveImportSettingsRequest sent
     * from requestData can reuse it without asking again.
     */
    Pair<String, String> passcode;
    /**
     * Each flag of this kind is set to true in requestData when the text of its matching view is
     * replaced.
     */
    private boolean controllerTarget_expect_change=false;
    private boolean sensorCount_expect_change=false;
    private boolean controllerMode_expect_change=false;
    private boolean standstillMonitoringTime_expect_change=false;
    private boolean standstillTestTime_expect_change=false;
    private boolean standstillMinAlarm_expect_change=false;
    private boolean alarmEnrollmentTime_expect_change=false;
    private boolean hysteresis_expect_change=false;
    private boolean minAlarm_SENSOR_1_expect_change=false;
    private boolean minAlarm_SENSOR_2_expect_change=false;
    private boolean minAlarm_LOAD_CURRENT_expect_change=false;
    private boolean preAlarm_SENSOR_1_expect_change=false;
    private boolean preAlarm_SENSOR_2_expect_change=false;
    private boolean preAlarm_LOAD_CURRENT_expect_change=false;
    private boolean preAlarm_DIFFERENTIAL_CURRENT_expect_change=false;
    private boolean preAlarm_LIMITER_SENSOR_expect_change=false;
    private boolean maxAlarm_SENSOR_1_expect_change=false;
    private boolean maxAlarm_SENSOR_2_expect_change=false;
    private boolean maxAlarm_LOAD_CURRENT_expect_change=false;
    private boolean maxAlarm_DIFFERENTIAL_CURRENT_expect_change=false;
    private boolean softLimiterTarget_value_expect_change=false;
    private boolean preAlarmSoftLimiter_value_expect_change=false;
    private boolean sl_delay_time_value_expect_change=false;
    private boolean sl_hysteresis_value_expect_change=false;
    /**
     * Links the export click to the polling loop: it is set after a successful Modbus write on
     * newer firmware and cleared by the next import reply, which then sends the remaining
     * settings.
     */
    boolean settingsPending=false;
    /**
     * Becomes true on the first import reply from firmware 3.4 or older. It makes export send a
     * single save request, and it skips the soft limiter checks and the Modbus polling.
     */
    boolean old_version=false;
    /**
     * Sixteen bytes built by modbus(): four groups of an address byte, a zero byte, a low byte and
     * a high byte, one group per soft limiter value.
     */
    byte[] modbus_data= new byte[16];

    /**
     * Poll counter that cycles from 0 to 4. On newer firmware, 0 sends an import request and 1 to
     * 4 send Modbus reads, so one import goes out in every five ticks.
     */
    private int request_que=0;
    /**
     * Passed unchanged to each ModbusReadRequest; nothing in this class assigns it.
     */
    char modbus_address=0;

    /**
     * Holds the file's lines by key position: lines[i] is the line that contained configLines[i].
     * Its value is the text after the last colon, or the whole line if it has no colon. For
     * example, "hysteresis:5" yields "5".
     */
    private String[] lines =new String[24];
    /**
     * Keys the file must contain, one per line, in exactly this order. Index 19 is the temperature
     * unit and indexes 20 to 23 are the soft limiter values.
     */
    private String [] configLines =new String[24];

    private int temperatureUnit_value = 0;
    TextView  action_bar_title;
    /**
     * Views that show the file's values. requestData fills them, and modbus() reads the four soft
     * limiter views back when exporting.
     */
    private TextView
            controllerTarget,
            sensorCount,
            standstillMonitoringTime,
            standstillTestTime,
            standstillMinAlarm,
            alarmEnrollmentTime,
            hysteresis,
            controllerMode,
            minAlarm_SENSOR_1,
            minAlarm_SENSOR_2,
            minAlarm_LOAD_CURRENT,
            preAlarm_SENSOR_1,
            preAlarm_SENSOR_2,
            preAlarm_LOAD_CURRENT,
            preAlarm_DIFFERENTIAL_CURRENT,
            preAlarm_LIMITER_SENSOR,
            maxAlarm_SENSOR_1,
            maxAlarm_SENSOR_2,
            maxAlarm_LOAD_CURRENT,
            maxAlarm_DIFFERENTIAL_CURRENT,
            sl_hysteresis_value,
            sl_delay_time_value,
            softLimiterTargetValue,
            softLimiterPreAlarm_value,
            selectedFileString;
    /**
     * Last text that requestData wrote to each view, so a view is updated only when its text
     * changes. These start as null, and String.equals(null) is false, so the first import reply
     * always fills every view.
     */
    private String controllerTarget_last;
    private String sensorCount_last;
    private String controllerMode_last;
    private String standstillMonitoringTime_last;
    private String standstillTestTime_last;
    private String standstillMinAlarm_last;
    private String alarmEnrollmentTime_last;
    private String hysteresis_last;
    private String minAlarm_SENSOR_1_last;
    private String minAlarm_SENSOR_2_last;
    private String minAlarm_LOAD_CURRENT_last;
    private String preAlarm_SENSOR_1_last;
    private String preAlarm_SENSOR_2_last;
    private String preAlarm_LOAD_CURRENT_last;
    private String preAlarm_DIFFERENTIAL_CURRENT_last;
    private String preAlarm_LIMITER_SENSOR_last;
    private String maxAlarm_SENSOR_1_last;
    private String maxAlarm_SENSOR_2_last;
    private String maxAlarm_LOAD_CURRENT_last;
    private String maxAlarm_DIFFERENTIAL_CURRENT_last;
    private String softLimiterTarget_value_last;
    private String preAlarmSoftLimiter_value_last;
    private String sl_delay_time_value_last;
    private String sl_hysteresis_value_last;
    /**
     * Latest import reply. Its standstill test time goes into every SaveImportSettingsRequest,
     * because the file has no key for that value.
     */
    ImportDataResponse response;
    Uri selectedfile;
    private Button export_selected_file_btn, choose_file_btn;
    /**
     * 1 when the file's temperature_Unit value contains F, otherwise 0. It is set on each export
     * click and read again by the deferred save in requestData.
     */
    int unit;

    FileIO fileIO = new FileIO();

    /**
     * A single Timer thread runs each scheduled requestData call, so polling runs off the UI
     * thread and view changes are posted through runOnUiThread.
     */
    private Timer dataRequestTimer = new Timer();


    /**
     * Holds the most recent one-shot task so that onDestroy can cancel a pending tick.
     */
    private TimerTask requestDataTask = null;
    /**
     * Request code passed with the storage permission prompt in onActivityResult.
     */
    static final int _REQUEST_READ = 151;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each slot starts as a single space, so substring calls work before a file is loaded.
        // Parsing that space as a number fails, and the export handler turns that failure into a
        // refusal.
        for (int i=0;i<24;i++){
            lines[i]=" ";
        }
        // The order of these keys is the order the file's lines must follow. The indexes are
        // shared with lines, checkAllRanges, requestData and both save requests.
        configLines[0]="setPointController";
        configLines[1]="SingleOrBothSenors";
        configLines[2]="ControlControlledBySensor";
        configLines[3]="AHC_cycle_time_value";
        configLines[4]="AHC_min_Load_Current_Value";
        configLines[5]="alarmDelayTime";
        configLines[6]="hysteresis";
        configLines[7]="minAlarm_SENSOR_1";
        configLines[8]="minAlarm_SENSOR_2";
        configLines[9]="minAlarm_LOAD_CURRENT";
        configLines[10]="preAlarm_SENSOR_1min";
        configLines[11]="preAlarm_SENSOR_2min";
        configLines[12]="preAlarm_LOAD_CURRENTmax";
        configLines[13]="preAlarm_DIFFERENTIAL_CURRENT";
        configLines[14]="preAlarm_LIMITER_SENSOR";
        configLines[15]="maxAlarm_SENSOR_1";
        configLines[16]="maxAlarm_SENSOR_2";
        configLines[17]="maxAlarm_LOAD_CURRENT";
        configLines[18]="maxAlarm_DIFFERENTIAL_CURRENT";
        configLines[19]="temperature_Unit";
        configLines[20]="setPointSoftLimiter";
        configLines[21]="softLimiterPreAlarmValue";
        configLines[22]="softLimiterHysteresis";
        configLines[23]="softLimiterDelayTime";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_file);

        keepScreenOn();

        controllerTarget = findViewById(R.id.controller_target_value);
        sensorCount = findViewById(R.id.sensorCount);
        controllerMode = findViewById(R.id.controllerMode);
        standstillMonitoringTime = findViewById(R.id.standstillMonitoringTime);
        standstillMinAlarm = findViewById(R.id.standstillMinAlarm);
        alarmEnrollmentTime = findViewById(R.id.standstillTestTime);
        hysteresis = findViewById(R.id.hysteresis);
        minAlarm_SENSOR_1 = findViewById(R.id.minAlarm_SENSOR_1_value);
        minAlarm_SENSOR_2 = findViewById(R.id.minAlarm_SENSOR_2);
        minAlarm_LOAD_CURRENT = findViewById(R.id.minAlarm_LOAD_CURRENT);
        preAlarm_SENSOR_1 = findViewById(R.id.preAlarm_SENSOR_1);
        preAlarm_SENSOR_2 = findViewById(R.id.preAlarm_SENSOR_2);
        preAlarm_LOAD_CURRENT = findViewById(R.id.preAlarm_LOAD_CURRENT);
        preAlarm_DIFFERENTIAL_CURRENT = findViewById(R.id.preAlarm_DIFFERENTIAL_CURRENT);
        preAlarm_LIMITER_SENSOR = findViewById(R.id.preAlarm_LIMITER_SENSOR);
        maxAlarm_SENSOR_1 = findViewById(R.id.maxAlarm_SENSOR_1);
        maxAlarm_SENSOR_2 = findViewById(R.id.maxAlarm_SENSOR_2);
        maxAlarm_LOAD_CURRENT = findViewById(R.id.maxAlarm_LOAD_CURRENT);
        maxAlarm_DIFFERENTIAL_CURRENT = findViewById(R.id.maxAlarm_DIFFERENTIAL_CURRENT);
        sl_hysteresis_value = findViewById(R.id.sl_hysteresis_value);
        sl_delay_time_value = findViewById(R.id.sl_delay_time_value);
        softLimiterTargetValue = findViewById(R.id.softLimiter_targetValue);
        softLimiterPreAlarm_value = findViewById(R.id.softLimiterPreAlarm_value);
        selectedFileString = findViewById(R.id.selectedFileString);

        export_selected_file_btn = findViewById(R.id.export_selected_file_btn);
        choose_file_btn = findViewById(R.id.choose_file_btn);
        // Installs the custom title bar; requestData later finds action_bar_title inside it and
        // writes the device name there.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.titlebar);
        selectedFileString.setText("Choose a config file from Download folder located in the Internal storage.");
        // Export stays disabled until onActivityResult has read a text file without a key
        // mismatch.
        export_selected_file_btn.setEnabled(false);
        // Any MIME type may be picked here; onActivityResult filters by type afterwards. Request
        // code 123 ties the result to that check.
        choose_file_btn.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
        });
        export_selected_file_btn.setOnClickListener(view -> {
            // checkAllRanges shows one toast per failure and returns the count. A value that is
            // not a number throws before the count is complete.
            int errors;
            try {
                errors = checkAllRanges();
            } catch (NumberFormatException e) {
                // A value that is no number is refused like an out-of-range value.
                errors = 1;
            }
            if (errors==0) {
                // Fill modbus_data from the soft limiter views before the write request is built.
                // Those views are filled from lines 20 to 23 by the Modbus polling branch of
                // requestData, which old firmware never runs, so they are not read there.
                if (!old_version) modbus(); // prepare modbus data
                // The text after the last colon of the temperature_Unit line. For example,
                // "temperature_Unit:F" gives "F", so unit is 1, and "temperature_Unit:C" gives
                // unit 0.
                if (lines[19].substring(lines[19].lastIndexOf(":") + 1).contains("F")) {
                    unit = 1;
                } else {
                    unit = 0;
                }
                // Newer firmware first gets the soft limiter registers through a Modbus write. The
                // remaining settings are not sent here: setting settingsPending hands them to the
                // next ImportDataRequest cycle in requestData, which then sends
                // SaveImportSettingsRequest with a fresh standstill test time.
                if (!old_version) {
                    requestPins().then(passcode1 -> {
                                passcode = passcode1;
                                // The passcode is kept in the field because the save that follows
                                // this write is sent later, from requestData.
                                return Either.fromA(sendRequest(new ModbusWriteRequest(passcode1, modbus_data)));
                            }
                    )
                            .then(response -> {
                                        showToast("Saving Settings, please wait.");
                                        ModbusWriteResponse modbusWriteResponse = (ModbusWriteResponse) response;
                                        // Consumed and cleared by the next import response in
                                        // requestData, which tells the user once all is saved.
                                        settingsPending=true;
                                    }
                            )
                            .except(this::toastAndLogErrorResponse);
                }else{
                    requestPins().then(passcode1 -> {
                                passcode = passcode1;
                                return Either.fromA(sendRequest(new SaveImportSettingsRequest(
                                passcode1,
                                Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(":") + 1)),  //controllerTarget_value
                                Integer.parseInt(lines[1].substring(lines[1].lastIndexOf(":") + 1)),  //sensor_count
                                Integer.parseInt(lines[2].substring(lines[2].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)),
                                response.getStandstillTestTime(),
                                Integer.parseInt(lines[4].substring(lines[4].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[5].substring(lines[5].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[6].substring(lines[6].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[7].substring(lines[7].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[8].substring(lines[8].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[9].substring(lines[9].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[10].substring(lines[10].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[11].substring(lines[11].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[12].substring(lines[12].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[13].substring(lines[13].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[14].substring(lines[14].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[15].substring(lines[15].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[16].substring(lines[16].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[17].substring(lines[17].lastIndexOf(":") + 1)),
                                Integer.parseInt(lines[18].substring(lines[18].lastIndexOf(":") + 1)),
                                unit,
                                false
                        )));
                    })
                            .then(response -> {
                                        showToast("Saving Settings, please wait.");
                                        SaveImportSettingsResponse saveImportSettingsResponse=(SaveImportSettingsResponse) response;
                                        showToast("Settings saved.");
                                    }
                            )
                            .except(this::toastAndLogErrorResponse);
                }
            }else{  // out of range
                // Each failing value has already produced its own toast inside checkRange or
                // checkAllRanges.
                showToast("Review the out of range values then try again.");
            }
        });
    }

        /**
         * Accepts the chosen file only when its type is text/plain. With read access granted, it
         * checks the file's lines against configLines in order, copies each matching line into
         * lines, and enables export when reading ends without a mismatch.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 123 is the request code used by the choose button. A cancelled picker returns
            // another result code, and nothing changes.
            if (requestCode == 123 && resultCode == Activity.RESULT_OK) {  //check if file selection
                selectedfile = data.getData(); //The uri with the location of the file
                // The MIME type reported by the content resolver decides acceptance. The file name
                // or extension plays no part. A provider may report no type; String.valueOf makes
                // that "null", which is refused like any other type.
                if (String.valueOf(getContentResolver().getType(selectedfile)).contains("text/plain")) {


                    // On API level 23 and above without read permission, the prompt is shown and
                    // the file is not read in this call; selectedfile still keeps the uri.
                    if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, _REQUEST_READ);
                    } else {
                        InputStream in = null;
                        try {
                            in = getContentResolver().openInputStream(selectedfile);
                        } catch (FileNotFoundException e) {
                            // A uri the resolver cannot open ends the method and leaves the export
                            // button and lines unchanged.
                            e.printStackTrace();
                            showToast("Invalid file selected!");
                            return;
                        }
                        // Without a charset argument, InputStreamReader decodes with the platform
                        // default charset.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder out = new StringBuilder();
                        // Counts the matched keys, and so is also the index in configLines of the
                        // next expected key.
                        int matchedLines = 0;
                        try {
                            // each line must contain the matching config key, in order
                            while (true) {
                                String line = reader.readLine();
                                // The file ends, or all keys matched and later lines are not read:
                                // only now may it be sent.
                                if (line == null || matchedLines == configLines.length) {
                                    // An empty file, or one that ends early, also reaches this
                                    // point. Slots after the last match keep what they held
                                    // before, so values from an earlier file can remain in lines.
                                    export_selected_file_btn.setEnabled(true);
                                    return;
                                }
                                // contains allows any text around the key, so "hysteresis:5" and
                                // "# hysteresis:5" both match index 6, and both give the value "5"
                                // later.
                                if (!line.contains(configLines[matchedLines])) {
                                    break;
                                }
                                lines[matchedLines] = line;
                                matchedLines = matchedLines + 1;
                            }
                            // After a mismatch, the slots before it keep this file's lines. For
                            // example, if the third line lacks ControlControlledBySensor,
                            // matchedLines is 2, lines[2] becomes "" and export is disabled.
                            showToast("Invalid file selected!");
                            showToast("Select a Config file!");
                            lines[matchedLines]="";
                            export_selected_file_btn.setEnabled(false);
                        } catch (IOException e) {
                            // A read failure only prints the trace, and the export button keeps
                            // its previous state.
                            e.printStackTrace();
                        }
                    }
                }else{
                    showToast("Invalid file selected!");
                    showToast("Select a .txt file!");
                }

            }
        }

    @Override
    protected void onDestroy() {
        // Both are cancelled: cancelling the task drops a pending tick, and the cancelled timer
        // refuses any new one.
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        // Polling starts only here, because requestData relies on bcsConnected and sendRequest
        // from the ready service.
        super.serviceReady();
        requestData(); // start requestData loop.
    }

    /**
     * Each reply, whether success or failure, calls this to run requestData once more, one second
     * later. A new TimerTask is built every time because a TimerTask that has already been
     * scheduled cannot be scheduled again.
     */
    private void scheduleTask() {
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask, 1000L);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    /**
     * Packs the four soft limiter view values into modbus_data as 16-bit little-endian words. For
     * 350, which is 0x015E, the bytes are 0x5E then 0x01. For -50, the low 16 bits are 0xFFCE,
     * giving 0xCE then 0xFF. Each view must hold integer text, because nothing here catches a
     * failure of Integer.parseInt.
     */
    private void modbus(){
        int targetValue=Integer.parseInt(softLimiterTargetValue.getText().toString());
        // Byte 0 of each group is 100, 101, 102 or 103 for the target, hysteresis, pre-alarm and
        // delay time in turn, and byte 1 is always 0.
        modbus_data [0]= (byte) 100;
        modbus_data [1]= (byte)0;
        modbus_data [2]= (byte) ((targetValue >> 0) & 0x00FF); // LO byte
        modbus_data [3]= (byte)((targetValue >> 8) & 0x00FF);  // HI byte

        int hysteresisValue=Integer.parseInt(sl_hysteresis_value.getText().toString());
        modbus_data [4]= (byte) 101;
        modbus_data [5]= (byte)0;
        modbus_data [6]= (byte) ((hysteresisValue >> 0) & 0x00FF); // LO byte
        modbus_data [7]= (byte)((hysteresisValue >> 8) & 0x00FF);  // HI byte

        int preAlarmValue=Integer.parseInt(softLimiterPreAlarm_value.getText().toString());
        modbus_data [8]= (byte) 102;
        modbus_data [9]= (byte)0;
        modbus_data [10]= (byte) ((preAlarmValue >> 0) & 0x00FF); // LO byte
        modbus_data [11]= (byte)((preAlarmValue >> 8) & 0x00FF);  // HI byte

        int delayTimeValue=Integer.parseInt(sl_delay_time_value.getText().toString());
        modbus_data [12]= (byte) 103;
        modbus_data [13]= (byte)0;
        modbus_data [14]= (byte) ((delayTimeValue >> 0) & 0x00FF); // LO byte
        modbus_data [15]= (byte)((delayTimeValue >> 8) & 0x00FF);  // HI byte
    }

    /**
     * Runs one poll tick. Without a connection, nothing is sent and no next tick is scheduled, so
     * polling stops until requestData is called again. request_que is raised at the end whether or
     * not a request went out.
     */
    private void requestData() {
        // Wraps the counter after 4: when tick 4 has raised it to 5, the next tick resets it to 0
        // and sends an import request.
        if (request_que==5){
            request_que =0;
        }
        if (bcsConnected()) { // Do nothing if not connected
        // On newer firmware, ticks 1 to 4 of each cycle send Modbus reads. Tick 0 sends an import
        // request, and so does every tick on old firmware.
        if(request_que!=0 && !old_version){
            sendRequest(new ModbusReadRequest(modbus_address)) // send the request and get the response:
                    .then(response -> {
                        ModbusReadResponse modbusReadResponse = (ModbusReadResponse) response;
                        runOnUiThread(() -> {
                            // The value is the text after the last colon, compared with the text
                            // last shown so that the view is set only when it changes.
                            String targetValue = lines[20].substring(lines[20].lastIndexOf(":") + 1);
                            if (!targetValue.equals(softLimiterTarget_value_last)) {
                                softLimiterTarget_value_last=targetValue;
                                softLimiterTarget_value_expect_change=true;
                                softLimiterTargetValue.setText(targetValue);
                            }

                            String preAlarmSoftLimiter_value = lines[21].substring(lines[21].lastIndexOf(":") + 1);
                            if (!preAlarmSoftLimiter_value.equals(preAlarmSoftLimiter_value_last)) {
                                preAlarmSoftLimiter_value_last=preAlarmSoftLimiter_value;
                                preAlarmSoftLimiter_value_expect_change=true;
                                softLimiterPreAlarm_value.setText(preAlarmSoftLimiter_value);
                            }
                            String sl_hysteresis_value1 = lines[22].substring(lines[22].lastIndexOf(":") + 1);
                            if (!sl_hysteresis_value1.equals(sl_hysteresis_value_last)) {
                                sl_hysteresis_value_last=sl_hysteresis_value1;
                                sl_hysteresis_value_expect_change=true;
                                sl_hysteresis_value.setText(sl_hysteresis_value1);
                            }
                            String sl_delay_time_value1 = lines[23].substring(lines[23].lastIndexOf(":") + 1);
                            if (!sl_delay_time_value1.equals(sl_delay_time_value_last)) {
                                sl_delay_time_value_last=sl_delay_time_value1;
                                sl_delay_time_value_expect_change=true;
                                sl_delay_time_value.setText(sl_delay_time_value1);
                            }
                        });

                        // Both success and failure schedule the next tick, so a failed read does
                        // not stop the polling.
                        scheduleTask();
                    }, e -> {
                        logThrowable(e);
                        scheduleTask();
                    })
                    .except(this::toastAndLogErrorResponse);
        }
        else{
            sendRequest(new ImportDataRequest()) // send the request and get the response:
                    .then(response -> {
                        // Stored before the UI work, so that the deferred save and later
                        // old-firmware exports use this reply's standstill test time.
                        this.response = (ImportDataResponse) response;
                        runOnUiThread(() -> {
                            // Second half of the newer-firmware export. It runs once, on the first
                            // import after the Modbus write succeeded, and settingsPending is
                            // cleared first so the settings are not sent twice.
                            if (settingsPending){
                                settingsPending=false;
                                // lines and unit are read when this reply arrives, not when export
                                // was pressed. The passcode comes from the requestPins call made
                                // at export.
                                sendRequest(new SaveImportSettingsRequest(
                                        passcode,
                                        Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(":") + 1)),  //controllerTarget_value
                                        Integer.parseInt(lines[1].substring(lines[1].lastIndexOf(":") + 1)),  //sensor_count
                                        Integer.parseInt(lines[2].substring(lines[2].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)),
                                        this.response.getStandstillTestTime(),
                                        Integer.parseInt(lines[4].substring(lines[4].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[5].substring(lines[5].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[6].substring(lines[6].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[7].substring(lines[7].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[8].substring(lines[8].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[9].substring(lines[9].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[10].substring(lines[10].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[11].substring(lines[11].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[12].substring(lines[12].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[13].substring(lines[13].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[14].substring(lines[14].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[15].substring(lines[15].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[16].substring(lines[16].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[17].substring(lines[17].lastIndexOf(":") + 1)),
                                        Integer.parseInt(lines[18].substring(lines[18].lastIndexOf(":") + 1)),
                                        unit,
                                        false
                                ))
                                        .then(response1 -> {
                                                    // Only success is shown here; a failed save goes to
                                                    // toastAndLogErrorResponse.
                                                    SaveImportSettingsResponse response2 =(SaveImportSettingsResponse) response1;
                                                    showToast("Settings saved.");
                                                },
                                                this::toastAndLogErrorResponse);
                            }
                            // Copied from each reply. The range checks and the unit that is sent
                            // both come from the file's temperature_Unit line, not from this
                            // value.
                            temperatureUnit_value = this.response.getTemperatureUnit();
                            String controllerTarget1 = lines[0].substring(lines[0].lastIndexOf(":") + 1);
                            if (!controllerTarget1.equals(controllerTarget_last)) {
                                controllerTarget_last =controllerTarget1;
                                controllerTarget_expect_change = true;
                                controllerTarget.setText(controllerTarget1);
                            }
                            String SensorCount = lines[1].substring(lines[1].lastIndexOf(":") + 1);
                            if (!SensorCount.equals(sensorCount_last)) {
                                sensorCount_last=SensorCount;
                                sensorCount_expect_change = true;
                                sensorCount.setText(SensorCount);
                            }
                            String Controller_mode = lines[2].substring(lines[2].lastIndexOf(":") + 1);
                            if (!Controller_mode.equals(controllerMode_last)){
                                controllerMode_last=Controller_mode;
                                controllerMode_expect_change = true;
                                controllerMode.setText(Controller_mode);
                            }
                            String standstillMonitoringTime1 = lines[3].substring(lines[3].lastIndexOf(":") + 1);
                            if (!standstillMonitoringTime1.equals(standstillMonitoringTime_last)){
                                standstillMonitoringTime_last=standstillMonitoringTime1;
                                standstillMonitoringTime_expect_change = true;
                                standstillMonitoringTime.setText(standstillMonitoringTime1);
                            }
                            String standstillMinAlarm1 = lines[4].substring(lines[4].lastIndexOf(":") + 1);
                            if (!standstillMinAlarm1.equals(standstillMinAlarm_last)){
                                standstillMinAlarm_last=standstillMinAlarm1;
                                standstillMinAlarm_expect_change = true;
                                standstillMinAlarm.setText(standstillMinAlarm1);
                            }

                            String alarmEnrollmentTime1 = lines[5].substring(lines[5].lastIndexOf(":") + 1);
                            if (!alarmEnrollmentTime1.equals(alarmEnrollmentTime_last)){
                                alarmEnrollmentTime_last= alarmEnrollmentTime1;
                                alarmEnrollmentTime_expect_change = true;
                                alarmEnrollmentTime.setText(alarmEnrollmentTime1);
                            }
                            String _hysteresis = lines[6].substring(lines[6].lastIndexOf(":") + 1);
                            if (!_hysteresis.equals(hysteresis_last)){
                                hysteresis_last= _hysteresis;
                                hysteresis_expect_change = true;
                                hysteresis.setText(_hysteresis);
                            }
                            String minAlarmSensor1 = lines[7].substring(lines[7].lastIndexOf(":") + 1);
                            if (!minAlarmSensor1.equals(minAlarm_SENSOR_1_last)){
                                minAlarm_SENSOR_1_last= minAlarmSensor1;
                                minAlarm_SENSOR_1_expect_change = true;
                                minAlarm_SENSOR_1.setText(minAlarmSensor1);
                            }
                            String minAlarmSensor2 = lines[8].substring(lines[8].lastIndexOf(":") + 1);
                            if (!minAlarmSensor2.equals(minAlarm_SENSOR_2_last)){
                                minAlarm_SENSOR_2_last= minAlarmSensor2;
                                minAlarm_SENSOR_2_expect_change = true;
                                minAlarm_SENSOR_2.setText(minAlarmSensor2);
                            }
                            String minAlarmLoadCurrent = lines[9].substring(lines[9].lastIndexOf(":") + 1);
                            if (!minAlarmLoadCurrent.equals(minAlarm_LOAD_CURRENT_last)){
                                minAlarm_LOAD_CURRENT_last= minAlarmLoadCurrent;
                                minAlarm_LOAD_CURRENT_expect_change = true;
                                minAlarm_LOAD_CURRENT.setText(minAlarmLoadCurrent);
                            }
                            String preAlarm_sensor1 = lines[10].substring(lines[10].lastIndexOf(":") + 1);
                            if (!preAlarm_sensor1.equals(preAlarm_SENSOR_1_last)){
                                preAlarm_SENSOR_1_last= preAlarm_sensor1;
                                preAlarm_SENSOR_1_expect_change = true;
                                preAlarm_SENSOR_1.setText(preAlarm_sensor1);
                            }
                            String preAlarmSensor2 = lines[11].substring(lines[11].lastIndexOf(":") + 1);
                            if (!preAlarmSensor2.equals(preAlarm_SENSOR_2_last)){
                                preAlarm_SENSOR_2_last= preAlarmSensor2;
                                preAlarm_SENSOR_2_expect_change = true;
                                preAlarm_SENSOR_2.setText(preAlarmSensor2);
                            }
                            String preAlarmLoadCurrent = lines[12].substring(lines[12].lastIndexOf(":") + 1);
                            if (!preAlarmLoadCurrent.equals(preAlarm_LOAD_CURRENT_last)){
                                preAlarm_LOAD_CURRENT_last= preAlarmLoadCurrent;
                                preAlarm_LOAD_CURRENT_expect_change = true;
                                preAlarm_LOAD_CURRENT.setText(preAlarmLoadCurrent);
                            }

                            String preAlarmDiffCurrent = lines[13].substring(lines[13].lastIndexOf(":") + 1);
                            if (!preAlarmDiffCurrent.equals(preAlarm_DIFFERENTIAL_CURRENT_last)){
                                preAlarm_DIFFERENTIAL_CURRENT_last= preAlarmDiffCurrent;
                                preAlarm_DIFFERENTIAL_CURRENT_expect_change = true;
                                preAlarm_DIFFERENTIAL_CURRENT.setText(preAlarmDiffCurrent);
                            }
                            String preAlarmLimiterSensor = lines[14].substring(lines[14].lastIndexOf(":") + 1);
                            if (!preAlarmLimiterSensor.equals(preAlarm_LIMITER_SENSOR_last)){
                                preAlarm_LIMITER_SENSOR_last= preAlarmLimiterSensor;
                                preAlarm_LIMITER_SENSOR_expect_change = true;
                                preAlarm_LIMITER_SENSOR.setText(preAlarmLimiterSensor);
                            }
                            String maxAlarmSensor1 = lines[15].substring(lines[15].lastIndexOf(":") + 1);
                            if (!maxAlarmSensor1.equals(maxAlarm_SENSOR_1_last)){
                                maxAlarm_SENSOR_1_last= maxAlarmSensor1;
                                maxAlarm_SENSOR_1_expect_change = true;
                                maxAlarm_SENSOR_1.setText(maxAlarmSensor1);
                            }
                            String maxAlarmSensor2 = lines[16].substring(lines[16].lastIndexOf(":") + 1);
                            if (!maxAlarmSensor2.equals(maxAlarm_SENSOR_2_last)){
                                maxAlarm_SENSOR_2_last= maxAlarmSensor2;
                                maxAlarm_SENSOR_2_expect_change = true;
                                maxAlarm_SENSOR_2.setText(maxAlarmSensor2);
                            }
                            String maxAlarmLoadCurrent = lines[17].substring(lines[17].lastIndexOf(":") + 1);
                            if (!maxAlarmLoadCurrent.equals(maxAlarm_LOAD_CURRENT_last)){
                                maxAlarm_LOAD_CURRENT_last= maxAlarmLoadCurrent;
                                maxAlarm_LOAD_CURRENT_expect_change = true;
                                maxAlarm_LOAD_CURRENT.setText(maxAlarmLoadCurrent);
                            }
                            String maxAlarmDiffCurrent = lines[18].substring(lines[18].lastIndexOf(":") + 1);
                            if (!maxAlarmDiffCurrent.equals(maxAlarm_DIFFERENTIAL_CURRENT_last)){
                                maxAlarm_DIFFERENTIAL_CURRENT_last= maxAlarmDiffCurrent;
                                maxAlarm_DIFFERENTIAL_CURRENT_expect_change = true;
                                maxAlarm_DIFFERENTIAL_CURRENT.setText(maxAlarmDiffCurrent);
                            }

                            // Firmware up to 3.4 counts as old: 3.4, 2.5 and 2.1 do, 3.5 and 4.0
                            // do not. Once set, old_version is never cleared in this activity.
                            SemanticVersion softwareVersion = TypeAndVersionResponse.getSoftwareVersion();
                            int major = softwareVersion.getMajor();
                            int minor = softwareVersion.getMinor();
                            if (major<3 || major==3 && minor <=4){
                                old_version=true;
                                // Changing the counter here does not change routing, because
                                // old_version alone sends every later tick to the import branch.
                                request_que =4;
                                // The soft limiter views are hidden and disabled; for old
                                // firmware, checkAllRanges and export also skip those values.
                                softLimiterTargetValue.setVisibility(View.GONE);
                                softLimiterTargetValue.setEnabled(false);
                                sl_hysteresis_value.setVisibility(View.GONE);
                                sl_hysteresis_value.setEnabled(false);
                                softLimiterPreAlarm_value.setVisibility(View.GONE);
                                softLimiterPreAlarm_value.setEnabled(false);
                                sl_delay_time_value.setVisibility(View.GONE);
                                sl_delay_time_value.setEnabled(false);
                            }

                            // Looked up on every import reply and set to the device's Bluetooth
                            // name.
                            action_bar_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                            action_bar_title.setText(this.response.getBluetoothName()+">Choose file");
                        });

                        // As in the Modbus branch, both outcomes schedule the next tick.
                        scheduleTask();
                    }, e -> {
                        logThrowable(e);
                        scheduleTask();
                    });
        }
        }
        request_que++;
    }


    //Helper methods

    // Shows an error message to the User as a Toast and logs the error to the output.
    private void toastAndLogErrorResponse(Throwable err) {
        // Only device error replies get a toast with their description; every throwable is logged.
        if (err instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) err).getErrorResponse().getDescription());
        }
        logThrowable(err);
    }

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }

    /**
     * Adds up the checkRange failures for every value in lines. A value that is not a number
     * throws NumberFormatException out of this method before the sum is returned.
     */
    private int checkAllRanges(){
        int errors=0;
        // The unit is the text after the last colon. For example, "temperature_Unit:C" selects the
        // Celsius limits, and "temperature_Unit:F", or any text without a C, selects the other
        // branch.
        if (lines[19].substring(lines[19].lastIndexOf(":") + 1).contains("C")){
            //Celcius units
            errors+=checkRange(-50,500,1000,Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(":") + 1)),"Controller Target");

            errors+=checkRange(1,2,1000,Integer.parseInt(lines[1].substring(lines[1].lastIndexOf(":") + 1)),"Sensor count");

            errors+=checkRange(0,5,1000,Integer.parseInt(lines[2].substring(lines[2].lastIndexOf(":") + 1)),"Controller mode");

            errors+=checkRange(0,10080,1000,Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)),"standstill Monitoring Time");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[4].substring(lines[4].lastIndexOf(":") + 1)),"standstill Min Alarm");

            errors+=checkRange(0,30,1000,Integer.parseInt(lines[5].substring(lines[5].lastIndexOf(":") + 1)),"alarm Enrollment Time");

            errors+=checkRange(3,15,1000,Integer.parseInt(lines[6].substring(lines[6].lastIndexOf(":") + 1)),"hysteresis");

            // Sensor alarm temperatures also accept 555 outside the range. Values checked with
            // 1000 get no such extra value.
            errors+=checkRange(-50,500,555,Integer.parseInt(lines[7].substring(lines[7].lastIndexOf(":") + 1)),"minAlarm SENSOR 1");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[8].substring(lines[8].lastIndexOf(":") + 1)),"minAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[9].substring(lines[9].lastIndexOf(":") + 1)),"minAlarm LOAD CURRENT");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[10].substring(lines[10].lastIndexOf(":") + 1)),"preAlarm SENSOR 1");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[11].substring(lines[11].lastIndexOf(":") + 1)),"preAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[12].substring(lines[12].lastIndexOf(":") + 1)),"preAlarm LOAD CURRENT");

            errors+=checkRange(10,300,1000,Integer.parseInt(lines[13].substring(lines[13].lastIndexOf(":") + 1)),"preAlarm DIFFERENTIAL CURRENT");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[14].substring(lines[14].lastIndexOf(":") + 1)),"preAlarm LIMITER SENSOR");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[15].substring(lines[15].lastIndexOf(":") + 1)),"maxAlarm SENSOR 1");

            errors+=checkRange(-50,500,555,Integer.parseInt(lines[16].substring(lines[16].lastIndexOf(":") + 1)),"maxAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[17].substring(lines[17].lastIndexOf(":") + 1)),"maxAlarm LOAD CURRENT");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[18].substring(lines[18].lastIndexOf(":") + 1)),"maxAlarm DIFFERENTIAL CURRENT");

            if(!old_version){
                // The soft limiter values are checked only on newer firmware, matching the views
                // that old firmware hides.
                errors+=checkRange(-50,500,1000,Integer.parseInt(lines[20].substring(lines[20].lastIndexOf(":") + 1)),"set Point Soft Limiter");

                int targetValue=Integer.parseInt(lines[20].substring(lines[20].lastIndexOf(":") + 1));
                // The pre-alarm's upper limit is the file's own soft limiter target. With a target
                // of 200, a pre-alarm of 210 fails and 200 passes.
                errors+=checkRange(-50,targetValue,1000,Integer.parseInt(lines[21].substring(lines[21].lastIndexOf(":") + 1)),"soft Limiter PreAlarm Value");

                errors+=checkRange(2,25,1000,Integer.parseInt(lines[22].substring(lines[22].lastIndexOf(":") + 1)),"soft Limiter Hysteresis");

                errors+=checkRange(120,3600,1000,Integer.parseInt(lines[23].substring(lines[23].lastIndexOf(":") + 1)),"soft Limiter Delay Time");


            }
            // Besides the 0 to 10080 range, the values 1 to 299 are refused. For example, 150
            // passes checkRange and then adds 1 here, while 0 and 300 add nothing.
            if (Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)) > 0 && Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)) < 300 ){
                errors++;
                showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
            }
        }else{
            //Farenheight units -58 to 932 F
            errors+=checkRange(-58,932,1000,Integer.parseInt(lines[0].substring(lines[0].lastIndexOf(":") + 1)),"Controller Target");

            errors+=checkRange(1,2,1000,Integer.parseInt(lines[1].substring(lines[1].lastIndexOf(":") + 1)),"Sensor count");

            errors+=checkRange(0,5,1000,Integer.parseInt(lines[2].substring(lines[2].lastIndexOf(":") + 1)),"Controller mode");

            errors+=checkRange(0,10080,1000,Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)),"standstill Monitoring Time");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[4].substring(lines[4].lastIndexOf(":") + 1)),"standstill Min Alarm");

            errors+=checkRange(0,30,1000,Integer.parseInt(lines[5].substring(lines[5].lastIndexOf(":") + 1)),"alarm Enrollment Time");

            errors+=checkRange(3,15,1000,Integer.parseInt(lines[6].substring(lines[6].lastIndexOf(":") + 1)),"hysteresis");

            // Here 1031 is accepted outside the range, in the way that 555 is in the Celsius
            // branch.
            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[7].substring(lines[7].lastIndexOf(":") + 1)),"minAlarm SENSOR 1");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[8].substring(lines[8].lastIndexOf(":") + 1)),"minAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[9].substring(lines[9].lastIndexOf(":") + 1)),"minAlarm LOAD CURRENT");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[10].substring(lines[10].lastIndexOf(":") + 1)),"preAlarm SENSOR 1");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[11].substring(lines[11].lastIndexOf(":") + 1)),"preAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[12].substring(lines[12].lastIndexOf(":") + 1)),"preAlarm LOAD CURRENT");

            errors+=checkRange(10,300,1000,Integer.parseInt(lines[13].substring(lines[13].lastIndexOf(":") + 1)),"preAlarm DIFFERENTIAL CURRENT");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[14].substring(lines[14].lastIndexOf(":") + 1)),"preAlarm LIMITER SENSOR");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[15].substring(lines[15].lastIndexOf(":") + 1)),"maxAlarm SENSOR 1");

            errors+=checkRange(-58,932,1031,Integer.parseInt(lines[16].substring(lines[16].lastIndexOf(":") + 1)),"maxAlarm SENSOR 2");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[17].substring(lines[17].lastIndexOf(":") + 1)),"maxAlarm LOAD CURRENT");

            errors+=checkRange(0,300,1000,Integer.parseInt(lines[18].substring(lines[18].lastIndexOf(":") + 1)),"maxAlarm DIFFERENTIAL CURRENT");

            if(!old_version){
                // The soft limiter target and pre-alarm start at 32 here, not at -58.
                errors+=checkRange(32,932,1000,Integer.parseInt(lines[20].substring(lines[20].lastIndexOf(":") + 1)),"set Point Soft Limiter");

                int targetValue=Integer.parseInt(lines[20].substring(lines[20].lastIndexOf(":") + 1));
                errors+=checkRange(32,targetValue,1000,Integer.parseInt(lines[21].substring(lines[21].lastIndexOf(":") + 1)),"soft Limiter PreAlarm Value");

                errors+=checkRange(2,25,1000,Integer.parseInt(lines[22].substring(lines[22].lastIndexOf(":") + 1)),"soft Limiter Hysteresis");

                errors+=checkRange(120,3600,1000,Integer.parseInt(lines[23].substring(lines[23].lastIndexOf(":") + 1)),"soft Limiter Delay Time");
            }
            // The same extra standstill rule as in the Celsius branch.
            if (Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)) > 0 && Integer.parseInt(lines[3].substring(lines[3].lastIndexOf(":") + 1)) < 300 ){
                errors++;
                showToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
            }
        }


        return errors;
    }

    /**
     * Counts range failures for one value. A value equal to skip is accepted even when it lies
     * outside low_end to high_end, unless skip is 1000. The value 1000 fails when it lies above
     * high_end. For example, with -50, 500, 555: 555 gives 0, 501 gives 1, and 1000 gives 2,
     * because the first test and the high test both count it.
     */
    private int checkRange(int low_end,int high_end, int skip, int value, String name){
        int errors=0; // Error counter
        // Only the value 1000 can trip this test, and only when high_end is below 1000. With 0,
        // 300, 1000, the value 1000 counts 1 here, and the high test below skips it as equal to
        // skip, so the total is 1. With 120, 3600, 1000, the value passes.
        if (value==1000 && value>high_end){
            showToast(name+" out of range. It must " + low_end + " or less.");
            errors++;
        }
        if (value<low_end && value != skip){
            showToast(name+" out of range. It must be " + low_end + " or more.");
            errors++;
        }
        if (value>high_end && value != skip){
            showToast(name+" out of range. It must be " + high_end + " or less.");
            errors++;
        }
        // When skip is any value other than 1000, a value equal to skip clears the count. When
        // skip is 1000, the tests above alone decide the result.
        if (skip!=1000) {
            if (value == skip) {
                errors = 0; // a value equal to the skip value counts as no error
            }
        }

        return errors;
    }







}
