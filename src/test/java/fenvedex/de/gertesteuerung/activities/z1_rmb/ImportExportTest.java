/*
 * Robolectric tests of the ImportExport screen, which shows 23 of the device's settings and saves
 * them all at once. Its helpers turn a device's settings into the 24-value, space-separated form
 * of a settings file (file order and units), build a file text from such values, and read the
 * screen's fields through their shared parent. The tests cover several cases: refused saves; the
 * requests a good save sends; saves ignored before the first reply is shown; old firmware without
 * a soft limiter; typed values kept while replies arrive; and numbered files written to Download.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.DeviceRun.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /** The keys of a settings file, one line each, in the order the app writes and reads them. */
    static final String[] KEYS = {"setPointController", "SingleOrBothSenors", "ControlControlledBySensor",
            "AHC_cycle_time_value", "AHC_min_Load_Current_Value", "alarmDelayTime", "hysteresis", "minAlarm_SENSOR_1",
            "minAlarm_SENSOR_2", "minAlarm_LOAD_CURRENT", "preAlarm_SENSOR_1min", "preAlarm_SENSOR_2min",
            "preAlarm_LOAD_CURRENTmax", "preAlarm_DIFFERENTIAL_CURRENT", "preAlarm_LIMITER_SENSOR", "maxAlarm_SENSOR_1",
            "maxAlarm_SENSOR_2", "maxAlarm_LOAD_CURRENT", "maxAlarm_DIFFERENTIAL_CURRENT", "temperature_Unit",
            "setPointSoftLimiter", "softLimiterPreAlarmValue", "softLimiterHysteresis", "softLimiterDelayTime"};
    /** The device's settings opened by open(), in the file's order and units. */
    static final String DEVICE = "25 2 0 1440 50 10 3 5 6 10 60 61 150 20 80 70 71 200 30 C 85 80 5 300";

    @Rule
    public final DeviceRun run = new DeviceRun();

    /** The settings file with these values, one per key. */
    static String file(String values) {
        // values must hold at least as many space-separated values as KEYS has keys, or indexing v
        // throws.
        String[] v = values.split(" ");
        StringBuilder lines = new StringBuilder();
        // Each line is "key:value" ended by CR LF, so the first line of DEVICE is
        // "setPointController:25".
        for (int i = 0; i < KEYS.length; i++) lines.append(KEYS[i]).append(':').append(v[i]).append("\r\n");
        return lines.toString();
    }

    /** The device's settings in the file's order and units. */
    static String settings(Z1RmbDevice d) {
        // Load currents are taken as stored, in tenths, and the temperature unit is written as C
        // for 0 and F for anything else.
        return Arrays.stream(new Object[]{d.controllerTarget, d.sensorCount, d.controllerMode, d.standstillMonitoringTime,
                d.standstillMinAlarm, d.alarmEnrollmentTime, d.hysteresis, d.minAlarmSensor1, d.minAlarmSensor2,
                d.minAlarmLoadCurrent, d.preAlarmSensor1, d.preAlarmSensor2, d.preAlarmLoadCurrent,
                d.preAlarmDifferentialCurrent, d.preAlarmLimiter, d.maxAlarmSensor1, d.maxAlarmSensor2,
                d.maxAlarmLoadCurrent, d.maxAlarmDifferentialCurrent, d.temperatureUnit == 0 ? "C" : "F",
                d.holdingRegisters.get(100), d.holdingRegisters.get(102), d.holdingRegisters.get(101),
                d.holdingRegisters.get(103)}).map(String::valueOf).collect(Collectors.joining(" "));
    }

    /** The screen's i-th setting field, in the layout's order. */
    private static TextView field(Activity screen, int i) {
        // Every field sits under the controller target field's parent; the first 23 children are
        // cast to TextView, so they must all be text views.
        return (TextView) ((ViewGroup) screen.findViewById(R.id.controller_target_value).getParent()).getChildAt(i);
    }

    /** The texts of the screen's 23 setting fields. */
    static String fields(Activity screen) {
        StringBuilder texts = new StringBuilder();
        // The fields are joined with single spaces and no leading space, so the result compares
        // directly to strings like the one in open().
        for (int i = 0; i < 23; i++) texts.append(i == 0 ? "" : " ").append(field(screen, i).getText());
        return texts.toString();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Opens ImportExport on a device whose sensor 2 limits differ from sensor 1's; waits until it shows them. */
    static ImportExport open(DeviceRun run) {
        // These sensor 2 limits differ from sensor 1's (5, 60, 70), so a swapped field would show
        // up.
        run.phone.device.minAlarmSensor2 = 6;
        run.phone.device.preAlarmSensor2 = 61;
        run.phone.device.maxAlarmSensor2 = 71;
        ImportExport screen = run.openFromMaintenance(R.id.import_export_btn, ImportExport.class);
        // The screen differs from DEVICE in three ways. It has no unit field. Load currents are
        // shown in amps (10 → 1.0, 150 → 15.0, 200 → 20.0). The soft limiter shows hysteresis and
        // delay before set point and pre-alarm ("5 300 85 80" against "85 80 5 300").
        run.phone.waitUntil("the device's settings", 10000, () ->
                fields(screen).equals("25 2 0 1440 50 10 3 5 6 1.0 60 61 15.0 20 80 70 71 20.0 30 5 300 85 80"));
        return screen;
    }

    private void type(Activity screen, String values) {
        String[] v = values.split(" ");
        // Fills only as many leading fields as values are given; the rest keep their texts.
        for (int i = 0; i < v.length; i++) field(screen, i).setText(v[i]);
    }

    @Test
    public void showsTheDeviceAndSavesTheFieldsToIt() {
        Z1RmbDevice device = run.phone.device;
        ImportExport screen = open(run);
        assertEquals("Z1 RMB 4711>Device Settings", title(screen));

        // Clears the request log so the check at the end sees only what this test's saves send.
        device.received.clear();
        // 120 in the fourth field is refused; the next attempt sets it to 0, which is saved.
        type(screen, "31 1 2 120 51 11 4 555 7 1.2 62 63 15.1 21 81 72 73 20.1 31 6 301 86 79");
        screen.findViewById(R.id.save_all_btn).performClick();
        run.waitForToast("Review the out of range values then try again.");
        run.assertNothingSent();

        // This overwrites only the first four fields, so the other typed values carry through to
        // the save.
        type(screen, "31 1 2 0");
        field(screen, 21).setText(""); // an emptied field is refused like an out-of-range one
        screen.findViewById(R.id.save_all_btn).performClick();
        run.assertNothingSent();
        field(screen, 21).setText("86");
        screen.findViewById(R.id.save_all_btn).performClick();
        run.enterPins("123456");
        // This is the typed screen values in file order: amps become tenths (1.2 → 12, 15.1 → 151,
        // 20.1 → 201), the unit stays C, and the soft limiter's four values are reordered.
        String saved = "31 1 2 0 51 11 4 555 7 12 62 63 151 21 81 72 73 201 31 C 86 79 6 301";
        run.waitForToast("Settings saved."); // told only once the device has all of them
        assertEquals(saved, settings(device));
        // This setting has no field on the screen; the device must still hold 10 after the save.
        assertEquals(10, device.standstillTestTime);
        // Once polling reads are filtered out, the save must send exactly a PIN request, one
        // register write and the save-all request, in that order.
        assertEquals(Arrays.asList(RequestType.TEMPORARY_PIN, RequestType.MODBUS_WRITE, RequestType.SAVE_ALL_DATA),
                device.received.stream().filter(r -> r != RequestType.MODBUS_READ && r != RequestType.ALL_DATA)
                        .collect(Collectors.toList()));
    }

    @Test
    public void ignoresSavesBeforeTheFirstFullReplyIsShown() throws InterruptedException {
        ImportExport screen = run.openFromMaintenance(R.id.import_export_btn, ImportExport.class);
        // The first reply is sent while the screen has not yet shown it, so the import tap below
        // comes before any reply is shown.
        Thread.sleep(1000); // the first reply arrives, and the main thread has not shown it yet
        screen.findViewById(R.id.import_btn).performClick();
        Activity maintenance = run.phone.back();
        synchronized (run.phone.device) { // the device answers nothing until the taps are done
            maintenance.findViewById(R.id.import_export_btn).performClick();
            screen = run.phone.follow(ImportExport.class);
            type(screen, "25 2 0 1440 50 10 3 5 6 1.0 60 61 15.0 20 80 70 71 20.0 30 5 300 85 80");
            screen.findViewById(R.id.save_all_btn).performClick();
        }
        // Neither the first screen's import tap nor the second screen's save, both made before a
        // reply was shown, sent anything or wrote a file.
        run.assertNothingSent();
        assertEquals(0, Phone.downloads().list().length);
    }

    @Test
    public void savesOnOldFirmwareWithTheMinimumAlarmOffInFahrenheit() {
        Z1RmbDevice device = run.phone.device;
        // The soft limiter fields must be hidden before typing, so only the first seven fields are
        // typed.
        device.firmware = new byte[]{2, 5, 0}; // before 3.5: no soft limiter
        device.temperatureUnit = 1;
        device.minAlarmSensor1 = 1000; // off, as firmware before 3.4.2 has it in °F
        ImportExport screen = run.openFromMaintenance(R.id.import_export_btn, ImportExport.class);
        run.phone.waitUntil("the soft limiter hidden", 10000,
                () -> screen.findViewById(R.id.softLimiter_targetValue).getVisibility() == View.GONE);
        type(screen, "25 2 0 1440 50 10 4");
        screen.findViewById(R.id.save_all_btn).performClick();
        run.enterPins("123456");
        run.phone.waitUntil("the settings saved", 10000, () -> device.hysteresis == 4);
        // The minimum alarm value of 1000 is sent back unchanged, and no register write is made
        // for the soft limiter.
        assertEquals(1000, device.minAlarmSensor1);
        assertFalse(device.received.contains(RequestType.MODBUS_WRITE));
    }

    @Test
    public void keepsTheLinkWhenTheScreensAreLeftWhileAnErrorIsOnTheWay() throws Exception {
        ImportExport screen = open(run);
        screen.findViewById(R.id.export_selected_file_btn).performClick();
        ChooseFile chooser = run.phone.follow(ChooseFile.class);
        run.phone.waitUntil("ChooseFile's first poll", 5000, () -> title(chooser).endsWith(">Choose file"));
        run.leaveWhileAnErrorIsOnTheWay();
        // Called once for each screen opened here, ChooseFile and then ImportExport.
        run.leaveWhileAnErrorIsOnTheWay();
    }

    @Test
    public void keepsTypedSoftLimiterValuesWhileTheMainThreadLags() throws Exception {
        ImportExport screen = open(run);
        // Only the last four, soft limiter, fields differ from what open() waited for.
        String typed = "25 2 0 1440 50 10 3 5 6 1.0 60 61 15.0 20 80 70 71 20.0 30 9 510 97 93"; // new soft limiter values
        type(screen, typed);
        // The main thread is held while the device answers polls, until a register read is out.
        Thread.sleep(1500);
        // Polls every 5 ms until the most recent request is a register read.
        while (run.phone.device.received.get(run.phone.device.received.size() - 1) != RequestType.MODBUS_READ) {
            Thread.sleep(5);
        }
        run.pass(1000);
        // After a second, the register read's reply must not have overwritten the typed soft
        // limiter values.
        assertEquals(typed, fields(screen));
    }

    @Test
    public void savesToNumberedFilesInDownload() throws Exception {
        ImportExport screen = open(run);
        screen.findViewById(R.id.import_btn).performClick();
        // Each tap writes a new file; the second tap gets the next number rather than overwriting
        // the first file.
        screen.findViewById(R.id.import_btn).performClick();
        assertEquals(file(DEVICE), read(new File(Phone.downloads(), "Z1RMB4711_1.txt")));
        assertEquals(file(DEVICE), read(new File(Phone.downloads(), "Z1RMB4711_2.txt")));
        assertEquals(2, Phone.downloads().list().length);
    }
}
