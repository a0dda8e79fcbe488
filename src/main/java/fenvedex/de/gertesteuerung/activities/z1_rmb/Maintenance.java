/*
 * Drives the maintenance menu screen of a connected device. Its buttons open the detail screens,
 * and its menu icon shows the device state. Once the service is ready it polls over Bluetooth with
 * one request at a time. The first request imports the status word, device status and name. After
 * that come Modbus reads, paired into 32-bit values and shown as alarm lists, durations or status
 * names. Each reply, good or failed, schedules the next poll on a timer that onDestroy cancels.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.ConnectedBCSAppCompatActivity;
import fenvedex.de.gertesteuerung.bluetooth.requests.ImportDataRequest;
import fenvedex.de.gertesteuerung.bluetooth.requests.ModbusReadRequest;
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.ModbusReadResponse;
import fenvedex.de.gertesteuerung.exceptions.ErrorResponseException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs on the base class's Bluetooth service, which calls serviceReady once requests can be sent.
 * The alarm button is read in onPrepareOptionsMenu, so that menu code depends on onCreate having
 * found it first.
 */
public class Maintenance extends ConnectedBCSAppCompatActivity {
    private static final String LOG_TAG = "Maintenance";
    TextView action_bar_title;

    private Button controller_btn,limiter_btn,current_btn,alarm_status_btn,
            sensor_overview_btn,system_data_btn,import_export_btn,remote_maintenance_btn,soft_limiter_btn;
    private MenuItem menuItem;
    private TextView modbusRead;
    /**
     * Position in the polling sequence. 0 means the import request, and 1 to 25 select a Modbus
     * address. requestData advances it after each send.
     */
    private int request_que = 0;
    /**
     * Hold the low and high 16-bit halves between the two reads of a pair. The first read of a
     * pair sets result, and the second one combines the halves.
     */
    private long result = 0,result2=0;
    /**
     * Device status from the last import reply. onPrepareOptionsMenu turns 0, 1 and 2 into the
     * icon and button colour, and any other value leaves both unchanged.
     */
    private int status;
    int statusWord=0;
    long runTime=0;
    char modbus_address=0;

    /**
     * Keeps the inflated item, but onPrepareOptionsMenu looks the item up again in the menu it is
     * given.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem = menu.findItem(R.id.menu_item);
        return true;
    }

    /**
     * Called again after each import reply, because that reply calls invalidateOptionsMenu. Only
     * status 2 gives the alarm button the alarm colour; statuses 0 and 1 keep it light grey.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        switch (status) {
            case 0: {
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_ok);
                alarm_status_btn.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
                break;
            }
            case 1: {
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_warning);
                alarm_status_btn.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
                break;
            }
            case 2: {
                menu.findItem(R.id.menu_item).setIcon(R.drawable.circle_alarm);
                alarm_status_btn.setBackgroundColor(ContextCompat.getColor(this, R.color.maxalarm_color));
                break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Wires each button to start one detail screen, then swaps the action bar for a custom title
     * layout. The import reply later writes the device name into that layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        controller_btn = findViewById(R.id.controller_btn);
        limiter_btn = findViewById(R.id.limiter_btn);
        // The field named current_btn is bound to the view with the export id, and its click opens
        // HeatingCircuit.
        current_btn = findViewById(R.id.export_selected_file_btn);
        alarm_status_btn = findViewById(R.id.alarm_status_btn);
        sensor_overview_btn = findViewById(R.id.sensor_overview_btn);
        system_data_btn = findViewById(R.id.system_data_btn);
        import_export_btn = findViewById(R.id.import_export_btn);
        remote_maintenance_btn = findViewById(R.id.remote_maintenance_btn);
        soft_limiter_btn = findViewById(R.id.soft_limiter_btn);
        modbusRead=findViewById(R.id.modbusRead);
        controller_btn.setOnClickListener(view -> startActivity(new Intent(this, Controller.class)));
        limiter_btn.setOnClickListener(view -> startActivity(new Intent(this, Limiter.class)));
        system_data_btn.setOnClickListener(view -> startActivity(new Intent(this, SystemData.class)));
        current_btn.setOnClickListener(view -> startActivity(new Intent(this, HeatingCircuit.class)));
        alarm_status_btn.setOnClickListener(view -> startActivity(new Intent(this, AlarmMenu.class)));
        sensor_overview_btn.setOnClickListener(view -> startActivity(new Intent(this, SensorOverview.class)));
        import_export_btn.setOnClickListener(view -> startActivity(new Intent(this, ImportExport.class)));
        remote_maintenance_btn.setOnClickListener(view -> startActivity(new Intent(this, RemoteMaintenance.class)));
        soft_limiter_btn.setOnClickListener(view -> startActivity(new Intent(this, SoftLimiter.class)));

        // Shows only the custom view. The lookup of action_bar_title in requestData needs this
        // setup, or getCustomView would find no title view.
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.titlebar);   //load our layout
    }

    /**
     * Shows a toast only for an ErrorResponseException, using the description of its error
     * response. Every throwable is still logged.
     */
    private void toastAndLogErrorResponse(Throwable throwable) {
        if (throwable instanceof ErrorResponseException) {
            showToast("Error: " + ((ErrorResponseException) throwable).getErrorResponse().getDescription());
        }
        logThrowable(throwable);
    }

    /**
     * A single timer thread runs each delayed requestData call. Each call to scheduleTask builds a
     * new TimerTask, because java.util.Timer will not schedule the same task twice.
     */
    private Timer dataRequestTimer = new Timer();
    private TimerTask requestDataTask = null;

    /**
     * Cancelling the timer stops pending polls. Any reply that arrives later then hits the
     * IllegalStateException handled in scheduleTask.
     */
    @Override
    protected void onDestroy() {
        if (requestDataTask != null) {
            requestDataTask.cancel();
        }
        dataRequestTimer.cancel();

        super.onDestroy();
    }
    /**
     * Starts the polling chain. After this, each reply handler keeps the chain going by calling
     * scheduleTask.
     */
    @Override
    protected void serviceReady() {
        super.serviceReady();

        requestData();
    }
    /**
     * Waits 100 ms after a reply before sending the next request, so only one request is out at a
     * time.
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
     * One poll step. If bcsConnected is false, nothing is sent, request_que stays where it is and
     * no task is scheduled, so polling stops until serviceReady runs again.
     */
    private void requestData() {
        // After the first pass through addresses 161 to 185, the counter wraps from 26 back to 21.
        // From then on only addresses 181 to 185 are polled, in a loop.
        if(request_que==26) request_que=21;
        if (bcsConnected()) {
            if (request_que == 0) {
                sendRequest(new ImportDataRequest())
                        .then(response -> {
                            ImportDataResponse importResponse = (ImportDataResponse) response;
                            runOnUiThread(() -> {
                                // A zero in bit 7 of the status word disables the limiter button.
                                // Nothing in this class enables it again.
                                if (((importResponse.getStatus() >> 7) & 1) == 0) {
                                    limiter_btn.setEnabled(false);
                                }
                                 statusWord = importResponse.getStatus();
                                 status = importResponse.getDeviceStatus();

                                // Looked up on every reply in the custom title view set in
                                // onCreate. The title reads, for example, "<name>>Maintenance".
                                action_bar_title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                                action_bar_title.setText(importResponse.getBluetoothName()+">"+ "Maintenance");
                                // Calls onPrepareOptionsMenu again so the icon and alarm button
                                // match the status just stored.
                                invalidateOptionsMenu();

                            });
                            // Runs on the reply thread right after posting the UI update. The next
                            // poll can therefore be scheduled before the UI runnable has finished.
                            scheduleTask();
                        }, t -> {
                            logThrowable(t);
                            scheduleTask();
                        });
            } else {
                // For request_que values 1 to 25, the address is 160 plus the counter; for
                // example, 1 gives 161 and 25 gives 185.
                switch (request_que) {
                    case 1:  modbus_address = (char)161;break;
                    case 2:  modbus_address = (char)162;break;
                    case 3:  modbus_address = (char)163;break;
                    case 4:  modbus_address = (char)164;break;
                    case 5:  modbus_address = (char)165;break;
                    case 6:  modbus_address = (char)166;break;
                    case 7:  modbus_address = (char)167;break;
                    case 8:  modbus_address = (char)168;break;
                    case 9:  modbus_address = (char)169;break;
                    case 10: modbus_address = (char)170;break;
                    case 11: modbus_address = (char)171;break;
                    case 12: modbus_address = (char)172;break;
                    case 13: modbus_address = (char)173;break;
                    case 14: modbus_address = (char)174;break;
                    case 15: modbus_address = (char)175;break;
                    case 16: modbus_address = (char)176;break;
                    case 17: modbus_address = (char)177;break;
                    case 18: modbus_address = (char)178;break;
                    case 19: modbus_address = (char)179;break;
                    case 20: modbus_address = (char)180;break;
                    case 21: modbus_address = (char)181;break;
                    case 22: modbus_address = (char)182;break;
                    case 23: modbus_address = (char)183;break;
                    case 24: modbus_address = (char)184;break;
                    case 25: modbus_address = (char)185;break;
                    case 26: modbus_address = '0';break;
                    case 27: modbus_address = '1';break;

                }

                sendRequest(new ModbusReadRequest(modbus_address))
                        .then(response -> {
                            ModbusReadResponse modbusResponse = (ModbusReadResponse) response;
                            runOnUiThread(() -> {
                               // Switches on the shared field modbus_address, not on the response.
                               // Odd addresses from 161 to 179 save the low word. The even address
                               // after each one adds the high word and shows the 32-bit result.
                               switch (modbus_address) {
                                        case (char)161: result = modbusResponse.getModbus();break;
                                        // Pairs 161/162 through 169/170 are shown as alarm lists.
                                        // For example, a low word of 5 and a high word of 1 give
                                        // 0x00010005, which sets bits 0, 2 and 16. The list reads
                                        // "Limiter internal fault + Alarm sensor 1 above limiter
                                        // set point + Internal hardware fault".
                                        case (char)162:  result2 = modbusResponse.getModbus() << 16;
                                                     // The toast shows the pair's index followed by the
                                                     // combined raw value in decimal.
                                                     modbusRead.setText(getErrors(result2| result));showToast("1 "+String.valueOf(result2| result));break;

                                        case (char)163: result = modbusResponse.getModbus();break;
                                        case (char)164: result2 = modbusResponse.getModbus() << 16;
                                                     modbusRead.setText(getErrors(result2| result));showToast("2 "+String.valueOf(result2| result));break;

                                        case (char)165: result = modbusResponse.getModbus();break;
                                        case (char)166: result2 = modbusResponse.getModbus() << 16;
                                                     modbusRead.setText(getErrors(result2| result));showToast("3 "+String.valueOf(result2| result));break;

                                        case (char)167: result = modbusResponse.getModbus();break;
                                        case (char)168: result2 = modbusResponse.getModbus() << 16;
                                                     modbusRead.setText(getErrors(result2| result));showToast("4 "+String.valueOf(result2| result));break;

                                        case (char)169: result = modbusResponse.getModbus();break;
                                        case (char)170: result2 = modbusResponse.getModbus() << 16;
                                                     modbusRead.setText(getErrors(result2| result));showToast("5 "+String.valueOf(result2| result));break;

                                        case (char)171: result = modbusResponse.getModbus();break;
                                        // Pairs 171/172 through 179/180 are shown as durations.
                                        // For example, a low word of 500 and a high word of 1 give
                                        // 66036 minutes, which toTime shows as 45:20:36.
                                        case (char)172: result |= (modbusResponse.getModbus() << 16);
                                                     modbusRead.setText(toTime(result));showToast("1 "+String.valueOf(result));break;

                                        case (char)173: result = modbusResponse.getModbus();break;
                                        case (char)174: result |= (modbusResponse.getModbus() << 16);
                                                     modbusRead.setText(toTime(result));showToast("2 "+String.valueOf(result));break;

                                        case (char)175: result = modbusResponse.getModbus();break;
                                        case (char)176: result |= (modbusResponse.getModbus() << 16);
                                                     modbusRead.setText(toTime(result));showToast("3 "+String.valueOf(result));break;

                                        case (char)177: result = modbusResponse.getModbus();break;
                                        case (char)178: result |= (modbusResponse.getModbus() << 16);
                                                     modbusRead.setText(toTime(result));showToast("4 "+String.valueOf(result));break;

                                        case (char)179: result = modbusResponse.getModbus();break;
                                        case (char)180: result |= (modbusResponse.getModbus() << 16);
                                                     modbusRead.setText(toTime(result));showToast("5 "+String.valueOf(result));break;

                                        // Addresses 181 to 185 are single 16-bit reads. Each one
                                        // is shown through getStatus without pairing, and these
                                        // are the addresses that keep repeating once the counter
                                        // wraps.
                                        case (char)181: result = modbusResponse.getModbus();
                                                     modbusRead.setText(getStatus(result));break;

                                        case (char)182: result = modbusResponse.getModbus();
                                                     modbusRead.setText(getStatus(result));break;

                                        case (char)183: result = modbusResponse.getModbus();
                                                     modbusRead.setText(getStatus(result));break;

                                        case (char)184: result = modbusResponse.getModbus();
                                                     modbusRead.setText(getStatus(result));break;

                                        case (char)185: result = modbusResponse.getModbus();
                                                     modbusRead.setText(getStatus(result));break;

                                        case '0':  runTime= modbusResponse.getModbus();break;
                                        case '1':  runTime |= (modbusResponse.getModbus() << 16);
                                                       modbusRead.setText(toTime(runTime));
                                                       showToast(runTime/(1440)+":"+(runTime/60)%(24)+":"+runTime%60);break;


                                    }

                            });
                            // A Modbus reply or failure moves on to the next address either way.
                            // The except handler also toasts the description of an error response.
                            scheduleTask();
                        }, t -> {
                            logThrowable(t);
                            scheduleTask();
                        }).except(throwable -> toastAndLogErrorResponse(throwable));
            }
            // Runs right after sending and before any reply arrives, so the reply handler's
            // scheduleTask already sees the next position.
            request_que++;
        }
    }
    /**
     * Turns minutes into days, hours and minutes as "days/hours/min D:H:M". If runTime is larger
     * than the value, the difference is shown instead. For example, 1500 minutes give 1 day, 60
     * minutes left, 1 hour and 0 minutes, shown as "1:1:0".
     */
    private String toTime(long minuten){
        String days="";
        // A value of zero returns the empty string, so the text view is cleared.
        if(minuten!=0) {if(runTime>minuten){minuten=runTime-minuten;}
            int tage = (int) Math.floor(((minuten / 60) / 24));
            long restMinuten = (int) (minuten) - (tage * 60L * 24);
            int stunden = (int) Math.floor(restMinuten / 60);
            days = "days/hours/min " + String.valueOf(tage) + ":" + String.valueOf(stunden) + ":" + String.valueOf(restMinuten - (stunden * 60L));
        }
        return days;
    }
    /**
     * Checks bits 0 to 31 and joins the name of each set bit with " + ". Bit i maps to toString(i
     * + 1), so bit 31 gives "Unknown error". A value of zero returns an empty string.
     */
    private String getErrors(long alarmBits){
       int count=0; String alarms = "";
        for (int i = 0; i < 32; i++) {
           if ((((alarmBits >> i) & 1)) == 1) {
               count++;
               if (count > 1) alarms += " + ";
               alarms += toString(i + 1);
           }
       }
       return alarms;
   }
    /**
     * Checks only the low 16 bits. Bit i maps to toStringStatus(i + 1), and an empty name adds no
     * separator, so bits 14 and 15 add nothing to the text.
     */
    private String getStatus(long statusBits){
        int count=0; String alarms = "";
        for (int i = 0; i < 16; i++) {
            if ((((statusBits >> i) & 1)) == 1) {
                count++; alarms= (count > 1  && toStringStatus(i + 1)!="") ? alarms + " + " : alarms;
                alarms += toStringStatus(i + 1) ;
            }
        }
        return alarms;
    }
    /**
     * This overload takes an int and does not replace Object.toString. Numbers 1 to 31 have texts,
     * 0 gives an empty string, and any other number gives "Unknown error".
     */
    private String toString(int bitNumber){
        String alarm="";
        switch (bitNumber){

            case 0:  alarm="";break;
            case 1:  alarm="Limiter internal fault";break;
            case 2:  alarm="Limiter Tripped";break;
            case 3:  alarm="Alarm sensor 1 above limiter set point";break;
            case 4:  alarm="Min Alarm Load current";break;
            case 5:  alarm="Max Alarm Load current";break;
            case 6:  alarm="Max alarm leakage current";break;
            case 7:  alarm="Max Alarm Sensor 1";break;
            case 8:  alarm="Max Alarm Sensor 2";break;
            case 9:  alarm="Alarm sensor 2 above limiter set point ";break;
            case 10: alarm="Sensor 1 fault high";break;
            case 11: alarm="Sensor 2 fault high";break;
            case 12: alarm="Sensor limiter fault high";break;
            case 13: alarm="Coding element fault high";break;
            case 14: alarm="Internal hardware fault";break;
            case 15: alarm="Sensor 1 > Limiter Sensor";break;
            case 16: alarm="Sensor 2 > Limiter Sensor";break;
            case 17: alarm="Internal hardware fault";break;
            case 18: alarm="Min Alarm Sensor 1";break;
            case 19: alarm="Min Alarm Sensor 2";break;
            case 20: alarm="Spare Sensor Active";break;
            case 21: alarm="Internal hardware fault";break;
            case 22: alarm="Internal hardware fault";break;
            case 23: alarm="Internal power circuit hotspot 125°C";break;
            case 24: alarm="Internal power circuit hotspot 135°C";break;
            case 25: alarm="Internal hardware fault";break;
            case 26: alarm="Internal hardware fault";break;
            case 27: alarm="Internal hardware fault";break;
            case 28: alarm="Sensor 1 fault low";break;
            case 29: alarm="Sensor 2 fault low";break;
            case 30: alarm="Sensor limiter fault low";break;
            case 31: alarm="Coding element fault low";break;
            default: alarm="Unknown error";

        }
       return alarm;

   }
   /**
    * Names for bit numbers 1 to 14. Any other number gives an empty string, which getStatus treats
    * as nothing to show.
    */
   private String toStringStatus(int bitNumber){
       String alarm="";
       switch (bitNumber){

           case 1:  alarm="AHC";break;
           case 2:  alarm="Trace Maintanance";break;
           case 3:  alarm="Heater ON";break;
           case 4:  alarm="Pre Alarm Sensor 1";break;
           case 5:  alarm="Pre Alarm Sensor 2";break;
           case 6:  alarm="Pre Alarm Limiter";break;
           case 7:  alarm="Has Limiter";break;
           case 8:  alarm="Pre Alarm Load Current";break;
           case 9:  alarm="Command Reset Limiter";break;
           case 10: alarm="Load Current Active";break;
           case 11: alarm="Leakage Current Active";break;
           case 12: alarm="Allow Reset";break;
           case 13: alarm="Modbus Communication Active";break;
           case 14: alarm="Bluetooth Communication Active";break;
           default: alarm="";

       }
       return alarm;

   }

    /**
     * Gives the base class the tag for this screen, used when it logs through logThrowable.
     */
    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
