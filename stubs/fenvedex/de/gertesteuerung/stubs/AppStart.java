/*
 * The start of the app under Robolectric (see README): the phone opens the launcher,
 * StartScreenInfo, and the app goes on to FrontPage after its 2 s; then the user's way goes
 * through Connect, where the Z1 RMB stand-in is found and connected, to Connected. Each screen's
 * visible texts are printed and a PNG of it is written to target/screens/.
 */
package fenvedex.de.gertesteuerung.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.activities.Connect;
import fenvedex.de.gertesteuerung.activities.FrontPage;
import fenvedex.de.gertesteuerung.activities.StartScreenInfo;
import fenvedex.de.gertesteuerung.activities.z1_rmb.Connected;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private int screens = 0;

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " ==");
        for (String text : Phone.visibleTexts(activity)) System.out.println("  " + text);
        File png = new File("target/screens", (++screens) + "-" + name + ".png");
        Phone.screenshot(activity, png);
        System.out.println("  (screenshot: " + png + ")");
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            StartScreenInfo info = phone.launch(launcher, StartScreenInfo.class);
            show(info);
            phone.waitUntil("FrontPage after 2 s", 5000, () -> shadowOf(info).peekNextStartedActivity() != null);
            FrontPage front = phone.follow(FrontPage.class);
            show(front);

            front.findViewById(R.id.device_menu_btn).performClick();
            Connect connect = phone.follow(Connect.class);
            connect.findViewById(R.id.scan_btn).performClick();
            RecyclerView list = connect.findViewById(R.id.device_list);
            phone.waitUntil("the Z1 RMB in the list", 5000, () -> list.getChildCount() > 0);
            list.getChildAt(0).performClick();
            phone.waitUntil("the row's highlight", 2000, () -> list.getChildAt(0).getBackground() != null);
            show(connect);
            connect.findViewById(R.id.connect_btn).performClick();
            phone.waitUntil("Connected", 10000, () -> shadowOf(connect).peekNextStartedActivity() != null);
            Connected connected = phone.follow(Connected.class);
            TextView serial = connected.findViewById(R.id.seriennummer_value);
            phone.waitUntil("the device's data", 5000, () -> serial.getText().length() > 0);
            show(connected);
        } finally {
            phone.close();
        }
    }
}
