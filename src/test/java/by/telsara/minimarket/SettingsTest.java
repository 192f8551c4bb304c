/*
 * Checks the settings screen and two local sub-screens under Robolectric. The first test goes from
 * the main menu to TabSettings and clicks each of its three preference rows to see which screen it
 * starts. The image storage tests flip the storage switch with external storage mounted or
 * removed. They check where the files end up, the stored preference and the application flag. The
 * money unit test enables a unit and picks the one tagged 933. It checks the database, the default
 * locale and the currency sign, then replays a restart and disables the unit.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import by.telsara.minimarket.preferences.ImageStoragePref;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Settings and its local sub-screens: image storage and money unit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The default locale is captured when the test object is built because the money unit test
     * changes it. restoreLocale puts it back after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void settingsMenuOpensScreenWhosePreferencesOpenTheSubScreens() {
        // The marker is written before the activity is built, so its start-up already sees it.
        ctx.getSharedPreferences("MyPref", 0).edit().putString("FIRST_RUN_MARKER", "123").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_btn_settings);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TabSettings.class.getName(), started.getComponent().getClassName());

        PreferenceActivity settings = Robolectric.buildActivity(TabSettings.class, started).setup().get();
        ListView prefs = settings.getListView();
        Class<?>[] screens = {TestSync.class, ImageStoragePref.class, MonetaryUnit.class};
        // The list must hold exactly three rows, in the order sync, image storage, money unit.
        assertEquals(screens.length, prefs.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity consumes the intent it returns, so each pass reads only the
            // activity started by its own click.
            shadowOf(prefs).performItemClick(i);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void switchImageStorageMovesFilesAndSavesPref() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File internal = new File(ctx.getFilesDir(), "images/1_1.jpg");
        for (String dir : new String[] {"images/1_1.jpg", "thumbs/1_1_thumb.jpg"}) {
            new File(ctx.getFilesDir(), dir).getParentFile().mkdirs();
            // Creates an empty image and its thumbnail in internal storage. Only the image's new
            // place is asserted below.
            new File(ctx.getFilesDir(), dir).createNewFile();
        }
        // This is where the image is expected to land on external storage, under the app's files
        // folder there.
        File external = new File(Environment.getExternalStorageDirectory(), "/android/data/" + ctx.getPackageName() + "/files/images/1_1.jpg");
        // The folder must not exist yet, so the move itself has to create it.
        assertFalse(external.getParentFile().getParentFile().exists()); // no external files dir of the app yet
        Switch sw = Robolectric.buildActivity(ImageStoragePref.class).setup().get().findViewById(R.id.swImageStorage);
        // Checked stands for internal storage, as the preference values after each click show.
        assertTrue(sw.isChecked());

        sw.performClick(); // to the SD card
        assertTrue(external.exists());
        assertFalse(internal.exists());
        assertEquals("1", ctx.getSharedPreferences("MyPref", 0).getString("IMAGE_STORAGE", ""));
        // Both the saved preference and the in-memory flag on the application must follow the
        // switch.
        assertTrue(MyApplication.getInstance().isImageStorageExternal);

        sw.performClick(); // back to internal storage
        assertTrue(internal.exists());
        assertFalse(external.exists());
        assertEquals("0", ctx.getSharedPreferences("MyPref", 0).getString("IMAGE_STORAGE", ""));
        assertFalse(MyApplication.getInstance().isImageStorageExternal);
    }

    @Test
    public void imageStorageRevertsWhenSdCardIsMissing() {
        // With the card removed, the switch must spring back to checked and the preference must
        // read 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Switch sw = Robolectric.buildActivity(ImageStoragePref.class).setup().get().findViewById(R.id.swImageStorage);
        sw.performClick();
        assertEquals(ctx.getString(R.string.pref_images_storage_unable_to_save_on_sdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(sw.isChecked());
        assertEquals("0", ctx.getSharedPreferences("MyPref", 0).getString("IMAGE_STORAGE", ""));
    }

    @Test
    public void chooseMoneyUnitStoresItAndChangesCurrency() throws Exception {
        Activity screen = Robolectric.buildActivity(MonetaryUnit.class).setup().get();
        CheckBox enable = screen.findViewById(R.id.cbEnableMoneyUnit);
        Spinner units = screen.findViewById(R.id.spMonetaryUnits);
        enable.performClick();
        assertEquals(android.view.View.VISIBLE, units.getVisibility());
        int byn = -1;
        for (int i = 0; i < units.getCount(); i++) {
            // Finds the unit by its tag rather than by position, so the test does not depend on
            // the spinner's order.
            if (((MonetaryUnit.StringWithTag) units.getItemAtPosition(i)).id.equals("933")) byn = i;
        }
        // Runs AsyncTasks inline on the calling thread, so the selection's background work
        // finishes before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        units.setSelection(byn);
        shadowOf(Looper.getMainLooper()).idle();

        AppSQLData db = new AppSQLData(ctx);
        db.open();
        assertEquals(933, db.getMoneyUnit());
        assertEquals(Locale.getDefault().toString(), db.getMoneyLocale());
        // Choosing the unit also sets the default locale to one whose currency is BYN.
        assertEquals("BYN", java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode());
        assertEquals(ctx.getString(R.string.__933), MyApplication.getInstance().getMoneyUnit());

        // A restart: the default locale is the system's again and no sign is held yet.
        Locale.setDefault(locale);
        // Clears the cached sign by reflection, as a fresh process would start without it.
        // getMoneyUnit must then rebuild the sign from the stored locale, which makes the default
        // currency BYN again.
        Field sign = MyApplication.class.getDeclaredField("mCurrencySign");
        sign.setAccessible(true);
        sign.set(MyApplication.getInstance(), null);
        MyApplication.getInstance().getMoneyUnit();
        assertEquals("BYN", java.util.Currency.getInstance(Locale.getDefault()).getCurrencyCode());

        // Unchecking disables the unit, which is stored as 0.
        enable.performClick();
        db.open();
        assertEquals(0, db.getMoneyUnit());
        db.close();
    }
}
