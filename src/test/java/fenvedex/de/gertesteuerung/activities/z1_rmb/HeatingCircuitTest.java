/*
 * A Robolectric test of the HeatingCircuit screen, which is opened from Maintenance through the
 * export-file button. It shows the device's load, differential and heater values and one fault
 * bit, then saves the five current limits. Load currents are typed with one decimal and stored in
 * tenths, so 1.5 becomes 15, and differential currents are whole numbers. Two saves are refused
 * before the third goes through with the PINs.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.nextPoll;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.texts;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeatingCircuitTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /**
     * The order of the limit field ids matches the values passed to texts() and type().
     */
    private static final int[] LIMITS = {R.id.minAlarmLoadCurrent_value, R.id.maxAlarmLoadCurrent_value,
            R.id.preAlarmLoadCurrent_value, R.id.maxAlarmDiffCurrent_value, R.id.preAlarmDiffCurrent_value};

    @Test
    public void showsTheCircuitAndSavesTheCurrentLimits() {
        Z1RmbDevice device = run.phone.device;
        device.faultBits = 1L << 4; // load current above its max alarm
        HeatingCircuit screen = run.openFromMaintenance(R.id.export_selected_file_btn, HeatingCircuit.class);
        // The differential max of 30 comes from the same reply as the other limits, so waiting for
        // it means they are all shown.
        run.waitForText(screen, R.id.maxAlarmDiffCurrent_value, "30");
        assertEquals(asList("8.5", "12", "230", "OFF", "MAX!", "OK"), texts(screen, R.id.load_current_value,
                R.id.differential_current_value, R.id.heater_voltage_value, R.id.heater_status,
                R.id.maxAlarmLoadCurrent_status, R.id.minAlarmLoadCurrent_status));
        assertEquals(asList("1.0", "20.0", "15.0", "30", "20"), texts(screen, LIMITS));

        // 32.6 for the max load current is refused. The third try, which is the same apart from
        // 25.5, is accepted.
        type(screen, LIMITS, "1.5", "32.6", "18.3", "40", "25");
        screen.findViewById(R.id.save_heater_changes).performClick();
        run.waitForToast("Review the out of range values then try again.");
        run.assertNothingSent();
        // Clears Robolectric's record of shown toasts, so the same refusal found next must come
        // from the second attempt.
        ShadowToast.reset();
        type(screen, LIMITS, "1.5", "25.5", "18.3", "40", "2.5"); // differential currents are whole mA
        screen.findViewById(R.id.save_heater_changes).performClick();
        run.waitForToast("Review the out of range values then try again.");

        type(screen, LIMITS, "1.5", "25.5", "18.3", "40", "25");
        screen.findViewById(R.id.save_heater_changes).performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        // Load currents are stored in tenths: 1.5 → 15, 25.5 → 255, 18.3 → 183. Differential
        // currents are stored as typed.
        assertEquals(asList(15, 255, 183, 40, 25), asList(device.minAlarmLoadCurrent, device.maxAlarmLoadCurrent,
                device.preAlarmLoadCurrent, device.maxAlarmDifferentialCurrent, device.preAlarmDifferentialCurrent));
        // Saving the heater limits leaves the controller target at its earlier value.
        assertEquals(25, device.controllerTarget);
        nextPoll(run);
        assertEquals(asList("1.5", "25.5", "18.3", "40", "25"), texts(screen, LIMITS));
    }
}
