/*
 * Checks the screens that need no device: StartScreenInfo's texts and its move to FrontPage,
 * FrontPage's buttons, the PDF buttons on FrontPage and Documentation, and Support's layout. Each
 * activity is built directly with Robolectric.setupActivity, without DeviceRun. Started intents
 * are read back with the shadow's getNextStartedActivity, which removes each intent as it returns
 * it. Every check therefore sees only the intent from the step just before it.
 */
package fenvedex.de.gertesteuerung.activities;

import static fenvedex.de.gertesteuerung.DeviceRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fenvedex.de.gertesteuerung.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /**
     * Returns the class name of the next started activity, or null when none is queued. Each call
     * consumes one intent.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startScreenShowsVersionAndOpensFrontPageOnTapOrAfterTwoSeconds() {
        StartScreenInfo activity = Robolectric.setupActivity(StartScreenInfo.class);
        assertEquals("6.0.1", text(activity, R.id.app_version_value));
        assertEquals("12th of October 2022", text(activity, R.id.app_version_date_value));
        assertEquals("Compatible versions: 3.2.6 - 3.4.7, 4.0.0", text(activity, R.id.compatibleVerisons));
        // Nothing has been started yet, neither by a tap nor by the timer.
        assertNull(nextStarted(activity));

        activity.findViewById(R.id.button).performClick();
        assertEquals(FrontPage.class.getName(), nextStarted(activity));

        // The main looper is advanced by hand. At 1900 ms nothing new is queued; 100 ms later, at
        // 2000 ms, the timed start of FrontPage appears. The tap's intent was already consumed
        // above, so this one comes from the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(nextStarted(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(FrontPage.class.getName(), nextStarted(activity));
    }

    @Test
    public void frontPageButtonsOpenTheirScreens() {
        FrontPage activity = Robolectric.setupActivity(FrontPage.class);
        activity.findViewById(R.id.device_menu_btn).performClick();
        assertEquals(Connect.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.info_btn).performClick();
        assertEquals(StartScreenInfo.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.doku_btn).performClick();
        assertEquals(Documentation.class.getName(), nextStarted(activity));
    }

    /** Clicks the button and checks the PDF copy and the view intent through the FileProvider. */
    private static void assertOpensPdf(Activity activity, int button, String pdf) throws Exception {
        // FileProvider caches its roots statically; each Robolectric test has a new files dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity.findViewById(button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("fenvedex.de.gertesteuerung.provider", view.getData().getAuthority());
        // The content URI's path ends with the PDF's name, and read permission is granted so that
        // another app can open it.
        assertTrue(view.getData().getPath().endsWith("/" + pdf));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The click leaves a copy of the asset under the same name in the app's files dir, and
        // that copy must match the asset byte for byte.
        byte[] copied = Files.readAllBytes(new File(activity.getFilesDir(), pdf).toPath());
        byte[] asset;
        try (InputStream in = activity.getAssets().open(pdf)) {
            asset = new byte[in.available()];
            in.read(asset);
        }
        assertArrayEquals(asset, copied);
        // A PDF begins with %PDF, so this confirms the asset itself is a PDF and not merely
        // identical to its copy.
        assertTrue(new String(copied, "US-ASCII").startsWith("%PDF"));
    }

    @Test
    public void frontPageSupportOpensSupportPdf() throws Exception {
        assertOpensPdf(Robolectric.setupActivity(FrontPage.class), R.id.support_btn, "Support.pdf");
    }

    @Test
    public void documentationButtonsOpenTheirPdfs() throws Exception {
        Documentation activity = Robolectric.setupActivity(Documentation.class);
        // Both buttons run on one activity; assertOpensPdf clears the FileProvider cache before
        // each click.
        assertOpensPdf(activity, R.id.bluetooth_btn, "Bluetooth.pdf");
        assertOpensPdf(activity, R.id.documentation_btn, "Documentation.pdf");
    }

    @Test
    public void supportOpensWithItsLayout() {
        Support activity = Robolectric.setupActivity(Support.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only the layout is checked here: the content root holds a single LinearLayout.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
