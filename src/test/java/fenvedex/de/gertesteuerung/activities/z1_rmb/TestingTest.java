package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.text;
import static fenvedex.de.gertesteuerung.DeviceRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestingTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void showsTheLiveValuesAndResetsTheLimiter() {
        Z1RmbDevice device = run.phone.device;
        device.limiterTriggered = device.limiterResettable = true;
        Connected connected = run.connect();
        Testing screen = run.phone.launch(new Intent(connected, Testing.class), Testing.class);
        // The resettable field reads Yes only after the first poll, so the other fields have been
        // filled by then.
        run.waitForText(screen, R.id.limiter_resettable2, "Yes");
        assertEquals("Z1 RMB 4711>Testing", title(screen));
        assertEquals("Yes", text(screen, R.id.limiter_hasTriggered2));
        assertEquals("90°C", text(screen, R.id.limiter_targetValue2));
        assertEquals("30°C", text(screen, R.id.limiter_actualValue2));
        // Controller temperatures have a space before °C and limiter temperatures do not, and each
        // check matches its format exactly.
        assertEquals("22 °C", text(screen, R.id.controller_1_actual2));
        assertEquals("24 °C", text(screen, R.id.controller_2_actual2));
        assertEquals("8.5", text(screen, R.id.load_current_value2));
        assertEquals("12", text(screen, R.id.differential_current_value2));
        assertEquals("230", text(screen, R.id.heater_voltage_value2));

        View reset = screen.findViewById(R.id.reset_btn2);
        assertTrue(reset.isEnabled());
        device.limiterResettable = false; // the device withdraws the reset as the user taps
        reset.performClick();
        run.enterPins("123456");
        // The button was still enabled, but the device refused the reset and the limiter stays
        // triggered.
        run.waitForToast("The device did not reset the limiter.");
        assertTrue(device.limiterTriggered);

        device.limiterResettable = true;
        // A poll must see the flag again before the tap.
        run.waitForText(screen, R.id.limiter_resettable2, "Yes");
        reset.performClick();
        run.enterTemporaryPin();
        run.waitForToast("Limiter reset.");
        assertFalse(device.limiterTriggered);
        // Once the device has reset the limiter, the next poll shows No.
        run.waitForText(screen, R.id.limiter_hasTriggered2, "No");
    }
}
