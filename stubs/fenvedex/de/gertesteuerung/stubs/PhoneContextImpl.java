/*
 * Part of the phone's stand-in (see Phone): Robolectric records a started service's intent by
 * reference, while the phone copies it at the call, so that later changes to the caller's intent
 * do not reach the service. Starts and stops are handed to the Phone, when a run has one.
 */
package fenvedex.de.gertesteuerung.stubs;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class PhoneContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        Intent copy = new Intent(service);
        if (Phone.current != null) Phone.current.onStartService(copy);
        return super.startService(copy);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        if (Phone.current != null) Phone.current.onStopService(service);
        return super.stopService(service);
    }
}
