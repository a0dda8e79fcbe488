/*
 * A Robolectric test of the Limiter screen. It shows the limiter's target, actual value and
 * pre-alarm status, refuses a pre-alarm that is not a number, and saves a valid one with the PINs.
 * When the device reports the limiter as triggered and resettable, the reset button becomes
 * enabled; a reset needs only the temporary PIN and disables the button again.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.texts;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.type;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LimiterTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    private static final int[] PRE_ALARM = {R.id.limiterPreAlarm_value};

    @Test
    public void showsTheLimiterSavesItsPreAlarmAndResetsIt() {
        Z1RmbDevice device = run.phone.device;
        // Setting this status bit is what makes the pre-alarm status read PRE!.
        device.status |= Z1RmbDevice.STATUS_LIMITER_PRE_ALARM;
        Limiter screen = run.openFromMaintenance(R.id.limiter_btn, Limiter.class);
        run.waitForText(screen, R.id.limiterPreAlarm_value, "80");
        assertEquals(asList("90°C", "30°C", "No", "N/A", "PRE!"), texts(screen, R.id.limiter_targetValue,
                R.id.limiter_actualValue, R.id.limiter_hasTriggered, R.id.limiter_resettable, R.id.prealarm_limiter_status));
        View reset = screen.findViewById(R.id.reset_btn);
        // The reset button stays disabled while the limiter has not triggered.
        assertFalse(reset.isEnabled());

        // "7S" has a letter where a digit should be, so it is refused as not a number and nothing
        // is sent.
        type(screen, PRE_ALARM, "7S");
        screen.findViewById(R.id.save_btn).performClick();
        run.waitForToast("Limiter PreAlarm value is not a valid number.");
        run.assertNothingSent();

        type(screen, PRE_ALARM, "75");
        screen.findViewById(R.id.save_btn).performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(75, device.preAlarmLimiter);

        // Both flags are set; the screen shows Yes and enables reset only after its next poll.
        device.limiterTriggered = device.limiterResettable = true;
        run.waitForText(screen, R.id.limiter_resettable, "Yes");
        assertEquals("Yes", DeviceRun.text(screen, R.id.limiter_hasTriggered));
        assertTrue(reset.isEnabled());
        reset.performClick();
        // Reset asks for only the temporary PIN, unlike the save above, which used enterPins.
        run.enterTemporaryPin();
        run.waitForToast("Limiter reset.");
        assertFalse(device.limiterTriggered);
        run.waitForText(screen, R.id.limiter_hasTriggered, "No");
        assertFalse(reset.isEnabled());
        // The saved pre-alarm of 75 is still shown after the reset.
        assertEquals("75", DeviceRun.text(screen, R.id.limiterPreAlarm_value));
    }
}
