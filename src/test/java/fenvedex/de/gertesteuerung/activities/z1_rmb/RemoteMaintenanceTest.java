package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ToggleButton;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteMaintenanceTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    private RemoteMaintenance open() {
        RemoteMaintenance screen = run.openFromMaintenance(R.id.remote_maintenance_btn, RemoteMaintenance.class);
        run.waitForText(screen, R.id.standstillMonitoringTime, "1440");
        return screen;
    }

    @Test
    public void showsTheStandstillAndAhcValuesAndTimesWithLowWordsFrom0x8000() {
        Z1RmbDevice device = run.phone.device;
        device.status |= Z1RmbDevice.STATUS_REMOTE_MAINTENANCE;
        Map<Integer, Integer> registers = device.inputRegisters;
        // Each time is a pair of registers, with the second holding the high word: 1 × 0x10000 +
        // 0x9000 = 0x19000, so a low word of 0x8000 or more must count as unsigned.
        registers.put((int) '0', 0x9000); // run time 0x19000 = 102400 minutes
        registers.put((int) '1', 1);
        registers.put((int) 'K', 0x8000); // last AHC at 0x18000, 4096 minutes before
        registers.put((int) 'L', 1);
        registers.put((int) 'M', 0x8FC4); // heater on at 0x18FC4, 60 minutes before
        registers.put((int) 'N', 1);
        RemoteMaintenance screen = open();
        // 102400 minutes is 71 days (102240) plus 160 minutes, which is 2 h 40 min.
        run.waitForText(screen, R.id.deviceRunTime, "Days:h:m 71:2:40");
        // These fields show the time that has passed since the event: 4096 minutes is 2 days
        // (2880), 20 h (1200) and 16 min, and 60 minutes is 0:1:0.
        run.waitForText(screen, R.id.lastTimeAHCsystemTime, "Days:h:m 2:20:16");
        run.waitForText(screen, R.id.lastHeaterONsystemTime, "Days:h:m 0:1:0");
        assertEquals("50", text(screen, R.id.standstillMinAlarm));
        assertTrue(((ToggleButton) screen.findViewById(R.id.toggBtn)).isChecked());
        assertEquals("83 A", text(screen, R.id.lastLoadCurrentAHC));
        assertEquals("11 mA", text(screen, R.id.lastDiffCurrentAHC));
    }

    @Test
    public void savesStandstillAndRemoteMaintenanceAndLeavesTheTestTime() {
        Z1RmbDevice device = run.phone.device;
        RemoteMaintenance screen = open();
        EditText time = screen.findViewById(R.id.standstillMonitoringTime);
        time.setText("");
        screen.findViewById(R.id.save_remote_changes).performClick();
        // The warning is confirmed before the fields are checked, so each rejection comes only
        // after the warning dialog.
        run.confirmWarning();
        run.waitForToast("standstill Monitoring Time and standstill Min Alarm must be numbers.");
        time.setText("299");
        screen.findViewById(R.id.save_remote_changes).performClick();
        run.confirmWarning();
        run.waitForToast("Standstill Monitoring Time must be greater than 299 or set to 0 to turn it off");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        time.setText("2880");
        ((EditText) screen.findViewById(R.id.standstillMinAlarm)).setText("60");
        // The status bit is not set in this test, so this click turns remote maintenance on.
        screen.findViewById(R.id.toggBtn).performClick();
        screen.findViewById(R.id.save_remote_changes).performClick();
        run.confirmWarning();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        assertEquals(2880, device.standstillMonitoringTime);
        assertEquals(60, device.standstillMinAlarm);
        // No field for the test time is changed, and the save leaves the device's 10 as it was.
        assertEquals(10, device.standstillTestTime);
        assertTrue((device.status & Z1RmbDevice.STATUS_REMOTE_MAINTENANCE) != 0);
    }
}
