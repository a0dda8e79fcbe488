/*
 * Robolectric tests of the Maintenance screen reached from the connected screen. The tests check
 * its title and status icon, and that each button starts the matching screen. They also check that
 * a fault bit turns the icon and the alarm button to alarm and that a device without a limiter
 * disables the limiter button. A last check covers that the register readout reaches "Heater ON".
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /**
     * Each test opens Maintenance through the connected screen's button, which is the same path a
     * user takes.
     */
    private Maintenance open() {
        run.connect().findViewById(R.id.maintenance_btn).performClick();
        return run.phone.follow(Maintenance.class);
    }

    @Test
    public void showsTitleAndStatusAndOpensEachScreen() {
        Maintenance maintenance = open();
        run.phone.waitUntil("the title", 3000, () -> "Z1 RMB 4711>Maintenance".equals(title(maintenance)));
        run.waitForIcon(maintenance, R.drawable.circle_ok);
        assertTrue(maintenance.findViewById(R.id.limiter_btn).isEnabled());

        int[] buttons = {R.id.controller_btn, R.id.limiter_btn, R.id.export_selected_file_btn, R.id.alarm_status_btn,
                R.id.sensor_overview_btn, R.id.system_data_btn, R.id.import_export_btn, R.id.remote_maintenance_btn,
                R.id.soft_limiter_btn};
        Class<?>[] screens = {Controller.class, Limiter.class, HeatingCircuit.class, AlarmMenu.class,
                SensorOverview.class, SystemData.class, ImportExport.class, RemoteMaintenance.class, SoftLimiter.class};
        // Robolectric's getNextStartedActivity removes the intent it returns, so each loop pass
        // sees only the activity started by its own click.
        for (int i = 0; i < buttons.length; i++) {
            maintenance.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(maintenance).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void alarmsColourTheAlarmButtonAndNoLimiterDisablesItsButton() {
        Phone phone = run.phone;
        // One fault bit is enough for the alarm icon and the max-alarm colour on the alarm button.
        phone.device.faultBits = 1L << 1;
        // Clearing this status bit must disable the limiter button.
        phone.device.status &= ~Z1RmbDevice.STATUS_HAS_LIMITER;
        Maintenance maintenance = open();
        run.waitForIcon(maintenance, R.drawable.circle_alarm);
        View alarms = maintenance.findViewById(R.id.alarm_status_btn);
        assertEquals(ContextCompat.getColor(maintenance, R.color.maxalarm_color), ((ColorDrawable) alarms.getBackground()).getColor());
        assertFalse(maintenance.findViewById(R.id.limiter_btn).isEnabled());
    }

    @Test
    public void readsTheDeviceRegistersInTurn() {
        // Each of the five input registers 0xB5 to 0xB9 holds 4, and the readout must reach
        // "Heater ON" as the screen reads them in turn.
        for (int address = 0xB5; address <= 0xB9; address++) run.phone.device.inputRegisters.put(address, 1 << 2);
        Maintenance maintenance = open();
        run.waitForText(maintenance, R.id.modbusRead, "Heater ON");
    }
}
