package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.app.Activity;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.DeviceRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a user reads from and types into a settings screen. */
class Fields {
    /**
     * Returns one text per id, in the order given.
     */
    static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(DeviceRun.text(activity, id));
        return texts;
    }

    /** Waits until the views show the texts, in order. */
    static void waitForTexts(DeviceRun run, Activity activity, int[] ids, String... expected) {
        // The whole lists are compared, so a different count or order never matches. Gives up
        // after 5000 ms.
        run.phone.waitUntil(Arrays.toString(expected), 5000, () -> Arrays.asList(expected).equals(texts(activity, ids)));
    }

    /** Types the values into the fields, in order. */
    static void type(Activity activity, int[] ids, String... values) {
        // There must be at least as many values as ids, or indexing past the end throws. Extra
        // values are ignored.
        for (int i = 0; i < ids.length; i++) ((TextView) activity.findViewById(ids[i])).setText(values[i]);
    }


    /** Waits until the screen has sent a whole poll after now. */
    static void nextPoll(DeviceRun run) {
        // Cleared first so only requests sent from now on count. More than one request is taken as
        // a whole poll.
        run.phone.device.received.clear();
        run.phone.waitUntil("the next poll", 3000, () -> run.phone.device.received.size() > 1);
    }

}
