/*
 * Tests ChooseFile, which reads a settings text file picked from the phone's downloads, shows its
 * values and sends them to the device. Each test first goes through ImportExport, which leaves the
 * export file, and then opens ChooseFile from that screen. Files are written to disk before the
 * picker returns them. The ImportExportTest helpers are used so that one space-separated value
 * list can be turned into file text with file(), and compared with the screen through fields() and
 * with the device through settings().
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.ImportExportTest.fields;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.ImportExportTest.file;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.ImportExportTest.read;
import static fenvedex.de.gertesteuerung.activities.z1_rmb.ImportExportTest.settings;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileTest {
    @Rule
    public final DeviceRun run = new DeviceRun();
    /**
     * This is the export file the tests pick back, either edited or as it is.
     */
    private final File exported = new File(Phone.downloads(), "Z1RMB4711_1.txt");

    /** Saves the device's settings to a file on ImportExport, then opens ChooseFile from there. */
    private ChooseFile open() {
        ImportExport settings = ImportExportTest.open(run);
        settings.findViewById(R.id.import_btn).performClick();
        settings.findViewById(R.id.export_selected_file_btn).performClick();
        return run.phone.follow(ChooseFile.class);
    }

    /** Picks the file in the phone's picker, after writing the text to it when one is given. */
    private void choose(ChooseFile screen, File file, String text) throws Exception {
        // With null text the file is left as it is on disk, whether that is the untouched export
        // or a name that does not exist.
        if (text != null) Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.choose_file_btn).performClick();
        // The button opens the picker, and phone.pick answers it with this file.
        run.phone.pick(screen, file);
    }

    /** Picks the exported file edited to these values; waits until the screen shows them in its order. */
    private void chooseEdited(ChooseFile screen, String values) throws Exception {
        choose(screen, exported, file(values));
        // The screen shows the values before the C marker in file order, then the four after it in
        // the order 22, 23, 20, 21. For the edited list below, v[20..23] are 86 79 6 301, so the
        // shown text ends with 201 31 6 301 86 79.
        String[] v = values.split(" ");
        String shown = values.substring(0, values.indexOf(" C ")) + " " + v[22] + " " + v[23] + " " + v[20] + " " + v[21];
        run.phone.waitUntil("the file's values", 10000, () -> shown.equals(fields(screen)));
    }

    @Test
    public void loadsAnEditedFileAndSendsIt() throws Exception {
        Z1RmbDevice device = run.phone.device;
        ChooseFile screen = open();
        String edited = "31 1 2 0 51 11 4 555 7 12 62 63 151 21 81 72 73 201 31 C 86 79 6 301";
        // 16 in place of 4 at this position is out of range, so sending is refused with a toast
        // and no PIN is asked for.
        chooseEdited(screen, edited.replace(" 11 4 ", " 11 16 "));
        // Clearing received means assertNothingSent sees only requests caused by this tap.
        device.received.clear();
        screen.findViewById(R.id.export_selected_file_btn).performClick();
        run.waitForToast("Review the out of range values then try again.");
        run.assertNothingSent();

        chooseEdited(screen, edited.replace(" 11 4 ", " 11 x "));
        screen.findViewById(R.id.export_selected_file_btn).performClick(); // no number: refused alike
        run.assertNothingSent();

        // The unedited list is in range; after both PINs, the device's settings must equal it
        // exactly.
        chooseEdited(screen, edited);
        screen.findViewById(R.id.export_selected_file_btn).performClick();
        run.enterPins("123456");
        run.phone.waitUntil("the file's settings on the device", 15000, () -> edited.equals(settings(device)));
    }

    @Test
    public void sendsAFileOnOldFirmware() throws Exception {
        Z1RmbDevice device = run.phone.device;
        device.firmware = new byte[]{2, 5, 0}; // before 3.5: no soft limiter, so its lines are not saved
        ChooseFile screen = open();
        // The untouched export is picked; with this firmware the soft limiter field is hidden.
        choose(screen, exported, null);
        run.phone.waitUntil("the soft limiter hidden", 10000,
                () -> screen.findViewById(R.id.softLimiter_targetValue).getVisibility() == View.GONE);
        // The device's hysteresis is set to 4 after the file was read; waiting for 3 shows that
        // the file's value was written.
        device.hysteresis = 4;
        screen.findViewById(R.id.export_selected_file_btn).performClick();
        run.enterPins("123456");
        run.phone.waitUntil("the file's settings on the device", 10000, () -> device.hysteresis == 3);
        // With the soft limiter lines left out, no MODBUS_WRITE request reaches the device.
        assertFalse(device.received.contains(RequestType.MODBUS_WRITE));
    }

    @Test
    public void refusesFilesThatAreNotSettingsFiles() throws Exception {
        ChooseFile screen = open();
        choose(screen, exported, null);
        // Accepting the untouched export first gives a known state in which sending is enabled,
        // before the bad files are tried.
        run.phone.waitUntil("sending allowed", 3000, () -> screen.findViewById(R.id.export_selected_file_btn).isEnabled());

        // A .pdf name is refused even though its content is settings text.
        choose(screen, new File(Phone.downloads(), "Z1RMB4711_1.pdf"), "setPointController:25\r\n");
        run.waitForToast("Select a .txt file!");

        // notes.txt, holding two setting lines, is refused as not a config file, and the send
        // button is turned off.
        choose(screen, new File(Phone.downloads(), "notes.txt"), "setPointController:25\r\nhysteresis:3\r\n");
        run.waitForToast("Select a Config file!");
        assertFalse(screen.findViewById(R.id.export_selected_file_btn).isEnabled());

        // With read permission denied, picking the valid export leaves sending off. Granting the
        // permission again restores reading for the picks that follow.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choose(screen, exported, null); // not read until the user allows it
        assertFalse(screen.findViewById(R.id.export_selected_file_btn).isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        choose(screen, exported, read(exported) + "\r\n"); // a blank line after the last setting
        run.phone.waitUntil("sending allowed", 3000, () -> screen.findViewById(R.id.export_selected_file_btn).isEnabled());

        // A name with no file behind it gives the invalid file toast.
        choose(screen, new File(Phone.downloads(), "gone.txt"), null);
        run.waitForToast("Invalid file selected!");
    }
}
