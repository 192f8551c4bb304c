/*
 * Covers the three photo slots of TabGoodsAdd: a camera shot, a gallery pick, delete, the
 * permission wait and the free-space check. Setup makes the device: FileProvider's cache is
 * cleared, read permission granted, external storage given free space, and an activity registered
 * for ACTION_IMAGE_CAPTURE. The tests play the camera and the gallery: shoot writes a JPEG where
 * the capture intent asks and returns a result, and Gallery with HostMedia serve a picture file.
 * Native graphics mode makes Bitmap encoding and decoding real, so stored file sizes, MD5s and
 * resolutions can be checked against the photos table through GoodsTest.columns.
 */
package by.telsara.minimarket;

import static by.telsara.minimarket.GoodsTest.app;
import static by.telsara.minimarket.GoodsTest.columns;
import static by.telsara.minimarket.GoodsTest.pick;
import static by.telsara.minimarket.GoodsTest.tap;
import static by.telsara.minimarket.GoodsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.content.FileProvider;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** A good's three photo slots; the camera and the gallery are played by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GoodPhotosTest.HostMedia.class)
public class GoodPhotosTest {
    /**
     * Rebuilt before each test by device().
     */
    TabGoodsAdd add;

    @Before
    public void device() throws Exception {
        // FileProvider keeps its roots in a static cache; Android starts each run in a new process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers free space on external storage; without it the slot tap shows the no-space
        // toast, as noFreeSpaceMeansNoPhoto checks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Shot";
        camera.isDefault = true;
        // Makes the capture intent resolve to an activity.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        add = Robolectric.buildActivity(TabGoodsAdd.class).setup().get();
    }

    @Test
    public void aCameraShotIsStoredWithThumbsAndShownInItsSlotOnly() throws Exception {
        // The small thumbnail a camera can return in the "data" extra; the stored file comes from
        // the 1200 x 900 picture shoot() writes instead.
        Bitmap preview = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shoot(new Intent().putExtra("data", preview));
        // Photo file names use the good id the activity holds before the good is saved.
        long good = add.emptyID;
        File image = new File(app().getFilesDir(), "images/" + good + "_1.jpg");
        // Each shot gets a PNG and a JPEG thumbnail next to the full-size image.
        assertTrue(new File(app().getFilesDir(), "thumbs/" + good + "_1_thumb.png").exists());
        assertTrue(new File(app().getFilesDir(), "thumbs/" + good + "_1_thumb.jpg").exists());
        // One photos row: slot 1, this good, marker 0, the image file's byte size and the
        // resolution read from the file written by the camera.
        assertEquals("1 " + good + " 0 " + image.length() + " 1200 x 900", columns("photos", "Number", "GoodID", "Marker", "Size", "Resolution"));
        // Slot 1 shows the very preview bitmap instance returned by the camera; the other two
        // slots do not.
        assertTrue(shows(R.id.ibGoodAddImage1, preview));
        assertFalse(shows(R.id.ibGoodAddImage2, preview) || shows(R.id.ibGoodAddImage3, preview));
    }

    @Test
    public void aSavedGoodShowsItsThumbInTheListAndItsPhotoInAViewer() throws Exception {
        // A null answer carries no preview, so the picture is taken from the output file alone.
        shoot(null);
        type(add, R.id.etGoodAddName, "Tea");
        type(add, R.id.etGoodAddAmount, "1");
        type(add, R.id.etGoodAddPrice, "1");
        add.findViewById(R.id.btnGoodAddSave).performClick();
        Activity main = GoodsTest.main().get();
        // The saved good's row in the Goods list shows a thumbnail.
        assertEquals(View.VISIBLE, tap(main.findViewById(R.id.elvGoods), 0, 0).findViewById(R.id.ivImage).getVisibility());
        TabGoodsAdd view = GoodsTest.next(main);
        view.findViewById(R.id.ibGoodAddImage1).performClick();
        Intent viewer = shadowOf(view).getNextStartedActivity();
        // On the saved good, tapping a filled slot opens the photo in a viewer.
        assertEquals(Intent.ACTION_VIEW + " image/*", viewer.getAction() + " " + viewer.getType());
    }

    @Test
    public void aDeletedPhotoLeavesItsSlotEmpty() throws Exception {
        shoot(null);
        pick(add.findViewById(R.id.ibGoodAddImage1), R.string.photo_delete);
        assertFalse(new File(app().getFilesDir(), "images/" + add.emptyID + "_1.jpg").exists());
        // The row is kept with marker 1 and the path set to "deleted", while the image file is
        // removed.
        assertEquals("1 deleted", columns("photos", "Marker", "Path"));
        assertEquals(R.drawable.empty_photo, shadowOf(((ImageButton) add.findViewById(R.id.ibGoodAddImage1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aGalleryPickIsRescaledAndItsRecordDescribesTheRescaledFile() throws Exception {
        File original = new File(app().getCacheDir(), "gallery.jpg");
        // 2600 x 1950, so a stored copy of a different size shows that it was rescaled.
        picture(original, 2600, 1950);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // Answers the media query that locates the picked picture.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The picked uri streams the original file, which HostMedia decodes.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new FileInputStream(original));
        pick(add.findViewById(R.id.ibGoodAddImage2), R.string.image_from_gallery);
        ShadowActivity.IntentForResult choose = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, choose.intent.getAction());
        shadowOf(add).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(picked));
        File image = new File(app().getFilesDir(), "images/" + add.emptyID + "_2.jpg");
        // The stored file differs in size from the original, so it is a new encoding.
        assertNotEquals(original.length(), image.length());
        // Size and MD5 describe the stored file; 2600 x 1950 is halved to 1300 x 975.
        assertEquals("2 " + image.length() + " " + MD5.getFileMD5String(image) + " 1300 x 975", columns("photos", "Number", "Size", "MD5Dig", "Resolution"));
    }

    @Test
    public void aShotWaitsForTheReadPermissionAndIsStoredWhenItIsGranted() throws Exception {
        // Denied first, so the shot's result must wait for the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shoot(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting and handing the result back is what makes the activity store the waiting shot.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("1 " + add.emptyID + " 1200 x 900", columns("photos", "Number", "GoodID", "Resolution"));
    }

    @Test
    public void anUnreadableGalleryPickLeavesTheSlotEmpty() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        pick(add.findViewById(R.id.ibGoodAddImage2), R.string.image_from_gallery);
        ShadowActivity.IntentForResult choose = shadowOf(add).getNextStartedActivityForResult();
        // No stream is registered for media item 2, so the picture cannot be read.
        shadowOf(add).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        assertFalse(new File(app().getFilesDir(), "images/" + add.emptyID + "_2.jpg").exists());
    }

    @Test
    public void noFreeSpaceMeansNoPhoto() {
        // Drops the registered storage stats, leaving no free space.
        ShadowStatFs.reset();
        add.findViewById(R.id.ibGoodAddImage1).performClick();
        assertEquals(add.getString(R.string.valid_extstoragefreespace), ShadowToast.getTextOfLatestToast());
        // No camera or gallery activity is started.
        assertEquals(null, shadowOf(add).getNextStartedActivityForResult());
    }

    /** Taps the first empty slot; the camera writes a picture where it is asked to and answers. */
    void shoot(Intent answer) throws Exception {
        add.findViewById(R.id.ibGoodAddImage1).performClick();
        // The slot tap starts the capture intent for a result, which this test answers.
        ShadowActivity.IntentForResult shot = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // file_paths.xml serves files/images/ under the name "images"
        picture(new File(app().getFilesDir(), ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1200, 900);
        shadowOf(add).receiveResult(shot.intent, Activity.RESULT_OK, answer);
    }

    static void picture(File file, int width, int height) throws Exception {
        // A solid JPEG at quality 100, written to the given file.
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    boolean shows(int slot, Bitmap bitmap) {
        // Compares bitmap identity, not pixels, so only the instance the activity was handed
        // counts.
        return ((ImageButton) add.findViewById(slot)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageButton) add.findViewById(slot)).getDrawable()).getBitmap() == bitmap;
    }

    /** Android's MediaStore.Images.Media.getBitmap decodes the picture behind the uri; Robolectric's answers a blank 100x100. */
    @Implements(MediaStore.Images.Media.class)
    public static class HostMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            try (InputStream in = resolver.openInputStream(uri)) {
                // Decodes the stream the content resolver opens for the uri.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The device's media store as a gallery app hands out its picture: its file and that it is upright. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(projection);
            // One row: the cached picture's path when the first requested column is DATA,
            // otherwise 0.
            row.addRow(new Object[] {projection[0].equals(MediaStore.Images.Media.DATA) ? new File(getContext().getCacheDir(), "gallery.jpg").getPath() : 0});
            return row;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
