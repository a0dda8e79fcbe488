package fenvedex.de.gertesteuerung.activities.z1_rmb;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileIO {
    private String filePath;
    private final static String TAG = "handle file";


    //  Speichert Werte in einer Datei.
    public void saveFile(String sbody, String deviceMac, String bluetoothName) {

        boolean success = false;
        int counter = 1;
        // Strips every character except letters, digits, '-', '_' and '.', so the Bluetooth name
        // cannot add path separators.
        bluetoothName = bluetoothName.replaceAll("[^a-zA-Z0-9-_\\.]", "");
        // Names start at "_1"; the loop below moves on to the first number not yet taken, so
        // earlier exports are never overwritten.
        filePath = Environment.getExternalStorageDirectory() + "/Download//" + bluetoothName + "_" + counter + ".txt";
        File file = new File(filePath);
        while (file.exists()) {
            counter++;
            filePath = Environment.getExternalStorageDirectory() + "/Download//" + bluetoothName + "_" + counter + ".txt";
            file = new File(filePath);
        }
        // success is always false here; the flag only records whether createNewFile worked.
        if (!success) {
            try {
                success = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "saveFile: ", e);
            }
        }
        // If the file could not be created, the data is dropped and only a log entry is left.
        if (success) {
            // Append the new data to the newly created file
            BufferedWriter fileWriter;
            try {
                fileWriter = new BufferedWriter(new FileWriter(file, true));
                fileWriter.append(sbody);
                fileWriter.append("\r\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "saveFile: ", e);
            }

        }
    }

    /**
     * Returns null if the file does not exist or cannot be read.
     */
    public String[] loadFile(Uri path) {
        String result[] = null;
        File file = new File(path.getPath());
        if (file.exists()) {
            result = readFileIntoArray(path.getPath());
        }
        return result;
    }

    public void createDirOnExternalStorage() {
        //  Check if we have a storage device and if we can write to it
        String state = Environment.getExternalStorageState();
        final String path;
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + "/" + "Download/";

            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    /**
     * Returns null if the file cannot be opened or read.
     */
    public String readFile(String filename) {
        StringBuilder total = null;
        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        // Line breaks are dropped when lines are joined.
        return total.toString();
    }

    /**
     * Returns null if the file cannot be opened or read.
     */
    public String[] readFileIntoArray(String filename) {
        // Holds the first 24 lines, as many as a settings file has; later lines are not read.
        // Unused slots stay null.
        String result[] = new String[24];
        try (BufferedReader r = new BufferedReader(new FileReader(filename))) {
            String line;

            int i = 0;
            while (i < result.length && (line = r.readLine()) != null) {
                result[i] = line;
                i++;
            }
        } catch (IOException e) {
            return null;
        }
        return result;
    }

}
