/*
 * Gives the app's activities a shared base that logs under the tag each subclass returns from
 * LOG_TAG() and reports errors to the user. Fatal errors log, show a long toast and then close the
 * activity, while soft errors only log and toast. Toasts and finishing are posted through
 * runOnUiThread, so these helpers can be called from background threads.
 */
package fenvedex.de.gertesteuerung;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class Activity extends android.support.v7.app.AppCompatActivity {
    protected abstract String LOG_TAG();

    /**
     * The toast and finish are both queued on the UI thread, toast first, so the message is shown
     * as the activity closes.
     */
    protected void fatalError(String message, Throwable t) {
        e(message, t);
        showToast(message);
        runOnUiThread(this::finish);
    }

    protected void fatalError(String message) {
        e(message);
        showToast(message);
        runOnUiThread(this::finish);
    }

    protected void softError(String message, Throwable t) { e(message, t); showToast(message); }
    protected void softError(String message) { e(message); showToast(message); }

    public void showToast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }

    protected void logThrowable(Throwable t) { w("Uncaught error", t); }

    protected void d(String message) { Log.d(LOG_TAG(), message); }
    protected void d(String message, Throwable t) { Log.d(LOG_TAG(), message, t); }
    protected void w(String message) { Log.w(LOG_TAG(), message); }
    protected void w(String message, Throwable t) { Log.w(LOG_TAG(), message, t); }
    protected void e(String message) { Log.e(LOG_TAG(), message); }
    protected void e(String message, Throwable t) { Log.e(LOG_TAG(), message, t); }

    protected void keepScreenOn() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
}
