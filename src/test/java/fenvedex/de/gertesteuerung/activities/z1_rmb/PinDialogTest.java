/*
 * Robolectric tests of the PIN dialogs that guard a save, reached by saving 'only sensor 1' on
 * SensorOverview. They check three cases. A short PIN typed by the user matches the device's
 * space-padded one, and only the start of the shown temporary PIN is typed. A wrong PIN brings the
 * device's error toast and leaves the mode unchanged. Cancelling the first dialog sends neither a
 * temporary-PIN request nor the save.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.RadioButton;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN dialogs of BCSAppCompatActivity.requestPins, through SensorOverview's save. */
@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /** Picks 'only sensor 1' and taps save, once the screen shows the device's mode. */
    private void saveOnlySensorOne() {
        SensorOverview screen = run.openFromMaintenance(R.id.sensor_overview_btn, SensorOverview.class);
        // Waits until the device's current mode, average, is shown, so that picking a mode is not
        // overwritten by a later reply.
        run.phone.waitUntil("the mode", 3000, () -> ((RadioButton) screen.findViewById(R.id.sensor_mode_average)).isChecked());
        ((RadioButton) screen.findViewById(R.id.sensor_mode_only_one)).setChecked(true);
        screen.findViewById(R.id.save_controller_changes).performClick();
    }

    @Test
    public void shortPinsArePaddedAndTheSaveGoesThrough() {
        Phone phone = run.phone;
        // The stored PIN is 1234 followed by two spaces, six characters in all, while the user
        // types only 1234.
        phone.device.pin = "1234  ";
        int seed = 0;
        while (new Random(seed).nextInt(0x1000) % 16 != 0) seed++;
        phone.device.random.setSeed(seed); // the temporary PIN shown next ends with 0
        saveOnlySensorOne();

        phone.device.received.clear();
        run.answer(run.nextDialog(), "1234");
        AlertDialog temporary = run.nextDialog();
        // The temporary-PIN request is sent only after the first dialog is answered and comes
        // before anything else.
        assertEquals(RequestType.TEMPORARY_PIN, phone.device.received.get(0));
        String shown = phone.device.displayedPin();
        // Only the first two characters of the displayed temporary PIN are typed.
        run.answer(temporary, shown.substring(0, 2));
        run.waitForToast("Settings saved.");
        // Mode 1 is what 'only sensor 1' saves; the other tests expect the mode to stay 0.
        assertEquals(1, phone.device.controllerMode);
    }

    @Test
    public void aWrongPinShowsTheDevicesError() {
        saveOnlySensorOne();
        // A PIN other than the device's is sent along with the right temporary PIN, and the device
        // refuses the save.
        run.answer(run.nextDialog(), "654321");
        run.enterTemporaryPin();
        run.waitForToast("Error: Wrong pin(s)");
        assertEquals(0, run.phone.device.controllerMode);
    }

    @Test
    public void cancelSendsNothing() {
        Phone phone = run.phone;
        saveOnlySensorOne();
        AlertDialog pin = run.nextDialog();
        phone.device.received.clear();
        pin.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives any request a second to arrive before checking that neither PIN nor save was sent.
        run.pass(1000);
        assertFalse(phone.device.received.contains(RequestType.TEMPORARY_PIN));
        assertTrue(phone.device.received.stream().noneMatch(r -> r == RequestType.SAVE_SENSOR_DATA));
        assertEquals(0, phone.device.controllerMode);
    }
}
