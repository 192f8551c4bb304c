/*
 * Lets the user choose where images are kept: a checked switch means the app's internal files
 * directory, and unchecked means the app folder on external storage. onCreate sets the switch from
 * MyApplication.initImageStoragePrefInfo. Later toggles reach onCheckedChanged, which stores
 * "IMAGE_STORAGE" ("0" or "1") in the "MyPref" preferences, calls the same init method again and
 * moves the images and thumbs folders through moveFilesBetweenStorages, copying first and then
 * deleting the source. The starting flag stops the callback raised while onCreate sets the switch
 * from storing or moving anything.
 */
package by.telsara.minimarket.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import by.telsara.minimarket.AppSQLData;
import by.telsara.minimarket.ExternalStorage;
import by.telsara.minimarket.MyApplication;
import by.telsara.minimarket.R;

import com.flask.colorpicker.ColorPickerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageStoragePref extends Activity implements CompoundButton.OnCheckedChangeListener {

    private Switch swImageStorage;
    /**
     * While this is true, onCheckedChanged only clears it, so setting the switch during onCreate
     * stores and moves nothing.
     */
    private boolean starting=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_storage_pref);
        swImageStorage = (Switch) findViewById(R.id.swImageStorage);
        swImageStorage.setOnCheckedChangeListener(this);

        // Status 1 matches the "1" stored for the SD card and leaves the switch off, while 0
        // matches "0" for internal memory and turns it on. Any other value leaves starting true,
        // so the user's first toggle only clears the flag and stores nothing.
        int status= MyApplication.getInstance().initImageStoragePrefInfo();
        if (status==1) {
            this.swImageStorage.setChecked(false);
            starting = false;
        }
        else if (status ==0) {
            // If this changes the state, onCheckedChanged runs at once with starting still true
            // and just clears the flag.
            this.swImageStorage.setChecked(true);
            starting = false;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!starting) {
            if (isChecked) {
                // Переключились на внутреннюю память
                SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // On this branch "0" is stored and the init method is called before any files
                // move; apply() writes to disk later but updates the in-memory preferences at
                // once.
                editor.putString("IMAGE_STORAGE", "0");
                editor.apply();
                MyApplication.getInstance().initImageStoragePrefInfo();
                // countFilesToTransfer returns 1 on every call, so the move below always runs.
                int imageCount=countFilesToTransfer();
                if (imageCount>0){
                    // Passing false copies from the external app folder into getFilesDir(), but
                    // moveFilesBetweenStorages does nothing unless external storage is writable.
                    moveFilesBetweenStorages(false);
                }
                Toast.makeText(this, "Free - Internal - "+ MyApplication.bytesToHuman(MyApplication.getInternalAvailableSpace()), Toast.LENGTH_SHORT).show();
            } else {
                // Переключились на sd-карту
                if (ExternalStorage.isAvailable()) {
                    // On this branch the folders move before "1" is stored, so when
                    // ExternalStorage.isAvailable() fails nothing moves and the stored choice is
                    // left unchanged.
                    int imageCount=countFilesToTransfer();
                    if (imageCount>0){
                        moveFilesBetweenStorages(true);
                    }

                    SharedPreferences preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("IMAGE_STORAGE", "1");
                    editor.apply();
                    MyApplication.getInstance().initImageStoragePrefInfo();
                    Toast.makeText(this, "Free - External - "+ MyApplication.readableFileSize(), Toast.LENGTH_SHORT).show();
                } else {
                    // Turning the switch back on re-enters onCheckedChanged with isChecked true,
                    // so the internal branch also runs: it stores "0" and moves files to internal
                    // memory before the toast below appears.
                    this.swImageStorage.setChecked(true);
                    Toast.makeText(this, getResources().getString(R.string.pref_images_storage_unable_to_save_on_sdcard), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            starting=false;
        }
    }
    private void SwitchToInternal(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Перенос изображений");
        final LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.color_selector, null);
        final ColorPickerView cpv = (ColorPickerView) textEntryView.findViewById(R.id.color_picker_view);
        builder.setMessage(R.string.color_select)
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.color_select_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();


    }

    private void SwitchToExternal(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater factory = getLayoutInflater();
        final View textEntryView = factory.inflate(R.layout.color_selector, null);
        final ColorPickerView cpv = (ColorPickerView) textEntryView.findViewById(R.id.color_picker_view);
        builder.setMessage(R.string.color_select)
                .setView(textEntryView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.color_select_ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();


    }

    /**
     * Opens the shared database, counts photos with countPhotosInStorage and closes it again; the
     * count goes only to the error log under the tag "222".
     */
    public int countFilesToTransfer(){
        AppSQLData appSQLData=MyApplication.getInstance().db;
        appSQLData.open();
        int count_photos_in_file_storage=appSQLData.countPhotosInStorage();
        appSQLData.close();

        Log.e("222", String.valueOf(count_photos_in_file_storage));
        return 1;
    }

    /**
     * Copies a file or a whole tree, creating the target directory and any missing parents; an
     * existing target file is overwritten.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation)
            throws IOException {
        // A directory recurses over its child names, and each name is joined onto both source and
        // target so the tree shape is mirrored; a plain file takes the stream copy.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // try-with-resources closes both streams even when a read or write throws, and the
            // IOException still reaches the caller.
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, and writing only len bytes means a 2500-byte
                // file goes out as 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public void moveFilesBetweenStorages(boolean toExternal){
        if (MyApplication.getInstance().isExternalStorageWritable()) {
            // The defaults describe a move from the external android/data/<package>/files folder
            // into getFilesDir(); toExternal swaps source and destination.
            File imagesSource = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/images");
            File thumbsSource = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/thumbs");
            File imagesDest = new File(getApplicationContext().getFilesDir(),"/images/");
            File thumbsDest = new File(getApplicationContext().getFilesDir(), "/thumbs/");
            if (toExternal) {
                imagesSource = new File(getApplicationContext().getFilesDir(),"/images/");
                thumbsSource = new File(getApplicationContext().getFilesDir(), "/thumbs/");
                imagesDest = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/images");
                thumbsDest = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/thumbs");
            }
            // Both folders are copied before either is deleted, and an IOException skips the
            // deletes, so a failed copy keeps the sources while a partly written destination may
            // remain.
            try {
                copyDirectoryOneLocationToAnotherLocation(imagesSource, imagesDest);
                copyDirectoryOneLocationToAnotherLocation(thumbsSource, thumbsDest);
                deleteRecursive(imagesSource);
                deleteRecursive(thumbsSource);
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Children are deleted first because File.delete() does not remove a non-empty directory; its
     * boolean result is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

}
