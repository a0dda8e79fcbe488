/*
 * Shows a start screen with the app version, a release date and the compatible versions on a
 * splash-coloured background, then opens FrontPage on a button tap or after two seconds. Every
 * view is looked up and filled in onCreate, after setContentView has inflated the layout.
 */
package fenvedex.de.gertesteuerung.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.Activity;
import fenvedex.de.gertesteuerung.ApplicationVersion;
import fenvedex.de.gertesteuerung.R;

public class StartScreenInfo extends Activity {

    private static final String LOG_TAG = "StartScreenInfo";

    private TextView app_version_value;
    private TextView app_version_date_value;
    private TextView compatibleVerisons;
    private TextView background;
    private Button button;

    @Override
    protected String LOG_TAG() {
        return LOG_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startscreen_info);

        // Each findViewById has to come after setContentView, since before it there is no layout
        // to search and the setText calls would fail.
        app_version_value = findViewById(R.id.app_version_value);
        app_version_value.setText(ApplicationVersion.version.toString());
        app_version_date_value = findViewById(R.id.app_version_date_value);
        app_version_date_value.setText("12th of October 2022");

        compatibleVerisons = findViewById(R.id.compatibleVerisons);
        compatibleVerisons.setText("Compatible versions: 3.2.6 - 3.4.7, 4.0.0");

        background = findViewById(R.id.background);
        background.setBackgroundResource(R.color.splash_screen_color);

        button = findViewById(R.id.button);
        // A transparent background leaves the button unseen while it still takes the taps that
        // open FrontPage.
        button.setBackgroundResource(R.color.transparent_color);
        button.setOnClickListener(view -> {
            Intent intent = new Intent(this, FrontPage.class);
            startActivity(intent);
        });

        // Move on to the front page automatically after two seconds
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartScreenInfo.this, FrontPage.class);
                startActivity(intent);
            }
        };
        // With no argument, Handler binds to the looper of the calling thread, here the main
        // thread running onCreate, so run() executes on the UI thread 2000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(runnable, 2000L);
    }
}
