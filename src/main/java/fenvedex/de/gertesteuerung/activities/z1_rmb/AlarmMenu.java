/*
 * Polls a connected device one request at a time and shows its alarms, a five-row table of error
 * bits with elapsed times, five status words and an editable alarm enrollment time. serviceReady
 * starts requestData, which sends the request for the current step of a 28-step cycle. Each reply
 * or failure calls scheduleTask, which runs requestData again 50 ms later on the Timer thread.
 * Step 0 imports the full settings record and refreshes the fault list, the enrollment time field
 * and the status icon. Steps 1 to 27 each read one 16-bit Modbus register and pair the reads into
 * 32-bit values through the shared field result. The save button sends a settings record copied
 * from the last import, with only the enrollment time replaced.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.activities.MyAdapter;
import fenvedex.de.gertesteuerung.activities.MyObject;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.Fault;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.SaveImportSettingsRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmMenu extends ConnectedBCSAppCompatActivity{

    private static final String LOG_TAG = "AlarmMenu";

    /**
     * Faults listed here are removed before the fault list is shown; the list is empty, so every
     * reported fault is displayed.
     */
    private static final List<Fault> FAULTS_BLACKLIST = Arrays.asList(

    );

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }

    private MenuItem menuItem;
    private List<String> faults = new ArrayList<String>();
    private List<String> faultsOld = new ArrayList<String>();
    /**
     * Rows of the first list: index i holds the error text of register pair i as title and its
     * elapsed time as subtitle.
     */
    ArrayList<MyObject> myObjects = new ArrayList<>(5);
    /**
     * Rows of the second list: index i holds the decoded status word read from register 0xB5 + i.
     */
    ArrayList<MyObject> myObjects2 = new ArrayList<>(5);

    MyAdapter mAdapter;
    MyAdapter mAdapter2;
    RecyclerView mRecyclerView;
    RecyclerView mRecyclerView2;
    ConstraintLayout mConstraintLayout;

    private TextView alarmEnrollmentTime;
    private boolean alarmEnrollmentTime_expect_change = false;
    /**
     * Last enrollment time received from the device, kept so the field is rewritten only when the
     * device value changes and typing in the field is not undone by each poll.
     */
    private String alarmEnrollmentTime_last;
    private ArrayAdapter<String> faultsAdapter;
    private ArrayAdapter<String> faultsOldAdapter;
    /**
     * Device status from the last import, read by onPrepareOptionsMenu to pick the menu icon.
     */
    private int status;
    private ListView messages;
    private Button save_btn;

    /**
     * Register chosen for the current step; the read callback copies it, because the next step
     * overwrites this field before the reply is handled.
     */
    char modbus_address= 0;
    /**
     * Position in the polling cycle, 0 to 27; requestData increments it on each call and resets 28
     * to 0.
     */
    private int request_que = 0;

    /**
     * Holds the low 16-bit word of a register pair from the first read until the second read
     * combines it; the pairing works only because reads are sent one after another.
     */
    private long result = 0;
    /**
     * 32-bit error mask built from the last pair of error registers.
     */
    private long result2 = 0;
    /**
     * Last import reply; the save button copies every setting except the enrollment time from it.
     */
    ImportDataResponse response;

    /**
     * Counter combined from registers 0x30 and 0x31 at the end of each cycle; toTime uses it as
     * the current count and, by its arithmetic, treats it as minutes.
     */
    long runTime = 0;
    /**
     * Set after the first import so the suffix drawable is attached only once.
     */
    boolean unitDisplayed_Flag = false;
    /**
     * A single Timer thread runs every scheduled requestData call.
     */
    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_item,menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Status 2 shows the alarm icon, 1 the warning icon and 0 the ok icon; any other value
        // leaves the current icon unchanged.
        switch (status){
            case 2:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_alarm);
                break;
            case 1:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_warning);
                break;
            case 0:
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_ok);
                break;
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_menu);
        keepScreenOn();

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView2 = (RecyclerView) findViewById(R.id.recyclerView2);
        // Each list gets five empty rows so the read callbacks can replace rows by index; set on
        // an empty list would throw IndexOutOfBoundsException.
        myObjects.add(new MyObject("",""));
        myObjects.add(new MyObject("",""));
        myObjects.add(new MyObject("",""));
        myObjects.add(new MyObject("",""));
        myObjects.add(new MyObject("",""));
        myObjects2.add(new MyObject("",""));
        myObjects2.add(new MyObject("",""));
        myObjects2.add(new MyObject("",""));
        myObjects2.add(new MyObject("",""));
        myObjects2.add(new MyObject("",""));
        mAdapter = new MyAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.updateData(myObjects);

        mAdapter2 = new MyAdapter();
        mRecyclerView2.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView2.setAdapter(mAdapter2);
        mAdapter2.updateData(myObjects2);

        while (faultsOld.size() < 5) {
            faultsOld.add("");
        }
        save_btn =  findViewById(R.id.save_btn);
        alarmEnrollmentTime = findViewById(R.id.alarmEnrollmentTime);
        // faults is handed to its adapter by reference, so requestData edits this list and then
        // only has to notify the adapter.
        faultsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, faults);
        faultsOldAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, faultsOld);
        messages = findViewById(R.id.messages);
        messages.setAdapter(faultsAdapter);
        // The save button rebuilds the whole settings record from the last ImportDataResponse and
        // changes only the alarm enrollment time. response is null until the first import
        // succeeds, so a tap before that is ignored.
        save_btn.setOnClickListener(view -> {
            if (response == null) return;
            setEdited(true);
            // Saving goes ahead only when the enrollment time passes checkAllRanges; otherwise the
            // range toasts are the only feedback.
            if (checkAllRanges() == 0) {
                // PINs are requested first, and the field is parsed again only when they arrive,
                // so the value sent is whatever the field holds at that moment.
                requestPins().then((Pair<String, String> pins) ->
                        Either.fromA(sendRequest(new SaveImportSettingsRequest(
                                pins,response.getControllerTarget(),response.getSensorCount(),
                                response.getControllerMode(),response.getStandstillMonitoringTime(),
                                response.getStandstillTestTime(),response.getStandstillMinAlarm(),
                                Integer.parseInt(alarmEnrollmentTime.getText().toString()),response.getHysteresis(),
                                response.getMinAlarm_SENSOR_1(),response.getMinAlarm_SENSOR_2(),response.getMinAlarm_LOAD_CURRENT(),
                                response.getPreAlarm_SENSOR_1(),response.getPreAlarm_SENSOR_2(),response.getPreAlarm_LOAD_CURRENT(),
                                response.getPreAlarm_DIFFERENTIAL_CURRENT(),response.getPreAlarm_LIMITER_SENSOR(),
                                response.getMaxAlarm_SENSOR_1(),response.getMaxAlarm_SENSOR_2(),response.getMaxAlarm_LOAD_CURRENT(),
                                response.getMaxAlarm_DIFFERENTIAL_CURRENT(),response.getTemperatureUnit(),
                                response.getRemoteMaintenance())))).
                then(response ->{
                    // Both toasts appear only after the save request has succeeded; a failure goes
                    // to toastAndLogErrorResponse instead.
                    showToast("Saving Settings, please wait.");
                    showToast("Settings saved.");
                }). except(AlarmMenu.this::toastAndLogErrorResponse);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The pending task is cancelled and the timer stopped, so no request starts after the
        // activity is gone. A callback already in flight can still call scheduleTask, which then
        // ends the polling.
        if(requestDataTask != null)
            requestDataTask.cancel();
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();
        // Starts the polling cycle once the Bluetooth service is available; every later step is
        // chained from the previous reply.
        requestData();
    }


    private void scheduleTask() {
        // A new one-shot task is built on each call because a TimerTask cannot be scheduled twice;
        // the 50 ms delay spaces the requests apart.
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                requestData();
            }
        };
        try {
            dataRequestTimer.schedule(requestDataTask, 50);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    private void requestData() {

        // Wraps the cycle after step 27 so the next call runs step 0 again.
        if (request_que == 28){
            request_que = 0;
        }
        // When not connected, no request is sent and nothing schedules another call, so polling
        // stops here while request_que still advances.
        if (bcsConnected()) {
            switch (request_que){
                case 0:
                    // Step 0 imports the full record; views are changed only inside runOnUiThread,
                    // while the reply itself may arrive on another thread.
                    sendRequest(new ImportDataRequest())
                            .then(response -> {
                                        this.response = (ImportDataResponse) response;
                                        runOnUiThread(() -> {
                                            faults.clear();
                                            List <Fault> list = Arrays.asList(this.response.getFaults());
                                            // A blacklisted fault is removed and i is stepped
                                            // back, so the element that moved into slot i is
                                            // checked too.
                                            for (int i = 0; i < list.size(); i++) {
                                                if (FAULTS_BLACKLIST.contains(list.get(i))) {
                                                    list.remove(list.get(i));
                                                    i--;
                                                }
                                            }
                                            for (Fault fault : list) {
                                                String s = fault.toString();
                                                // For "internal Error" the raw fault bits are
                                                // appended as eight hex digits; for example, bits
                                                // 0x1A give "internal Error (0x0000001a)".
                                                if (s.equals("internal Error")) {
                                                    s = s + " (0x" + String.format("%08x", this.response.getFaultBits()) + ")";
                                                }
                                                faults.add(s);
                                            }
                                            // An empty fault list shows one placeholder line
                                            // instead of a blank view.
                                            if (list.size() == 0)
                                                faults.add("No active alarms");
                                            faultsAdapter.notifyDataSetChanged();
                                            if (!unitDisplayed_Flag) {
                                                displayTemperatureUnit();
                                                unitDisplayed_Flag = true;
                                            }
                                            // The device value is compared as text with the last
                                            // value seen; the first import always writes the field
                                            // because alarmEnrollmentTime_last starts as null.
                                            String t = String.valueOf(this.response.getAlarmEnrollmentTime());
                                            if (!t.equals(alarmEnrollmentTime_last)) {
                                                alarmEnrollmentTime_last = t;
                                                alarmEnrollmentTime_expect_change = true;
                                                alarmEnrollmentTime.setText(t);
                                            }
                                            status = this.response.getDeviceStatus();
                                            // invalidateOptionsMenu makes the system call
                                            // onPrepareOptionsMenu again, which swaps the icon to
                                            // match the new status.
                                            invalidateOptionsMenu();
                                        });
                                        // The next step is scheduled from the reply rather than
                                        // from the UI action, so polling does not wait for the UI
                                        // thread.
                                        scheduleTask();
                                    }
                                    ,
                                    throwable -> {
                                        logThrowable(throwable);
                                        scheduleTask();
                                    }
                            );
                    break;
                case 1:
                    // Steps 1 to 27 only choose a register: 0xA1–0xAA form five low/high pairs of
                    // error bits, 0xAB–0xB4 five pairs of values passed to toTime, 0xB5–0xB9 five
                    // status words, and 0x30/0x31 the run counter.
                    modbus_address = 0xA1;
                    break;

                case 2:
                    modbus_address = 0xA2;
                    break;

                case 3:
                    modbus_address = 0xA3;
                    break;

                case 4:
                    modbus_address = 0xA4;
                    break;

                case 5:
                    modbus_address = 0xA5;
                    break;

                case 6:
                    modbus_address = 0xA6;
                    break;

                case 7:
                    modbus_address = 0xA7;
                    break;

                case 8:
                    modbus_address = 0xA8;
                    break;

                case 9:
                    modbus_address = 0xA9;
                    break;

                case 10:
                    modbus_address = 0xAA;
                    break;

                case 11:
                    modbus_address = 0xAB;
                    break;

                case 12:
                    modbus_address = 0xAC;
                    break;

                case 13:
                    modbus_address = 0xAD;
                    break;

                case 14:
                    modbus_address = 0xAE;
                    break;

                case 15:
                    modbus_address = 0xAF;
                    break;

                case 16:
                    modbus_address = 0xB0;
                    break;

                case 17:
                    modbus_address = 0xB1;
                    break;

                case 18:
                    modbus_address = 0xB2;
                    break;

                case 19:
                    modbus_address = 0xB3;
                    break;

                case 20:
                    modbus_address = 0xB4;
                    break;

                case 21:
                    modbus_address = 0xB5;
                    break;

                case 22:
                    modbus_address = 0xB6;
                    break;

                case 23:
                    modbus_address = 0xB7;
                    break;

                case 24:
                    modbus_address = 0xB8;
                    break;

                case 25:
                    modbus_address = 0xB9;
                    break;
                case 26:
                    modbus_address = 0x30;
                    break;

                case 27:
                    modbus_address = 0x31;
                    break;

            }
            // Step 0 has already sent its own request, so only the register steps send a Modbus
            // read here.
            if (request_que != 0) {
            final char address = modbus_address;
            sendRequest(new ModbusReadRequest(modbus_address)).then(response -> {
                ModbusReadResponse response1 = (ModbusReadResponse) response;
                runOnUiThread(() -> {

                    // This switches on the address captured when the request was sent, so a late
                    // UI thread still puts the response into its own field.
                    switch (address) {
                        // First register of a pair: its word waits in result until the partner
                        // read arrives.
                        case 0xA1:
                            result = response1.getModbus();
                            break;

                        case 0xA2:
                            // Worked example: low word 0x0005 and high word 0x0002 give
                            // 0x00020005, with bits 0, 2 and 17 set, which getErrors turns into
                            // "Limiter internal fault + Alarm sensor 1 above limiter set point +
                            // Min Alarm Sensor 1".
                            long low = result & 0x0000FFFF;
                            int check = response1.getModbus() & 0x0000FFFF;
                            result2 = low | (check << 16);//Makes a 32 int from 2 16 bit ints
                            // Each row keeps the text from the other reader pair: titles come
                            // from the error pairs and subtitles from the time pairs.
                            myObjects.set(0, new MyObject(getErrors(result2),myObjects.get(0).subTitle));
                            break;

                        case 0xA3:
                            result = response1.getModbus();
                            break;

                        case 0xA4:
                            long low2 = result & 0x0000FFFF;
                            int check2 = response1.getModbus() & 0x0000FFFF;
                            result2 = low2 | (check2 << 16);
                            myObjects.set(1, new MyObject(getErrors(result2),myObjects.get(1).subTitle));
                            break;

                        case 0xA5:
                            result = response1.getModbus();
                            break;

                        case 0xA6:
                            long low3 = result & 0x0000FFFF;
                            int check3 = response1.getModbus() & 0x0000FFFF;
                            result2 = low3 | (check3 << 16);
                            myObjects.set(2, new MyObject(getErrors(result2),myObjects.get(2).subTitle));
                            break;

                        case 0xA7:
                            result = response1.getModbus();
                            break;

                        case 0xA8:
                            long low4 = result & 0x0000FFFF;
                            int check4 = response1.getModbus() & 0x0000FFFF;
                            result2 = low4 | (check4 << 16);
                            myObjects.set(3, new MyObject(getErrors(result2),myObjects.get(3).subTitle));
                            break;

                        case 0xA9:
                            result = response1.getModbus();
                            break;

                        case 0xAA:
                            long low5 = result & 0x0000FFFF;
                            int check5 = response1.getModbus() & 0x0000FFFF;
                            result2 = low5 | (check5 << 16);
                            myObjects.set(4, new MyObject(getErrors(result2),myObjects.get(4).subTitle));
                            break;

                        case 0xAB:
                            result = response1.getModbus();
                            break;

                        case 0xAC:
                            // Time pairs combine into result itself; toTime compares the value
                            // with runTime from the previous cycle, because 0x30/0x31 are read
                            // last and runTime is still 0 in the first cycle.
                            result = result & 0x0000FFFF;
                            int check6 = response1.getModbus() & 0x0000FFFF;
                            result = result | (check6 << 16);
                            myObjects.set(0, new MyObject(myObjects.get(0).title, toTime(result)));
                            break;

                        case 0xAD:
                            result = response1.getModbus();
                            break;

                        case 0xAE:
                            result = result & 0x0000FFFF;
                            int check7 = response1.getModbus() & 0x0000FFFF;
                            result = result | (check7 << 16);
                            myObjects.set(1, new MyObject(myObjects.get(1).title, toTime(result)));
                            break;

                        case 0xAF:
                            result = response1.getModbus();
                            break;

                        case 0xB0:
                            result = result & 0x0000FFFF;
                            int check8 = response1.getModbus() & 0x0000FFFF;
                            result = result | (check8 << 16);
                            myObjects.set(2, new MyObject(myObjects.get(2).title, toTime(result)));
                            break;

                        case 0xB1:
                            result = response1.getModbus();
                            break;

                        case 0xB2:
                            result = result & 0x0000FFFF;
                            int check9 = response1.getModbus() & 0x0000FFFF;
                            result = result | (check9 << 16);
                            myObjects.set(3, new MyObject(myObjects.get(3).title, toTime(result)));
                            break;

                        case 0xB3:
                            result = response1.getModbus();
                            break;

                        case 0xB4:
                            result = result & 0x0000FFFF;
                            int check10 = response1.getModbus() & 0x0000FFFF;
                            result = result | (check10 << 16);
                            myObjects.set(4, new MyObject(myObjects.get(4).title, toTime(result)));
                            break;

                        // Each status word is a single 16-bit register and goes straight into the
                        // title of the matching row of the second list.
                        case 0xB5:
                            result  = response1.getModbus();
                            myObjects2.set(0, new MyObject(getStatus(result),myObjects2.get(0).subTitle));
                            break;

                        case 0xB6:
                            result  = response1.getModbus();
                            myObjects2.set(1, new MyObject(getStatus(result),myObjects2.get(1).subTitle));
                            break;

                        case 0xB7:
                            result  = response1.getModbus();
                            myObjects2.set(2, new MyObject(getStatus(result),myObjects2.get(2).subTitle));
                            break;

                        case 0xB8:
                            result  = response1.getModbus();
                            myObjects2.set(3, new MyObject(getStatus(result),myObjects2.get(3).subTitle));
                            break;

                        case 0xB9:
                            result  = response1.getModbus();
                            myObjects2.set(4, new MyObject(getStatus(result),myObjects2.get(4).subTitle));
                            break;

                        case 0x30:
                            result = response1.getModbus();
                            break;

                        // Last step of the cycle: the run counter is completed and both lists are
                        // redrawn, so row changes made during the cycle appear together, once per
                        // cycle.
                        case 0x31:
                            int check12 = response1.getModbus() & 0x0000FFFF;
                            runTime = (result & 0x0000FFFF) | (check12 << 16);
                            mAdapter2.updateData(myObjects2);
                            faultsOldAdapter.notifyDataSetChanged();

                            mAdapter.updateData(myObjects);
                            break;
                    }

                });
                scheduleTask();
            }, throwable -> {
                // A failed read is logged and the cycle moves on to the next step, so that
                // register's row keeps its previous text.
                logThrowable(throwable);
                scheduleTask();
            }).except(AlarmMenu.this::toastAndLogErrorResponse);
            }

            }
        // Advanced right after sending, not in the callback, so the next scheduled call already
        // targets the following step.
        request_que++;
    }

    private void toastAndLogErrorResponse(Throwable throwable) {
        // Only device error replies get a toast with their description; every failure is logged.
        if (throwable instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) throwable).getErrorResponse().getDescription());
        }
        logThrowable(throwable);
    }

    private void displayTemperatureUnit() {
        // Converts 14 scaled pixels to pixels so the suffix follows the user's font size setting.
        final float textSize = 14 * getResources().getDisplayMetrics().scaledDensity;
        // Draws the suffix "s" to the right of the enrollment time field.
        alarmEnrollmentTime.setCompoundDrawablesWithIntrinsicBounds(null, null, new TextDrawable("s", textSize), null);
    }

    private void setEdited(boolean edited) {
        save_btn.setEnabled(edited);
    }

    /**
     * Returns the number of failed checks; the save button goes ahead only on 0.
     */
    private int checkAllRanges() {
        int faults = 0;
        try {
            // Allowed range is 0 to 30 inclusive; for example, 45 gives one "less than: 30" toast
            // and returns 1.
            faults += checkRange(0, 30, 1000, Integer.parseInt(alarmEnrollmentTime.getText().toString()), "Alarm Delay Time");
        } catch (NumberFormatException e) {
            // An empty or non-numeric field is refused like a value below the range.
            showToast("Alarm Delay Time out of range. It must be greater than: 0");
            faults++;
        }
        return faults;
    }

    /**
     * Counts range violations for value and shows one toast per violation. A value equal to
     * excluded skips the min and max checks, and the value 1000 always counts one fault.
     */
    private int checkRange(int min, int max, int excluded, int value, String name) {
        int faults = 0;
        if (value == 1000) {
            showToast(name + " out of range. It must be less than: " + min);
            faults++;
        }

        if (value < min && value != excluded) {
            showToast(name + " out of range. It must be greater than: " + min);
            faults++;
        }

        if (value > max && value != excluded) {
            showToast(name + " out of range. It must be less than: " + max);
            faults++;
        }

        // When excluded is not 1000, a value equal to excluded returns 0; the only caller passes
        // 1000, so the counted faults are returned.
        if (excluded == 1000 || value != excluded)
            return faults;
        else
            return 0;
    }

    /**
     * Formats a count as days:hours:minutes. A zero parameter shows runTime itself; otherwise it
     * shows the time since parameter, e.g. runTime 1500 and parameter 60 give 1440, printed
     * "Days:h:m 1:0:0". When parameter equals runTime the full runTime is shown, and when
     * parameter exceeds runTime the result is null.
     */
    private String toTime(long parameter){
        String time = null;

        if(parameter != 0) {
            long time1 = runTime;
            if(runTime == parameter){
                time = "Days:h:m " + time1 / 24 / 60 + ":" + time1 / 60 % 24 + ":"  + time1 % 60;
            }
            if (runTime > parameter){
                time1 = runTime - parameter;
                time = "Days:h:m " + time1 / 24 / 60 + ":" + time1 / 60 % 24 + ":"  + time1 % 60;
            }

        }else {
            time = "Days:h:m " + runTime / 24 / 60 + ":" + runTime / 60 % 24 + ":"  + runTime % 60;
        }

        return time;
    }

    /**
     * Lists the set bits among the low 32 bits of parameter; bit z gives toString(z + 1), and the
     * texts are joined by " + ". Zero gives an empty string, and bit 31 maps to 32 and so to
     * "Unknown error".
     */
    private String getErrors(long parameter){
        int alert = 0;
        boolean[] bitArray = new boolean[32];
        String error_string = "";
        for (int b = 0; b < 32; b++) {
            bitArray[b] = ((parameter >> b) & 1) == 1;
        }
        for (int z = 0; z < bitArray.length; z++){
            if (bitArray[z] ) {
                alert++;
                if (alert > 1){
                    error_string += " + ";
                }
                error_string += toString(z+1);
            }
        }
        return error_string;
    }

    /**
     * Decodes a 16-bit status word the same way through toStringStatus; for example, 0x0005 gives
     * "AHC + Heater ON". Bit 15 maps to 16, whose label is empty, and the separator check then
     * adds no " + " for it.
     */
    private String getStatus(long parameter){
        int alert = 0;
        boolean[] bitArray = new boolean[16];
        String error_string = "";
        for (int b = 0; b < 16; b++) {
            bitArray[b] = ((parameter >> b) & 1) == 1;
        }
        for (int z = 0; z < bitArray.length; z++){
            if (bitArray[z]) {
                alert++;
                if ((alert > 1)&(toStringStatus(z+1) != "")){
                    error_string += " + ";
                }
                error_string += toStringStatus(z+1);
            }
        }
        return error_string;
    }

    /**
     * Maps a 1-based error bit number to its text; several bits share "Internal hardware fault",
     * and numbers outside 0 to 31 give "Unknown error".
     */
    private String toString(int error_number){
        String Error;
        switch(error_number){
            case 0:
                Error = "Errors clear";
                break;
            case 1:
                Error = "Limiter internal fault";
                break;
            case 2:
                Error = "Limiter Tripped";
                break;
            case 3:
                Error = "Alarm sensor 1 above limiter set point";
                break;
            case 4:
                Error = "Min Alarm Load current";
                break;
            case 5:
                Error = "Max Alarm Load current";
                break;
            case 6:
                Error = "Max alarm leakage current";
                break;
            case 7:
                Error = "Max Alarm Sensor 1";
                break;
            case 8:
                Error = "Max Alarm Sensor 2";
                break;
            case 9:
                Error = "Alarm sensor 2 above limiter set point";
                break;
            case 10:
                Error = "Sensor 1 fault high";
                break;
            case 11:
                Error = "Sensor 2 fault high";
                break;
            case 12:
                Error = "Sensor limiter fault high";
                break;
            case 13:
                Error = "Coding element fault high";
                break;
            case 14:
                Error = "Internal hardware fault";
                break;
            case 15:
                Error = "Sensor 1 > Limiter Sensor";
                break;
            case 16:
                Error = "Soft Limiter Tripped";
                break;
            case 17:
                Error = "Internal hardware fault";
                break;
            case 18:
                Error = "Min Alarm Sensor 1";
                break;
            case 19:
                Error = "Min Alarm Sensor 2";
                break;
            case 20:
                Error = "Spare Sensor Active";
                break;
            case 21:
                Error = "Internal hardware fault";
                break;
            case 22:
                Error = "Internal hardware fault";
                break;
            case 23:
                Error = "Internal power circuit hotspot 125°C";
                break;
            case 24:
                Error = "Internal power circuit hotspot 135°C";
                break;
            case 25:
                Error = "Internal hardware fault";
                break;
            case 26:
                Error = "Internal hardware fault";
                break;
            case 27:
                Error = "Internal hardware fault";
                break;
            case 28:
                Error = "Sensor 1 fault low";
                break;
            case 29:
                Error = "Sensor 2 fault low";
                break;
            case 30:
                Error = "Sensor limiter fault low";
                break;
            case 31:
                Error = "Coding element fault low";
                break;
            default:
                Error ="Unknown error";
        }
        return Error;
    }

    /**
     * Maps a 1-based status bit number to its label; numbers outside 1 to 15 give an empty string,
     * which getStatus uses to leave out the separator.
     */
    private String toStringStatus(int Error_number){
        String Error;
        switch(Error_number){
            case 1:
                Error = "AHC";
                break;
            case 2:
                Error = "Trace Maintanance";
                break;
            case 3:
                Error = "Heater ON";
                break;
            case 4:
                Error = "Pre Alarm Sensor 1";
                break;
            case 5:
                Error = "Pre Alarm Sensor 2";
                break;
            case 6:
                Error = "Pre Alarm Limiter";
                break;
            case 7:
                Error = "Pre Alarm Leakage Current";
                break;
            case 8:
                Error = "Has Limiter";
                break;
            case 9:
                Error = "Pre Alarm Load Current";
                break;
            case 10:
                Error = "Command Reset Limiter";
                break;
            case 11:
                Error = "Load Current Active";
                break;
            case 12:
                Error = "Leakage Current Active";
                break;
            case 13:
                Error = "Allow Reset";
                break;
            case 14:
                Error = "Modbus Communication Active";
                break;
            case 15:
                Error = "Bluetooth Communication Active";
                break;
            default:
                Error ="";
        }
        return Error;
    }

}
