/*
 * Serves as the main menu: three buttons open the connect, info and documentation screens, and a
 * fourth opens the bundled support PDF in an external viewer. That PDF is copied from assets into
 * the files directory and offered through a file URI below Android 6 or a FileProvider content URI
 * from 6 on, with a toast when no viewer is installed.
 */
package fenvedex.de.gertesteuerung.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Button;

import fenvedex.de.gertesteuerung.Activity;
import fenvedex.de.gertesteuerung.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FrontPage extends Activity {
    private static final String LOG_TAG = "FrontPage";
    private Button device_menu_btn,support_btn,info_btn,doku_btn;

    private String versionRelease = android.os.Build.VERSION.RELEASE;
    /**
     * Major Android version from the release string, e.g. "7.1.2" gives 7; values below 6 take the
     * world-readable file and file URI path.
     */
    private int  versionRelease_number = Integer.parseInt(versionRelease.replaceFirst("^(\\d+).*", "$1"));

    @Override
    protected String LOG_TAG() { return LOG_TAG; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front_page);

        device_menu_btn = findViewById(R.id.device_menu_btn);
        doku_btn = findViewById(R.id.doku_btn);
        info_btn = findViewById(R.id.info_btn);
        support_btn = findViewById(R.id.support_btn);


        // Replaces the process-wide VM policy with an empty one, so no VM checks or penalties
        // apply, and it stays in force after this screen.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        device_menu_btn.setOnClickListener(view -> startActivity(new Intent(this, Connect.class)));
        info_btn.setOnClickListener(view -> startActivity(new Intent(this, StartScreenInfo.class)));
        doku_btn.setOnClickListener(view -> startActivity(new Intent(this, Documentation.class)));
        support_btn.setOnClickListener(view -> CopyReadAssets("Support.pdf"));
    }

    //Opens specified file in the AssetManager from assets folder and let user choose application
    //to open the file.
    private void CopyReadAssets(String pdf){
        AssetManager assetManager = getAssets();
        File file = new File(getFilesDir(), pdf);
        InputStream in = null;
        OutputStream out = null;

        try {

            in = assetManager.open(pdf);

            // World-readable mode lets a viewer outside the app read the copy through a plain file
            // URI; from 6 on the file stays private.
            if(versionRelease_number<6) {
                out = openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
            }
            else {
                out = openFileOutput(file.getName(), Context.MODE_PRIVATE);
            }
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            // A failed copy is logged and nothing is opened, as the file is missing or cut short.
            Log.e("tag", "Copying " + pdf + " failed", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(versionRelease_number<6) {
            // The URI rebuilds the location the copy was written to: getFilesDir() plus the asset
            // name.
            intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/" + pdf), "application/pdf");
        }
        else{
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // FileProvider maps the private file to a content URI under this authority; the read
            // grant flag lets the viewer open it.
            Uri uri = FileProvider.getUriForFile(this,"fenvedex.de.gertesteuerung.provider", file);
            intent.setDataAndType(uri,"application/pdf");
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("Please install a pdf viewer.");
        }
    }

    //Copies everything from in to out; closing is left to the caller
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Writes only the bytes read, e.g. a 3000-byte asset goes out as 1024, 1024 and 952.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
