/*
 * Stand-in for the phone: the part of a real Android device that Robolectric (the host) does not
 * play by itself. Bluetooth is on and the app's permissions are granted; discovery finds the Z1 RMB
 * stand-in; started and bound services reach a real BluetoothConnectionService; each new RFCOMM
 * socket is joined to the stand-in; screens are opened, left and shown as the phone does; and a run
 * waits while the main looper runs what the app's threads post. Its shared storage is mounted with
 * a Download folder, and its file picker hands out files of it through PhoneDocuments.
 */
package fenvedex.de.gertesteuerung.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.bluetooth.BluetoothConnectionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Phone {
    public static final String DEVICE_MAC = "A4:C1:38:F0:E1:D2";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static volatile Phone current;

    public final Z1RmbDevice device = new Z1RmbDevice();
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice bluetoothDevice;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<BluetoothConnectionService> service;
    private int startId;
    private BluetoothSocket socket;
    private boolean socketUsed, announced;

    /** Made by a run inside Robolectric, before the app starts. */
    public Phone() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        bluetoothDevice = adapter.getRemoteDevice(DEVICE_MAC);
        ShadowBluetoothDevice.reset();
        joinSocket();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads().mkdirs();
        Robolectric.setupContentProvider(PhoneDocuments.class, PhoneDocuments.AUTHORITY);
        current = this;
    }

    // ---- storage --------------------------------------------------------------------------

    /** The Download folder of the phone's shared storage. */
    public static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "Download");
    }

    /** The file picker: answers the screen's last ACTION_GET_CONTENT with the file the user picks. */
    public void pick(Activity screen, File file) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Intent intent = asked == null ? null : asked.intent;
        if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        if (intent == null || !Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            throw new AssertionError("No file was asked for, but " + intent);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(PhoneDocuments.uriOf(file)));
    }

    // ---- services -------------------------------------------------------------------------

    private boolean isConnectionService(Intent intent) {
        return app == RuntimeEnvironment.getApplication() && intent.getComponent() != null
                && BluetoothConnectionService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** A start creates the service if it is not running, then hands it the intent on the main thread. */
    void onStartService(Intent intent) {
        // Only BluetoothConnectionService is started here. Any other service intent does nothing,
        // where a phone would start that service.
        if (!isConnectionService(intent)) return;
        if (Looper.myLooper() == Looper.getMainLooper()) createService();
        else main.post(this::createService);
        main.post(() -> {
            if (service != null) service.get().onStartCommand(intent, 0, ++startId);
        });
    }

    void onStopService(Intent intent) {
        // A stop destroys the service even while screens are bound to it. A phone keeps a bound
        // service running until its last unbind.
        if (isConnectionService(intent)) main.post(this::endService);
    }

    private void createService() {
        if (service != null) return;
        service = Robolectric.buildService(BluetoothConnectionService.class).create();
        startId = 0;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothConnectionService.class), service.get().onBind(null));
    }

    private void endService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    // ---- Bluetooth ------------------------------------------------------------------------

    /** The phone's RFCOMM socket to the stand-in; the app gets the same one from the device. */
    private void joinSocket() {
        try {
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric's socket knows no remote device; the phone's socket is the stand-in's.
        ReflectionHelpers.setField(socket, "mDevice", bluetoothDevice);
        socketUsed = false;
        device.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    private void announce() {
        String name = device.name;
        shadowOf(bluetoothDevice).setName(name == null || name.isEmpty() ? null : name);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
        app.sendBroadcast(found);
    }

    /** Whether the app holds an open RFCOMM link to the stand-in. */
    public boolean linkUp() {
        return socket.isConnected();
    }

    /** The device ends the link: the app's stream reaches its end. */
    public void deviceClosesLink() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    /** The radio link is lost: the phone closes both streams of the socket. */
    public void dropLink() throws IOException {
        socket.getInputStream().close();
        shadowOf(socket).getInputStreamFeeder().close();
    }

    // ---- screens --------------------------------------------------------------------------

    /** Opens a screen as the launcher or another app does. */
    public <T extends Activity> T launch(Intent intent, Class<T> activity) {
        return push(Robolectric.buildActivity(activity, intent));
    }

    /** Opens the screen that the top screen started last. */
    public <T extends Activity> T follow(Class<T> expected) {
        Intent intent = shadowOf(top()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(expected.getSimpleName() + " was not started, but " + intent);
        }
        return push(Robolectric.buildActivity(expected, intent));
    }

    private <T extends Activity> T push(ActivityController<T> next) {
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) below.pause();
        screens.push(next);
        next.setup();
        if (below != null) below.stop();
        return next.get();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.peek().get();
    }

    /** Leaves the top screen, as the back key or its own finish does, and returns to the one below. */
    public Activity back() {
        ActivityController<? extends Activity> left = screens.pop();
        left.pause();
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) below.restart().resume();
        left.stop().destroy();
        return top();
    }

    /** The app's process ends: its screens close, its service stops and its singletons go. */
    public void close() {
        if (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        while (!screens.isEmpty()) screens.pop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        endService();
        device.detach();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        current = null;
    }

    // ---- waiting and showing --------------------------------------------------------------

    /** One step of the phone: it answers what the app asked of it since the last step. */
    private void step() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) endService();
        if (socket.isConnected()) socketUsed = true;
        else if (socketUsed) {
            // The app closed the socket: a read still blocked on it ends, as on a phone.
            try {
                shadowOf(socket).getInputStreamFeeder().close();
            } catch (IOException ignored) {
            }
            ShadowBluetoothDevice.reset();
            joinSocket();
        }
        if (adapter.isDiscovering() != announced) {
            announced = !announced;
            if (announced) announce();
        }
        if (!screens.isEmpty() && top().isFinishing()) back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Runs the phone and the main looper until the condition holds; fails after the deadline. The
     * looper's clock moves on with the real one, so that posted delays and the app's Timers keep step.
     */
    public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of every shown TextView (buttons included) of the activity's window, in order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file; needs Robolectric's native graphics. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
