/*
 * Robolectric tests that drive the vendor info screen, TabInfoLocation, through its own views and
 * dialogs and check what it shows and stores: the licence date picker, working hours, extra phone
 * lines and phone suggestions, the GPS button, and the certificate photo taken by camera and then
 * deleted. Each test builds the activity fresh and, after any step that posts work, runs the main
 * looper with idle() before it asserts. The GPS test swaps in the nested HostLocationManager
 * shadow so that GpsStatus listeners can register. The camera test plays the camera by writing a
 * JPEG to the path the screen asked for, then checks the thumbnail and the MD5 and path stored in
 * the "Info" preferences.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Vendor info screen, local parts: licence date, hours, phone lines, GPS and certificate photo. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    /**
     * Resources and SharedPreferences are read from the application context, which the screen
     * shares.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void licenceDateHoursPhoneLines() {
        TabInfoLocation info = Robolectric.buildActivity(TabInfoLocation.class).setup().get();
        info.findViewById(R.id.ibGetDate).performClick();
        // The date button opens the picker as the latest dialog.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 4 is May; the check below reads the month
        // name at index 4 of monthes_to_date.
        date.updateDate(2020, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's positive button posted, which is what fills tvLicWhen.
        idle();
        // Expected text for 17, month 4 and 2020 is "17 ", the month name at index 4, then "
        // 2020".
        assertEquals("17 " + ctx.getResources().getStringArray(R.array.monthes_to_date)[4] + " 2020", text(info, R.id.tvLicWhen));

        ((ViewGroup) info.findViewById(R.id.etWorkingTime).getParent()).getChildAt(1).performClick();
        // The control at index 1 beside the hours field fills the field with the hint text.
        assertEquals(ctx.getString(R.string.hint_info_working_hours), text(info, R.id.etWorkingTime));

        // The add button shows the second phone row and its delete button hides it again.
        info.findViewById(R.id.ibAddPhoneLIne).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.llHor2).getVisibility());
        info.findViewById(R.id.ibDelPhoneLine2).performClick();
        assertEquals(View.GONE, info.findViewById(R.id.llHor2).getVisibility());

        AutoCompleteTextView phone = info.findViewById(R.id.etPhones1);
        phone.requestFocus();
        // The text holds a country code, so after idle the field's adapter offers one formatted
        // suggestion.
        phone.setText("+375292345678");
        idle();
        assertEquals("+375 29 234-56-78", phone.getAdapter().getItem(0));
        // The suggestion popup is reached through the application shadow's latest ListPopupWindow.
        ListView offer = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        shadowOf(offer).performItemClick(0);
        idle();
        // Choosing the suggestion puts the formatted number into the field.
        assertEquals("+375 29 234-56-78", phone.getText().toString());
        ImageButton logo = info.findViewById(R.id.ibCellLogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        // Once the number is formatted, the logo button appears and shows the drawable matching
        // that number.
        assertEquals(R.drawable.mts, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneWithoutCountryCodeIsNotOffered() {
        TabInfoLocation info = Robolectric.buildActivity(TabInfoLocation.class).setup().get();
        AutoCompleteTextView phone = info.findViewById(R.id.etPhones1);
        phone.requestFocus();
        // Entered without a country code, this number gets no suggestion adapter at all.
        phone.setText("80292345678901");
        idle();
        assertNull(phone.getAdapter());
    }

    @Test
    @Config(shadows = HostLocationManager.class)
    public void gpsFillsCoordinates() {
        PackageManager pm = ctx.getPackageManager();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        TabInfoLocation info = Robolectric.buildActivity(TabInfoLocation.class).setup().get();
        // First case: the device has no GPS feature, so the button only shows a toast.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        info.findViewById(R.id.ibGetGPS).performClick();
        assertEquals(ctx.getString(R.string.warning_gps_not_found), ShadowToast.getTextOfLatestToast());

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Second case: GPS exists but the provider is off, so the button opens the location
        // settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        info.findViewById(R.id.ibGetGPS).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(info).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Third case: with permission granted and the provider on, the click starts listening and
        // the simulated fix below fills the field.
        info.findViewById(R.id.ibGetGPS).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.9);
        fix.setLongitude(27.5667);
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The field text starts with a newline before "latitude, longitude".
        assertEquals("\n53.9, 27.5667", text(info, R.id.etGPS));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void certificatePhotoByCameraThenDelete() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers mounted external storage with StatFs figures so the screen has a directory and
        // free-space data to use.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        TabInfoLocation info = Robolectric.buildActivity(TabInfoLocation.class).setup().get();
        ImageButton photo = info.findViewById(R.id.ibMakePhoto);
        photo.performClick();
        // The camera is started for a result, so the request is read with
        // getNextStartedActivityForResult.
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File cert = new File(((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The host JVM's ImageIO writes a 64 by 48 JPEG at the output path, standing in for the
        // camera's shot.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", cert);
        shadowOf(info).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());

        // The thumbnail is expected as cert_thumb.png beside the photo.
        File thumb = new File(cert.getParentFile(), "cert_thumb.png");
        SharedPreferences prefs = ctx.getSharedPreferences("Info", 0);
        assertTrue(thumb.length() > 0);
        // After RESULT_OK the screen stores the photo's MD5 and path under the "Info" preferences.
        assertEquals(MD5.getFileMD5String(cert), prefs.getString(TabInfoLocation.CERT_MD5, ""));
        assertEquals(cert.getPath(), prefs.getString(TabInfoLocation.CERT_PATH, ""));

        photo.showContextMenu();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // The menu item is found by its label, so the test does not depend on where Delete sits in
        // the menu.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(ctx.getString(R.string.photo_delete))) shadowOf(menu).clickOnItem(i);
        }
        assertFalse(cert.exists());
        assertFalse(thumb.exists());
        // Deleting writes an empty string; the default of null would show up if the key were
        // removed instead.
        assertEquals("", prefs.getString(TabInfoLocation.CERT_MD5, null));
    }

    /**
     * The host's part that Robolectric's location manager leaves out: above API 30 it refuses every
     * GpsStatus listener, while Android refuses them only to apps targeting SDK 31 or later (this
     * app targets 23) and then reports satellites to them.
     */
    @Implements(LocationManager.class)
    public static class HostLocationManager extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // Returning true only lets the registration succeed; the listener is not stored, so it
            // gets no satellite callbacks.
            return true;
        }
    }

    /**
     * Reads a TextView's text by id from the activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs every task queued on the main looper so posted UI work finishes before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
