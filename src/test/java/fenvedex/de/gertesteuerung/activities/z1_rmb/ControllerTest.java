/*
 * Robolectric tests of the Controller settings screen, run against the stub Z1 RMB device held by
 * the DeviceRun rule. The first test sets device values and alarm bits and reads them off the
 * screen. It then makes two saves that the screen must refuse before anything is sent, and one
 * save that goes through after the PINs are entered. The second test opens each maintenance screen
 * in turn and leaves it while an error is on the way, so that the link to the screen below is kept
 * each time.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.nextPoll;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.texts;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /**
     * The order of these ids must match the values passed to texts() and type() below, from the
     * target down to sensor 2's pre-alarm.
     */
    private static final int[] SETTINGS = {R.id.controller_target_value, R.id.hysteresis_value,
            R.id.minAlarm_SENSOR_1_value, R.id.maxAlarm_SENSOR_1_value, R.id.minAlarm_SENSOR_2_value,
            R.id.maxAlarm_SENSOR_2_value, R.id.preAlarm_SENSOR_1_value, R.id.preAlarm_SENSOR_2_value};

    @Test
    public void showsSensorsAndAlarmsAndSavesTheCheckedSettings() {
        Z1RmbDevice device = run.phone.device;
        // Sensor 2 differs from sensor 1 (22), so each row can be told apart; the average shown is
        // (22 + 26) / 2 = 24.
        device.sensor2 = 26;
        device.maxAlarmSensor2 = 65;
        device.preAlarmSensor2 = 55;
        Controller screen = run.openFromMaintenance(R.id.controller_btn, Controller.class);
        // Waits for the first poll's reply to show before reading all fields at once.
        run.waitForText(screen, R.id.controller_target_value, "25");
        assertEquals(asList("25", "3", "5", "70", "5", "65", "60", "55"), texts(screen, SETTINGS));
        assertEquals(asList("22 °C", "26 °C", "24 °C", "OK", "OK", "OK"), texts(screen, R.id.controller_1_actual,
                R.id.controller_2_actual, R.id.controller_1_2_average, R.id.sensor1_maxalarm_status,
                R.id.sensor2_minalarm_status, R.id.sensor2_prealarm_status));
        device.faultBits = 1L << 6 | 1L << 18; // sensor 1 max and sensor 2 min, while the values stay as they are
        device.status |= 1 << 4;                // sensor 2 pre-alarm
        run.waitForText(screen, R.id.sensor1_maxalarm_status, "MAX!");
        assertEquals(asList("MIN", "PRE!"), texts(screen, R.id.sensor2_minalarm_status, R.id.sensor2_prealarm_status));

        // An emptied field is refused with the whole-number message before any range check.
        type(screen, new int[]{R.id.hysteresis_value}, "");
        screen.findViewById(R.id.save_controller_changes).performClick();
        run.waitForToast("Each value must be a whole number.");
        // The target of 501 is above its limit of 500, so the save stops there; the device still
        // holds 25 and has received nothing.
        type(screen, SETTINGS, "501", "4", "3", "75", "4", "76", "65", "66");
        screen.findViewById(R.id.save_controller_changes).performClick();
        run.waitForToast("Controller Target out of range. It must be 500 or less.");
        run.assertNothingSent();
        assertEquals(25, device.controllerTarget);

        // Only the target is changed, to 30; the other values typed above stay in their fields and
        // are saved with it.
        type(screen, new int[]{R.id.controller_target_value}, "30");
        screen.findViewById(R.id.save_controller_changes).performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(asList(30, 4, 3, 75, 4, 76, 65, 66), asList(device.controllerTarget, device.hysteresis,
                device.minAlarmSensor1, device.maxAlarmSensor1, device.minAlarmSensor2, device.maxAlarmSensor2,
                device.preAlarmSensor1, device.preAlarmSensor2));
        assertEquals(asList(1440, 150, 80), asList(device.standstillMonitoringTime, device.preAlarmLoadCurrent,
                device.preAlarmLimiter)); // what the screen does not show is sent back as read
        // Clears the request log and waits for more than one new request, so the texts read next
        // come from a poll made after the save.
        nextPoll(run);
        assertEquals(asList("30", "4", "3", "75", "4", "76", "65", "66"), texts(screen, SETTINGS));
    }

    @Test
    public void eachScreenLeftWhileAnErrorIsOnTheWayLeavesTheLinkToTheScreenBelow() throws InterruptedException {
        Connected connected = run.connect();
        connected.findViewById(R.id.dau_btn).performClick();
        run.phone.follow(Overview.class);
        run.leaveWhileAnErrorIsOnTheWay();
        connected.findViewById(R.id.maintenance_btn).performClick();
        Maintenance maintenance = run.phone.follow(Maintenance.class);
        int[] buttons = {R.id.controller_btn, R.id.limiter_btn, R.id.soft_limiter_btn, R.id.export_selected_file_btn,
                R.id.sensor_overview_btn};
        List<Class<? extends Activity>> screens = Arrays.asList(Controller.class, Limiter.class, SoftLimiter.class,
                HeatingCircuit.class, SensorOverview.class);
        // buttons[i] opens screens[i]; the export-file button opens HeatingCircuit.
        for (int i = 0; i < buttons.length; i++) {
            maintenance.findViewById(buttons[i]).performClick();
            run.phone.follow(screens.get(i));
            run.leaveWhileAnErrorIsOnTheWay();
        }
    }
}
