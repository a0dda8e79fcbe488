package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.text;
import static fenvedex.de.gertesteuerung.DeviceRun.title;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemDataTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /** Opens SystemData and waits for its first poll. */
    private SystemData open() {
        SystemData screen = run.openFromMaintenance(R.id.system_data_btn, SystemData.class);
        run.waitForText(screen, R.id.hk_nummer_value, run.phone.device.name);
        return screen;
    }

    @Test
    public void showsTheDeviceThenSavesTheAddressAndANewNameAsksToReconnect() {
        Phone phone = run.phone;
        Z1RmbDevice device = phone.device;
        device.inputRegisters.put((int) '0', 0x9000); // run time 0x19000 = 102400 minutes
        device.inputRegisters.put((int) '1', 1);
        SystemData screen = open();
        // 102400 minutes is 71 days and 160 minutes, shown here without the Days:h:m label that
        // RemoteMaintenance uses.
        run.waitForText(screen, R.id.deviceRunTime, "71:2:40");
        // The title joins the device name and the screen name with a '>'.
        assertEquals("Z1 RMB 4711>SystemData", title(screen));
        assertEquals("1", text(screen, R.id.modbus_addresse_value));
        assertEquals("A4:C1:38:F0:E1:D2", text(screen, R.id.seriennummer_value));
        // The hardware revision is shown as a decimal number, so 0x0102 appears as 258.
        assertEquals(String.valueOf(0x0102), text(screen, R.id.hardware_revision_value));
        assertEquals("4.0.0", text(screen, R.id.software_revision_value));

        type(screen, new int[]{R.id.modbus_addresse_value}, "7");
        screen.findViewById(R.id.save_changes_btn).performClick();
        // The first write asks for the device PIN; later writes in the same test ask only for the
        // temporary PIN.
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(7, device.modbusAddress);

        type(screen, new int[]{R.id.hk_nummer_value}, "Heizkreis 2");
        screen.findViewById(R.id.save_changes_btn).performClick();
        run.enterTemporaryPin(); // the device PIN is remembered
        run.waitForToast("Please reconnect to apply the changed bluetooth name.");
        assertEquals("Heizkreis 2", device.name);
        // A new name needs a reconnect, so the screen drops the link and closes itself.
        phone.waitUntil("the link to drop and the screen to close", 5000, () -> !phone.linkUp() && screen.isFinishing());
    }

    @Test
    public void refusesAnAddressThatIsNoNumberAndSavesOneAbove127() {
        Z1RmbDevice device = run.phone.device;
        SystemData screen = open();
        View save = screen.findViewById(R.id.save_changes_btn);
        type(screen, new int[]{R.id.modbus_addresse_value}, "");
        save.performClick();
        // An empty field is refused before anything is sent, and the button stays usable for
        // another try.
        run.waitForToast("Modbus address must be a number from 0 to 255.");
        assertTrue(save.isEnabled());
        run.assertNothingSent();

        // 200 is above 127, the largest signed byte, and must still reach the device as 200.
        type(screen, new int[]{R.id.modbus_addresse_value}, "200");
        save.performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(200, device.modbusAddress);
    }

    @Test
    public void changesThePasswordOfSixCharacters() {
        Z1RmbDevice device = run.phone.device;
        SystemData screen = open();
        type(screen, new int[]{R.id.pin_value}, "24681");
        screen.findViewById(R.id.change_password_btn).performClick();
        run.waitForToast("Password must be 6 characters long!");
        // A five-character password is refused before any dialog opens, so not even a PIN prompt
        // appears.
        assertNull(ShadowDialog.getLatestDialog());

        type(screen, new int[]{R.id.pin_value}, "246810");
        screen.findViewById(R.id.change_password_btn).performClick();
        run.enterPins("123456");
        run.waitForToast("New password saved.");
        assertEquals("246810", device.pin);

        // The next save goes with the new PIN the app now holds, and the device takes it.
        type(screen, new int[]{R.id.modbus_addresse_value}, "3");
        screen.findViewById(R.id.save_changes_btn).performClick();
        run.enterTemporaryPin();
        run.waitForToast("Settings saved.");
        assertEquals(3, device.modbusAddress);
    }

    @Test
    public void rebootsAfterTheWarningAndDisconnects() {
        Phone phone = run.phone;
        SystemData screen = open();
        screen.findViewById(R.id.reboot_btn).performClick();
        run.confirmWarning();
        run.enterPins("123456");
        run.waitForToast("Device rebooted. Please reconnect.");
        // Exactly one reboot reached the device.
        assertEquals(1, phone.device.reboots);
        phone.waitUntil("the link to drop and the screen to close", 5000, () -> !phone.linkUp() && screen.isFinishing());
    }

    /** Holds a finger on the view for the given time, as the app's own clock measures it. */
    private void press(View view, long millis) {
        // down is on the Robolectric uptime clock that the MotionEvents need; from is on the wall
        // clock the app times the press with.
        long down = SystemClock.uptimeMillis(), from = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The deadline allows 10 s beyond the press itself for a slow run.
        run.phone.waitUntil("a press of " + millis + " ms", millis + 10000, () -> System.currentTimeMillis() - from > millis);
        // The up event keeps the same down time, so it ends the same gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void aPressPastSevenSecondsResetsTheDeviceToItsFactoryState() {
        Z1RmbDevice device = run.phone.device;
        // Name, PIN and controller target are set away from their factory values, so the reset can
        // be seen to restore them.
        device.name = "HK 7";
        device.pin = "654321";
        device.controllerTarget = 40;
        SystemData screen = open();
        View reset = screen.findViewById(R.id.factory_reset_btn);
        // A one-second press is too short, and no dialog opens.
        press(reset, 1000);
        assertNull(ShadowDialog.getLatestDialog());

        // 7100 ms is just past the seven seconds the reset needs.
        press(reset, 7100);
        run.confirmWarning();
        // The second dialog is answered with the serial number shown on the screen, written
        // without its colons.
        run.answer(run.nextDialog(), "A4C138F0E1D2");
        run.enterTemporaryPin();
        run.waitForToast("Factory reset successful.");
        // After the reset the PIN is 123456, the controller target is 25 and the name is Z1 RMB
        // 4711.
        assertEquals("123456", device.pin);
        assertEquals(25, device.controllerTarget);
        // The name field changes once the next poll reads the reset name.
        run.waitForText(screen, R.id.hk_nummer_value, "Z1 RMB 4711");
    }

    /** SystemData, AlarmMenu, RemoteMaintenance and Testing: a late error reply does not end the link. */
    @Test
    public void leavingWhileAnErrorIsOnTheWayKeepsTheLinkForTheScreenBelow() throws InterruptedException {
        Phone phone = run.phone;
        // After each leave the maintenance menu is on top, and the next screen is opened from it.
        open();
        run.leaveWhileAnErrorIsOnTheWay();
        Activity maintenance = phone.top();
        maintenance.findViewById(R.id.alarm_status_btn).performClick();
        // AlarmMenu's first poll shows an enrollment time of 10.
        run.waitForText(phone.follow(AlarmMenu.class), R.id.alarmEnrollmentTime, "10");
        run.leaveWhileAnErrorIsOnTheWay();
        maintenance.findViewById(R.id.remote_maintenance_btn).performClick();
        run.waitForText(phone.follow(RemoteMaintenance.class), R.id.standstillMonitoringTime, "1440");
        run.leaveWhileAnErrorIsOnTheWay();

        phone.back(); // to Connected, which opens Testing as TestingTest does
        Testing testing = phone.launch(new Intent(phone.top(), Testing.class), Testing.class);
        // The title ends with >Testing once the first poll has filled in the device name.
        phone.waitUntil("Testing's first poll", 3000, () -> title(testing).endsWith(">Testing"));
        run.leaveWhileAnErrorIsOnTheWay();
    }
}
