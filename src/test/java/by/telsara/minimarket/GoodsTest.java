/*
 * Drives the Goods tab of MainActivity and the TabGoodsAdd screen under Robolectric the way a user
 * would: each test seeds groups and goods straight into AppSQLData, builds the activity, then
 * clicks, long-presses and types into its views and checks both what is shown and what the app's
 * content provider returns. The static helpers at the end are shared with GoodsTradeTest. Prices
 * are stored in hundredths and amounts in thousandths, so price 250 shows as $2.50 and amount 2000
 * as 2 шт. Helpers idle the main looper after steps whose effects are posted to it, and
 * shownDialog does the host's onPrepareDialog step by hand.
 */
package by.telsara.minimarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Goods tab and the good screen, played by a user. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    @Test
    public void browseGoodsByGroupWithExpandAndCollapse() {
        // Milk is re-saved with "A-7" in the ninth argument so the row's ID line shows that text
        // after the id.
        long milk = good("Milk", 2000, 250);
        db().updateGood(2, milk, "Milk", "", 2000, 0, 250, 0, "A-7", "");
        good("Bread", 1000, 100);
        // Carrot goes into a second group, which is why the list has two groups while the first
        // header counts only Milk and Bread.
        good(group("Vegetables"), "Carrot", 3000, 50);
        ExpandableListView list = main().get().findViewById(R.id.elvGoods);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Header sum: Milk 2 × $2.50 = $5.00 plus Bread 1 × $1.00 = $1.00 gives $6.00; texts()
        // joins the visible texts with " | ".
        assertEquals("Goods | $6.00 | Всего товаров: 2", texts(row(list, ExpandableListView.getPackedPositionForGroup(0))));
        // Child 1 is Milk, listed second under Bread; its total $5.00 is shown after the unit
        // price.
        assertEquals("2. Milk | XXX " + milk + "   A-7 | 2 шт. | $2.50 ($5.00)", texts(row(list, ExpandableListView.getPackedPositionForChild(0, 1))));
        list.getRootView().findViewById(R.id.ibCollapse).performClick();
        assertFalse(list.isGroupExpanded(0) || list.isGroupExpanded(1));
        list.getRootView().findViewById(R.id.ibExpand).performClick();
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnDescription() {
        // Bread keeps the description "Fresh" so that its row, when reused, would leak that text
        // if the adapter did not reset it.
        db().InsertGood(2, "Bread", "Fresh", 1000, 100);
        long milk = good("Milk", 2000, 250);
        ContentValues noDescription = new ContentValues();
        noDescription.putNull("Descr");
        // InsertGood cannot store a null description, so Descr is set to null through the provider
        // instead.
        app().getContentResolver().update(Uri.parse("content://by.telsara.minimarket.MyProvider/goods/" + milk), noDescription, null, null);
        ExpandableListView list = main().get().findViewById(R.id.elvGoods);
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // Milk's row is built from Bread's view as the convert view, so the empty description
        // proves the field was overwritten.
        row = list.getExpandableListAdapter().getChildView(0, 1, false, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tvGoodDesc)).getText().toString());
    }

    @Test
    public void groupRowsShowTheirOwnGoodsSumAndUnit() {
        long sugar = good("Sugar", 5000, 250);
        // Sugar is re-saved with a 1 in the sixth argument, and that value is passed again to the
        // sale; the history then shows 1500 as 1.5 кг.
        db().updateGood(2, sugar, "Sugar", "", 5000, 1, 250, 0, "", "");
        db().transactSellSingle("Few", sugar, 2, 1500, 5000, 1, 250, "", "", 0, 0);
        ExpandableListView months = Robolectric.buildActivity(TabHistory.class, new Intent(app(), TabHistory.class).putExtra("good_id", sugar)).setup().get().findViewById(R.id.elvGoods);
        assertEquals("1.5 кг", ((TextView) months.getChildAt(0).findViewById(R.id.tvGoodsSumAmount)).getText().toString());
        ExpandableListView goods = main().get().findViewById(R.id.elvGoods);
        // The goods header is built from a history row as its convert view, so the amount the
        // history set there must be hidden again.
        View head = goods.getExpandableListAdapter().getGroupView(0, true, months.getChildAt(0), goods);
        assertEquals(View.GONE, head.findViewById(R.id.tvGoodsSumAmount).getVisibility());
    }

    @Test
    public void addGoodIsSavedInTheChosenGroupAndListed() {
        long veg = group("Vegetables");
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.btnAddGood).performClick();
        TabGoodsAdd add = next(main.get());
        ((Spinner) add.findViewById(R.id.spGoodAddGroups)).setSelection(1);
        idle();
        type(add, R.id.etGoodAddName, "Tea");
        type(add, R.id.etGoodAddAmount, "3");
        type(add, R.id.etGoodAddPrice, "4.5");
        add.findViewById(R.id.btnGoodAddSave).performClick();
        assertTrue(add.isFinishing());
        // After a save, emptyID holds the id of the new row.
        long tea = add.emptyID;
        // "3" and "4.5" are stored as 3000 and 450 because of the thousandths and hundredths
        // scale.
        assertEquals("Tea " + veg + " 3000 450", goods(tea, "Name", "To_Group_ID", "Amount", "Price"));
        // Cycling the activity makes the tab reload, so the new good must appear without
        // rebuilding MainActivity.
        main.pause().stop().restart().start().resume();
        idle();
        ExpandableListView list = main.get().findViewById(R.id.elvGoods);
        assertEquals("1. Tea", ((TextView) row(list, ExpandableListView.getPackedPositionForChild(0, 0)).findViewById(R.id.tvGoodName)).getText().toString());
    }

    @Test
    public void addGoodRejectsBadNameDescriptionAmountAndPrice() {
        TabGoodsAdd add = Robolectric.buildActivity(TabGoodsAdd.class).setup().get();
        // 501 copies of 'x'; substring(400) leaves 101 of them for the too-long name case.
        String longText = new String(new char[501]).replace('\0', 'x');
        // Each case breaks exactly one field: a blank name, a 101-char name, a 501-char
        // description, zero amount, zero price, negative price.
        String[][] cases = {{"  ", "", "1", "1"}, {longText.substring(400), "", "1", "1"}, {"Tea", longText, "1", "1"},
                {"Tea", "", "0", "1"}, {"Tea", "", "1", "0"}, {"Tea", "", "1", "-1"}};
        // The toast expected for each case, in the same order as the cases.
        int[] toasts = {R.string.valid_name_1, R.string.valid_name_2, R.string.valid_descr_1,
                R.string.valid_amount_2, R.string.valid_price_1, R.string.valid_price_2};
        for (int i = 0; i < cases.length; i++) {
            type(add, R.id.etGoodAddName, cases[i][0]);
            type(add, R.id.etGoodAddDesc, cases[i][1]);
            type(add, R.id.etGoodAddAmount, cases[i][2]);
            type(add, R.id.etGoodAddPrice, cases[i][3]);
            add.findViewById(R.id.btnGoodAddSave).performClick();
            assertEquals(add.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // No case was accepted, so the screen is still open.
        assertFalse(add.isFinishing());
    }

    @Test
    public void viewGoodIsReadOnlyWithCurrencyPriceBarcodeAndSellButton() {
        long milk = good("Milk", 2000, 250);
        db().updateGood(2, milk, "Milk", "", 2000, 0, 250, 0, "", "4810000000001");
        Activity main = main().get();
        // A plain tap on a row opens the good read-only.
        tap(main.findViewById(R.id.elvGoods), 0, 0);
        TabGoodsAdd view = next(main);
        assertEquals("XXX " + milk, text(view, R.id.tvGoodAddID));
        assertFalse(view.findViewById(R.id.etGoodAddName).isEnabled());
        assertEquals("$2.50", text(view, R.id.etGoodAddPriceEditText));
        // The placeholder shows the barcode as encoded by EAN13CodeBuilder, not the raw digits.
        assertEquals(new EAN13CodeBuilder("4810000000001").getCode(), text(view, R.id.tvGoodAddBarCodePlaceholder));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btnGoodAddSave).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnGoodSell).getVisibility());
    }

    @Test
    public void viewGoodShowsItsOwnGroupWhenALaterGroupHasTheGoodsId() {
        long vegetables = group("Vegetables");
        // Goods are added until a good's id equals the Vegetables group id, so a lookup that mixed
        // the two ids would pick the wrong group.
        long milk = 0;
        while (milk < vegetables) milk = good("Milk", 2000, 250);
        assertEquals(vegetables, milk);
        // The spinner must stay on position 0, the good's own group, not on Vegetables.
        assertEquals(0, ((Spinner) view(milk).findViewById(R.id.spGoodAddGroups)).getSelectedItemPosition());
    }

    @Test
    public void editGoodSavesTheChanges() {
        long milk = good("Milk", 2000, 250);
        Activity main = main().get();
        pick(row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 0)), R.string.edit_good);
        TabGoodsAdd edit = next(main);
        assertEquals("Milk", text(edit, R.id.etGoodAddName));
        type(edit, R.id.etGoodAddName, "Milk 3.2%");
        type(edit, R.id.etGoodAddPrice, "2.75");
        edit.findViewById(R.id.btnGoodAddSave).performClick();
        // Amount 2000 is untouched; the price "2.75" is saved as 275.
        assertEquals("Milk 3.2% 2000 275", goods(milk, "Name", "Amount", "Price"));
    }

    @Test
    public void copyGoodMakesANewGoodWithTheSameData() {
        long milk = good("Milk", 2000, 250);
        Activity main = main().get();
        pick(row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 0)), R.string.copy_good);
        TabGoodsAdd copy = next(main);
        copy.findViewById(R.id.btnGoodAddSave).performClick();
        assertTrue(copy.emptyID != milk);
        // Name, amount, price and group match the source row column by column.
        assertEquals(goods(milk, "Name", "Amount", "Price", "To_Group_ID"), goods(copy.emptyID, "Name", "Amount", "Price", "To_Group_ID"));
    }

    @Test
    public void deleteGoodAfterConfirmHidesIt() {
        long milk = good("Milk", 2000, 250);
        good("Bread", 1000, 100);
        Activity main = main().get();
        // Child 1 is Milk, since Bread sorts first.
        pick(row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 1)), R.string.delete_good);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting sets Marker to 1 rather than removing the row, which the provider still
        // returns.
        assertEquals("1", goods(milk, "Marker"));
        assertEquals(1, ((ExpandableListView) main.findViewById(R.id.elvGoods)).getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void multiSelectMarksTappedGoodsAndCountsThem() {
        good("Milk", 2000, 250);
        good("Bread", 1000, 100);
        Activity main = main().get();
        ExpandableListView list = main.findViewById(R.id.elvGoods);
        pick(row(list, ExpandableListView.getPackedPositionForChild(0, 0)), R.string.goods_select_few);
        // The context item switches the tab into select mode, and the action bar title counts the
        // picks.
        assertEquals("Выбрано: 0", main.getActionBar().getTitle().toString());
        View bread = tap(list, 0, 0);
        // A tapped good in select mode is painted red.
        assertEquals(Color.RED, ((ColorDrawable) bread.getBackground()).getColor());
        assertEquals("Выбрано: 1", main.getActionBar().getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.menu_select_all);
        assertEquals("Выбрано: 2", main.getActionBar().getTitle().toString());
        main.onBackPressed();
        // bSelect is a static flag, so it must be cleared on back or the next test would start in
        // select mode.
        assertFalse(TabGoods.bSelect);
        assertEquals("Минимаркет", main.getActionBar().getTitle().toString());
    }

    @Test
    public void moveSelectedGoodsToAnotherGroup() {
        long milk = good("Milk", 2000, 250);
        long veg = group("Vegetables");
        Activity main = main().get();
        ExpandableListView list = main.findViewById(R.id.elvGoods);
        pick(row(list, ExpandableListView.getPackedPositionForChild(0, 0)), R.string.goods_select_few);
        tap(list, 0, 0);
        shadowOf(main).clickMenuItem(R.id.menu_move_selected);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spMove)).setSelection(1);
        idle();
        ok(dialog);
        assertEquals(String.valueOf(veg), goods(milk, "To_Group_ID"));
        assertFalse(TabGoods.bSelect);
    }

    @Test
    public void deleteSelectedGoodsAfterConfirm() {
        long milk = good("Milk", 2000, 250);
        long bread = good("Bread", 1000, 100);
        Activity main = main().get();
        pick(row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 0)), R.string.goods_select_few);
        shadowOf(main).clickMenuItem(R.id.menu_select_all);
        shadowOf(main).clickMenuItem(R.id.menu_delete_selected);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1 1", goods(milk, "Marker") + " " + goods(bread, "Marker"));
        // With both goods marked, the list has no group left to show.
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.elvGoods)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void sellPartOfAGoodIntoTheOpenBill() {
        long milk = good("Milk", 5000, 250);
        ActivityController<MainActivity> main = main();
        tap(main.get().findViewById(R.id.elvGoods), 0, 0);
        TabGoodsAdd view = next(main.get());
        AlertDialog sell = sellDialog(view);
        // The discount controls are hidden until their checkbox is used.
        assertEquals(View.GONE, sell.findViewById(R.id.cbDiscountEnable).getVisibility());
        // One tap on ibUp leaves a sum of 5.0, which is two units at $2.50; that matches 5000 −
        // 2000 = 3000 left afterwards.
        sell.findViewById(R.id.ibUp).performClick();
        assertEquals("5.0", ((TextView) sell.findViewById(R.id.etSellGoodsSum)).getText().toString());
        ok(sell);
        assertTrue(view.isFinishing());
        assertEquals("3000 0", goods(milk, "Amount", "Marker"));
        AppSQLData db = db();
        long bill = db.getOpenBillID();
        // The open bill holds 500 hundredths, $5.00, in one position.
        assertEquals("500 1", db.getOpenBillSum(bill) + " " + db.getOpenBillPositions(bill));
        assertEquals("[" + milk + "]", db.getGoodsIDByTransOpenBillID(bill).toString());
        main.pause().stop().restart().start().resume();
        idle();
        // Once a bill is open, the tab shows ibGoodsAddBill after it reloads.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.ibGoodsAddBill).getVisibility());
    }

    @Test
    public void sellingAllOfAGoodMarksItSoldOut() {
        long milk = good("Milk", 2500, 250);
        TabGoodsAdd view = view(milk);
        AlertDialog sell = sellDialog(view);
        type(sell, R.id.etSearchPrice, "2.5");
        ok(sell);
        // Selling all 2.5 units leaves amount 0 and sets Marker to 2.
        assertEquals("0 2", goods(milk, "Amount", "Marker"));
        // 2.5 units × $2.50 = $6.25, stored as 625.
        assertEquals(625, db().getOpenBillSum(db().getOpenBillID()));
    }

    @Test
    public void sellingNothingShowsTheAmountCheck() {
        long milk = good("Milk", 2000, 250);
        TabGoodsAdd view = view(milk);
        AlertDialog sell = sellDialog(view);
        type(sell, R.id.etSearchPrice, "0");
        ok(sell);
        assertEquals(view.getString(R.string.valid_amount_3), ShadowToast.getTextOfLatestToast());
        // A zero amount is refused: stock and Marker stay as they were and getOpenBillID still
        // returns 0, as no bill was opened.
        assertEquals("2000 0 0", goods(milk, "Amount", "Marker") + " " + db().getOpenBillID());
    }

    @Test
    public void longPressOnSellMakesAOneShotClosedBill() {
        long milk = good("Milk", 5000, 250);
        TabGoodsAdd view = view(milk);
        view.findViewById(R.id.btnGoodSell).performLongClick();
        // A long press shows the single-sale dialog instead of the open-bill one.
        AlertDialog sell = shownDialog(view);
        assertEquals(view.getString(R.string.good_sell_title_single), shadowOf(sell).getTitle().toString());
        type(sell, R.id.etSearchPrice, "2");
        ok(sell);
        assertEquals("3000", goods(milk, "Amount"));
        // No bill stays open; closed bill 1 holds 2 × $2.50 = 500 in one position.
        assertEquals("0 500 1", db().getOpenBillID() + " " + db().getClosedBillSum(1) + " " + db().getClosedBillPositions(1));
    }

    @Test
    public void sellDialogOpenedAgainAfterTheOneShotDialogSellsItsOwnAmount() {
        long milk = good("Milk", 5000, 250);
        TabGoodsAdd view = view(milk);
        // The normal dialog and the single-sale dialog are each shown and cancelled, so the
        // managed dialog is reused afterwards.
        sellDialog(view).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        view.findViewById(R.id.btnGoodSell).performLongClick();
        shownDialog(view).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog sell = sellDialog(view);
        type(sell, R.id.etSearchPrice, "2");
        ok(sell);
        assertEquals("3000", goods(milk, "Amount"));
        // The third dialog must sell into an open bill again, not into a closed one as the
        // single-sale dialog did.
        assertEquals(500, db().getOpenBillSum(db().getOpenBillID()));
    }

    @Test
    public void scanABarcodeIntoANewGood() {
        TabGoodsAdd add = Robolectric.buildActivity(TabGoodsAdd.class).setup().get();
        add.findViewById(R.id.ibGoodAddBarCode).performClick();
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        // Stands in for the scanner's reply, giving the digits in SCAN_RESULT and the format in
        // SCAN_RESULT_FORMAT.
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4810000000001").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("4810000000001", text(add, R.id.etGoodAddBarcode));
        type(add, R.id.etGoodAddName, "Tea");
        type(add, R.id.etGoodAddAmount, "1");
        type(add, R.id.etGoodAddPrice, "1");
        add.findViewById(R.id.btnGoodAddSave).performClick();
        assertEquals("4810000000001", goods(add.emptyID, "BarCode"));
    }

    @Test
    public void goodSalesHistoryOpensOnlyWhenTheGoodWasSold() {
        long milk = good("Milk", 5000, 250);
        Activity main = main().get();
        View row = row(main.findViewById(R.id.elvGoods), ExpandableListView.getPackedPositionForChild(0, 0));
        pick(row, R.string.history_group);
        // Without any sale, the history item only shows a nothing-found toast.
        assertEquals(main.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());
        db().transactSellSingle("Few", milk, 2, 1000, 5000, 0, 250, "", "", 0, 0);
        pick(row, R.string.history_group);
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(TabHistory.class.getName(), history.getComponent().getClassName());
        // The history screen gets the good's id in the good_id extra.
        assertEquals(milk, history.getLongExtra("good_id", 0));
        ExpandableListView months = Robolectric.buildActivity(TabHistory.class, history).setup().get().findViewById(R.id.elvGoods);
        // The first month's amount sold is 1.0, from the 1000 sold above.
        assertEquals("1.0", HistoryTest.group(months, 0, R.id.tvGoodsSumAmount).split(" ")[0]);
    }

    // ---- the user's hands and eyes ----

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppSQLData db() {
        // Each call opens a new AppSQLData on the test application.
        AppSQLData db = new AppSQLData(app());
        db.open();
        return db;
    }

    static long group(String name) {
        // Creates a group with 0 as its second argument and returns its id.
        return db().InsertGroup(name, 0);
    }

    static long good(String name, long amount, long price) {
        // Goods made without a group go to group 2, whose header reads "Goods" in the first test.
        return good(2, name, amount, price);
    }

    static long good(long group, String name, long amount, long price) {
        return db().InsertGood(group, name, "", amount, price);
    }

    static String goods(long id, String... columns) {
        return columns("goods/" + id, columns);
    }

    /** The given columns of the first row the app's provider gives for that path, joined by spaces. */
    static String columns(String path, String... columns) {
        // No projection or filter, so every column of the matching rows is returned; only the
        // first row is read.
        Cursor c = app().getContentResolver().query(Uri.parse("content://by.telsara.minimarket.MyProvider/" + path), null, null, null, null);
        c.moveToFirst();
        StringBuilder out = new StringBuilder();
        // Each value is read as a string by column name, so numbers come back as their decimal
        // text.
        for (String column : columns) out.append(out.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(column)));
        c.close();
        return out.toString();
    }

    static ActivityController<MainActivity> main() {
        // FIRST_RUN_MARKER is written before the activity is built, so it starts with that
        // preference already present.
        app().getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("FIRST_RUN_MARKER", "123").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets the tab finish the loading it posted during setup.
        idle();
        return main;
    }

    static TabGoodsAdd view(long good) {
        // The view_good_id extra opens the good read-only, as a tap on its row does.
        return Robolectric.buildActivity(TabGoodsAdd.class, new Intent(app(), TabGoodsAdd.class).putExtra("view_good_id", good)).setup().get();
    }

    /** Starts the good screen the way the last started intent asks. */
    static TabGoodsAdd next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails early if the last intent started a different screen.
        assertEquals(TabGoodsAdd.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TabGoodsAdd.class, intent).setup().get();
    }

    static AlertDialog sellDialog(TabGoodsAdd view) {
        // A short click opens the dialog that sells into the open bill.
        view.findViewById(R.id.btnGoodSell).performClick();
        return shownDialog(view);
    }

    /**
     * Android calls onPrepareDialog after a managed dialog has made its views; Robolectric's
     * showDialog calls it before, when the views are not there yet. The test does the host's step.
     */
    static AlertDialog shownDialog(TabGoodsAdd screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        screen.onPrepareDialog(shadowOf(screen).getLastShownDialogId(), dialog);
        return dialog;
    }

    static void ok(AlertDialog dialog) {
        // Idling lets the work posted by the positive button finish before the test checks the
        // database.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(ExpandableListView list, long packed) {
        // getChildAt counts only the rows on screen, so the flat position is shifted by the first
        // visible one.
        return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
    }

    static View tap(ExpandableListView list, int group, int child) {
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        View row = row(list, packed);
        // The child index is passed as the item id argument of the click.
        list.performItemClick(row, list.getFlatListPosition(packed), child);
        return row;
    }

    /** Long-presses a view and picks the context menu item with that title. */
    static void pick(View view, int title) {
        view.performLongClick();
        idle();
        // Robolectric shows the long-press context menu as an AlertDialog whose list items are the
        // MenuItems.
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matching by title keeps the tests independent of the item order in the menu.
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(view.getResources().getString(title))) {
                shadowOf(items).performItemClick(i);
            }
        }
        idle();
    }

    static void type(Object screen, int id, String text) {
        // Fields live either in an Activity or in a dialog, so the screen is cast to whichever it
        // is.
        TextView field = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
        field.setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) view).getChildAt(i);
            // Hidden children and their subtrees add nothing, and empty texts are skipped so no "
            // | " is doubled.
            String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
            if (text.length() > 0) out.append(out.length() > 0 ? " | " : "").append(text);
        }
        return out.toString();
    }
}
