package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.type;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.waitForTexts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftLimiterTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /**
     * The four setting fields, in the order of holding registers 100 to 103, as the save's
     * assertion checks.
     */
    private static final int[] SETTINGS = {R.id.softLimiter_targetValue, R.id.sl_hysteresis_value,
            R.id.softLimiterPreAlarm_value, R.id.sl_delay_time_value};
    /**
     * Bits of the soft limiter status register; alongside bit 0, 1 | TRIGGERED is 33 and 1 |
     * SMART_RESET is 65.
     */
    private static final int TRIGGERED = 1 << 5, SMART_RESET = 1 << 6;

    @Test
    public void showsTheRegistersSavesThemResetsAndSwitchesSmartReset() {
        Z1RmbDevice device = run.phone.device;
        Map<Integer, Integer> status = device.inputRegisters;
        status.put(Z1RmbDevice.SOFT_LIMITER_WAIT_TIME, 42);
        // HOLDING | 102 names holding register 102, the pre-alarm setting that the save later
        // writes.
        device.noisyRegisters.add(Z1RmbDevice.HOLDING | 102); // the pre-alarm's reads fail at first
        SoftLimiter screen = run.openFromMaintenance(R.id.soft_limiter_btn, SoftLimiter.class);
        run.waitForText(screen, R.id.prealarm_soft_limiter_status, "OK"); // the status read shows all the same
        device.noisyRegisters.clear();
        // The screen picks the view by the poll slot current when the reply is shown, so a slow
        // main thread can put a value in the wrong view for one round: wait for the right ones.
        waitForTexts(run, screen, SETTINGS, "85", "5", "80", "300");
        waitForTexts(run, screen, new int[]{R.id.softLimiter_actualValue, R.id.softLimiter_status,
                R.id.softLimiter_hasTriggered, R.id.prealarm_soft_limiter_status, R.id.smart_reset_status,
                R.id.softLimiter_wait_time}, "24°C", "ON", "no", "OK", "Disabled", "42 sec");

        type(screen, SETTINGS, "90", "", "85", "600");
        screen.findViewById(R.id.save_btn).performClick();
        // An empty field fails the whole-number check before any range check runs.
        run.waitForToast("Each value must be a whole number.");
        type(screen, SETTINGS, "90", "6", "85", "60");
        screen.findViewById(R.id.save_btn).performClick();
        // A delay of 60 is below the minimum of 120, while the other three values pass.
        run.waitForToast("Soft Limiter delay time value out of range. It must be 120 or more.");
        // Neither rejected save reached the device.
        run.assertNothingSent();
        type(screen, SETTINGS, "90", "6", "85", "600"); // all again: a reply shown in a wrong view may have replaced one
        screen.findViewById(R.id.save_btn).performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(asList(90, 6, 85, 600), asList(device.holdingRegisters.get(100), device.holdingRegisters.get(101),
                device.holdingRegisters.get(102), device.holdingRegisters.get(103)));

        status.put(Z1RmbDevice.SOFT_LIMITER_STATUS, 1 | TRIGGERED);
        View reset = screen.findViewById(R.id.sl_reset_btn);
        // The reset button becomes enabled only once a poll has read the triggered bit.
        run.phone.waitUntil("reset to be enabled", 5000, reset::isEnabled);
        assertEquals("yes", DeviceRun.text(screen, R.id.softLimiter_hasTriggered));
        reset.performClick();
        run.enterTemporaryPin();
        run.waitForToast("Soft Limiter reset.");
        // The reset clears the triggered bit and leaves bit 0 set.
        assertEquals(1, (int) status.get(Z1RmbDevice.SOFT_LIMITER_STATUS));
        run.waitForText(screen, R.id.softLimiter_hasTriggered, "no");
        assertFalse(reset.isEnabled());
        // A reset leaves the saved settings as they were.
        waitForTexts(run, screen, SETTINGS, "90", "6", "85", "600");

        screen.findViewById(R.id.smartResetSwitch).performClick();
        run.enterTemporaryPin();
        run.waitForToast("Smart Limiter turned ON");
        // Turning smart reset on sets bit 6 of the same status register, beside bit 0.
        assertEquals(1 | SMART_RESET, (int) status.get(Z1RmbDevice.SOFT_LIMITER_STATUS));
        run.waitForText(screen, R.id.smart_reset_status, "Wait"); // the switch shows on again
        screen.findViewById(R.id.smartResetSwitch).performClick();
        run.enterTemporaryPin();
        run.waitForToast("Smart Limiter turned OFF");
        assertEquals(1, (int) status.get(Z1RmbDevice.SOFT_LIMITER_STATUS));

        type(screen, new int[]{R.id.sl_hysteresis_value}, ""); // the user is editing it as the limiter triggers
        status.put(Z1RmbDevice.SOFT_LIMITER_STATUS, 1 | TRIGGERED);
        run.waitForText(screen, R.id.softLimiter_hasTriggered, "yes");
        // With a setting field empty, the button stays disabled even though the limiter is shown
        // as triggered.
        assertFalse(reset.isEnabled());
    }
}
