/*
 * Confirms the reboot dialog opened from SystemData. Pressing the button asks for the pins and
 * sends a reboot request with them. On success it tells the user to reconnect and closes the
 * screen.
 */
package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.content.DialogInterface;

import fenvedex.de.gertesteuerung.bluetooth.requests.RebootRequest;
import fenvedex.de.tools.Either;
import fenvedex.de.tools.Pair;

class RebootConfirmListener implements DialogInterface.OnClickListener {
    final SystemData activity;

    RebootConfirmListener(SystemData activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // If asking for the pins or the request itself fails, the success step is skipped and the
        // failure goes to the except handler.
        activity.requestPins().then((Pair<String, String> pins) -> Either.fromA(activity.sendRequest(new RebootRequest(pins))))
                .then((response) -> {
                    activity.showToast("Device rebooted. Please reconnect.");
                    activity.connect(null);
                    activity.finish();
                }).except(e -> activity.toastAndLogErrorResponse(e));
    }

}
