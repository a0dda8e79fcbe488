/*
 * The start of the app under Robolectric (see README): opens the launcher, StartScreenInfo, as the
 * phone's launcher would, then follows the app to FrontPage. Each screen's visible texts are
 * printed and a PNG of it is written to target/screens/.
 */
package fenvedex.de.gertesteuerung.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import fenvedex.de.gertesteuerung.activities.FrontPage;
import fenvedex.de.gertesteuerung.activities.StartScreenInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Phone phone = new Phone();
    private int screens = 0;

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " ==");
        for (String text : Phone.visibleTexts(activity)) System.out.println("  " + text);
        File png = new File("target/screens", (++screens) + "-" + name + ".png");
        Phone.screenshot(activity, png);
        System.out.println("  (screenshot: " + png + ")");
    }

    /** Opens the activity that the current one started, as the phone does. */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(expected.getSimpleName() + " was not started, but " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        StartScreenInfo info = Robolectric.buildActivity(StartScreenInfo.class).setup().get();
        show(info);
        phone.waitUntil("FrontPage after 2 s", 5000, () -> shadowOf(info).peekNextStartedActivity() != null);
        FrontPage front = follow(info, FrontPage.class);
        show(front);
    }
}
