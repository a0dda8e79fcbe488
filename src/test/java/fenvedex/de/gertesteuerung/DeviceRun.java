package fenvedex.de.gertesteuerung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.activities.Connect;
import fenvedex.de.gertesteuerung.activities.z1_rmb.Connected;
import fenvedex.de.gertesteuerung.activities.z1_rmb.Maintenance;
import fenvedex.de.gertesteuerung.bluetooth.requests.RequestType;
import fenvedex.de.gertesteuerung.stubs.Phone;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A run against the Z1 RMB stand-in, through the app's own screens, as a user goes; as a rule it
 * makes the phone before each test and ends the app's process after it.
 */
public class DeviceRun extends ExternalResource {
    public Phone phone;
    private Dialog answered;

    @Override
    protected void before() {
        phone = new Phone();
    }

    @Override
    protected void after() {
        phone.close();
    }

    /** Scans, picks the stand-in and connects through Connect; returns the opened Connected. */
    public Connected connect() {
        Connect connect = phone.launch(new Intent(), Connect.class);
        connect.findViewById(R.id.scan_btn).performClick();
        RecyclerView list = connect.findViewById(R.id.device_list);
        phone.waitUntil("the device in the list", 3000, () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        connect.findViewById(R.id.connect_btn).performClick();
        // Connect starts Connected only after the device's reply, so this waits for the started
        // intent rather than a fixed time.
        phone.waitUntil("Connected", 8000, () -> shadowOf(connect).peekNextStartedActivity() != null);
        return phone.follow(Connected.class);
    }

    /** Connects and opens Maintenance; returns it once its first poll is shown. */
    public Maintenance openMaintenance() {
        connect().findViewById(R.id.maintenance_btn).performClick();
        Maintenance maintenance = phone.follow(Maintenance.class);
        // The title gains ">Maintenance" only when the first poll is shown, so callers get a
        // screen whose fields hold the device's values.
        phone.waitUntil("Maintenance's first poll", 3000, () -> title(maintenance).endsWith(">Maintenance"));
        return maintenance;
    }

    /** Connects, opens Maintenance and, through its button, the given screen. */
    public <T extends Activity> T openFromMaintenance(int button, Class<T> screen) {
        openMaintenance().findViewById(button).performClick();
        return phone.follow(screen);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String title(Activity activity) {
        // Works only on an AppCompatActivity with a custom action bar view that holds
        // action_bar_title; other screens fail with a cast or null error.
        View custom = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getCustomView();
        return ((TextView) custom.findViewById(R.id.action_bar_title)).getText().toString();
    }

    public void waitForText(Activity activity, int id, String expected) {
        phone.waitUntil("'" + expected + "' in view " + activity.getResources().getResourceEntryName(id), 5000,
                () -> expected.equals(text(activity, id)));
    }

    public void waitForToast(String expected) {
        phone.waitUntil("the toast '" + expected + "'", 8000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the status icon of the action bar shows the given drawable. */
    public void waitForIcon(Activity activity, int drawable) {
        phone.waitUntil("the icon " + activity.getResources().getResourceEntryName(drawable), 5000, () -> {
            ActionMenuItemView item = findMenuItem(activity.getWindow().getDecorView());
            // The menu item or its icon may not exist yet, so both are checked before the icon's
            // resource is read.
            return item != null && item.getItemData().getIcon() != null
                    && shadowOf(item.getItemData().getIcon()).getCreatedFromResId() == drawable;
        });
    }

    private static ActionMenuItemView findMenuItem(View view) {
        // Searches depth first and returns the first item with the id menu_item; other action
        // items are passed over.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.menu_item) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findMenuItem(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the next dialog and returns it. */
    public AlertDialog nextDialog() {
        return (AlertDialog) next();
    }

    /** Waits for the next warning (reboot, factory reset, remote maintenance) and taps its positive button. */
    public void confirmWarning() {
        ((android.app.AlertDialog) next()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Dialog next() {
        // A dialog already returned is skipped, so two calls in a row need two dialogs; a
        // dismissed dialog is not returned.
        phone.waitUntil("a dialog", 8000, () -> ShadowDialog.getLatestDialog() != answered
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        answered = ShadowDialog.getLatestDialog();
        return answered;
    }

    /** Types into the dialog's text field and taps OK. */
    public void answer(AlertDialog dialog, String typed) {
        // Takes the first text field in the dialog; a dialog without one fails here with a
        // NullPointerException.
        findEditText(dialog.getWindow().getDecorView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Answers the device PIN dialog with the given PIN, then the temporary PIN the device shows. */
    public void enterPins(String devicePin) {
        answer(nextDialog(), devicePin);
        enterTemporaryPin();
    }

    /** Answers the temporary PIN dialog with the PIN the device shows. */
    public void enterTemporaryPin() {
        // The PIN is read from the device only when this dialog appears, so it matches what the
        // device shows at that moment.
        answer(nextDialog(), phone.device.displayedPin());
    }

    /** Lets the phone and the app run for the given time, as a user waits. */
    public void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The timeout is one second longer than the wait, so the time always runs out first;
        // pass(1000) gives up only after 2000 ms.
        phone.waitUntil(millis + " ms", millis + 1000, () -> System.currentTimeMillis() > end);
    }

    /**
     * Leaves the top screen while its poll is on the way and the device's answer is an error; no
     * thread of the app may die of it, as that ends the app on a phone.
     */
    public void leaveWhileAnErrorIsOnTheWay() throws InterruptedException {
        // App threads add to this list while the test thread reads it, so a thread-safe list is
        // used.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (phone.device) { // the device answers nothing until the screen is gone
                phone.device.noisyLink = true;
                Thread.sleep(1500); // the screen's timer sends its next poll meanwhile
                // Going back while the device is still blocked removes the screen before the error
                // answer arrives.
                phone.back();
            }
            pass(1000);
        } finally {
            // Restored even when the test fails, so the noisy link and the handler do not reach
            // later tests.
            phone.device.noisyLink = false;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list puts any caught exceptions in the failure message.
        assertEquals(Collections.emptyList(), crashes);
    }

    /** After a refused save: a second later, no PIN was asked for and nothing reached the device. */
    public void assertNothingSent() {
        pass(1000);
        assertNull(ShadowDialog.getLatestDialog());
        // Only TEMPORARY_PIN requests are checked, because polls may still reach the device during
        // this second.
        assertFalse(phone.device.received.contains(RequestType.TEMPORARY_PIN));
    }

    private static EditText findEditText(View view) {
        // Depth first; the first text field found wins.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
