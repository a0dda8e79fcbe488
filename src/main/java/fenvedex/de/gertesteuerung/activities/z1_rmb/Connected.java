/*
 * Shows the connected device's serial number, Bluetooth name and a status icon, and opens the
 * Overview and Maintenance screens from its buttons. After serviceReady, requestData sends an
 * ImportDataRequest; each reply fills the views on the UI thread, and each reply or error
 * schedules the next request one second later on the shared Timer. onDestroy cancels that Timer,
 * which ends the chain.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.content.Intent;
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
import fenvedex.de.gertesteuerung.bluetooth.responses.ImportDataResponse;
import fenvedex.de.gertesteuerung.bluetooth.responses.TypeAndVersionResponse;

import java.util.Timer;
import java.util.TimerTask;

public class Connected extends ConnectedBCSAppCompatActivity {
    private Button maintenance_btn,dau_btn;
    private TextView seriennummer_value, bluetooth, action_bar_title;
    private static final String LOG_TAG = "Connected";
    private int status;
    private Button test;
    private int clickCount = 0;
    private String software_revision_value = "";
    private MenuItem menuItem;
    /**
     * Single timer thread for polling; once cancelled it rejects new tasks, which scheduleTask
     * catches.
     */
    private Timer dataRequestTimer = new Timer();
    /**
     * Last task scheduled, kept so onDestroy can cancel a pending run.
     */
    private TimerTask requestDataTask = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_item, menu);
        menuItem=menu.findItem(R.id.menu_item);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        switch(status) { // switch die status matrix, um das richtige icon zu setzen.
            // 0, 1 and 2 pick the ok, warning and alarm icon; any other status leaves the icon as
            // it was.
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
        setContentView(R.layout.activity_connected);
        dau_btn = findViewById(R.id.dau_btn);
        maintenance_btn = findViewById(R.id.maintenance_btn);
        bluetooth = findViewById(R.id.bluetooth);
        seriennummer_value = findViewById(R.id.seriennummer_value);
        test = findViewById(R.id.test);
        // Hidden and disabled, so the Testing listener below cannot be reached from the screen.
        test.setVisibility(View.GONE);
        test.setEnabled(false);

        ActionBar action_bar = getSupportActionBar();
        action_bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        action_bar.setCustomView(R.layout.titlebar);
        
        test.setOnClickListener(view -> {
            startActivity(new Intent(this, Testing.class));
        });

        dau_btn.setOnClickListener(view -> {
            startActivity(new Intent(this, Overview.class));
        });

        maintenance_btn.setOnClickListener(view -> {
            startActivity(new Intent(this, Maintenance.class));
        });
    }

    @Override
    protected void serviceReady() {
        super.serviceReady();
        requestData();
    }

    @Override
    protected void onDestroy(){
        if (requestDataTask != null) requestDataTask.cancel();
        dataRequestTimer.cancel();
        super.onDestroy();
    }

    private void scheduleTask(){
        // A fresh TimerTask each time, since a TimerTask that was already scheduled cannot be
        // scheduled again.
        requestDataTask = new TimerTask() {
            @Override
            public void run() {
                 requestData();
            }
        };
        try {
            // One-shot run after 1000 ms, not a fixed rate, so the next request waits for the
            // previous reply or error.
            dataRequestTimer.schedule(requestDataTask, 1000);
        } catch (IllegalStateException e) {
            // onDestroy cancelled the timer: the screen is gone, so a late reply ends the polling.
        }
    }

    private void requestData(){
        // When bcsConnected() is false nothing is sent and nothing is rescheduled, so polling
        // stops here.
        if(bcsConnected()) sendRequest(new ImportDataRequest()).then(response -> {
                    ImportDataResponse bcsresp = (ImportDataResponse) response;
                    runOnUiThread(() -> {
                        status = bcsresp.getDeviceStatus();
                        software_revision_value = TypeAndVersionResponse.getSoftwareVersion().toString();
                        // Puts a colon after every two characters except the last pair: "A1B2C3"
                        // becomes "A1:B2:C3", because the lookahead fails only at the end.
                        seriennummer_value.setText(bcsresp.getMac().replaceAll("(.{2})(?!$)", "$1:"));
                        bluetooth.setText(bcsresp.getBluetoothName());
                        action_bar_title = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
                        action_bar_title.setText(bcsresp.getBluetoothName()+">Connected");
                        invalidateOptionsMenu(); // löst onPrepareOptionsMenu aus.
                    });
            // Runs on the reply's thread, outside runOnUiThread, so the next request is queued
            // without waiting for the views.
            scheduleTask();
            }, e -> {
            // A failed request still reschedules, so one error does not stop polling.
            logThrowable(e);
            scheduleTask();
        });
    }

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }
}
