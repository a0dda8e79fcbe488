/*
 * Drives the Connect screen under Robolectric, with the DeviceRun rule supplying a fresh Phone
 * whose device shows up in a scan. Most tests launch Connect, scan, select the one listed row and
 * tap connect, then wait on the phone for the next started activity or for requests the device
 * received. Fields on phone.device, such as name and deviceType, are set before launch to steer
 * how Connect reacts. Further tests cover going back from Connected and reconnecting, and the two
 * ways Connect quits: a denied location permission and a phone without Bluetooth.
 */
package fenvedex.de.gertesteuerung.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.activities.z1_rmb.Connected;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * The rule's before() creates run.phone for each test and after() closes it, so no test
     * inherits another's phone, device fields or received requests.
     */
    @Rule
    public final DeviceRun run = new DeviceRun();

    @Test
    public void scanSelectAndConnectOpensConnected() {
        Phone phone = run.phone;
        Connect connect = phone.launch(new Intent(), Connect.class);
        Button scan = connect.findViewById(R.id.scan_btn);
        Button stop = connect.findViewById(R.id.stop_scanning_btn);
        Button connectButton = connect.findViewById(R.id.connect_btn);
        RecyclerView list = connect.findViewById(R.id.device_list);
        // The connect button stays disabled until a device row has been selected.
        assertFalse(connectButton.isEnabled());

        scan.performClick();
        // While a scan runs, the scan button is gone and the stop button is shown; stopping swaps
        // them back.
        assertEquals(View.GONE, scan.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        // The row can appear after the click returns, so the test polls for up to 3 s until
        // exactly one row is listed.
        phone.waitUntil("the device in the list", 3000, () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals(phone.device.name, ((TextView) row.findViewById(R.id.name_str)).getText().toString());
        assertEquals(Phone.DEVICE_MAC, ((TextView) row.findViewById(R.id.mac_str)).getText().toString());

        stop.performClick();
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());

        // The row view was taken before the scan stopped, so this click also shows that stopping
        // leaves the listed device selectable.
        row.performClick();
        // The background is read from list.getChildAt(0) on each poll rather than from row, and it
        // is compared with selected_device_background only once it is a ColorDrawable.
        phone.waitUntil("the highlight", 1000, () -> list.getChildAt(0).getBackground() instanceof ColorDrawable);
        assertEquals(ContextCompat.getColor(connect, R.color.selected_device_background),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertTrue(connectButton.isEnabled());

        connectButton.performClick();
        // While connecting, the button label becomes the connecting string; once Connected has
        // opened it reads connect again.
        assertEquals(connect.getString(R.string.connecting), connectButton.getText().toString());
        phone.waitUntil("Connected", 8000, () -> shadowOf(connect).peekNextStartedActivity() != null);
        // By the time Connected is started, the device has received a TYPE_AND_VERSION request.
        assertTrue(phone.device.received.contains(RequestType.TYPE_AND_VERSION));
        phone.follow(Connected.class);
        assertEquals(connect.getString(R.string.connect), connectButton.getText().toString());
    }

    @Test
    public void aDeviceWithoutNameIsListedAsUnnamed() {
        Phone phone = run.phone;
        // With an empty device name, the row shows the unnamed_device string rather than a blank.
        phone.device.name = "";
        Connect connect = phone.launch(new Intent(), Connect.class);
        connect.findViewById(R.id.scan_btn).performClick();
        RecyclerView list = connect.findViewById(R.id.device_list);
        phone.waitUntil("the device in the list", 3000, () -> list.getChildCount() == 1);
        assertEquals(connect.getString(R.string.unnamed_device),
                ((TextView) list.getChildAt(0).findViewById(R.id.name_str)).getText().toString());
    }

    @Test
    public void anUnknownDeviceTypeStaysOnConnect() {
        Phone phone = run.phone;
        // The test name treats this type value as one the app does not handle. The wait below ends
        // once the type request has arrived and the button label is back to connect.
        phone.device.deviceType = 0x17;
        Connect connect = phone.launch(new Intent(), Connect.class);
        connect.findViewById(R.id.scan_btn).performClick();
        RecyclerView list = connect.findViewById(R.id.device_list);
        phone.waitUntil("the device in the list", 3000, () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Button connectButton = connect.findViewById(R.id.connect_btn);
        connectButton.performClick();
        phone.waitUntil("the type reply", 8000, () -> phone.device.received.contains(RequestType.TYPE_AND_VERSION)
                && connect.getString(R.string.connect).equals(connectButton.getText().toString()));
        // One more second shows that no activity starts late and that Connect is still the top
        // screen.
        run.pass(1000);
        assertNull(shadowOf(connect).peekNextStartedActivity());
        assertEquals(connect, phone.top());
    }

    @Test
    public void comingBackToConnectDropsTheLinkAndConnectingAgainWorks() {
        Phone phone = run.phone;
        Connected connected = run.connect();
        // The bluetooth field is filled from the device, so non-empty text shows that data crossed
        // the link before the screen is left.
        phone.waitUntil("a poll", 5000, () -> !DeviceRun.text(connected, R.id.bluetooth).isEmpty());
        // Going back from Connected to Connect must drop the link, so phone.linkUp() has to turn
        // false within 5 s.
        Connect connect = (Connect) phone.back();
        phone.waitUntil("the disconnect", 5000, () -> !phone.linkUp());
        run.pass(1000); // as a user taps Connect again

        phone.device.received.clear();
        // No new scan or selection happens here, so the earlier selection is enough for connect to
        // reach Connected again.
        connect.findViewById(R.id.connect_btn).performClick();
        phone.waitUntil("Connected again", 8000, () -> shadowOf(connect).peekNextStartedActivity() != null);
        Connected again = phone.follow(Connected.class);
        phone.waitUntil("a poll", 5000, () -> !DeviceRun.text(again, R.id.bluetooth).isEmpty());
    }

    @Test
    public void refusingTheLocationPermissionQuits() {
        Phone phone = run.phone;
        // Denying coarse location before launch makes Connect ask for it. The test then feeds the
        // denial back itself through onRequestPermissionsResult, using the same request code and
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Connect connect = phone.launch(new Intent(), Connect.class);
        PermissionsRequest asked = shadowOf(connect).getLastRequestedPermission();
        connect.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        run.waitForToast("Bluetooth permissions not granted, quitting.");
        assertTrue(connect.isFinishing());
    }

    @Test
    public void aPhoneWithoutBluetoothQuitsConnect() {
        Phone phone = run.phone;
        // With Bluetooth marked unsupported, Connect shows its quitting toast and is fully
        // destroyed, which is stronger than the isFinishing check in the permission test.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Connect connect = phone.launch(new Intent(), Connect.class);
        run.waitForToast("Bluetooth not enabled, quitting.");
        assertTrue(connect.isDestroyed());
    }
}
