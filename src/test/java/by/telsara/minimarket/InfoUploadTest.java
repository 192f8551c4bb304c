/*
 * End-to-end Robolectric test that fills the vendor info screen, plays the camera for the
 * certificate photo and saves twice against StubVendor, checking both the toasts and what the stub
 * server holds. The first save must send both the info and the certificate; a second save with
 * nothing changed must report "not modified" and not resend the photo. A field cleared after a
 * save must still count as a change and reach both the preferences and the server as an empty
 * string. StubVendor.await is used after each save because the upload finishes off the test's own
 * flow.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Needs StubVendor created before the activity so the screen's requests reach the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoUploadTest {

    @Test
    public void savedInfoAndCertificateReachServer() throws Exception {
        StubVendor vendor = new StubVendor();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage with registered space, so the screen has somewhere to put the photo.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        TabInfoLocation screen = Robolectric.buildActivity(TabInfoLocation.class).setup().get();
        // Lets the screen finish its startup work before the fields are edited.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.etVendorName)).setText("Corner shop");
        ((EditText) screen.findViewById(R.id.etAddress)).setText("Main st 1");

        // The test plays the camera: it writes the shot where the screen asked for it.
        screen.findViewById(R.id.ibMakePhoto).performClick();
        // Here the camera request is read with getNextStartedActivity, not the for-result variant.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 40 by 30 RGB_565 bitmap saved as JPEG at quality 90 serves as the shot.
            Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK makes the screen take up the file it named as EXTRA_OUTPUT.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());

        screen.findViewById(R.id.btnInfoSave).performClick();
        // Both toasts must appear: the info update and the certificate upload.
        StubVendor.await(() -> ShadowToast.showedToast(screen.getString(R.string.info_loc_data_updated))
                && ShadowToast.showedToast(screen.getString(R.string.info_loc_cert_image_sent)));
        // A null body reads back what the stub server holds under user_info.
        assertEquals("Corner shop", new JSONObject(vendor.api("user_info", null)).getString("name"));
        // The server keeps the certificate's MD5 as the message under user_info_cert_md5/, and it
        // must equal the MD5 of the file written here.
        assertEquals(MD5.getFileMD5String(shot), new JSONObject(vendor.api("user_info_cert_md5/", null)).getString("message"));

        // Resetting the toasts keeps the next checks from seeing the first save's toasts.
        ShadowToast.reset();
        screen.findViewById(R.id.btnInfoSave).performClick();
        StubVendor.await(() -> ShadowToast.showedToast(screen.getString(R.string.info_loc_data_not_modified)));
        // With no change, the certificate must not be sent again.
        assertTrue(!ShadowToast.showedToast(screen.getString(R.string.info_loc_cert_image_sent)));

        // A field changed back after a save is saved and sent too.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.etAddress)).setText("");
        screen.findViewById(R.id.btnInfoSave).performClick();
        StubVendor.await(() -> ShadowToast.showedToast(screen.getString(R.string.info_loc_data_updated)));
        // The cleared address is stored as "" instead of being dropped, since the default here is
        // null.
        assertEquals("", screen.getSharedPreferences("Info", 0).getString(TabInfoLocation.ADDRESS, null));
        assertEquals("", new JSONObject(vendor.api("user_info", null)).getString("address"));
    }
}
