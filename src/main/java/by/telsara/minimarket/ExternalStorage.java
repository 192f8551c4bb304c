package by.telsara.minimarket;

import android.os.Environment;

public class ExternalStorage {

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
