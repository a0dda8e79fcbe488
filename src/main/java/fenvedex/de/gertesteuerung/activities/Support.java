/*
 * Shows the support screen by inflating activity_support, adding no behaviour beyond the base
 * Activity, for which LOG_TAG() supplies the tag "Support".
 */
package fenvedex.de.gertesteuerung.activities;

import android.os.Bundle;

import fenvedex.de.gertesteuerung.Activity;
import fenvedex.de.gertesteuerung.R;

public class Support extends Activity {

    private static final String LOG_TAG = "Support";

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
    }
}
