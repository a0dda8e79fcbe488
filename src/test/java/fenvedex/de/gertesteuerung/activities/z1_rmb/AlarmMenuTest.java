/*
 * Tests AlarmMenu, reached through Connect and Maintenance by the DeviceRun rule, against the
 * device's fault bits, alarm settings and saving. Active faults are read from the messages
 * ListView's adapter, and the history from the first rows of two RecyclerViews. Saving goes
 * through the device PIN and temporary PIN dialogs. The last test holds the device's lock so that
 * no reply reaches the app before a save is tapped, and checks that such a save sends nothing, on
 * AlarmMenu and on RemoteMaintenance.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmMenuTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    /**
     * Returns each adapter item's toString in adapter order; an empty adapter gives an empty list.
     */
    private static List<String> shown(ListView messages) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = messages.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) texts.add(adapter.getItem(i).toString());
        return texts;
    }

    /** The first row of a history list, as "title / subtitle". */
    private static String firstRow(AlarmMenu screen, int list) {
        View row = ((RecyclerView) screen.findViewById(list)).getChildAt(0);
        // A list with no rows yet yields null, so the wait keeps polling instead of throwing.
        if (row == null) return null;
        return ((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.sub_title)).getText();
    }

    @Test
    public void listsTheActiveFaultsAndTheHistory() {
        Phone phone = run.phone;
        // Bits 1 and 6 are set; the wait expects them as Limiter Tripped and then Max Alarm Sensor
        // 1. In the history check that follows, 400 minutes reads as 0:6:40: 0 days, 6 hours, 40
        // minutes.
        phone.device.faultBits = 1L << 1 | 1L << 6;
        AlarmMenu screen = run.openFromMaintenance(R.id.alarm_status_btn, AlarmMenu.class);
        ListView messages = screen.findViewById(R.id.messages);
        phone.waitUntil("the active faults", 5000,
                () -> shown(messages).equals(Arrays.asList("Limiter Tripped", "Max Alarm Sensor 1")));
        // The history's first entry: a tripped limiter 400 minutes before the run time of 1500.
        phone.waitUntil("the history", 15000, () -> "Limiter Tripped / Days:h:m 0:6:40".equals(firstRow(screen, R.id.recyclerView))
                && "Has Limiter / ".equals(firstRow(screen, R.id.recyclerView2)));

        // The cleared bits are picked up by a later poll, after which the list holds the single No
        // active alarms entry.
        phone.device.faultBits = 0;
        phone.waitUntil("no active alarms", 5000, () -> shown(messages).equals(Arrays.asList("No active alarms")));
    }

    @Test
    public void savesAnAlarmDelayOfZeroToThirtySeconds() {
        Z1RmbDevice device = run.phone.device;
        AlarmMenu screen = run.openFromMaintenance(R.id.alarm_status_btn, AlarmMenu.class);
        // Waiting for the device's current delay of 10 ensures the field was filled from a reply
        // before it is edited.
        run.waitForText(screen, R.id.alarmEnrollmentTime, "10");
        EditText delay = screen.findViewById(R.id.alarmEnrollmentTime);
        // An empty field is refused with the lower-bound toast and 31 with the upper-bound toast.
        // Neither one opens a PIN dialog.
        delay.setText("");
        screen.findViewById(R.id.save_btn).performClick();
        run.waitForToast("Alarm Delay Time out of range. It must be greater than: 0");
        delay.setText("31");
        screen.findViewById(R.id.save_btn).performClick();
        run.waitForToast("Alarm Delay Time out of range. It must be less than: 30");
        assertNull(ShadowDialog.getLatestDialog());

        // 30 is the top of the allowed range and is accepted.
        delay.setText("30");
        screen.findViewById(R.id.save_btn).performClick();
        run.enterPins("123456");
        run.waitForToast("Settings saved.");
        // Only the alarm delay changes; the standstill test time keeps its 10.
        assertEquals(30, device.alarmEnrollmentTime);
        assertEquals(10, device.standstillTestTime);
    }

    /** AlarmMenu and RemoteMaintenance send back the settings of the device's last reply. */
    @Test
    public void aSaveTappedBeforeTheFirstReplyIsIgnored() {
        // RemoteMaintenance is opened first, so that both screens are later reached from the same
        // Maintenance activity.
        Phone phone = run.phone;
        run.openFromMaintenance(R.id.remote_maintenance_btn, RemoteMaintenance.class);
        Activity maintenance = phone.back();
        synchronized (phone.device) { // the device answers nothing until the tap is done
            maintenance.findViewById(R.id.alarm_status_btn).performClick();
            // 20 is within range, so the only thing that can stop this save is the missing reply.
            AlarmMenu screen = phone.follow(AlarmMenu.class);
            ((EditText) screen.findViewById(R.id.alarmEnrollmentTime)).setText("20");
            screen.findViewById(R.id.save_btn).performClick();
        }
        // Even after the lock is released and the device can answer, a second later no PIN dialog
        // has opened and no TEMPORARY_PIN request has arrived.
        run.assertNothingSent();

        phone.back();
        // The same check for RemoteMaintenance's save button, again tapped while the device's lock
        // is held.
        synchronized (phone.device) {
            maintenance.findViewById(R.id.remote_maintenance_btn).performClick();
            phone.follow(RemoteMaintenance.class).findViewById(R.id.save_remote_changes).performClick();
        }
        run.assertNothingSent();
    }
}
