package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.nextPoll;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN dialogs and a save of the mode alone are PinDialogTest's. */
@RunWith(RobolectricTestRunner.class)
public class SensorOverviewTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    private static List<Integer> checked(SensorOverview screen) {
        return asList(((RadioGroup) screen.findViewById(R.id.num_sensors_group)).getCheckedRadioButtonId(),
                ((RadioGroup) screen.findViewById(R.id.sensor_mode_group)).getCheckedRadioButtonId(),
                ((RadioGroup) screen.findViewById(R.id.temp_unit_group)).getCheckedRadioButtonId());
    }

    /** Taps the radio buttons, then save, as a user does; save is enabled by the taps. */
    private static void tapAndSave(SensorOverview screen, int... buttons) {
        for (int button : buttons) screen.findViewById(button).performClick();
        assertTrue(screen.findViewById(R.id.save_controller_changes).isEnabled());
        screen.findViewById(R.id.save_controller_changes).performClick();
    }

    @Test
    public void showsCountModeAndUnitRefusesAMixedModeForOneSensorAndSaves() {
        Z1RmbDevice device = run.phone.device;
        device.sensorCount = 1;
        device.controllerMode = 2;
        device.temperatureUnit = 1;
        SensorOverview screen = run.openFromMaintenance(R.id.sensor_overview_btn, SensorOverview.class);
        List<Integer> shown = asList(R.id.sensor_count_single, R.id.sensor_mode_only_two, R.id.fahrenheit);
        // Count 1, mode 2 and unit 1 show as single, only two and fahrenheit. The poll may come
        // late, so this waits.
        run.phone.waitUntil("the device's settings", 3000, () -> shown.equals(checked(screen)));

        tapAndSave(screen, R.id.sensor_mode_higher, R.id.sensor_count_single); // 'higher' checks two sensors
        run.waitForToast("Invalid sensor mode, sensor 1 or sensor 2 must be selected!");
        // The refusal comes before any PIN dialog, and nothing reaches the device.
        run.assertNothingSent();

        // The mode stays 'higher' from the refused taps, which two sensors now allow.
        tapAndSave(screen, R.id.sensor_count_two, R.id.celsius);
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        // Saved as count 2, mode 4 for 'higher' and unit 0 for celsius.
        assertEquals(asList(2, 4, 0), asList(device.sensorCount, device.controllerMode, device.temperatureUnit));
        // After the next poll, the screen shows what the device holds.
        nextPoll(run);
        assertEquals(asList(R.id.sensor_count_two, R.id.sensor_mode_higher, R.id.celsius), checked(screen));

        // The poll checked what was checked already; each group's next tap still enables save.
        tapAndSave(screen, R.id.sensor_count_single); // refused again: 'higher' needs two sensors
        tapAndSave(screen, R.id.fahrenheit);
        // A mode tap enables save too; this one is not saved.
        screen.findViewById(R.id.sensor_mode_only_one).performClick();
        assertTrue(screen.findViewById(R.id.save_controller_changes).isEnabled());
    }
}
