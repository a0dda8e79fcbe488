/*
 * Tests the Connected screen after a full scan and connect. It covers the values shown from the
 * device, the status icon for ok, warning and alarm, the poll rate and the two navigation buttons.
 * It also checks how the screen handles a link dropped on the phone's side, a link closed by the
 * device, and leaving while an error reply is on its way.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.text;
import static fenvedex.de.gertesteuerung.DeviceRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectedTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void pollsAboutEverySecondAndShowsTheDevice() {
        Phone phone = run.phone;
        Connected connected = run.connect();
        // Once the serial number appears the device's data is on screen, so the name and title can
        // be checked straight away.
        run.waitForText(connected, R.id.seriennummer_value, "A4:C1:38:F0:E1:D2");
        assertEquals("Z1 RMB 4711", text(connected, R.id.bluetooth));
        assertEquals("Z1 RMB 4711>Connected", title(connected));
        run.waitForIcon(connected, R.drawable.circle_ok);

        // Setting error turns the icon to warning. Adding a fault bit while error is still set
        // turns it to alarm, so alarm outranks warning.
        phone.device.error = true;
        run.waitForIcon(connected, R.drawable.circle_warning);
        phone.device.faultBits = 1L << 3;
        run.waitForIcon(connected, R.drawable.circle_alarm);

        phone.device.received.clear();
        // At about one poll a second, 3 s allows between 2 and 4 ALL_DATA requests, leaving room
        // for timing.
        run.pass(3000);
        long polls = phone.device.received.stream().filter(r -> r == RequestType.ALL_DATA).count();
        assertTrue("polls in 3 s: " + polls, polls >= 2 && polls <= 4);

        connected.findViewById(R.id.dau_btn).performClick();
        assertEquals(Overview.class.getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
        connected.findViewById(R.id.maintenance_btn).performClick();
        assertEquals(Maintenance.class.getName(), shadowOf(connected).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLostLinkShowsTheConnectionErrorAndClosesTheScreen() throws Exception {
        Phone phone = run.phone;
        Connected connected = run.connect();
        run.waitForText(connected, R.id.bluetooth, "Z1 RMB 4711");
        // Dropping the link from the phone's side gives the connection error toast, and the screen
        // then finishes on its own.
        phone.dropLink();
        run.waitForToast("The Bluetooth connection encountered an error. Please reconnect and try again.");
        phone.waitUntil("the screen to close", 3000, connected::isFinishing);
    }

    @Test
    public void theDeviceClosingTheLinkShowsTheConnectionError() throws Exception {
        Connected connected = run.connect();
        run.waitForText(connected, R.id.bluetooth, "Z1 RMB 4711");
        // A close from the device's side gives the same toast.
        run.phone.deviceClosesLink();
        run.waitForToast("The Bluetooth connection encountered an error. Please reconnect and try again.");
    }

    @Test
    public void leavingWhileAnErrorIsOnTheWayEndsNoThread() throws Exception {
        // The helper runs twice: first it leaves Maintenance, then the screen that was under it.
        run.openMaintenance();
        run.leaveWhileAnErrorIsOnTheWay();
        run.leaveWhileAnErrorIsOnTheWay();
    }
}
