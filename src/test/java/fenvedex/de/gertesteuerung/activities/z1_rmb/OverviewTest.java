/*
 * A Robolectric test of the Overview screen. It polls the stub device, writes its values into text
 * fields and draws them on a bar chart. The bars are read through reflection as a list: the bar's
 * full-scale value, then its markings. The test switches a max alarm off and on, then moves to
 * controller mode 5, where sensor 2's row shows the soft limiter's target and its bar goes away.
 * Finally it returns to mode 0 and checks that sensor 2's labels are restored.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import static fenvedex.de.gertesteuerung.activities.z1_rmb.Fields.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;

import fenvedex.de.gertesteuerung.DeviceRun;
import fenvedex.de.gertesteuerung.R;
import fenvedex.de.gertesteuerung.stubs.Phone;
import fenvedex.de.gertesteuerung.stubs.Z1RmbDevice;
import fenvedex.de.gertesteuerung.views.Bar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverviewTest {
    @Rule
    public final DeviceRun run = new DeviceRun();

    private static final int[] VALUES = {R.id.controller_target_value, R.id.preAlarm_SENSOR_1_value,
            R.id.preAlarm_SENSOR_2_value, R.id.SENSOR_1_current_value, R.id.SENSOR_2_current_value,
            R.id.maxAlarm_SENSOR_1_value, R.id.maxAlarm_SENSOR_2_value, R.id.controller_1_2_average,
            R.id.LimiterTarget_value, R.id.limiter_current_value, R.id.limiter_status_value,
            R.id.heater_status_value, R.id.sensor_mode_value};

    /** Each drawn bar as its full-scale value followed by its markings. */
    private static List<List<Integer>> bars(Overview screen) {
        List<List<Integer>> bars = new ArrayList<>();
        // Reads the chart's private bars field, so a rename there breaks this helper.
        for (Bar bar : (Bar[]) ReflectionHelpers.getField(screen.findViewById(R.id.bar_chart), "bars")) {
            List<Integer> values = new ArrayList<>(asList(bar.getValue()));
            // Only each marking's first value is kept, cast to int; the marking's second part is
            // checked separately below.
            bar.getMarkings().forEach(marking -> values.add((int) marking.getFirst()));
            bars.add(values);
        }
        return bars;
    }

    @Test
    public void pollsTheDeviceAndDrawsItsValues() throws Exception {
        Z1RmbDevice device = run.phone.device;
        device.sensor2 = 26;
        device.minAlarmSensor2 = 8;
        device.maxAlarmSensor2 = 65;
        run.connect().findViewById(R.id.dau_btn).performClick();
        Overview screen = run.phone.follow(Overview.class);
        run.waitForText(screen, R.id.sensor_mode_value, "average");
        // Sensor 2 shows 8 and 65 from the device values set above; the average is (22 + 26) / 2 =
        // 24.
        assertEquals(asList("25°C", "5°C", "8°C", "22°C", "26°C", "70°C", "65°C", "24°C", "90°C", "30°C", "OK",
                "OFF", "average"), texts(screen, VALUES));
        // min, actual, max, target and process value on each sensor's bar; actual and target on the limiter's
        assertEquals(asList(asList(70, 5, 22, 70, 25, 24), asList(65, 8, 26, 65, 25, 24), asList(90, 30, 90)),
                bars(screen));
        run.waitForIcon(screen, R.drawable.circle_ok);
        View chart = screen.findViewById(R.id.bar_chart);
        ((View) chart.getParent().getParent()).scrollTo(0, chart.getBottom()); // the user scrolls down to it
        Phone.screenshot(screen, new File("target/screens/overview.png"));

        // 555 is shown as OFF; the test then waits for OFF before setting the alarm back, so both
        // states are seen.
        device.maxAlarmSensor1 = 555; // switched off, then on again: its marking shows again
        run.waitForText(screen, R.id.maxAlarm_SENSOR_1_value, "OFF");
        device.maxAlarmSensor1 = 70;
        run.waitForText(screen, R.id.maxAlarm_SENSOR_1_value, "70°C");
        Bar sensor1 = ((Bar[]) ReflectionHelpers.getField(screen.findViewById(R.id.bar_chart), "bars"))[0];
        // Marking 2 is the max marking; it must get the max-alarm colour again once the alarm is
        // back on.
        assertEquals(screen.getColor(R.color.maxalarm_color), sensor1.getMarkings().get(2).getSecond().getColor());

        // Sensor 2's label texts are saved before mode 5 so they can be compared after leaving it.
        List<String> labels = texts(screen, R.id.sensor2, R.id.tc_pre, R.id.tc_max);
        device.limiterTriggered = true;
        device.faultBits = 1L << 1;
        device.controllerMode = 5; // last: sensor 2's row shows the soft limiter's target, read from 0x8064
        run.waitForText(screen, R.id.maxAlarm_SENSOR_2_value, "85°C");
        assertEquals(asList("TRIGGERED", "Sensor 1"), texts(screen, R.id.limiter_status_value, R.id.sensor_mode_value));
        // Only two bars are left, and sensor 1's last marking becomes 22, its own value, instead
        // of the average of 24.
        assertEquals(asList(asList(70, 5, 22, 70, 25, 22), asList(90, 30, 90)), bars(screen));
        run.waitForIcon(screen, R.drawable.circle_alarm);

        device.controllerMode = 0; // leaving mode 5 gives sensor 2's row its labels back
        run.waitForText(screen, R.id.sensor_mode_value, "average");
        assertEquals(labels, texts(screen, R.id.sensor2, R.id.tc_pre, R.id.tc_max));
    }
}
