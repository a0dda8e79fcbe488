/*
 * Shows two buttons that open bundled PDF guides in an external viewer. CopyReadAssets copies the
 * named asset into the app's files directory, then sends an ACTION_VIEW intent with a file URI on
 * Android releases below 6 or a FileProvider content URI from 6 on. Without a PDF viewer the user
 * gets a toast instead.
 */
package fenvedex.de.gertesteuerung.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Button;

import fenvedex.de.gertesteuerung.Activity;
import fenvedex.de.gertesteuerung.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Documentation extends Activity {
    private static final String LOG_TAG = "Documentation";
    private Button documentation_btn, bluetooth_btn;

    private String versionRelease = android.os.Build.VERSION.RELEASE;
    /**
     * Keeps only the leading digits of the release string, e.g. "5.1.1" gives 5 and "10" gives 10;
     * this number picks the file mode and URI style.
     */
    private int  versionRelease_number = Integer.parseInt(versionRelease.replaceFirst("^(\\d+).*", "$1"));

    @Override
    protected String LOG_TAG() { return LOG_TAG; }

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documentation);

        bluetooth_btn = findViewById(R.id.bluetooth_btn);
        documentation_btn = findViewById(R.id.documentation_btn);

        bluetooth_btn.setOnClickListener(view -> CopyReadAssets("Bluetooth.pdf"));
        documentation_btn.setOnClickListener(view -> CopyReadAssets("Documentation.pdf"));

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

            // Below 6 the copy is world-readable so an outside viewer can read it through a plain
            // file URI; from 6 it stays private and access goes through FileProvider grants.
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
            // A failed copy is only logged; the viewer intent is still sent for whatever file sits
            // at that path.
            Log.e("tag", e.getMessage());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if(versionRelease_number<6) {
            intent.setDataAndType(Uri.parse("file://" + getFilesDir() + "/" + pdf), "application/pdf");
        }
        else{
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The content URI uses this authority, and the read grant flag on the intent lets the
            // chosen viewer open it.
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
        // Only the bytes read are written, since the last chunk is partial, e.g. 2500 bytes go out
        // as 1024, 1024 and 452.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
