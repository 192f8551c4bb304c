/*
 * Exercises the client screens: the list in TabClients, TabClientsAdd in its add, view and edit
 * modes, the contact dialog, and the history entries of the list's context menu. Clients and
 * transactions are written straight through AppSQLData, the activities are built with the intents
 * they start, and the results are read back from the database, from toasts and from list adapters.
 * Contacts are kept per client as one JSON string whose entries have an id and a marker, and the
 * tests check both the JSON and which entries the screen lists. The helpers close the database
 * after writes and leave it open after reads.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Clients (trade flavour only): list, add, view, edit, contacts, delete and client history. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTradeTest {

    /**
     * The Robolectric application used for preferences, string lookups and each AppSQLData.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void uchetTabOpensClientList() {
        // Written before MainActivity is built in this test; the other tests here build only the
        // client activities.
        ctx.getSharedPreferences("MyPref", 0).edit().putString("FIRST_RUN_MARKER", "123").commit();
        addClient("Alpha", "");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        idle();
        assertTrue(main.findViewById(R.id.btnUchetClientov).isEnabled());
        main.findViewById(R.id.btnUchetClientov).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TabClients.class.getName(), started.getComponent().getClassName());

        // The intent the button started is fed back in to build the list activity as the app
        // would.
        Activity list = Robolectric.buildActivity(TabClients.class, started).setup().get();
        ListView lv = list.findViewById(R.id.lvClient);
        // The list holds just the one client inserted above.
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Alpha", ((Clients) lv.getAdapter().getItem(0)).getName());
    }

    @Test
    public void addClientWithColourAndContact() {
        Activity list = Robolectric.buildActivity(TabClients.class).setup().get();
        list.findViewById(R.id.btnAddClient).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(TabClientsAdd.class, started).setup().get();
        type(add, R.id.etClientAddEdit, "Beta");
        type(add, R.id.etClientUNP, "123456789");
        type(add, R.id.etClientAddress, "Minsk");
        // Opens the colour dialog that pickColour then operates.
        add.findViewById(R.id.ibClientsContactsAddSelectColor).performClick();
        pickColour();
        add.findViewById(R.id.ibClientContactAdd).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) contact.findViewById(R.id.etClientAddEdit)).setText("Ivan");
        ((EditText) contact.findViewById(R.id.etClientContactPhoneNumber)).setText("+375291234567");
        // Confirming the contact dialog adds one row to the form's contact list, which is checked
        // before the client is saved.
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((ListView) add.findViewById(R.id.lvContacts)).getAdapter().getCount());
        // In add mode the same button saves the client and finishes the activity.
        add.findViewById(R.id.btnAddClient).performClick();

        assertTrue(add.isFinishing());
        Cursor c = client("Beta");
        assertEquals("123456789", c.getString(c.getColumnIndex("UNP")));
        assertEquals("Minsk", c.getString(c.getColumnIndex("Address")));
        // The touch at x 120 on a 360-wide strip picks hue 120, fully saturated and bright, which
        // is opaque green 0xff00ff00.
        assertEquals("ff00ff00", c.getString(c.getColumnIndex("Color"))); // hue 120 of the 360 px strip
        assertTrue(c.getString(c.getColumnIndex("Contacts")).contains("\"name\":\"Ivan\""));
    }

    @Test
    public void clientNameValidation() {
        addClient("Gamma", "");
        Activity add = Robolectric.buildActivity(TabClientsAdd.class).setup().get();
        // Three bad names in turn: blanks only, 101 characters, and the existing name Gamma padded
        // with spaces.
        String[] names = {"   ", new String(new char[101]).replace('\0', 'x'), " Gamma "};
        int[] messages = {R.string.valid_name_1, R.string.valid_name_2, R.string.valid_name_3};
        for (int i = 0; i < names.length; i++) {
            type(add, R.id.etClientAddEdit, names[i]);
            add.findViewById(R.id.btnAddClient).performClick();
            // Each name must give its own message, index for index with the names array.
            assertEquals(ctx.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // No bad name saved the client or closed the form.
        assertFalse(add.isFinishing());
    }

    @Test
    public void tapClientShowsItReadOnly() {
        // A single contact with marker "0", which the view lists.
        long id = addClient("Delta", "{\"contact\":[{\"id\":1,\"name\":\"Olga\",\"phone\":\"1\",\"position\":\"boss\",\"color\":\"null\",\"email\":\"\",\"marker\":\"0\"}]}");
        Activity list = Robolectric.buildActivity(TabClients.class).setup().get();
        ListView lv = list.findViewById(R.id.lvClient);
        shadowOf(lv).performItemClick(0);
        Intent started = shadowOf(list).getNextStartedActivity();
        // A plain tap starts TabClientsAdd with view_client_id, which opens it read-only.
        assertEquals(id, started.getLongExtra("view_client_id", 0));

        Activity view = Robolectric.buildActivity(TabClientsAdd.class, started).setup().get();
        assertEquals("Delta", text(view, R.id.etClientAddEdit));
        assertFalse(view.findViewById(R.id.etClientAddEdit).isEnabled());
        assertEquals(1, ((ListView) view.findViewById(R.id.lvContacts)).getAdapter().getCount());
        // In view mode the save button reads Close and just finishes the activity.
        assertEquals(ctx.getString(R.string.close), text(view, R.id.btnAddClient));
        view.findViewById(R.id.btnAddClient).performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void tapClientShowsItReadOnlyUnderALanguageWithoutCountry() {
        // The same flow under a language qualifier with no country.
        tapClientShowsItReadOnly();
    }

    @Test
    public void recycledRowKeepsNoUnpOrAddressOfAnotherClient() {
        AppSQLData db = new AppSQLData(ctx);
        db.open();
        db.InsertClient("Nu", 0, "123456789", "Minsk", "");
        db.InsertClient("Xi", 0, "", "", "");
        db.close();
        ListView lv = Robolectric.buildActivity(TabClients.class).setup().get().findViewById(R.id.lvClient);
        // Row 0's view is handed back as convertView for row 1, so the asserts see a reused row.
        android.view.View row = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
        // Xi has no UNP or address, so the reused row must not keep Nu's.
        assertEquals("", ((TextView) row.findViewById(R.id.tvClientListUNP)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tvClientAddress)).getText().toString());
    }

    @Test
    public void editClient() {
        long id = addClient("Epsilon", "");
        Activity list = Robolectric.buildActivity(TabClients.class).setup().get();
        // The client menu's rename entry opens the form in edit mode with edit_client_id.
        longPress(list.findViewById(R.id.lvClient), 0, R.string.rename_group);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(id, started.getLongExtra("edit_client_id", 0));

        Activity edit = Robolectric.buildActivity(TabClientsAdd.class, started).setup().get();
        assertEquals("Epsilon", text(edit, R.id.etClientAddEdit));
        type(edit, R.id.etClientAddress, "Brest");
        edit.findViewById(R.id.btnAddClient).performClick(); // own unchanged name is allowed
        assertTrue(edit.isFinishing());
        Cursor c = client("Epsilon");
        assertEquals("Brest", c.getString(c.getColumnIndex("Address")));
    }

    @Test
    public void contactsAddRenameDeleteInEditMode() {
        long id = addClient("Zeta", "");
        // Builds the edit intent directly, as the list's menu would.
        Intent intent = new Intent(ctx, TabClientsAdd.class).putExtra("edit_client_id", id);
        Activity edit = Robolectric.buildActivity(TabClientsAdd.class, intent).setup().get();
        edit.findViewById(R.id.ibClientContactAdd).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) contact.findViewById(R.id.etClientAddEdit)).setText("Petr");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // In edit mode each contact change is written to the client row at once, before the client
        // is saved.
        assertTrue(contacts(id).contains("\"name\":\"Petr\""));

        ListView lv = edit.findViewById(R.id.lvContacts);
        longPress(lv, 0, R.string.rename_group);
        contact = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog starts with the contact's current name.
        assertEquals("Petr", ((EditText) contact.findViewById(R.id.etClientAddEdit)).getText().toString());
        ((EditText) contact.findViewById(R.id.etClientAddEdit)).setText("Pavel");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(contacts(id).contains("\"name\":\"Pavel\""));

        longPress(lv, 0, R.string.delete_group);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting a contact keeps its JSON entry and sets its marker to "1"; the list then hides
        // it.
        assertTrue(contacts(id).contains("\"marker\":\"1\""));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void contactJsonKeepsDeletedIdsAndAddsMaxPlusOne() {
        // A single entry with id 5 already marked deleted.
        long id = addClient("Eta", "{\"contact\":[{\"id\":5,\"name\":\"Old\",\"phone\":\"\",\"position\":\"\",\"color\":\"null\",\"email\":\"\",\"marker\":\"1\"}]}");
        Activity edit = Robolectric.buildActivity(TabClientsAdd.class,
                new Intent(ctx, TabClientsAdd.class).putExtra("edit_client_id", id)).setup().get();
        // Entries with marker "1" are not listed.
        assertEquals(0, ((ListView) edit.findViewById(R.id.lvContacts)).getAdapter().getCount());
        edit.findViewById(R.id.ibClientContactAdd).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) contact.findViewById(R.id.etClientAddEdit)).setText("New");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String json = contacts(id);
        assertTrue(json.contains("\"name\":\"Old\""));
        // The new contact takes the largest id so far plus one, 5 + 1 = 6, and the deleted entry
        // stays in the JSON.
        assertTrue(json.contains("\"id\":6"));
        // The header counts only the listed contacts: one.
        assertEquals(ctx.getString(R.string.client_contacts_text_view) + " (1)", text(edit, R.id.tvClientsContacts));
    }

    @Test
    public void deleteClientOrRefuseWhenItHasTransactions() {
        long busy = addClient("Iota", "");
        addClient("Kappa", "");
        // A transaction linked to Iota, which blocks deleting it.
        addTransaction(busy, 0);
        Activity list = Robolectric.buildActivity(TabClients.class).setup().get();
        ListView lv = list.findViewById(R.id.lvClient);
        longPress(lv, 0, R.string.delete_group); // Iota
        // No confirmation is asked: the menu answers with a toast.
        assertEquals(ctx.getString(R.string.ask_client_cant_delete), ShadowToast.getTextOfLatestToast());

        longPress(lv, 1, R.string.delete_group); // Kappa
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Kappa has no transactions, so a confirmation dialog is shown.
        assertEquals(ctx.getString(R.string.ask_client_delete), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(client("Kappa"));
        // Looked up again after the delete, with the list expected to hold Iota only.
        lv = list.findViewById(R.id.lvClient);
        assertEquals(1, lv.getAdapter().getCount());
        // The adapter's item id is the client's database id.
        assertEquals(busy, lv.getAdapter().getItemId(0));
    }

    @Test
    public void clientHistoryAndDeferredHistory() {
        long id = addClient("Lambda", "");
        Activity list = Robolectric.buildActivity(TabClients.class).setup().get();
        ListView lv = list.findViewById(R.id.lvClient);
        longPress(lv, 0, R.string.history_group);
        // With no transactions for the client, the history entry only shows a toast.
        assertEquals(ctx.getString(R.string.trans_valid2), ShadowToast.getTextOfLatestToast());
        addTransaction(id, 0);
        longPress(lv, 0, R.string.history_deferment_group);
        // One transaction exists but it is not deferred, so the deferment history finds nothing.
        assertEquals(ctx.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());

        longPress(lv, 0, R.string.history_group);
        Intent history = shadowOf(list).getNextStartedActivity();
        assertEquals(TabHistory.class.getName(), history.getComponent().getClassName());
        assertEquals(id, history.getLongExtra("client_id", 0));
        addTransaction(id, 1);
        longPress(lv, 0, R.string.history_deferment_group);
        history = shadowOf(list).getNextStartedActivity();
        assertEquals(id, history.getLongExtra("client_id", 0));
        // The deferment entry starts TabHistory with the client id and deferment set to 1.
        assertEquals(1, history.getIntExtra("deferment", 0));
    }

    /**
     * Inserts a client with colour 0, empty UNP and address, and the given contacts JSON.
     */
    private long addClient(String name, String contacts) {
        AppSQLData db = new AppSQLData(ctx);
        db.open();
        long id = db.InsertClient(name, 0, "", "", contacts);
        db.close();
        return id;
    }

    /**
     * Inserts a bare Transactions row with only ClientID and Deferment set, which is enough for
     * the delete and history checks.
     */
    private void addTransaction(long clientId, int deferment) {
        ContentValues cv = new ContentValues();
        cv.put("ClientID", clientId);
        cv.put("Deferment", deferment);
        AppSQLData db = new AppSQLData(ctx);
        db.open();
        db.toInsert("Transactions", cv);
        db.close();
    }

    /** The live client row with this name, or null. */
    private Cursor client(String name) {
        // Walks the getClients cursor row by row and returns it positioned on the first row whose
        // Name matches exactly; the database is left open for the caller.
        AppSQLData db = new AppSQLData(ctx);
        db.open();
        Cursor c = db.getClients();
        while (c.moveToNext()) {
            if (name.equals(c.getString(c.getColumnIndex("Name")))) return c;
        }
        return null;
    }

    private String contacts(long id) {
        AppSQLData db = new AppSQLData(ctx);
        db.open();
        // Returns the client's contacts JSON as stored, leaving the database open.
        return db.getClientConactsByClientID(id);
    }

    /** Long-presses list row pos and picks the context-menu entry titled titleRes. */
    private static void longPress(ListView lv, int pos, int titleRes) {
        // Idling first lets the list lay out its child views, which getChildAt needs.
        idle();
        // Child views are indexed from the first visible row, so the adapter position is shifted
        // by getFirstVisiblePosition.
        lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
        idle();
        // Robolectric shows the context menu as an AlertDialog whose list holds the entry titles.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed title, so any title string resource can be
            // asked for.
            if (items.getAdapter().getItem(i).toString().equals(lv.getContext().getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails the test when the menu lacks the entry.
        throw new AssertionError("no menu item " + lv.getContext().getString(titleRes));
    }

    /** Plays the user on the colour dialog: touches the picker strip, then OK. */
    private static void pickColour() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View picker = dialog.findViewById(R.id.color_picker_view);
        // Gives the picker a 360 x 40 size by hand, since a dialog view is not laid out in the
        // test.
        picker.layout(0, 0, 360, 40);
        long t = SystemClock.uptimeMillis();
        // A single down event at x 120, half-way down the strip.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 20, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything posted to the main looper, such as dialog callbacks and list refreshes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
