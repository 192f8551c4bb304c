/*
 * Wraps one SQLite database for a small shop: goods sorted into groups, clients, photos, bills,
 * the sale transactions that tie goods to bills, and a single Settings row that holds permission
 * flags and sync hashes. Callers construct it with a Context and call open() or openForRead()
 * before any query, because every method works through the static mDB handle those calls set. Most
 * reads return raw Cursors that the caller must close. Most row writes replace a per-row
 * SyncStamp, move the old one to OldSyncStamp and raise UpCounter, then call generateRootStamp so
 * the per-table hashes and the root hash in Settings row 1 follow the change. Rows are mostly
 * soft-deleted through a Marker column rather than removed.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import by.telsara.minimarket.authentication.ParseComServerAuthenticate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("ALL")
public class AppSQLData {

    /**
     * Database file name handed to SQLiteOpenHelper; changing it makes the app open a fresh, empty
     * database instead of the existing one.
     */
    private static final String dbName = "DB";
    /**
     * Schema version handed to DBHelper; raising it makes onUpgrade drop every table and rebuild
     * the schema, which wipes all local data.
     */
    private static final int DB_VERSION = 6;

    /**
     * System locale read once, when the class loads. onCreate uses its ISO3 language to name the
     * default goods group, so a later locale change never renames a group that already exists.
     */
    private static Locale lang = Resources.getSystem().getConfiguration().locale;


    /**
     * Table and column names below are pasted into SQL by string concatenation. Several tables
     * share column names (_ID, Marker, SyncStamp, OldSyncStamp, UpCounter, LE_Date), which is what
     * lets getOldSyncStamp and getUpCounter work on any table.
     */
    public static final String goodsTable = "Goods";
    public static final String goodID = "_ID";
    public static final String goodName = "Name";
    public static final String goodDescr = "Descr";
    public static final String goodPrice = "Price";
    public static final String goodCreateDate = "C_Date";
    public static final String goodLastEditDate = "LE_Date";
    /**
     * Marker 0 is a live good; deleteGood writes 1 and selling the whole stock writes 2. Most good
     * lists filter on 0, so goods marked 1 or 2 disappear from them.
     */
    public static final String goodMarker = "Marker";
    public static final String goodToGroupID = "To_Group_ID";
    public static final String goodAmount = "Amount";
    public static final String goodAmountType = "AmountType";
    public static final String goodUpCounter = "UpCounter";
    public static final String goodSyncStamp = "SyncStamp";
    public static final String goodOldSyncStamp = "OldSyncStamp";
    public static final String goodBarCode = "BarCode";
    public static final String goodNativeID = "NativeID";

    public static final String groupsTable = "Groups";
    public static final String groupID = "_ID";
    public static final String groupName = "Name";
    public static final String groupColor = "Color";
    public static final String groupMarker = "Marker";
    public static final String groupCreateDate = "C_Date";
    public static final String groupLastEditDate = "LE_Date";
    public static final String groupUpCounter = "UpCounter";
    public static final String groupSyncStamp = "SyncStamp";
    public static final String groupOldSyncStamp = "OldSyncStamp";
    public static final String groupNativeID = "NativeID";

    public static final String clientsTable = "Clients";
    public static final String clientID = "_ID";
    public static final String clientName = "Name";
    public static final String clientColor = "Color";
    public static final String clientMarker = "Marker";
    public static final String clientDiscount = "Discount";
    public static final String clientCreateDate = "C_Date";
    public static final String clientLastEditDate = "LE_Date";
    public static final String clientUpCounter = "UpCounter";
    public static final String clientSyncStamp = "SyncStamp";
    public static final String clientOldSyncStamp = "OldSyncStamp";
    public static final String clientUNP = "UNP";
    public static final String clientContacts = "Contacts";
    public static final String clientAddress = "Address";
    public static final String clientNativeID = "NativeID";

    public static final String transactTable = "Transactions";
    public static final String transactID = "_ID";
    public static final String transactGroupID = "GroupID";
    public static final String transactGoodID = "GoodID";
    public static final String transactAmount = "Amount";
    public static final String transactAmountType = "AmountType";
    public static final String transactPrice = "Price";
    public static final String transactDate = "Date";
    public static final String transactBillID = "BillID";
    public static final String transactDiscount = "Discount";
    /**
     * Marker 0 is a committed sale line, 5 a line waiting in the open bill, and 1 a line voided by
     * a return; commitBill moves lines from 5 to 0.
     */
    public static final String transactMarker = "Marker";
    public static final String transactNativeID = "NativeID";
    public static final String transactBarcode = "BarCode";
    public static final String transactUpCounter = "UpCounter";
    public static final String transactSyncStamp = "SyncStamp";
    public static final String transactOldSyncStamp = "OldSyncStamp";
    public static final String transactLastEditDate = "LE_Date";
    public static final String transactDeferment = "Deferment";
    public static final String transactClientID = "ClientID";

    public static final String photoTable = "Photos";
    public static final String photoID = "_ID";
    public static final String photoName = "Name";
    public static final String photoGoodID = "GoodID";
    public static final String photoDate = "Date";
    public static final String photoSize = "Size";
    public static final String photoUpCounter = "UpCounter";
    public static final String photoSyncStamp = "SyncStamp";
    public static final String photoOldSyncStamp = "OldSyncStamp";
    public static final String photoPath = "Path";
    public static final String photoNumber = "Number";
    public static final String photoMarker = "Marker";
    public static final String photoResolution = "Resolution";
    public static final String photoMD5Digest = "MD5Dig";
    public static final String photoNativeID = "NativeID";
    public static final String photoLastEditDate = "LE_Date";

    public static final String billsTable = "Bills";
    public static final String billID = "_ID";
    /**
     * State 0 is the open bill being filled by transactSellMultiple; 1 is a committed bill, or one
     * sold in one step by transactSellSingle. Every bill report counts State 1 only.
     */
    public static final String billState = "State";
    /**
     * Stored as the long produced by Money.getLong; the report queries sum it as stored, without
     * converting it.
     */
    public static final String billSum = "Sum";
    public static final String billPositions = "Positions";
    public static final String billCreateDate = "C_Date";
    public static final String billLastEditDate = "LE_Date";
    public static final String billSyncStamp = "SyncStamp";
    public static final String billOldSyncStamp = "OldSyncStamp";
    public static final String billUpCounter = "UpCounter";
    public static final String billMarker = "Marker";
    public static final String billPayMethod = "PayMethod";
    public static final String billNativeID = "NativeID";
    public static final String billDeferment = "Deferment";
    public static final String billClientID = "ClientID";


    public static final String settingsTable = "Settings";
    public static final String settingsID = "_ID";
    public static final String settingsSyncStamp = "SyncStamp";
    public static final String settingsUpCounter = "UpCounter";
    public static final String settingsAllowAddGoods = "AllowAddGoods";
    public static final String settingsAllowEditGoods = "AllowEditGoods";
    public static final String settingsAllowCopyGoods = "AllowCopyGoods";
    public static final String settingsAllowMoveGoods = "AllowMoveGoods";
    public static final String settingsAllowDeleteGoods = "AllowDeleteGoods";
    public static final String settingsAllowAddGroups = "AllowAddGroups";
    public static final String settingsAllowEditGroups = "AllowEditGroups";
    public static final String settingsAllowDeleteGroups = "AllowDeleteGroups";
    public static final String settingsAllowToEditChecks = "AllowToEditChecks";
    public static final String settingsAllowImagesReplacement = "AllowImagesReplacement";
    public static final String settingsOldSyncStamp = "OldSyncStamp";
    public static final String settingsMoneyUnit = "MoneyUnit";
    public static final String settingsMoneyLocale = "MoneyLocale";
    /**
     * The stored column name carries the settings prefix itself, unlike its neighbours, and must
     * match the CREATE TABLE text in onCreate character for character.
     */
    public static final String settingsAllowToMakeDeferredPayments = "settingsAllowToMakeDeferredPayments";
    public static final String settingsBillsStamp = "BillsStamp";
    public static final String settingsClientsStamp = "ClientsStamp";
    public static final String settingsGoodsStamp = "GoodsStamp";
    public static final String settingsGroupsStamp = "GroupsStamp";
    public static final String settingsPhotosStamp = "PhotosStamp";
    public static final String settingsTransStamp = "TransStamp";
    /**
     * Holds the hash built from the six per-table stamps plus the settings SyncStamp; it is
     * rewritten by generateRootStamp and generateRootStampForced.
     */
    public static final String settingsRootStamp = "RootStamp";
    public static final String settingsAllowToViewHistory = "AllowToViewHistory";
    public static final String settingsAllowToReturnGoods = "AllowToReturnGoods";
    public static final String settingsAllowToSellWithDiscount = "AllowToSellWithDiscount";
    public static final String settingsAllowAddClients = "AllowAddClients";
    public static final String settingsAllowEditClients = "AllowEditClients";
    public static final String settingsAllowDeleteClients = "AllowDeleteClients";
    public static final String settingsAllowToUseCustomerAccounting = "AllowToUseCustomerAccounting";
    public static final String settingsAllowToSpecifyCustomer = "AllowToSpecifyCustomer";
    public static final String settingsAllowToSelectMoneyUnit = "AllowToSelectMoneyUnit";


    /**
     * Kept only to build the DBHelper lazily on the first open() or openForRead().
     */
    private final Context mCtx;
    /**
     * Created by the first open call and reused afterwards, so repeated open calls share one
     * helper.
     */
    private DBHelper mDBHelper;
    /**
     * Static, so every AppSQLData instance queries the handle from whichever instance opened last.
     * open() or openForRead() must have run on some instance before any query.
     */
    static SQLiteDatabase mDB;

    /**
     * Source of the new SyncStamp values written on each change; nextInt(99999) yields a value
     * from 0 to 99998.
     */
    final Random random = new Random();

    /**
     * Does no database work; the helper and the handle appear only when open() or openForRead() is
     * called.
     */
    public AppSQLData(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Closes the helper's database; the static mDB reference is left pointing at the closed
     * handle.
     */
    public void close() {
        if (mDBHelper != null) mDBHelper.close();
    }

    public void open() {
        // Lazy creation: the helper is built once, with the file name and schema version above.
        if (null == mDBHelper) mDBHelper = new DBHelper(mCtx, dbName, null, DB_VERSION);
        try {
            // Prefers a writable handle; when SQLite refuses write access, the fallback below
            // gives a readable one, so queries still run while writes fail.
            mDB = mDBHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            mDB = mDBHelper.getReadableDatabase();
        }
    }

    public void openForRead() {
        // Same lazy helper creation as in open().
        if (null == mDBHelper) mDBHelper = new DBHelper(mCtx, dbName, null, DB_VERSION);
        try {
            // Asks only for a readable handle; on failure the stack trace is printed and mDB keeps
            // whatever value it had before.
            mDB = mDBHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Suggests distinct values of one Goods column that start with the typed text, only among live
     * goods, sorted by that column and capped at maxRows. The Cursor has that single column and
     * must be closed by the caller.
     */
    public Cursor getAutocompleteGoodsNativeID(String text, String field, int maxRows) throws SQLException {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // DISTINCT keeps each value once, even when many goods share it.
        builder.setDistinct(true);
        builder.setTables(goodsTable);

        // field is pasted into the SQL as a column name, so it must be one of the Goods column
        // constants.
        builder.appendWhere(field + " LIKE ");
        // appendWhereEscapeString quotes the prefix as an SQL literal; the added % makes LIKE
        // match from the start, so the text "ab" finds "abc" but not "cab".
        builder.appendWhereEscapeString(text + "%");
        builder.appendWhere(" and " + goodMarker + " = 0");

        String[] result = new String[1];
        result[0] = field;
        // Positional arguments: no extra selection, no grouping or having, order by field, and the
        // row cap as the limit string.
        Cursor cursor = builder.query(mDB, result, null, null,
                null, null, field, String.valueOf(maxRows));

        return cursor;

    }

    /**
     * Collects every distinct value of one Goods column across live goods, skipping the '_NULL'
     * placeholder row, ordered by that column and returned as strings.
     */
    public ArrayList<String> getAllAutocompleteGoodsNativeID(String field) throws SQLException {

        ArrayList<String> stringArrayList = new ArrayList<>();

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setDistinct(true);
        builder.setTables(goodsTable);
        builder.appendWhere(goodName + " <> '_NULL'" + " AND " + goodMarker + " = 0");
        String[] result = new String[1];
        result[0] = field;
        Cursor cursor = builder.query(mDB, result, null, null,
                null, null, field, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // A NULL cell comes back as null; for the price column Integer.valueOf then
                // throws, the catch prints it, and null is still added to the list.
                String value = cursor.getString(cursor.getColumnIndex(field));
                try {
                    // Only the price column is converted: a stored 1250 becomes "12.5". A value
                    // that is not a whole number makes valueOf throw and is kept as read.
                    if (field.equals(AppSQLData.goodPrice)) {
                        // prices are stored in hundredths
                        value = String.valueOf(Integer.valueOf(value) / 100.0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stringArrayList.add(value);
            }
            cursor.close();
        }

        return stringArrayList;

    }

    /**
     * Turns HTML-encoded text into plain text, using the flag-taking Html.fromHtml overload on
     * Android N and later and the one-argument form before it; for example "&amp;" comes back as
     * "&".
     */
    static String getHTMLEntity(String text) {

        String result = "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            result = Html.fromHtml(text).toString();
        }


        return result;
    }

    /**
     * Lists live groups, hiding the '_NULL' placeholder group, in ascending name order; the caller
     * closes the Cursor.
     */
    public Cursor getGroups() {
        return mDB.rawQuery("SELECT * FROM " + groupsTable + " WHERE " + groupName +
                " <> '_NULL' AND " + groupMarker + " = 0 ORDER BY " + groupName + " ASC", null);
    }

    /**
     * Lists live clients by name in the same way as getGroups, hiding any client named '_NULL'.
     */
    public Cursor getClients() {
        return mDB.rawQuery("SELECT * FROM " + clientsTable + " WHERE " + clientName +
                " <> '_NULL' AND " + clientMarker + " = 0 ORDER BY " + clientName + " ASC", null);
    }

    /**
     * Insert that throws SQLException on failure instead of returning -1. It runs outside any
     * transaction and refreshes no sync stamp, so the hashes in Settings do not follow this
     * change.
     */
    public long toInsert(String tableName, ContentValues contentValues) {
        return mDB.insertOrThrow(tableName, null, contentValues);
    }

    /**
     * Updates one row of any table by its _ID and returns the number of rows changed, 0 when the
     * id is absent. Stamps are not refreshed here either.
     */
    public long toUpdate(String tableName, ContentValues contentValues, long id) {
        return mDB.update(tableName, contentValues, "_ID = " + id, null);
    }

    /**SYNC METHODS**/

    public String getRootStamp() {
        // Reads the root hash from Settings row 1. Returns "" when that row is missing and null
        // while the column is still NULL, as it is on a new database until a stamp is first
        // generated.
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsRootStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsRootStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Per-table stamp for goods. Like the getters that follow, it reads one column of Settings row
     * 1 with the same "" and null results as getRootStamp.
     */
    public String getGoodsRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsGoodsStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsGoodsStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stamp written by generateGroupsStamp.
     */
    public String getGroupsRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsGroupsStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsGroupsStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stamp written by generateTransStamp; the generateRootStamp case label for it is "Trans".
     */
    public String getTransRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsTransStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsTransStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stamp written by generateBillsStamp.
     */
    public String getBillsRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsBillsStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsBillsStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stamp written by generateClientsStamp.
     */
    public String getClientsRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsClientsStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsClientsStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Stamp written by generatePhotosStamp.
     */
    public String getPhotosRootStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsPhotosStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsPhotosStamp));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * The settings SyncStamp starts as '123' from onCreate and, in this class, changes only
     * through updateMoneyUnit. It is the last piece of text in the root hash.
     */
    public String getSettingsStamp() {
        String result = "";

        Cursor cursor = mDB.rawQuery("SELECT " + settingsSyncStamp + " FROM " + settingsTable +
                " WHERE " + settingsID + " = 1", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsSyncStamp));
            }
            cursor.close();
        }
        return result;
    }



    /**
     * Recomputes all six per-table stamps, hashes their concatenation with the settings stamp into
     * the root stamp, stores it in Settings row 1 and returns it.
     */
    public String generateRootStampForced() {

        generateGoodsStamp();
        generateGroupsStamp();
        generateTransStamp();
        generateBillsStamp();
        generateClientsStamp();
        generatePhotosStamp();

        String newHash = "";

        // Concatenation order is goods, groups, transactions, photos, bills, clients, settings;
        // generateRootStamp uses the same order, so both give the same root for the same data. A
        // null stamp is appended as the text "null".
        newHash = ParseComServerAuthenticate.md5(this.getGoodsRootStamp() +
                this.getGroupsRootStamp() +
                this.getTransRootStamp() +
                this.getPhotosRootStamp() +
                this.getBillsRootStamp() +
                this.getClientsRootStamp() +
                this.getSettingsStamp());

        // An empty hash is not stored, leaving the previous root in place, but it is still
        // returned.
        if (newHash.length() > 0) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(settingsRootStamp, newHash);
            // Each settings write runs in its own short transaction. When this runs inside a
            // caller's transaction it nests, and the outer transaction decides whether it commits.
            mDB.beginTransaction();
            mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }


        return newHash;

    }


    /**
     * Refreshes the stamp of the one table named by a case label, then rebuilds the root from all
     * stored stamps. Labels match the table constants except "Trans" for transactions; any other
     * name, such as "Settings" or "Transactions", refreshes no table stamp and only recomputes the
     * root.
     */
    public String generateRootStamp(String table) {

        switch (table) {

            case "Goods":
                generateGoodsStamp();
                break;
            case "Groups":
                generateGroupsStamp();
                break;
            case "Clients":
                generateClientsStamp();
                break;
            case "Trans":
                generateTransStamp();
                break;
            case "Photos":
                generatePhotosStamp();
                break;
            case "Bills":
                generateBillsStamp();
                break;
        }

        String newHash = "";
        // Same concatenation order as generateRootStampForced.
        newHash = ParseComServerAuthenticate.md5(this.getGoodsRootStamp() +
                this.getGroupsRootStamp() +
                this.getTransRootStamp() +
                this.getPhotosRootStamp() +
                this.getBillsRootStamp() +
                        this.getClientsRootStamp() +
                this.getSettingsStamp());

        // As in generateRootStampForced, an empty result leaves the stored root unchanged.
        if (newHash.length() > 0) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(settingsRootStamp, newHash);
            mDB.beginTransaction();
            mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        }


        return newHash;

    }

    /**
     * Fingerprints the goods table: the first three characters of each row's SyncStamp, taken in
     * _ID order, are concatenated and hashed. Stamps 48213 and 7 give the text "4827". It skips
     * the '_NULL' row but keeps goods marked deleted or sold out.
     */
    public String generateGoodsStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+goodSyncStamp+",1,3) AS Stamp FROM "+goodsTable+" WHERE "+goodName+" <> '_NULL' ORDER BY "+goodID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                // A NULL SyncStamp yields a null string, which Java appends as the text "null".
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        // An empty table hashes the empty string, so a stamp is still written.
        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsGoodsStamp, hash);
        // The stamp goes to Settings row 1 in a short transaction of its own, and is also
        // returned.
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Same scheme as generateGoodsStamp for groups, also skipping the '_NULL' placeholder group
     * while keeping deleted groups.
     */
    public String generateGroupsStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+groupSyncStamp+",1,3) AS Stamp FROM "+groupsTable+" WHERE "+groupName+" <> '_NULL' ORDER BY "+groupID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsGroupsStamp, hash);
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Same scheme for bills, with no row filter: open bills and bills marked 1 count too.
     */
    public String generateBillsStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+billSyncStamp+",1,3) AS Stamp FROM "+billsTable+" ORDER BY "+billID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsBillsStamp, hash);
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Covers every transaction row, including pending marker 5 lines of the open bill and voided
     * marker 1 lines.
     */
    public String generateTransStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+transactSyncStamp+",1,3) AS Stamp FROM "+
                transactTable+" ORDER BY "+transactID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsTransStamp, hash);
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Every client row counts, deleted ones included.
     */
    public String generateClientsStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+clientSyncStamp+",1,3) AS Stamp FROM "+
                clientsTable+" ORDER BY "+clientID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsClientsStamp, hash);
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Every photo row counts, including rows that DeletePhoto marked 1.
     */
    public String generatePhotosStamp() {
        String hash = "";
        Cursor c = mDB.rawQuery("SELECT substr("+photoSyncStamp+",1,3) AS Stamp FROM "+
                photoTable+" ORDER BY "+photoID+" ASC", null);

        if (c != null) {
            while (c.moveToNext()) {
                hash += c.getString(c.getColumnIndex("Stamp"));
            }
            c.close();
        }

        hash = ParseComServerAuthenticate.md5(hash);

        ContentValues contentValues = new ContentValues();
        contentValues.put(settingsPhotosStamp, hash);
        mDB.beginTransaction();
        mDB.update(settingsTable, contentValues, settingsID + " = 1", null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return hash;
    }

    /**
     * Copies one group row into a Groups object for posting. When no row has that id, the object
     * is returned without any setter having been called.
     */
    public Groups getGroupToPost(long id) {

        Groups groups = new Groups();

        String selectQuery = "SELECT * FROM " + groupsTable + " WHERE " +
                groupID + " = " + id;


        Cursor c = mDB.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            // The id stored is the argument, not a value read from the row.
            groups.setId(id);
            groups.setName(c.getString(c.getColumnIndex(groupName)));
            groups.setMarker(c.getInt(c.getColumnIndex(groupMarker)));
            groups.setColor(c.getString(c.getColumnIndex(groupColor)));
            groups.setNativeID(c.getString(c.getColumnIndex(groupNativeID)));
            groups.set_C_Date(c.getString(c.getColumnIndex(groupCreateDate)));
            groups.set_LE_Date(c.getString(c.getColumnIndex(groupLastEditDate)));
        }

        c.close();


        return groups;

    }

    /**
     * Same as getGroupToPost for clients; only the columns set below are copied, so Address and
     * Discount are not part of the result.
     */
    public Clients getClientToPost(long id) {

        Clients clients = new Clients();

        String selectQuery = "SELECT * FROM " + clientsTable + " WHERE " +
                clientID + " = " + id;


        Cursor c = mDB.rawQuery(selectQuery, null);

        while (c.moveToNext()) {

            // As in getGroupToPost, the id comes from the argument.
            clients.setId(id);
            clients.setName(c.getString(c.getColumnIndex(clientName)));
            clients.setMarker(c.getInt(c.getColumnIndex(clientMarker)));
            clients.setContacts(c.getString(c.getColumnIndex(clientContacts)));
            clients.setUnp(c.getString(c.getColumnIndex(clientUNP)));
            clients.setColor(c.getString(c.getColumnIndex(clientColor)));
            clients.setNativeID(c.getString(c.getColumnIndex(clientNativeID)));
            clients.set_C_Date(c.getString(c.getColumnIndex(clientCreateDate)));
            clients.set_LE_Date(c.getString(c.getColumnIndex(clientLastEditDate)));
        }

        c.close();

        return clients;

    }

    /**
     * Returns live goods whose _ID is in IDs, each with its group name aliased GName, sorted by
     * that name. The IDs are joined with commas directly into the SQL, so each must be a plain
     * number string; an empty list gives IN (), which SQLite accepts and which matches nothing.
     */
    public Cursor fetchSomeGoods(ArrayList<String> IDs) {
        // The implicit join on To_Group_ID drops any good whose group row no longer exists.
        String selectQuery = "SELECT Goods.*, " + groupsTable + "." +
                groupName + " AS GName FROM " +
                goodsTable + ", " + groupsTable +
                " WHERE " + goodsTable + "." + goodToGroupID +
                " = " + groupsTable + "." + groupID +
                " AND (" + goodsTable + "." + goodName +
                " <> '_NULL')" +
                " AND (" + goodsTable + "." + goodMarker + " = 0)" +
                " AND " + goodsTable + "." + goodID + " IN (" +
                TextUtils.join(",", IDs) + ")" +
                " ORDER BY GName ASC";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * All live goods except '_NULL' with their group names, sorted by group name and then good
     * name. Groups are not filtered by Marker, so goods in a group marked deleted still appear.
     */
    public Cursor fetchAll() {
        String selectQuery = "SELECT Goods.*, " + groupsTable + "." +
                groupName + " AS GName FROM " +
                goodsTable + ", " + groupsTable +
                " WHERE " + goodsTable + "." + goodToGroupID +
                " = " + groupsTable + "." + groupID +
                " AND (" + goodsTable + "." + goodName +
                " <> '_NULL')" +
                " AND (" + goodsTable + "." + goodMarker + " = 0)" +
                " ORDER BY GName, " + goodsTable + "."+goodName+" ASC";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Same result shape as fetchSomeGoods, built from Integer ids.
     */
    public Cursor fetchAllGoodsFromList(ArrayList<Integer> IDs) {

        StringBuilder builder = new StringBuilder();
        // Commas are written only between items, so [3, 7, 12] becomes "3,7,12".
        for (int i = 0; i < IDs.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(String.valueOf(IDs.get(i)));
        }
        String idList = builder.toString();


        String selectQuery = "SELECT " + goodsTable + ".*, " + groupsTable + "." +
                groupName + " AS GName FROM " +
                goodsTable + ", " + groupsTable +
                " WHERE " + goodsTable + "." + goodToGroupID +
                " = " + groupsTable + "." + groupID +
                " AND (" + goodsTable + "." + goodName +
                " <> '_NULL')" +
                " AND (" + goodsTable + "." + goodMarker + " = 0)" +
                " AND " + goodsTable + "." + goodID + " IN (" + idList + ")" +
                " ORDER BY GName ASC";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Rows for the open bill: pending marker 5 transaction lines joined to their goods, with name
     * and description from the good and price, amount, type and discount from the line, oldest
     * line first. IDs are good ids, as returned by getGoodsIDByTransOpenBillID; the query itself
     * filters on marker 5 and good id, and TransID carries each line's own _ID.
     */
    public Cursor fetchAllGoodsFromListForOpenBills(ArrayList<Long> IDs, long billID) {

        // Same comma-joined id list as in fetchAllGoodsFromList.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < IDs.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(String.valueOf(IDs.get(i)));
        }
        String idList = builder.toString();


        // Explicit aliases give the cursor unambiguous column names, since both tables have _ID,
        // Price, Amount, AmountType and NativeID columns.
        String selectQuery = "SELECT " +
                goodsTable + "." + "_ID AS _ID, " +
                goodsTable + "." + "Name AS Name, " +
                goodsTable + "." + "NativeID AS NativeID, " +
                goodsTable + "." + "Descr AS Descr, " +
                transactTable + "." + "Discount AS Discount, " +
                transactTable + "." + "Price AS Price, " +
                transactTable + "." + "_ID AS TransID, " +
                transactTable + "." + "AmountType AS AmountType, " +
                transactTable + "." + "Amount AS Amount FROM " +
                goodsTable + ", " + transactTable +
                " WHERE " + goodsTable + "." + goodID +
                " = " + transactTable + "." + transactGoodID +
                " AND " + transactTable + "." + transactMarker + " = 5 " +
                " AND (" + goodsTable + "." + goodName +
                " <> '_NULL')" +
                " AND " + goodsTable + "." + goodID + " IN (" + idList + ")" +
                " ORDER BY " + transactTable + "." + transactDate + " ASC";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Lines of one committed bill. IDs here are transaction ids, as returned by
     * getTransactionsFromClosedBillID, and each line must also belong to billID and carry marker
     * 0.
     */
    public Cursor fetchAllGoodsFromListForClosedBills(ArrayList<Long> IDs, long billID) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < IDs.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append(String.valueOf(IDs.get(i)));
        }
        String idList = builder.toString();


        // Same aliasing as the open-bill query, so screens can read both cursors with the same
        // column names.
        String selectQuery = "SELECT " +
                goodsTable+"."+"_ID AS _ID, " +
                goodsTable+"."+"Name AS Name, " +
                goodsTable+"."+"NativeID AS NativeID, " +
                goodsTable+"."+"Descr AS Descr, " +
                transactTable+"."+"Discount AS Discount, " +
                transactTable+"."+"Price AS Price, " +
                transactTable+"."+"_ID AS TransID, " +
                transactTable+"."+"AmountType AS AmountType, " +
                transactTable + "." + "Amount AS Amount FROM " +
                goodsTable + ", " + transactTable  +
                " WHERE " + goodsTable + "." + goodID +
                " = " + transactTable + "." + transactGoodID +
                " AND " + transactTable + "." + transactMarker + " = 0" +
                " AND " + transactTable + "." + transactBillID + " = " + billID +
                " AND " + transactTable + "." + transactID + " IN (" + idList + ")" +
                " ORDER BY " + transactTable + "." + transactDate + " ASC";

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Empties goods, groups, transactions, photos, bills and clients in one transaction but keeps
     * the Settings row with its flags and stamps. The '_NULL' group created by onCreate is deleted
     * too, so getNullGroupID returns 0 afterwards.
     */
    public void truncateAllTables() {

        mDB.beginTransaction();

        mDB.execSQL("DELETE FROM " + goodsTable);
        mDB.execSQL("DELETE FROM " + groupsTable);
        mDB.execSQL("DELETE FROM " + transactTable);
        mDB.execSQL("DELETE FROM " + photoTable);
        mDB.execSQL("DELETE FROM " + billsTable);
        mDB.execSQL("DELETE FROM " + clientsTable);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        // VACUUM runs after the transaction ends because SQLite refuses to vacuum inside a
        // transaction; it rebuilds the file after the mass delete.
        mDB.execSQL("VACUUM");
    }

    /**
     * Lists committed, unmarked bills created in the calendar month given by year and month. A
     * positive groupID or goodID joins Transactions so only bills holding a matching committed
     * line are returned, groupID winning when both are set; a positive clientID adds a client
     * filter. DISTINCT keeps a bill with several matching lines to one row.
     */
    public Cursor getBillsByDate(int year, int month, int day, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String month_str = "";
        String day_str = "";
        String clSide = "";
        String paymentSide = "";

        // The client clause is text appended to the WHERE part; 0 or a negative clientID adds
        // nothing.
        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        // payMethod chooses the payment clause: 0 any non-deferred bill, 1 PayMethod 0 not
        // deferred, 2 PayMethod 1 not deferred, 5 PayMethod 0 deferred, 6 PayMethod 1 deferred, 7
        // any deferred bill. Any other value, 4 included, adds no payment filter. The same codes
        // recur in every report below.
        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        // Months 1 to 9 get a leading zero so the text has the same shape as stored dates: 3
        // becomes "03", 11 stays "11".
        if (month < 10 && month >= 1) {
            month_str = "0".concat(String.valueOf(month));

        } else {
            month_str = String.valueOf(month);
        }
        // A day of 0 becomes "01". The day never changes this method's range, because 'start of
        // month' below discards it.
        if (day != 0) {
            day_str = day < 10 ? "0".concat(String.valueOf(day)) : String.valueOf(day);

        } else {
            day_str = "01";
        }

        // For year Y, month 3 and day 0 this gives "Y-03-01".
        String fullDate = String.valueOf(year)+"-"+month_str+"-"+day_str;


        if (groupID > 0) {

            // SQLite's datetime with 'start of month', then '+1 month' and '-1 second', bounds the
            // whole month: from "Y-03-01 00:00:00" to "Y-03-31 23:59:59". C_Date is stored in the
            // same text format, so these text comparisons order correctly.
            query = "SELECT DISTINCT " +
                    billsTable + "." + billID + " AS _ID , " +
                    billsTable + "." + billDeferment + " AS Deferment, " +
                    billState + ", " +
                    billPositions + ", " +
                    billSum + ", " +
                    billPayMethod + ", " +
                    billCreateDate + ", " +
                    billsTable + "." + billClientID +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    billCreateDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";

        } else if (goodID > 0) {

            query = "SELECT DISTINCT " +
                    billsTable + "." + billID + " AS _ID , " +
                    billsTable + "." + billDeferment + " AS Deferment, " +
                    billState + ", " +
                    billPositions + ", " +
                    billSum + ", " +
                    billPayMethod + ", " +
                    billCreateDate + ", " +
                    billsTable + "." + billClientID +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    billCreateDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";


        } else {

            // Without a group or good filter no join is needed, so the query reads Bills alone and
            // returns all of its columns.
            query = "SELECT * FROM " + billsTable + " WHERE " +
                    billCreateDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    billCreateDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Same filters as getBillsByDate over an explicit inclusive range, from the start of the first
     * day to 23:59:59 on the last day. Dates are compared as text, so both ends must have the
     * zero-padded form built below.
     */
    public Cursor getBillsOnSpecifitDate(int year1, int month1, int day1, int year2, int month2, int day2, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String beginDate = "";
        String endDate = "";
        String month_begin = "";
        String month_end = "";
        String day_begin = "";
        String day_end = "";
        String clSide = "";
        String paymentSide = "";

        // Client and payment clauses are built exactly as in getBillsByDate.
        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        // Months and days 1 to 9 are padded; any other value is used as it is.
        if (month1 < 10 && month1 >= 1) {
            month_begin = "0".concat(String.valueOf(month1));

        } else {
            month_begin = String.valueOf(month1);
        }

        if (month2 < 10 && month2 >= 1) {
            month_end = "0".concat(String.valueOf(month2));

        } else {
            month_end = String.valueOf(month2);
        }

        // Unlike getBillsByDate, a day of 0 is not turned into 01 here and stays "0".
        if (day1 < 10 && day1 >= 1) {
            day_begin = "0".concat(String.valueOf(day1));

        } else {
            day_begin = String.valueOf(day1);
        }

        if (day2 < 10 && day2 >= 1) {
            day_end = "0".concat(String.valueOf(day2));

        } else {
            day_end = String.valueOf(day2);
        }

        // Example: days 2-5 to 2-14 in year Y give "Y-02-05 00:00:00" and "Y-02-14 23:59:59", so
        // bills from both end days are included.
        beginDate = String.valueOf(year1) + "-" + month_begin + "-" + day_begin + " " + "00:00:00";
        endDate = String.valueOf(year2) + "-" + month_end + "-" + day_end + " " + "23:59:59";


        if (groupID > 0) {

            // The joined form only returns bills that have at least one committed line in the
            // chosen group.
            query = "SELECT DISTINCT " +
                    billsTable + "." + billID + " AS _ID , " +
                    billsTable + "." + billDeferment + " AS Deferment, " +
                    billState + ", " +
                    billPositions + ", " +
                    billSum + ", " +
                    billPayMethod + ", " +
                    billCreateDate + ", " +
                    billsTable + "." + billClientID +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";

        } else if (goodID > 0) {

            // Same as the group form, matching lines by good id instead.
            query = "SELECT DISTINCT " +
                    billsTable + "." + billID + " AS _ID , " +
                    billsTable + "." + billDeferment + " AS Deferment, " +
                    billState + ", " +
                    billPositions + ", " +
                    billSum + ", " +
                    billPayMethod + ", " +
                    billCreateDate + ", " +
                    billsTable + "." + billClientID +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";


        } else {

            // Without a group or good filter, Bills is read alone.
            query = "SELECT * FROM " + billsTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Counts the bills getBillsOnSpecifitDate would list, as one row whose column is Count. The
     * joined variants count DISTINCT bill ids, because a bill matched through three lines would
     * otherwise be counted three times.
     */
    public Cursor getBillsCountOnSpecificDate(int year1, int month1, int day1, int year2, int month2, int day2, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String beginDate = "";
        String endDate = "";
        String month_begin = "";
        String month_end = "";
        String day_begin = "";
        String day_end = "";
        String clSide = "";
        String paymentSide = "";

        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        // Padding and range bounds match getBillsOnSpecifitDate.
        if (month1 < 10 && month1 >= 1) {
            month_begin = "0".concat(String.valueOf(month1));

        } else {
            month_begin = String.valueOf(month1);
        }

        if (month2 < 10 && month2 >= 1) {
            month_end = "0".concat(String.valueOf(month2));

        } else {
            month_end = String.valueOf(month2);
        }

        if (day1 < 10 && day1 >= 1) {
            day_begin = "0".concat(String.valueOf(day1));

        } else {
            day_begin = String.valueOf(day1);
        }

        if (day2 < 10 && day2 >= 1) {
            day_end = "0".concat(String.valueOf(day2));

        } else {
            day_end = String.valueOf(day2);
        }

        beginDate = String.valueOf(year1) + "-" + month_begin + "-" + day_begin + " " + "00:00:00";
        endDate = String.valueOf(year2) + "-" + month_end + "-" + day_end + " " + "23:59:59";


        if (groupID > 0) {

            // The trailing ORDER BY does not change a single aggregate row.
            query = "SELECT " +
                    "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";

        } else if (goodID > 0) {

            query = "SELECT " +
                    "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";


        } else {

            // Without the join each bill row is already unique, so a plain count(*) is enough.
            query = "SELECT " +
                    "count(*)" + " AS Count " +
                    "FROM " + billsTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Totals Sum over the same bills as the range listing, returned as one row named Sum. The
     * value is NULL, not 0, when no bill matches.
     */
    public Cursor getBillsSumOnSpecificDate(int year1, int month1, int day1, int year2, int month2, int day2, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String beginDate = "";
        String endDate = "";
        String month_begin = "";
        String month_end = "";
        String day_begin = "";
        String day_end = "";
        String clSide = "";
        String paymentSide = "";

        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        if (month1 < 10 && month1 >= 1) {
            month_begin = "0".concat(String.valueOf(month1));

        } else {
            month_begin = String.valueOf(month1);
        }

        if (month2 < 10 && month2 >= 1) {
            month_end = "0".concat(String.valueOf(month2));

        } else {
            month_end = String.valueOf(month2);
        }

        if (day1 < 10 && day1 >= 1) {
            day_begin = "0".concat(String.valueOf(day1));

        } else {
            day_begin = String.valueOf(day1);
        }

        if (day2 < 10 && day2 >= 1) {
            day_end = "0".concat(String.valueOf(day2));

        } else {
            day_end = String.valueOf(day2);
        }

        beginDate = String.valueOf(year1) + "-" + month_begin + "-" + day_begin + " " + "00:00:00";
        endDate = String.valueOf(year2) + "-" + month_end + "-" + day_end + " " + "23:59:59";


        if (groupID > 0) {

            // The inner DISTINCT over bill id and Sum reduces the join to one row per bill before
            // summing: a bill of 500 matched by three lines adds 500, not 1500.
            query = "SELECT " +
                    "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC)";

        } else if (goodID > 0) {

            query = "SELECT " +
                    "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                    " FROM " + billsTable + ", " +
                    transactTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billsTable + "." + billMarker + " = 0 AND " +
                    transactTable + "." + transactMarker + " = 0 AND " +
                    transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                    transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC)";


        } else {

            // Without a join, every matching bill row is summed once.
            query = "SELECT " +
                    "sum(" + billSum + ")" + " AS Sum " +
                    "FROM " + billsTable + " WHERE " +
                    billCreateDate + " >= " +
                    "'" + beginDate + "' AND " +
                    billCreateDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                    paymentSide + clSide +
                    " ORDER BY " + billCreateDate + " ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Counts committed bills for one month or, when month is 0, for the whole year; the other
     * filters work as in getBillsByDate.
     */
    public Cursor getBillsCountByDate(int year, int month, int day, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String month_str = "";
        String day_str = "";
        String begin_date = "";
        String end_date = "";
        String clSide = "";
        String paymentSide = "";

        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        if (month < 10 && month >= 1) {
            month_str = "0".concat(String.valueOf(month));

        } else {
            month_str = String.valueOf(month);
        }
        if (day != 0) {
            day_str = day < 10 ? "0".concat(String.valueOf(day)) : String.valueOf(day);

        } else {
            day_str = "01";
        }

        // month 0 means the whole year; any other value is read as a month of year.
        if (month != 0) {

            // As in getBillsByDate, the day is discarded by 'start of month'.
            String fullDate = String.valueOf(year)+"-"+month_str+"-"+day_str;

            if (groupID > 0) {

                // count(DISTINCT) so a bill with several matching lines counts once.
                query = "SELECT " +
                        "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";

            } else if (goodID > 0) {


                query = "SELECT " +
                        "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";


            } else {

                query = "SELECT " +
                        "count(*)" + " AS Count " +
                        "FROM " + billsTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";
            }

        } else {
            // The year bounds run from "Y-01-01 00:00:00" to an end text that compares greater
            // than any time on the last day of December, so every bill of the year falls inside.
            begin_date = String.valueOf(year) + "-" + "01" + "-" + "01" + " " + "00:00:00";
            end_date = String.valueOf(year) + "-" + "12" + "-" + "31" + " " + "23:59:99";

            if (groupID > 0) {

                query = "SELECT " +
                        "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";

            } else if (goodID > 0) {

                query = "SELECT " +
                        "count(DISTINCT " + billsTable + "." + billID + ")" + " AS Count " +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";


            } else {

                query = "SELECT " +
                        "count(*)" + " AS Count " +
                        "FROM " + billsTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";
            }
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Monthly or yearly counterpart of getBillsSumOnSpecificDate, with the same per-bill
     * de-duplication in the joined variants and a NULL Sum when nothing matches.
     */
    public Cursor getBillsSumByDate(int year, int month, int day, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String month_str = "";
        String day_str = "";
        String begin_date = "";
        String end_date = "";
        String clSide = "";
        String paymentSide = "";

        if (clientID > 0) {
            clSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
        }

        if (payMethod == 0) {
            paymentSide = " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 1) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 2) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 0";

        } else if (payMethod == 5) {

            paymentSide = " AND " + billPayMethod + " = 0" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 6) {

            paymentSide = " AND " + billPayMethod + " = 1" + " " + " AND " + billsTable + "." + billDeferment + " = 1";

        } else if (payMethod == 7) {

            paymentSide = " AND " + billsTable + "." + billDeferment + " = 1";

        }

        if (month < 10 && month >= 1) {
            month_str = "0".concat(String.valueOf(month));

        } else {
            month_str = String.valueOf(month);
        }
        if (day != 0) {
            day_str = day < 10 ? "0".concat(String.valueOf(day)) : String.valueOf(day);

        } else {
            day_str = "01";
        }

        // Same month-or-year split as getBillsCountByDate.
        if (month != 0) {

            String fullDate = String.valueOf(year)+"-"+month_str+"-"+day_str;

            if (groupID > 0) {

                // The DISTINCT subquery keeps each bill's Sum once before it is added up.
                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC)";

            } else if (goodID > 0) {


                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC)";


            } else {

                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum " +
                        "FROM " + billsTable + " WHERE " +
                        billCreateDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        billCreateDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";
            }

        } else {
            // Whole-year bounds, built as in getBillsCountByDate.
            begin_date = String.valueOf(year) + "-" + "01" + "-" + "01" + " " + "00:00:00";
            end_date = String.valueOf(year) + "-" + "12" + "-" + "31" + " " + "23:59:99";

            if (groupID > 0) {

                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC)";

            } else if (goodID > 0) {

                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum FROM (SELECT DISTINCT " + billsTable + "." + billID + ", " + billSum +
                        " FROM " + billsTable + ", " +
                        transactTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billsTable + "." + billMarker + " = 0 AND " +
                        transactTable + "." + transactMarker + " = 0 AND " +
                        transactTable + "." + transactBillID + " = " + billsTable + "." + billID + " AND " +
                        transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC)";


            } else {

                query = "SELECT " +
                        "sum(" + billSum + ")" + " AS Sum " +
                        "FROM " + billsTable + " WHERE " +
                        billCreateDate + " >= " +
                        "'" + begin_date + "' AND " +
                        billCreateDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + billMarker + " = 0 AND " + billState + " = 1 " +
                        paymentSide + clSide +
                        " ORDER BY " + billCreateDate + " ASC";
            }
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Lists committed transaction lines (marker 0) for the calendar month given by year and month,
     * each with its bill id as B_ID. Bills is added to the FROM list only when a payment code or a
     * positive clientID needs it; a positive groupID takes precedence over goodID.
     */
    public Cursor getTransactByDate(int year, int month, int day, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String month_str = "";
        String day_str = "";
        String paymentSide = "";
        String addingTable = "";
        String clientSide = "";

        // Here the client filter reads Transactions.ClientID, which commitBill copies from the
        // bill; the range variants below filter on Bills.ClientID instead.
        if (clientID > 0) {
            clientSide = " AND " + transactTable + "." + transactClientID + " = " + clientID + " ";
            addingTable = ", " + billsTable;
        }

        // For lines, the payment clause also carries the join condition BillID = Bills._ID. Code 4
        // adds only that join, which restricts the result to lines whose bill row exists.
        if (payMethod == 0) {
            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTable = ", " + billsTable;
        } else if (payMethod == 1) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0 AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTable = ", " + billsTable;
        } else if (payMethod == 2) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 0";

            addingTable = ", " + billsTable;
        } else if (payMethod == 4) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID";

            addingTable = ", " + billsTable;
        } else if (payMethod == 5) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0  AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTable = ", " + billsTable;
        } else if (payMethod == 6) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 1";

            addingTable = ", " + billsTable;
        } else if (payMethod == 7) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTable = ", " + billsTable;
        }

        // Month and day handling match getBillsByDate, so the day has no effect on the range.
        if (month < 10 && month >= 1) {
            month_str = "0".concat(String.valueOf(month));

        } else {
            month_str = String.valueOf(month);
        }
        if (day != 0) {
            day_str = day < 10 ? "0".concat(String.valueOf(day)) : String.valueOf(day);

        } else {
            day_str = "01";
        }

        String fullDate = String.valueOf(year)+"-"+month_str+"-"+day_str;



        if (groupID > 0) {

            // Date is aliased so ORDER BY Date sorts on the transaction time.
            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTable + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    transactTable + "." + transactDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";

        } else if (goodID > 0) {


            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTable + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    transactTable + "." + transactDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";


        } else {

            // Without a group or good filter, the month range and the payment and client clauses
            // decide alone.
            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTable + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "datetime('" + fullDate + "', 'start of month') AND " +
                    transactTable + "." + transactDate + " <= " +
                    "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second') " +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Range version of getTransactByDate, with the same inclusive text bounds as
     * getBillsOnSpecifitDate.
     */
    public Cursor getTransactOnSpecificDate(int year1, int month1, int day1, int year2, int month2, int day2, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String beginDate = "";
        String endDate = "";
        String month_begin = "";
        String month_end = "";
        String day_begin = "";
        String day_end = "";
        String paymentSide = "";
        String addingTables = "";
        String clientSide = "";

        // Unlike getTransactByDate, the client filter here uses Bills.ClientID and therefore adds
        // Bills to the FROM list.
        if (clientID > 0) {
            clientSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
            addingTables = ", " + billsTable;
        }

        if (payMethod == 0) {
            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 1) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0 AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 2) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 4) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID";

            addingTables = ", " + billsTable;
        } else if (payMethod == 5) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0  AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 6) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 7) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        }


        if (month1 < 10 && month1 >= 1) {
            month_begin = "0".concat(String.valueOf(month1));

        } else {
            month_begin = String.valueOf(month1);
        }

        if (month2 < 10 && month2 >= 1) {
            month_end = "0".concat(String.valueOf(month2));

        } else {
            month_end = String.valueOf(month2);
        }

        if (day1 < 10 && day1 >= 1) {
            day_begin = "0".concat(String.valueOf(day1));

        } else {
            day_begin = String.valueOf(day1);
        }

        if (day2 < 10 && day2 >= 1) {
            day_end = "0".concat(String.valueOf(day2));

        } else {
            day_end = String.valueOf(day2);
        }

        // Both ends are full timestamps, so lines from the first and last day are included.
        beginDate = String.valueOf(year1) + "-" + month_begin + "-" + day_begin + " " + "00:00:00";
        endDate = String.valueOf(year2) + "-" + month_end + "-" + day_end + " " + "23:59:59";


        if (groupID > 0) {

            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTables + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";

        } else if (goodID > 0) {

            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTables + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";


        } else {

            query = "SELECT " +
                    transactTable + "." + transactID + " AS _ID, " +
                    billsTable + "." + billID + " as B_ID, " +
                    transactGoodID + ", " +
                    transactTable + "." + transactDate + " as Date, " +
                    transactDiscount + ", " +
                    transactPrice + ", " +
                    transactAmount + ", " +
                    transactAmountType + ", " +
                    transactGroupID + " FROM " +
                    transactTable + addingTables + " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +

                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY Date ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * One row summarising committed lines in the range: Count of lines, Sum of Price times Amount
     * in stored units, and AmountSum of amounts. For two lines, 250 by 2 and 100 by 3, Count is 2,
     * Sum 800 and AmountSum 5; with no lines Count is 0 and both sums are NULL.
     */
    public Cursor getTransactAmountCountAndPriceSumOnSpecifitDate(int year1, int month1, int day1, int year2, int month2, int day2, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String beginDate = "";
        String endDate = "";
        String month_begin = "";
        String month_end = "";
        String day_begin = "";
        String day_end = "";
        String paymentSide = "";
        String addingTables = "";
        String clientSide = "";

        // Client and payment clauses are built as in getTransactOnSpecificDate.
        if (clientID > 0) {
            clientSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
            addingTables = ", " + billsTable;
        }

        if (payMethod == 0) {
            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 1) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0 AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 2) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 4) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID";

            addingTables = ", " + billsTable;
        } else if (payMethod == 5) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0  AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 6) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 7) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        }


        if (month1 < 10 && month1 >= 1) {
            month_begin = "0".concat(String.valueOf(month1));

        } else {
            month_begin = String.valueOf(month1);
        }

        if (month2 < 10 && month2 >= 1) {
            month_end = "0".concat(String.valueOf(month2));

        } else {
            month_end = String.valueOf(month2);
        }

        // Day padding as in the other range queries.
        if (day1 < 10 && day1 >= 1) {
            day_begin = "0".concat(String.valueOf(day1));

        } else {
            day_begin = String.valueOf(day1);
        }

        if (day2 < 10 && day2 >= 1) {
            day_end = "0".concat(String.valueOf(day2));

        } else {
            day_end = String.valueOf(day2);
        }

        beginDate = String.valueOf(year1) + "-" + month_begin + "-" + day_begin + " " + "00:00:00";
        endDate = String.valueOf(year2) + "-" + month_end + "-" + day_end + " " + "23:59:59";


        if (groupID > 0) {

            // Sum multiplies per line before adding, so lines with different prices are weighted
            // correctly.
            query = "SELECT " +
                    "count(*)" + " AS Count, " +
                    "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                    "sum(" + transactAmount + ")" + " AS AmountSum " +
                    " FROM " + transactTable + addingTables +
                    " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + transactTable + "." + transactGroupID + " = " + groupID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY " + transactTable + "." + transactDate + " ASC";

        } else if (goodID > 0) {

            query = "SELECT " +
                    "count(*)" + " AS Count, " +
                    "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                    "sum(" + transactAmount + ")" + " AS AmountSum " +
                    " FROM " + transactTable + addingTables +
                    " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + transactTable + "." + transactGoodID + " = " + goodID +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY " + transactTable + "." + transactDate + " ASC";


        } else {

            query = "SELECT " +
                    "count(*)" + " AS Count, " +
                    "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                    "sum(" + transactAmount + ")" + " AS AmountSum " +
                    " FROM " + transactTable + addingTables +
                    " WHERE " +
                    transactTable + "." + transactDate + " >= " +
                    "'" + beginDate + "' AND " +
                    transactTable + "." + transactDate + " <= " +
                    "'"+endDate+"' " +
                    " AND " + transactTable + "." + transactMarker + " = 0 " +
                    paymentSide + clientSide +
                    " ORDER BY " + transactTable + "." + transactDate + " ASC";
        }

        return mDB.rawQuery(query, null);
    }

    /**
     * Month or whole-year version of the line summary; month 0 selects the year, as in
     * getBillsCountByDate.
     */
    public Cursor getTransactAmountAndPriceSumCountByDate(int year, int month, int day, long groupID, long goodID, int payMethod, long clientID) {
        String query = null;
        String month_str = "";
        String day_str = "";
        String fullDate = "";
        String paymentSide = "";
        String addingTables = "";
        String clientSide = "";

        if (clientID > 0) {
            clientSide = " AND " + billsTable + "." + billClientID + " = " + clientID + " ";
            addingTables = ", " + billsTable;
        }

        if (payMethod == 0) {
            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 1) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0 AND " +
                    billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 2) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 0";

            addingTables = ", " + billsTable;
        } else if (payMethod == 4) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID";

            addingTables = ", " + billsTable;
        } else if (payMethod == 5) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 0  AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 6) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billPayMethod + " = 1 " +
                    " AND " + billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        } else if (payMethod == 7) {

            paymentSide = " AND " + transactBillID + " = " + billsTable + "." + "_ID" + " AND " +
                    billsTable + "." + billDeferment + " = 1";

            addingTables = ", " + billsTable;
        }

        if (month < 10 && month >= 1) {
            month_str = "0".concat(String.valueOf(month));

        } else {
            month_str = String.valueOf(month);
        }
        if (day != 0) {
            day_str = day < 10 ? "0".concat(String.valueOf(day)) : String.valueOf(day);

        } else {
            day_str = "01";
        }

        // Any non-zero month selects that calendar month of year.
        if (month != 0) {

            fullDate = String.valueOf(year)+"-"+month_str+"-"+day_str;

            if (groupID > 0) {

                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        transactTable + "." + transactDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";

            } else if (goodID > 0) {


                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        transactTable + "." + transactDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";


            } else {

                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "datetime('" + fullDate + "', 'start of month') AND " +
                        transactTable + "." + transactDate + " <= " +
                        "datetime('"+fullDate+"', 'start of month','+1 month', '-1 second')" +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide  +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";
            }

        } else {
            // fullDate is reused here as the start of the year, so it holds a full timestamp
            // instead of the date handed to datetime() above.
            fullDate = String.valueOf(year) + "-" + "01" + "-" + "01" + " " + "00:00:00";
            String end_date = String.valueOf(year) + "-" + "12" + "-" + "31" + " " + "23:59:99";

            if (groupID > 0) {

                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "'" + fullDate + "' AND " +
                        transactTable + "." + transactDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + transactTable + "." + transactGroupID + " = " + groupID +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";

            } else if (goodID > 0) {

                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "'" + fullDate + "' AND " +
                        transactTable + "." + transactDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + transactTable + "." + transactGoodID + " = " + goodID +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";


            } else {

                query = "SELECT " +
                        "count(*)" + " AS Count, " +
                        "sum(" + transactPrice + " * " + transactAmount + ")" + " AS Sum, " +
                        "sum(" + transactAmount + ")" + " as AmountSum " +
                        " FROM " + transactTable + addingTables +
                        " WHERE " +
                        transactTable + "." + transactDate + " >= " +
                        "'" + fullDate + "' AND " +
                        transactTable + "." + transactDate + " <= " +
                        "'"+end_date+"' " +
                        " AND " + transactTable + "." + transactMarker + " = 0 " +
                        paymentSide + clientSide  +
                        " ORDER BY " + transactTable + "." + transactDate + " ASC";
            }
        }

        return mDB.rawQuery(query, null);
    }


    /**
     * Lists the distinct years, as four-digit text under the _id alias, in which committed lines
     * exist, newest first, optionally narrowed to a group, good or client. Any positive payMethod
     * restricts the list to deferred lines; 0 or less applies no deferment filter.
     */
    public Cursor getListOfYears(long goodID, long groupID, long clientID, int payMethod) {
        Cursor cursor = null;
        String clauseGoodGroupClient;
        String payMethodClauseFull;

        int fromDeferredType = 0;

        if (payMethod > 0) {
            fromDeferredType = 1;
        }


        clauseGoodGroupClient = "";
        payMethodClauseFull = "";

        if (clientID > 0) {
            // ClientID here is the Transactions column written by commitBill.
            clauseGoodGroupClient += " AND ClientID = " + clientID + " ";
        }

        if (fromDeferredType > 0) {
            payMethodClauseFull += " AND " + transactDeferment + " = " + fromDeferredType + " ";
        }

        if (groupID > 0) {
            // strftime('%Y', date) turns "Y-03-07 10:00:00" into "Y"; the lowercase date names the
            // Date column, since SQLite column names ignore case.
            String query = "SELECT DISTINCT strftime('%Y',date) AS _id FROM "+transactTable+" WHERE "+transactMarker+" = 0 AND "+transactGroupID+" = " + groupID + clauseGoodGroupClient + payMethodClauseFull + " ORDER BY date DESC";
            cursor = mDB.rawQuery(query, null);
        } else if (goodID > 0) {
            String query = "SELECT DISTINCT strftime('%Y',date) AS _id FROM "+transactTable+" WHERE "+transactMarker+" = 0 AND "+transactGoodID+" = " + goodID + clauseGoodGroupClient + payMethodClauseFull + " ORDER BY date DESC";
            cursor = mDB.rawQuery(query, null);
        } else {
            String query = "SELECT DISTINCT strftime('%Y',date) AS _id FROM "+transactTable+" WHERE "+transactMarker+" = 0 " + clauseGoodGroupClient + payMethodClauseFull + " ORDER BY date DESC";
            cursor = mDB.rawQuery(query, null);
        }
        return cursor;
    }

    /**
     * Counts committed lines of a group, as one row with column Counter.
     */
    public Cursor countTransactByGroupID(long groupID) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactGroupID + " = " + groupID +
                " AND " + transactMarker + " = 0" ;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * payMethod is compared directly with the Deferment column, which the schema limits to 0 or 1,
     * so only those two values can match.
     */
    public Cursor countTransactByGroupIDAndDeferment(long groupID, int payMethod) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactGroupID + " = " + groupID +
                " AND " + transactMarker + " = 0" +
                " AND " + transactDeferment + " = " + payMethod;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Counts committed lines for a client using the ClientID copied onto each line by commitBill.
     */
    public Cursor countTransactByClientID(long clientID) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactClientID + " = " + clientID +
                " AND " + transactMarker + " = 0" ;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Deferment match as in countTransactByGroupIDAndDeferment.
     */
    public Cursor countTransactByClientIDAndDeferment(long clientID, int payMethod) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactClientID + " = " + clientID +
                " AND " + transactMarker + " = 0 " +
                " AND " + transactDeferment + " = " + payMethod;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Counts committed lines for one good.
     */
    public Cursor countTransactByGoodID(long goodID) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactGoodID + " = " + goodID +
                " AND " + transactMarker + " = 0";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Deferment match as in countTransactByGroupIDAndDeferment.
     */
    public Cursor countTransactByGoodIDAndDeferment(long goodID, int payMethod) {
        String selectQuery = "SELECT count(*) AS Counter FROM " + transactTable +
                " WHERE " + transactGoodID + " = " + goodID +
                " AND " + transactMarker + " = 0" +
                " AND " + transactDeferment + " = " + payMethod;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * rowId is compared with To_Group_ID, so this returns every live good in that group except
     * '_NULL'.
     */
    public Cursor fetchGood(long rowId) {
        String selectQuery = "SELECT * FROM " + goodsTable + " WHERE " +
                goodToGroupID + " = " + rowId + " AND " + goodName + " <> '_NULL' " +
                "AND " + goodMarker + " = 0";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * One committed line by id; voided or pending lines give an empty cursor.
     */
    public Cursor fetchTransact(long rowId) {
        String selectQuery = "SELECT * FROM " + transactTable + " WHERE " +
                transactID + " = " + rowId + " AND " + transactMarker + " = 0 ";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Ids of every live good except the '_NULL' placeholder.
     */
    public Cursor fetchAllGoodsID() {
        String selectQuery = "SELECT " + goodID + " FROM " + goodsTable + " WHERE " + goodName + " <> '_NULL'" + " AND " + goodMarker + " = 0";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Any group row with this id, whatever its marker.
     */
    public Cursor fetchGroupByID(long rowID) {
        String selectQuery = "SELECT * FROM " + groupsTable + " WHERE " + groupID + " = " + rowID;

        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Ids of every live group except '_NULL'.
     */
    public Cursor fetchAllGroupsID() {
        String selectQuery = "SELECT " + groupID + " FROM " + groupsTable + " WHERE " + groupName + " <> '_NULL'" + " AND " + groupMarker + " = 0";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Any good row with this id, deleted or sold out included.
     */
    public Cursor fetchGoodByID(long rowId) {
        String selectQuery = "SELECT * FROM " + goodsTable + " WHERE "+goodID+" = " + rowId;
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Returns ids of live goods whose barcode equals code exactly. Marker is compared with the
     * text '0', which SQLite converts to match the integer column.
     */
    public ArrayList<Integer> getGoodByBarcode(String code) {

        String selectQuery = "SELECT " + goodID + " FROM " + goodsTable + " WHERE " + goodMarker + "=" + "\'0\'" + " AND " + goodBarCode + " = ?";
        ArrayList<Integer> arrayList = new ArrayList<>();

        // The barcode is bound as a parameter; a null code becomes the text "null" through
        // String.valueOf.
        Cursor cursor = mDB.rawQuery(selectQuery, new String[]{String.valueOf(code)});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(goodID));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Good ids of the pending marker 5 lines of bill rowId, one per line, so a good sold twice in
     * the bill appears twice.
     */
    public ArrayList<Long> getGoodsIDByTransOpenBillID(long rowId) {
        String selectQuery = "SELECT " + goodsTable + "." + goodID + " as id FROM " + transactTable + ", " + goodsTable + " WHERE " + transactTable + "." + transactMarker + " = 5 " + " AND " + transactTable + "." + transactBillID + " = " + rowId + " AND " + goodsTable + "." + goodID + " = " + transactTable + "." + transactGoodID;
        ArrayList<Long> arrayList = new ArrayList<>();

        Cursor cursor = mDB.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Transaction ids of the committed lines of a bill, the input that
     * fetchAllGoodsFromListForClosedBills expects.
     */
    public ArrayList<Long> getTransactionsFromClosedBillID(long billID) {
        String selectQuery = "SELECT " + transactID + " FROM " + transactTable +
                " WHERE " + transactMarker + " = 0" + " AND " + transactBillID + " = " + billID;
        ArrayList<Long> arrayList = new ArrayList<>();

        Cursor cursor = mDB.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(transactID));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Exact match on NativeID among live goods, with the value bound as a parameter.
     */
    public ArrayList<Integer> getGoodByNativeID(String code) {

        String selectQuery = "SELECT " + goodID + " FROM " + goodsTable + " WHERE " + goodMarker + "=0" + " AND " + goodNativeID + " = ?";
        ArrayList<Integer> arrayList = new ArrayList<>();

        Cursor cursor = mDB.rawQuery(selectQuery, new String[]{String.valueOf(code)});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(goodID));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Substring match: code "milk" is bound as "%milk%", and LIKE finds it anywhere in the name,
     * ignoring ASCII letter case.
     */
    public ArrayList<Integer> getGoodByName(String code) {

        String selectQuery = "SELECT " + goodID + " FROM " + goodsTable + " WHERE " + goodMarker + "=0" + " AND " + goodName + " LIKE ?";
        ArrayList<Integer> arrayList = new ArrayList<>();

        Cursor cursor = mDB.rawQuery(selectQuery, new String[]{"%" + code + "%"});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(goodID));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * The double is printed into the SQL, so 1250.0 becomes "Price = 1250.0", which SQLite
     * compares numerically with the stored integer; the price must be in stored units.
     */
    public ArrayList<Integer> getGoodByPrice(double price) {

        String selectQuery = "SELECT " + goodID + " FROM " + goodsTable + " WHERE " + goodMarker + "=0" + " AND " + goodPrice + " = " + price;
        ArrayList<Integer> arrayList = new ArrayList<>();

        Cursor cursor = mDB.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex(goodID));
            arrayList.add(id);
        }
        cursor.close();

        return arrayList;
    }

    /**
     * Counts live goods in one group, excluding the '_NULL' good.
     */
    public Cursor getGoodsCountByGroupId(long rowId) {
        String selectQuery = "SELECT Count(*) AS Counter FROM " + goodsTable + " WHERE " +
                goodToGroupID + " = " + rowId + " AND " + goodName + " <> '_NULL'" + " AND " + goodMarker + " = 0";
        return mDB.rawQuery(selectQuery, null);
    }

    /**
     * Counts every good except '_NULL', deleted and sold-out rows included.
     */
    public int countGoods() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM Goods WHERE "+goodName+" <> '_NULL'", null);
        // An aggregate query yields one row with one column, so the loop reads the count once.
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts every group except '_NULL', deleted groups included.
     */
    public int countGroups() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM "+groupsTable+" WHERE "+groupName+" <> '_NULL'", null);
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts all transaction rows, whatever their marker.
     */
    public int countTransactions() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM Transactions", null);
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts all photo rows, including those DeletePhoto marked 1.
     */
    public int countPhotos() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM Photos", null);
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts only photos with Marker 0.
     */
    public int countPhotosInStorage() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM Photos WHERE Marker = 0", null);
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts all bills, open, committed and marked.
     */
    public int countBills() {
        int result = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT Count(*) AS Counter FROM Bills", null);
        if (cursor.getColumnCount() > 0) {
            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Counts live groups of any id with exactly this name; the name is bound, not trimmed.
     */
    public Cursor getGroupCountByName(String name) {

        String selectQuery = "SELECT Count(*) AS Counter FROM " + groupsTable + " WHERE " + groupName + " = ?" +
                " AND " + groupMarker + " = 0";
        return mDB.rawQuery(selectQuery, new String[]{String.valueOf(name)});
    }

    /**
     * Counts live clients with exactly this name, as getGroupCountByName does for groups.
     */
    public Cursor getClientCountByName(String name) {

        String selectQuery = "SELECT Count(*) AS Counter FROM " + clientsTable + " WHERE " + clientName + " = ?" +
                " AND " + clientMarker + " = 0";
        return mDB.rawQuery(selectQuery, new String[]{String.valueOf(name)});
    }


    /**
     * Returns the photo number, not a path: the lowest number among the good's live photos with a
     * non-zero size, or 0 when there is none.
     */
    public int getFirstAvailablePhotoPath(long id) {
        int number = 0;
        Cursor c;
        String selectQuery = "SELECT " + photoNumber + " AS Num FROM " + photoTable + " WHERE " +
                photoSize + " > 0 AND " + photoGoodID + " = " + id + " AND " + photoMarker + " = 0 ORDER BY " +
                photoNumber + " ASC";
        c = mDB.rawQuery(selectQuery, null);
        // the lowest photo number comes first
        if (c.getColumnCount() > 0 && c.moveToNext()) {
            number = c.getInt(c.getColumnIndex("Num"));
        }
        c.close();
        return number;
    }

    /**
     * Group id of a good, or 0 when no good has that id.
     */
    public long getGroupIDByGoodID(long gID) {
        long groupID = 0;
        Cursor cursor;
        String selectQuery = "SELECT " + goodToGroupID + " FROM " + goodsTable + " WHERE " +
                goodID + " = " + gID;
        cursor = mDB.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            groupID = cursor.getLong(cursor.getColumnIndex(goodToGroupID));
        }

        cursor.close();
        return groupID;
    }

    /**
     * Finds the '_NULL' placeholder good, whatever its marker, creating it in group 0 with zero
     * amount and price when none exists. With several such rows the last one read wins; 0 is
     * returned only when the insert also fails to produce a row.
     */
    public long getNullGood() {
        long gID = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + goodID + " FROM " + goodsTable + " WHERE " +
                goodName + " = " + "'_NULL'", null);
        int count = cursor.getCount();
        if (count > 0) {
            while (cursor.moveToNext()) {
                gID = cursor.getLong(cursor.getColumnIndex(goodID));
            }
            cursor.close();
        } else {
            // InsertGood also refreshes the goods and root stamps, so the first call that creates
            // the placeholder changes the sync hashes.
            InsertGood(0, "_NULL", "", 0.0f, 0.0d);
            Cursor cursor2;
            cursor2 = mDB.rawQuery("SELECT " + goodID + " FROM " + goodsTable + " WHERE " +
                    goodName + " = " + "'_NULL'", null);
            while (cursor2.moveToNext()) {
                gID = cursor2.getLong(cursor2.getColumnIndex(goodID));
            }
            cursor2.close();
        }
        return gID;
    }


    /**PERMISSIONS**/

    public boolean isAllowedToAddGoods() {
        // Permission flags are 0 or 1 by the CHECK constraints and default to 1. Each check reads
        // one column and returns true only for a positive value, and false when no Settings row
        // exists. This one reads row 1 explicitly; the checks below read every row and keep the
        // last.
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowAddGoods + " FROM " + settingsTable + " WHERE " +
                settingsID + " = 1", null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowAddGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowEditGoods from every Settings row; onCreate creates exactly one.
     */
    public boolean isAllowedToEditGoods() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowEditGoods + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowEditGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Copy permission, read the same way as the edit check.
     */
    public boolean isAllowedToCopyGoods() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowCopyGoods + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowCopyGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Move permission, used around MoveGoodToGroup.
     */
    public boolean isAllowedToMoveGoods() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowMoveGoods + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowMoveGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Delete permission for goods.
     */
    public boolean isAllowedToDeleteGoods() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowDeleteGoods + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowDeleteGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowImagesReplacement.
     */
    public boolean isAllowedToReplaceImages() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowImagesReplacement + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowImagesReplacement));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowAddGroups.
     */
    public boolean isAllowedToAddGroups() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowAddGroups + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowAddGroups));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowEditGroups.
     */
    public boolean isAllowedToEditGroups() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowEditGroups + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowEditGroups));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowDeleteGroups.
     */
    public boolean isAllowedToDeleteGroups() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowDeleteGroups + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowDeleteGroups));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowAddClients.
     */
    public boolean isAllowedToAddClients() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowAddClients + " FROM " + settingsTable, null);

        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowAddClients));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowEditClients.
     */
    public boolean isAllowedToEditClients() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowEditClients + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowEditClients));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowDeleteClients.
     */
    public boolean isAllowedToDeleteClients() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowDeleteClients + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowDeleteClients));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToSellWithDiscount.
     */
    public boolean isAllowedToUseDiscounts() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToSellWithDiscount + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToSellWithDiscount));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToReturnGoods.
     */
    public boolean isAllowedToReturnGoods() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToReturnGoods + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToReturnGoods));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToViewHistory.
     */
    public boolean isAllowedToViewHistory() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToViewHistory + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToViewHistory));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToUseCustomerAccounting.
     */
    public boolean isAllowedToUseCustomerAccounting() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToUseCustomerAccounting + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToUseCustomerAccounting));
        }

        cursor.close();

        res = b > 0;

        return res;
    }


    /**
     * The column name read here is settingsAllowToMakeDeferredPayments verbatim, matching the
     * schema.
     */
    public boolean isAllowedToMakeDeferredPayments() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToMakeDeferredPayments + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToMakeDeferredPayments));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToEditChecks.
     */
    public boolean isAllowedToEditChecks() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToEditChecks + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToEditChecks));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToSpecifyCustomer.
     */
    public boolean isAllowedToSpecifyCustomer() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToSpecifyCustomer + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToSpecifyCustomer));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Reads AllowToSelectMoneyUnit.
     */
    public boolean isAllowedToUseMoneyUnit() {
        boolean res = false;
        int b = 0;

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + settingsAllowToSelectMoneyUnit + " FROM " + settingsTable, null);


        while (cursor.moveToNext()) {
            b = cursor.getInt(cursor.getColumnIndex(settingsAllowToSelectMoneyUnit));
        }

        cursor.close();

        res = b > 0;

        return res;
    }

    /**
     * Id of the '_NULL' group created first by onCreate, whatever its marker; 0 when it is
     * missing, as after truncateAllTables.
     */
    public long getNullGroupID() {
        long gID = 0;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + groupID + " FROM " + groupsTable + " WHERE " +
                groupName + " = " + "'_NULL'", null);
        while (cursor.moveToNext()) {
            gID = cursor.getLong(cursor.getColumnIndex(groupID));
        }
        cursor.close();

        return gID;
    }

    /**
     * getNullGood already inserts the placeholder when it is missing, so this second insert, into
     * the '_NULL' group, runs only when that call returned 0.
     */
    public long makeNullGood() {
        long x = getNullGood();
        long rowCode = 0;

        if (x == 0) {
            rowCode = InsertGood(getNullGroupID(), "_NULL", "", 0.0f, 0.0d);
        } else rowCode = x;

        return rowCode;
    }

    /**
     * Returns the whole group row, not just the name; the caller reads the column it needs and
     * closes the Cursor.
     */
    public Cursor getGroupNameByID(long id) {
        return mDB.query(groupsTable, null, "_ID = " + String.valueOf(id), null, null, null, null);
    }

    /**
     * Whole client row by id, whatever its marker.
     */
    public Cursor getClientNameByID(long id) {
        return mDB.query(clientsTable, null, "_ID = " + String.valueOf(id), null, null, null, null);
    }

    /**
     * Returns "" when no client has that id and null when its Contacts column is NULL.
     */
    public String getClientConactsByClientID(long id) {
        String result = "";

        Cursor cursor;
        cursor = mDB.rawQuery("SELECT " + clientContacts + " FROM " + clientsTable +
                " WHERE " + clientID + " = " + id, null);

        while (cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex(clientContacts));
        }

        cursor.close();

        return result;
    }

    /**
     * Whole good row by id, whatever its marker.
     */
    public Cursor getGoodNameByID(long id) {
        return mDB.query(goodsTable, null, "_ID = " + String.valueOf(id), null, null, null, null);
    }

    /**
     * True when group myID itself is live and already carries name after trimming. It does not
     * look at other groups; getGroupCountByName counts live groups of any id with a name.
     */
    public boolean isGroupNameExists(long myID, String name) {
        long t = 0;
        boolean flag = false;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT count(*) AS Counter FROM " + groupsTable + " WHERE " +
                groupID + " = " + String.valueOf(myID) + " AND " +
                groupMarker + " = 0 AND " +
                groupName + " = ?", new String[]{name.trim()});

        while (cursor.moveToNext()) {
            t = cursor.getInt(cursor.getColumnIndex("Counter"));
        }

        if (t > 0) flag = true;

        cursor.close();

        return flag;
    }

    /**
     * Same check for client myID and its trimmed name.
     */
    public boolean isClientNameExists(long myID, String name) {
        long t = 0;
        boolean flag = false;
        Cursor cursor;
        cursor = mDB.rawQuery("SELECT count(*) AS Counter FROM " + clientsTable + " WHERE " +
                clientID + " = " + String.valueOf(myID) + " AND " +
                clientMarker + " = 0 AND " +
                clientName + " = ?", new String[]{name.trim()});

        while (cursor.moveToNext()) {
            t = cursor.getInt(cursor.getColumnIndex("Counter"));
        }

        if (t > 0) flag = true;

        cursor.close();

        return flag;
    }

    /**
     * Hex colour text as written by InsertGroup, or "" when the group is missing or deleted; any
     * exception is printed and "" returned.
     */
    public String getGroupColorByID(long myID) {
        String result = "";
        try {

            String selectQuery = "SELECT " + groupColor + " FROM " + groupsTable + " WHERE " +
                    groupID + " = " + myID + " AND " + groupMarker + " = 0";


            Cursor c = mDB.rawQuery(selectQuery, null);

            while (c.moveToNext()) {

                result = c.getString(c.getColumnIndex(groupColor));


            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a live group with a trimmed name, a random SyncStamp and the colour as hex text, then
     * refreshes the group and root stamps. The colour int 0xFF0000FF (-16776961) is stored as
     * "ff0000ff". Returns the new _ID, or -1 when the insert fails.
     */
    public long InsertGroup(String nwName, int color) {

        long rowCode = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(groupName, nwName.trim());
        contentValues.put(groupSyncStamp, random.nextInt(99999));
        contentValues.put(groupColor, Integer.toHexString(color));
        mDB.beginTransaction();
        rowCode = mDB.insert(groupsTable, null, contentValues);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        // Runs after the transaction ends, so the stamp is built from the committed row.
        generateRootStamp(groupsTable);


        return rowCode;
    }

    /**
     * Adds a live client the way InsertGroup adds a group; every text argument is trimmed, so none
     * may be null.
     */
    public long InsertClient(String name, int color, String unp, String address, String contacts) {

        long rowCode = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(clientSyncStamp, random.nextInt(99999));
        contentValues.put(clientName, name.trim());
        contentValues.put(clientUNP, unp.trim());
        contentValues.put(clientAddress, address.trim());
        contentValues.put(clientContacts, contacts.trim());

        contentValues.put(clientColor, Integer.toHexString(color));
        mDB.beginTransaction();
        rowCode = mDB.insert(clientsTable, null, contentValues);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        // clientsTable is "Clients", which matches a case label in generateRootStamp.
        generateRootStamp(clientsTable);


        return rowCode;
    }

    /**
     * Replaces only the contacts text and the SyncStamp; unlike updateClient it leaves
     * OldSyncStamp, UpCounter and LE_Date as they were, and the text is not trimmed.
     */
    public void UpdateClientContact(long id, String newContacts) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(clientSyncStamp, random.nextInt(99999));
        contentValues.put(clientContacts, newContacts);
        mDB.beginTransaction();
        mDB.update(clientsTable, contentValues, clientID+" = " + id, null);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(clientsTable);

    }

    /**
     * Records photo number p of good g from the file at categoryPath: its size and the MD5
     * helper's string are read from disk, then the existing row for that good and number is
     * updated, or a new row is inserted. The stored name is always g_p.jpg, for example good 42
     * photo 2 gives "42_2.jpg", and Path is always empty.
     */
    public void AddPhoto(String categoryPath, final int p, final long g, String res) throws IOException {
        final long size;
        String md5;
        int dig = 0;
        Cursor cursor;
        String selectQuery = "SELECT count(*) AS Counter FROM " + photoTable + " WHERE " +
                photoGoodID + " = " + g + " AND " + photoNumber + " = " + p;
        cursor = mDB.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            dig = cursor.getInt(cursor.getColumnIndex("Counter"));
        }

        cursor.close();

        File file = new File(categoryPath);
        // File.length gives 0 for a missing file, and getFirstAvailablePhotoPath skips photos of
        // size 0.
        size = file.length();
        md5 = MD5.getFileMD5String(file);

        // An existing row, even one DeletePhoto marked 1, is revived: Marker goes back to 0.
        if (dig > 0) {
            String curStamp = "";
            int iValue = 0;

            String selectQuery2 = "SELECT * FROM " + photoTable + " WHERE " +
                    photoGoodID + " = " + g + " AND " + photoNumber + " = " + p;
            cursor = mDB.rawQuery(selectQuery2, null);

            while (cursor.moveToNext()) {
                curStamp = cursor.getString(cursor.getColumnIndex(photoSyncStamp));
                iValue = cursor.getInt(cursor.getColumnIndex(photoUpCounter));
            }

            cursor.close();

            ContentValues contentValues = new ContentValues();
            contentValues.put(photoName, String.valueOf(g) + "_" + p + ".jpg");
            contentValues.put(photoPath, "");
            contentValues.put(photoMD5Digest, md5);
            contentValues.put(photoMarker, 0);
            contentValues.put(photoSize, size);
            // The stamp being replaced moves to OldSyncStamp and UpCounter rises by one, the same
            // change-tracking step every update in this class uses.
            contentValues.put(photoOldSyncStamp, curStamp);
            iValue = (iValue + 1);
            contentValues.put(photoUpCounter, iValue);
            contentValues.put(photoSyncStamp, random.nextInt(99999));

            contentValues.put(photoResolution, res);
            // LE_Date needs a separate UPDATE because ContentValues binds values as literals and
            // cannot carry the DATETIME expression; it runs inside the same transaction as the
            // value update.
            String last_edit = "UPDATE " + photoTable + " " +
                    "SET " + photoLastEditDate + " =  (DATETIME('NOW','LOCALTIME')) " +
                    "WHERE " + photoGoodID + " = " + g + " AND " + photoNumber + " = " + p;
            mDB.beginTransaction();
            mDB.update(photoTable, contentValues, photoGoodID+" = " + g + " AND " + photoNumber + " = " + p, null);
            mDB.execSQL(last_edit);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

        } else {

            // A new row takes the schema defaults for Marker, UpCounter and Date.
            ContentValues contentValues = new ContentValues();
            contentValues.put(photoPath, "");
            contentValues.put(photoGoodID, g);
            contentValues.put(photoNumber, p);
            contentValues.put(photoName, String.valueOf(g) + "_" + p + ".jpg");
            contentValues.put(photoMD5Digest, md5);
            contentValues.put(photoSize, size);
            contentValues.put(photoResolution, res);
            contentValues.put(photoSyncStamp, random.nextInt(99999));

            mDB.beginTransaction();
            mDB.insert(photoTable, null, contentValues);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

        }
        // photoTable is "Photos", which matches the Photos case of generateRootStamp.
        generateRootStamp(photoTable);

    }

    /**
     * Soft-deletes photo nwNumber of good gID: the row stays, with Marker 1, an empty name, Path
     * 'deleted' and random MD5Dig and SyncStamp values, so sync sees the deletion. With no
     * matching row the UPDATE changes nothing, yet the stamps are still regenerated.
     */
    public void DeletePhoto(int nwNumber, long gID) {
        int counter = 0;
        Cursor cursor;

        String selectQuery = "SELECT " + photoUpCounter + " FROM " + photoTable + " WHERE " +
                photoGoodID + " = " + gID + " AND " + photoNumber + " = " + nwNumber;
        cursor = mDB.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            counter = cursor.getInt(cursor.getColumnIndex(photoUpCounter));
        }

        cursor.close();

        // A missing row leaves counter at 0, so it becomes 1 here.
        counter = (counter + 1);


        String last_edit = "UPDATE " + photoTable + " SET "+photoLastEditDate+" = (DATETIME('NOW','LOCALTIME')), "+photoMarker+" = 1, "+photoMD5Digest+" = '"+random.nextInt(99999)+"', "+photoSyncStamp+" = '"+random.nextInt(99999)+"', "+photoUpCounter+" = "+counter+", "+photoName+" = '', "+photoPath+" = 'deleted' " + "WHERE "+photoGoodID+" = "+gID+" AND "+photoNumber+" = "+nwNumber;
        mDB.beginTransaction();
        mDB.execSQL(last_edit);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(photoTable);


    }

    /**
     * Inserts a live good into group grID with trimmed name and description; AmountType, Marker,
     * BarCode and NativeID take their schema defaults. Returns the new _ID, or -1 when the insert
     * fails.
     */
    public long InsertGood(long grID, String nwName, String nwDescr, float nwAmmount, double nwPrice) {

        ContentValues contentValues = new ContentValues();
        contentValues.put(goodName, nwName.trim());
        contentValues.put(goodDescr, nwDescr.trim());
        contentValues.put(goodAmount, nwAmmount);
        contentValues.put(goodPrice, nwPrice);
        contentValues.put(goodSyncStamp, random.nextInt(99999));
        contentValues.put(goodToGroupID, grID);
        mDB.beginTransaction();
        long rowCode = mDB.insert(goodsTable, null, contentValues);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);

        return rowCode;

    }

    /**
     * Renames and recolours group gID, saving its previous SyncStamp in OldSyncStamp and raising
     * UpCounter; returns the number of rows updated, 0 for an unknown id.
     */
    public int updateGroup(String nwName, int color, long gID) {

        // Both reads happen before the transaction; they return "" and 0 for a missing row.
        String timeStamp = getOldSyncStamp(groupsTable, gID);
        int iValue = getUpCounter(groupsTable, gID);
        iValue = (iValue + 1);

        ContentValues contentValues = new ContentValues();

        contentValues.put(groupName, nwName.trim());
        contentValues.put(groupColor, Integer.toHexString(color));
        contentValues.put(groupSyncStamp, random.nextInt(99999));
        contentValues.put(groupUpCounter, iValue);
        contentValues.put(groupOldSyncStamp, timeStamp);

        // Same two-step write as AddPhoto: the values first, then the timestamp through raw SQL.
        String last_edit = "UPDATE " + groupsTable + " " +
                "SET "+groupLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) " +
                "WHERE " + groupID + " = " + gID;

        mDB.beginTransaction();
        int rowCode = mDB.update(groupsTable, contentValues, "_ID=?", new String[]{String.valueOf(gID)});
        mDB.execSQL(last_edit);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(groupsTable);

        return rowCode;
    }

    /**
     * Updates every editable client field, with the same stamp bookkeeping as updateGroup; all
     * text arguments are trimmed.
     */
    public int updateClient(String nwName, int color, long cID, String unp, String address, String contacts) {

        String timeStamp = getOldSyncStamp(clientsTable, cID);
        int iValue = getUpCounter(clientsTable, cID);
        iValue = (iValue + 1);

        ContentValues contentValues = new ContentValues();

        contentValues.put(clientName, nwName.trim());
        contentValues.put(clientColor, Integer.toHexString(color));
        contentValues.put(clientSyncStamp, random.nextInt(99999));
        contentValues.put(clientUpCounter, iValue);
        contentValues.put(clientUNP, unp.trim());
        contentValues.put(clientAddress, address.trim());
        contentValues.put(clientContacts, contacts.trim());
        contentValues.put(clientOldSyncStamp, timeStamp);

        String last_edit = "UPDATE " + clientsTable + " " +
                "SET "+clientLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) " +
                "WHERE " + clientID + " = " + cID;

        mDB.beginTransaction();
        int rowCode = mDB.update(clientsTable, contentValues, "_ID=?", new String[]{String.valueOf(cID)});
        mDB.execSQL(last_edit);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(clientsTable);

        return rowCode;
    }

    /**
     * Money unit from Settings row 1; 0 by schema default, and any exception is printed and yields
     * 0.
     */
    public int getMoneyUnit() {
        int result = 0;

        try {
            Cursor cursor;

            cursor = mDB.rawQuery("SELECT " + settingsMoneyUnit + " FROM " + settingsTable + " WHERE " +
                    settingsID + " = 1", null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(settingsMoneyUnit));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stores res as an integer unit, bumps the settings SyncStamp and rebuilds the root hash
     * within one transaction; returns the rows updated, or 0 on failure.
     */
    public int updateMoneyUnit(String res) {

        int result = 0;
        try {

            ContentValues contentValues = new ContentValues();

            // Integer.valueOf throws before the transaction begins when res is not a whole number,
            // so a bad value changes nothing.
            contentValues.put(settingsMoneyUnit, Integer.valueOf(res));
            contentValues.put(settingsSyncStamp, random.nextInt(99999));

            mDB.beginTransaction();
            result = mDB.update(settingsTable, contentValues, "_ID=?", new String[]{String.valueOf(1)});

            // "Settings" matches no case in generateRootStamp, so only the root is recomputed;
            // because it runs inside this transaction it already sees the new SyncStamp.
            generateRootStamp(settingsTable);

            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Locale text from Settings row 1; "" by schema default.
     */
    public String getMoneyLocale() {
        String result = "";

        try {
            Cursor cursor;

            cursor = mDB.rawQuery("SELECT " + settingsMoneyLocale + " FROM " + settingsTable + " WHERE " +
                    settingsID + " = 1", null);

            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex(settingsMoneyLocale));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes only the locale; no stamp changes, so the sync hashes stay the same.
     */
    public int updateMoneyLocale(String res) {

        int result = 0;
        try {

            ContentValues contentValues = new ContentValues();

            contentValues.put(settingsMoneyLocale, res);

            mDB.beginTransaction();
            result = mDB.update(settingsTable, contentValues, "_ID=?", new String[]{String.valueOf(1)});

            mDB.setTransactionSuccessful();
            mDB.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Moves good checkID into group gID, with the first argument being the group, and the usual
     * OldSyncStamp, UpCounter and LE_Date bookkeeping.
     */
    public int MoveGoodToGroup(long gID, long checkID) {

        String timeStamp = getOldSyncStamp(goodsTable, checkID);
        int iValue = getUpCounter(goodsTable, checkID);
        iValue = (iValue + 1);
        ContentValues contentValues = new ContentValues();

        contentValues.put(goodSyncStamp, random.nextInt(99999));
        contentValues.put(goodOldSyncStamp, timeStamp);
        contentValues.put(goodUpCounter, iValue);
        contentValues.put(goodToGroupID, gID);
        String last_edit = "UPDATE " + goodsTable + " " +
                "SET " + goodLastEditDate + " =  (DATETIME('NOW','LOCALTIME')) " +
                "WHERE " + goodID + " = " + checkID;
        mDB.beginTransaction();
        int rowCode = mDB.update(goodsTable, contentValues, "_ID = ?", new String[]{String.valueOf(checkID)});
        mDB.execSQL(last_edit);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);

        return rowCode;
    }

    /**
     * Overwrites every editable good column, Marker included, so 1 here hides the good as
     * deleteGood does and 0 makes it live again. Quantity and price are stored as given.
     */
    public int updateGood(long grID, long checkID, String nwName, String nwDescr, long nwQtty, int nwAmountType, long nwPrice, int nwMarker, String nwNativeID, String nwBarCode) {

        String timeStamp = getOldSyncStamp(goodsTable, checkID);
        int iValue = getUpCounter(goodsTable, checkID);
        iValue = (iValue + 1);

        ContentValues contentValues = new ContentValues();

        contentValues.put(goodName, nwName.trim());
        contentValues.put(goodDescr, nwDescr.trim());
        contentValues.put(goodAmount, nwQtty);
        contentValues.put(goodAmountType, Integer.valueOf(nwAmountType));
        contentValues.put(goodPrice, nwPrice);
        contentValues.put(goodNativeID, nwNativeID);
        contentValues.put(goodBarCode, nwBarCode);
        contentValues.put(goodSyncStamp, random.nextInt(99999));
        contentValues.put(goodOldSyncStamp, timeStamp);
        contentValues.put(goodUpCounter, iValue);
        contentValues.put(goodToGroupID, grID);
        contentValues.put(goodMarker, nwMarker);
        String last_edit = "UPDATE " + goodsTable + " " +
                "SET "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) " +
                "WHERE " + goodID + " = " + checkID;
        mDB.beginTransaction();
        int rowCode = mDB.update(goodsTable, contentValues, "_ID = ?", new String[]{String.valueOf(checkID)});
        mDB.execSQL(last_edit);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);

        return rowCode;
    }


    /**
     * Returns backAmount units of committed line checkID to good gID. The good's amount grows and
     * its marker returns to 0; the line shrinks, or is voided with marker 1 when fully returned;
     * the bill's Sum drops by price times the returned amount and its Positions by one per voided
     * line, and the bill is marked 1 once no positions remain. backAmount 0 means the whole line.
     */
    public void transactBackGoods(long checkID, long gID, long backAmount) {

        String selectQuery = "SELECT * FROM " + transactTable + " WHERE " + transactID + " = " + checkID;
        Cursor cursor = mDB.rawQuery(selectQuery, null);
        long ammount = 0L;
        long billID = 0L;
        long price = 0L;

        while (cursor.moveToNext()) {
            ammount = cursor.getLong(cursor.getColumnIndex(transactAmount));
            billID = cursor.getLong(cursor.getColumnIndex(transactBillID));
            price = cursor.getLong(cursor.getColumnIndex(transactPrice));
            // 0 stands for the full amount: 5 units sold with backAmount 0 makes backAmount 5.
            if (backAmount == 0) {
                backAmount = ammount;
            }
        }
        cursor.close();

        int positionsCount = 0;
        // Both reads filter State 1, so for an open bill they give 0 positions and a sum of 0.
        positionsCount = getClosedBillPositions(billID);

        long closedSum = 0;
        closedSum = getClosedBillSum(billID);


        // Only a live good's amount is read; a good sold out at marker 2 reads as 0, and the
        // update below adds to that and sets Marker 0 again.
        String selectQueryGood = "SELECT * FROM " + goodsTable + " WHERE " + goodID + " = " + gID + " AND " + goodMarker + " = 0";

        Cursor cursorGood = mDB.rawQuery(selectQueryGood, null);
        long bAmountOld = 0L;

        while (cursorGood.moveToNext()) {
            bAmountOld = cursorGood.getLong(cursorGood.getColumnIndex(goodAmount));

        }

        cursorGood.close();

        String timeStampGoods = getOldSyncStamp(goodsTable, gID);
        int iValueGoods = getUpCounter(goodsTable, gID);
        iValueGoods = (iValueGoods + 1);
        long gAmount = (bAmountOld + backAmount);

        String updateGoodData = "UPDATE " + goodsTable + " SET "+goodMarker+" = 0, "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+goodAmount+" = " + gAmount + ", "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStampGoods + "', "+goodUpCounter+" = " + iValueGoods + " " +
                "WHERE "+goodID+" = " + gID;

        // The good, line and bill writes below share one transaction, so they commit together.
        mDB.beginTransaction();
        mDB.execSQL(updateGoodData);
        String timeStamp2 = getOldSyncStamp(transactTable, checkID);
        int iValue2 = getUpCounter(transactTable, checkID);
        iValue2 = (iValue2 + 1);

        // Example: 5 sold and 2 returned leaves 3 and updates the line; 5 returned leaves 0, voids
        // it and removes one position; more than 5 leaves the line untouched and sets positions to
        // 0.
        long ostatok = (ammount - backAmount);

        if (ostatok > 0) {
            String last_edit2 = "UPDATE " + transactTable + " " +
                    "SET "+transactAmount+" = "+ostatok+", "+transactLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+transactSyncStamp+" = '"+random.nextInt(99999)+"', "+transactOldSyncStamp+" = '"+timeStamp2+"', "+transactUpCounter+" = "+iValue2+" " +
                    "WHERE "+transactID+" = "+checkID;
            mDB.execSQL(last_edit2);
        } else if (ostatok == 0) {
            String last_edit2 = "UPDATE " + transactTable + " " +
                    "SET "+transactAmount+" = "+ostatok+", "+transactMarker+" = 1, "+transactSyncStamp+" = '"+random.nextInt(99999)+"', "+transactOldSyncStamp+" = '"+timeStamp2+"', "+transactUpCounter+" = "+iValue2+", "+transactLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) " +
                    "WHERE "+transactID+" = "+checkID;
            mDB.execSQL(last_edit2);
            positionsCount = (positionsCount - 1);
        } else if (ostatok < 0) {
            positionsCount = 0;
        }

        // Bill sum and line price pass through Money and Amount before the multiplication; the new
        // total goes back through Money.getLong before it is stored.
        double billSumOld = new Money(closedSum, null).getAmount();
        double positionSum = (new Amount(backAmount).getAmount()) * (new Money(price, null).getAmount());
        double nwSum = billSumOld - positionSum;



        String timeStamp3 = getOldSyncStamp(billsTable, billID);
        int iValue3 = getUpCounter(billsTable, billID);
        iValue3 = (iValue3 + 1);


        // With positions left only the sum, count and stamps change; with none left the bill is
        // also marked 1, which drops it from every bill report.
        if (positionsCount > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(billSum, new Money(nwSum, null).getLong());


            contentValues.put(billSyncStamp, random.nextInt(99999));
            contentValues.put(billPositions, positionsCount);
            contentValues.put(billOldSyncStamp, timeStamp3);
            contentValues.put(billUpCounter, iValue3);

            String where = "_ID = " + billID;

            mDB.update(billsTable, contentValues, where, null);
        } else if (positionsCount == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(billSum, new Money(nwSum, null).getLong());
            contentValues.put(billPositions, positionsCount);
            contentValues.put(billSyncStamp, random.nextInt(99999));
            contentValues.put(billOldSyncStamp, timeStamp3);
            contentValues.put(billUpCounter, iValue3);
            contentValues.put(billMarker, 1);
            String where = "_ID = " + billID;

            mDB.update(billsTable, contentValues, where, null);
        }



        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        // Stamps are rebuilt after the commit; "Trans" is the case label for the transactions
        // table.
        generateRootStamp(goodsTable);
        generateRootStamp("Trans");
        generateRootStamp(billsTable);
    }

    /**
     * Adds backAmount, or the line's full amount when backAmount is 0, to good gID and sets its
     * marker to 0. Unlike transactBackGoods it changes neither the transaction line nor its bill.
     */
    public void backGood(long checkID, long gID, float backAmount) {
        String selectQuery;
        String selectQuery2;
        String timeStampGoods;
        int iValueGoods;

        float ammount = backAmount;

        if (backAmount == 0) {
            selectQuery = "SELECT * FROM " + transactTable + " WHERE " + transactID + " = " + checkID;
            Cursor cursor = mDB.rawQuery(selectQuery, null);

            // Amount is read as a float here, while transactBackGoods reads it as a long.
            while (cursor.moveToNext()) {
                ammount = cursor.getFloat(cursor.getColumnIndex(transactAmount));
            }
            cursor.close();
        }



        selectQuery2 = "SELECT * FROM " + goodsTable + " WHERE " + goodID + " = " + gID + " AND " + goodMarker + " = 0";

        Cursor cursorGood = mDB.rawQuery(selectQuery2, null);
        float bAmountOld = 0f;

        while (cursorGood.moveToNext()) {
            bAmountOld = cursorGood.getFloat(cursorGood.getColumnIndex(goodAmount));

        }

        cursorGood.close();

        timeStampGoods = getOldSyncStamp(goodsTable, gID);
        iValueGoods = getUpCounter(goodsTable, gID);
        iValueGoods = (iValueGoods + 1);
        float gAmount = (bAmountOld + ammount);


        // The good is made live again even if it was marked 1 or 2.
        String updateGoodData = "UPDATE " + goodsTable + " SET "+goodMarker+" = 0, "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+goodAmount+" = " + gAmount + ", "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStampGoods + "', "+goodUpCounter+" = " + iValueGoods + " " +
                "WHERE "+goodID+" = " + gID;

        mDB.beginTransaction();
        mDB.execSQL(updateGoodData);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);
        generateRootStamp("Trans");
    }

    /**
     * Sells one good as a complete bill: a committed bill (State 1) with one position is inserted,
     * the stock is reduced and a committed line (default marker 0) links good and bill. Mode "Few"
     * sets stock to amount minus nwAmount, "All" zeroes it and marks the good 2, and any other
     * mode leaves the good unchanged. All three writes share one transaction.
     */
    public void transactSellSingle(String mode, long checkID, long grID, long nwAmount, long amount, int amountType, long nwPrice, String nwNativeID, String nwBarCode, int payMtd, int disc) {

        long billID;
        String timeStamp;
        long nwQtty;
        int iValue2;

        // With 10 in stock and 3 sold, nwQtty is 7.
        nwQtty = amount - nwAmount;

        // A positive disc scales the price by 1 minus Discount.getDiscount() / 100; if that is 10,
        // the factor is 0.9. The reduced price is what the bill sum and the line store, while the
        // line's Discount keeps disc itself.
        if (disc > 0) {
            double pr = new Money(nwPrice, null).getAmount();
            double discountValue = 1 - (new Discount(disc).getDiscount() / 100.0);
            pr *= discountValue;
            nwPrice = new Money(pr, null).getLong();
        }

        ContentValues contentValues = new ContentValues();
        mDB.beginTransaction();
        double m = new Money(nwPrice, null).getAmount();
        double w = new Amount(nwAmount).getAmount();
        m *= w;
        // Bill total is price times quantity, both passed through Money and Amount, then turned
        // back into a long.
        long billSumValue = new Money(m, null).getLong();
        contentValues.put(billState, 1);
        contentValues.put(billSum, billSumValue);
        contentValues.put(billPositions, 1);
        contentValues.put(billPayMethod, payMtd);
        // The new bill _ID links the line inserted below.
        billID = mDB.insert(billsTable, null, contentValues);

        timeStamp = getOldSyncStamp(goodsTable, checkID);
        iValue2 = getUpCounter(goodsTable, checkID);
        iValue2 = (iValue2 + 1);



        if (mode.equals("Few")) {
            String last_edit = "UPDATE " + goodsTable + " " +
                    "SET "+goodAmount+" = " + nwQtty + ", "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) "+" , "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStamp + "', "+goodUpCounter+" = " + iValue2 + " " +
                    "WHERE "+goodID+" = " + checkID;

            mDB.execSQL(last_edit);
        } else if (mode.equals("All")) {
            String last_edit = "UPDATE " + goodsTable + " " +
                    "SET "+goodMarker+" = 2, "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+goodAmount+" = 0 "+" , "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStamp + "', "+goodUpCounter+" = " + iValue2 + " " +
                    "WHERE "+goodID+" = " + checkID;

            mDB.execSQL(last_edit);
        }


        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(transactGoodID, checkID);
        contentValues2.put(transactAmount, nwAmount);
        contentValues2.put(transactAmountType, amountType);
        contentValues2.put(transactPrice, nwPrice);
        contentValues2.put(transactBillID, billID);
        contentValues2.put(transactNativeID, nwNativeID);
        contentValues2.put(transactBarcode, nwBarCode);
        contentValues2.put(transactDiscount, disc);
        contentValues2.put(transactGroupID, grID);
        // The line sets no SyncStamp, so it takes the schema default '123'.
        mDB.insert(transactTable, null, contentValues2);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);
        generateRootStamp("Trans");
        generateRootStamp(billsTable);
    }

    /**
     * Takes line transID back out of bill billID: the bill is written with State 0, its Sum cut by
     * price times amount and Positions down by one; the line is voided (amount 0, marker 1); and
     * its amount goes back to the good's stock. Everything runs in one transaction.
     */
    public void returnGoodFromOpenBill(long billID, long transID) {

        mDB.beginTransaction();

        String selectQuery2 = "SELECT " + billSum + "," + billPositions + " FROM " + billsTable + " WHERE " +
                "_ID" + " = " + billID;
        Cursor cursor = mDB.rawQuery(selectQuery2, null);
        long sum = 0;
        int positions = 0;
        while (cursor.moveToNext()) {
            sum = cursor.getLong(cursor.getColumnIndex(billSum));
            positions = cursor.getInt(cursor.getColumnIndex(billPositions));
        }
        cursor.close();

        String selectQuery3 = "SELECT " + transactAmount + "," + transactPrice + "," + transactGoodID + " FROM " + transactTable + " WHERE " +
                transactID + " = " + transID;
        Cursor cursor2 = mDB.rawQuery(selectQuery3, null);
        long price = 0;
        long amount = 0;
        long gID = 0;
        while (cursor2.moveToNext()) {
            price = cursor2.getLong(cursor2.getColumnIndex(transactPrice));
            amount = cursor2.getLong(cursor2.getColumnIndex(transactAmount));
            gID = cursor2.getLong(cursor2.getColumnIndex(transactGoodID));
        }
        cursor2.close();

        double priceMoney = new Money(price, null).getAmount();
        double amountAmount = new Amount(amount).getAmount();
        double transactionSum = priceMoney * amountAmount;
        // The line total goes through Money.getLong before it is subtracted, so the stored sum
        // stays in the same long form.
        long newBillSum = sum - new Money(transactionSum, null).getLong();
        positions = (positions - 1);

        String timeStamp = getOldSyncStamp(billsTable, billID);
        int iValue2 = getUpCounter(billsTable, billID);
        iValue2 = (iValue2 + 1);

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(billState, 0);
        contentValues2.put(billSum, newBillSum);
        contentValues2.put(billSyncStamp, random.nextInt(99999));
        contentValues2.put(billOldSyncStamp, timeStamp);
        contentValues2.put(billUpCounter, iValue2);
        contentValues2.put(billPositions, positions);

        String where = "_ID = " + billID;

        mDB.update(billsTable, contentValues2, where, null);

        String timeStamp2 = getOldSyncStamp(transactTable, transID);
        int iValue3 = getUpCounter(transactTable, transID);
        iValue3 = (iValue3 + 1);


        String last_edit2 = "UPDATE " + transactTable + " " +
                "SET "+transactAmount+" = 0, "+transactMarker+" = 1, "+transactSyncStamp+" = '"+random.nextInt(99999)+"', "+transactOldSyncStamp+" = '"+timeStamp2+"', "+transactLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+transactUpCounter+" = "+iValue3+" " +
                "WHERE "+transactID+" = "+transID;
        mDB.execSQL(last_edit2);

        String timeStamp4 = getOldSyncStamp(goodsTable, gID);
        int iValue4 = getUpCounter(goodsTable, gID);
        iValue4 = (iValue4 + 1);


        // Stock is raised in SQL (Amount = Amount + n), so the value is added to whatever the row
        // holds at write time rather than to a value read earlier.
        String last_edit = "UPDATE " + goodsTable + " " +
                "SET "+goodAmount+" = "+goodAmount+" + " + amount + ", "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')) "+" , "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStamp4 + "', "+goodMarker+" = 0, "+goodUpCounter+" = " + iValue4 + " " +
                "WHERE "+goodID+" = " + gID;
        mDB.execSQL(last_edit);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);
        generateRootStamp("Trans");
        generateRootStamp(billsTable);
    }

    /**
     * Reads any bill's PayMethod by id, exactly as getAnyBillPayMethod does; 0 when the bill is
     * missing.
     */
    public int getOpenBillPayMethod(long ID) {
        int result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billPayMethod + " FROM " + billsTable + " WHERE " + "_ID" + " = " + ID, null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(billPayMethod));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Assigns client clID to bill ID with stamp bookkeeping; the bill's lines keep their own
     * ClientID until commitBill rewrites them.
     */
    public void changeBillClient(long ID, long clID) {

        String timeStamp = getOldSyncStamp(billsTable, ID);
        int iValue3 = getUpCounter(billsTable, ID);
        iValue3 = (iValue3 + 1);


        String last_edit2 = "UPDATE " + billsTable + " " +
                "SET "+billClientID+" = "+clID+" ," + billSyncStamp + " = '" + random.nextInt(99999) + "', "+billOldSyncStamp+" = '"+timeStamp+"', "+billLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+billUpCounter+" = "+iValue3+" " +
                "WHERE "+billID+" = "+ID;
        mDB.execSQL(last_edit2);

        generateRootStamp(billsTable);
    }

    /**
     * true stores PayMethod 1, false stores 0.
     */
    public void changeBillPayMethodSwitch(long ID, boolean method) {

        String timeStamp = getOldSyncStamp(billsTable, ID);
        int iValue3 = getUpCounter(billsTable, ID);
        iValue3 = (iValue3 + 1);

        int payMethod = 0;
        if (method) {
            payMethod = 1;
        }


        String last_edit2 = "UPDATE " + billsTable + " " +
                "SET "+billPayMethod+" = "+payMethod+" ," + billSyncStamp + " = '" + random.nextInt(99999) + "', "+billOldSyncStamp+" = '"+timeStamp+"', "+billLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+billUpCounter+" = "+iValue3+" " +
                "WHERE "+billID+" = "+ID;
        mDB.execSQL(last_edit2);

        generateRootStamp(billsTable);
    }

    /**
     * true stores Deferment 1, false 0, matching the column's CHECK constraint.
     */
    public void changeBillDefermentSwitch(long ID, boolean method) {

        String timeStamp = getOldSyncStamp(billsTable, ID);
        int iValue3 = getUpCounter(billsTable, ID);
        iValue3 = (iValue3 + 1);

        int deferment = 0;
        if (method) {
            deferment = 1;
        }


        String last_edit2 = "UPDATE " + billsTable + " " +
                "SET "+billDeferment+" = "+deferment+" ," + billSyncStamp + " = '" + random.nextInt(99999) + "', "+billOldSyncStamp+" = '"+timeStamp+"', "+billLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+billUpCounter+" = "+iValue3+" " +
                "WHERE "+billID+" = "+ID;
        mDB.execSQL(last_edit2);

        generateRootStamp(billsTable);
    }

    /**
     * Id of the first bill with State 0, or 0 when none is open.
     */
    public long getOpenBillID() {
        long result = 0L;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + "_ID" + " FROM " + billsTable + " WHERE " + billState + " = 0 LIMIT 1", null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex("_ID"));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * PayMethod of any bill by id; 0 when absent or on error.
     */
    public int getAnyBillPayMethod(long ID) {
        int result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billPayMethod + " FROM " + billsTable + " WHERE " + "_ID" + " = " + ID, null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(billPayMethod));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * ClientID of any bill by id; 0 when absent, and 0 is also the schema default for a bill with
     * no client.
     */
    public long getBillClientID(long ID) {
        int result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billClientID + " FROM " + billsTable + " WHERE " + "_ID" + " = " + ID, null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(billClientID));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deferment of any bill by id; 0 when absent.
     */
    public int getAnyBillDeferment(long ID) {
        int result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billDeferment + " FROM " + billsTable + " WHERE " + "_ID" + " = " + ID, null);

            while (cursor.moveToNext()) {
                result = cursor.getInt(cursor.getColumnIndex(billDeferment));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Bill row by id only when committed; an open bill gives an empty cursor.
     */
    public Cursor getClosedBillByID(long billID) {

        String selectQueryBill = "SELECT * FROM " + billsTable + " WHERE " + billState + " = 1" + " AND " + "_ID" + " = " + billID;

        return mDB.rawQuery(selectQueryBill, null);
    }

    /**
     * Sum of bill id only while it is open; 0 otherwise.
     */
    public long getOpenBillSum(long id) {
        long result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billSum + " FROM " + billsTable + " WHERE " + billState + " = 0 AND " + "_ID" + " = " + id, null);

            while (cursor.moveToNext()) {
                result = cursor.getLong(cursor.getColumnIndex(billSum));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sum of bill id only once committed; transactBackGoods relies on this.
     */
    public long getClosedBillSum(long id) {
        long result = 0;

        try {
            Cursor cursor;
            cursor = mDB.rawQuery("SELECT " + billSum + " FROM " + billsTable + " WHERE " + billState + " = 1 AND " + "_ID" + " = " + id, null);

            while (cursor.moveToNext()) {
                result = cursor.getLong(cursor.getColumnIndex(billSum));
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Positions of bill id only while open.
     */
    public int getOpenBillPositions(long id) {
        String selectQuery = "SELECT " + billPositions + " FROM " + billsTable + " WHERE " + billState + " = 0 AND " + "_ID" + " = " + id;
        Cursor cursor = mDB.rawQuery(selectQuery, null);
        int positions = 0;
        while (cursor.moveToNext()) {
            positions = cursor.getInt(cursor.getColumnIndex(billPositions));
        }

        cursor.close();

        return positions;
    }

    /**
     * Positions of bill id only once committed.
     */
    public int getClosedBillPositions(long id) {
        String selectQuery = "SELECT " + billPositions + " FROM " + billsTable + " WHERE " + billState + " = 1 AND " + "_ID" + " = " + id;
        Cursor cursor = mDB.rawQuery(selectQuery, null);
        int positions = 0;
        while (cursor.moveToNext()) {
            positions = cursor.getInt(cursor.getColumnIndex(billPositions));
        }

        cursor.close();

        return positions;
    }

    /**
     * Closes bill id: State 1, client, pay method and deferment are written with fresh stamps,
     * then every line of the bill with the chosen marker is set to marker 0 with the same
     * deferment and client. Normally those are the pending marker 5 lines; with isReturn the
     * marker is 0, so an already committed bill's lines are rewritten instead. Always returns 0.
     */
    public int commitBill(long id, int paymethod, long clID, boolean isDeferment, boolean isReturn) {
        int result = 0;

        String timeStamp;
        String timeStamp2 = "";
        int iValue = 0;
        int iValue2 = 0;
        String marker = "5";

        mDB.beginTransaction();

        timeStamp = getOldSyncStamp(billsTable, id);
        int i = getUpCounter(billsTable, id);
        iValue = (i + 1);

        // Any client id below 1 is stored as 0, the schema default.
        if (clID < 1) {
            clID = 0;
        }

        if (isReturn) {
            marker = "0";
        }

        String last_edit2 = "UPDATE " + billsTable + " " +
                "SET "+billState+" = 1, "+billClientID+" = "+clID+" , "+billPayMethod+" = "+paymethod+" ,"+billDeferment+" = "+(isDeferment ? 1 : 0)+" , "+billSyncStamp+" = "+random.nextInt(99999)+", "+billOldSyncStamp+" = '" + timeStamp + "', "+billLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+billUpCounter+" = " + iValue + " " +
                "WHERE "+billID+" = " + id;
        mDB.execSQL(last_edit2);

        String selectQuery = "SELECT "+transactSyncStamp+", "+transactUpCounter+" FROM " + transactTable + " WHERE " +
                transactBillID + " = " + id + " AND " + transactMarker + " = " + marker;

        Cursor cursor = mDB.rawQuery(selectQuery, null);

        // The loop keeps the stamp and counter of the last matching line, and the UPDATE below
        // applies them to every matched line.
        while (cursor.moveToNext()) {
            timeStamp2 = cursor.getString(cursor.getColumnIndex(transactSyncStamp));
            iValue2 = cursor.getInt(cursor.getColumnIndex(transactUpCounter));
            iValue2 = (iValue2 + 1);
        }

        cursor.close();

        // Both statements match lines by bill and marker, so the rows read and the rows changed
        // are the same set.
        String last_edit3 = "UPDATE " + transactTable + " " +
                "SET "+transactMarker+" = 0, "+transactDeferment+" = "+(isDeferment ? 1 : 0)+" , "+transactClientID+" = "+clID+" , "+transactSyncStamp+" = "+random.nextInt(99999)+" , "+transactOldSyncStamp+" = '" + timeStamp2 + "', "+transactLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+transactUpCounter+" = " + iValue2 + " " +
                "WHERE "+transactBillID+" = " + id + " AND " + transactMarker + " = " + marker;

        mDB.execSQL(last_edit3);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp("Trans");
        generateRootStamp(billsTable);

        return result;
    }

    /**
     * Adds one line to the open bill: the State 0 bill is extended (Sum plus the line total,
     * Positions plus one) or a new open bill with one position is created. Then the stock changes
     * by mode as in transactSellSingle and a pending marker 5 line is inserted; commitBill later
     * turns such lines into committed ones.
     */
    public void transactSellMultiple(String mode, long checkID, long grID, long nwAmount, long amount, int amountType, long nwPrice, String nwNativeID, String nwBarCode, int payMtd, int disc) {

        String last_edit;
        String timeStamp;
        long nwQtty;
        int iValue2;
        int positions = 0;
        long sum = 0L;
        long openBillID = 0L;


        nwQtty = amount - nwAmount;

        if (disc > 0) {
            // The price is converted through Money before the discount here.
            double pr = new Money(nwPrice, null).getAmount();
            double discountValue = 1 - (new Discount(disc).getDiscount() / 100.0);
            pr *= discountValue;
            nwPrice = new Money(pr, null).getLong();
        }


        // Counting first decides between extending an open bill and inserting a new one.
        String selectQuery2 = "SELECT count(*) As Counter FROM " + billsTable + " WHERE " + billState + " = 0";
        int counter = 0;

        mDB.beginTransaction();

        Cursor cursor;
        cursor = mDB.rawQuery(selectQuery2, null);

        while (cursor.moveToNext()) {
            counter = cursor.getInt(cursor.getColumnIndex("Counter"));
        }
        cursor.close();

        if (counter > 0) {
            String selectQuery = "SELECT "+billID+", "+billSum+", "+billPositions+" FROM " + billsTable + " WHERE " + billState + " = 0";
            Cursor cursor2;
            cursor2 = mDB.rawQuery(selectQuery, null);
            // With several open bills the loop keeps the last row returned.
            while (cursor2.moveToNext()) {
                openBillID = cursor2.getLong(cursor2.getColumnIndex(billID));
                sum = cursor2.getLong(cursor2.getColumnIndex(billSum));
                positions = cursor2.getInt(cursor2.getColumnIndex(billPositions));
            }


            cursor2.close();


            double m = new Money(nwPrice, null).getAmount();
            double w = new Amount(nwAmount).getAmount();
            m *= w;
            long positionSum = new Money(m, null).getLong();
            // Example: an open bill with 2 positions and sum 700 plus a line worth 300 becomes 3
            // positions and 1000.
            positions = positions + 1;


            String timeStamp3 = getOldSyncStamp(billsTable, openBillID);
            int iValue3 = getUpCounter(billsTable, openBillID);
            iValue3 = (iValue3 + 1);

            ContentValues contentValues2 = new ContentValues();
            // State is written as 0 again so the bill stays open; payMtd replaces the earlier pay
            // method.
            contentValues2.put(billState, 0);
            contentValues2.put(billSum, sum + positionSum);
            contentValues2.put(billSyncStamp, random.nextInt(99999));
            contentValues2.put(billOldSyncStamp, timeStamp3);
            contentValues2.put(billUpCounter, iValue3);
            contentValues2.put(billPayMethod, payMtd);
            contentValues2.put(billPositions, positions);

            String where = "_ID = " + openBillID;

            mDB.update(billsTable, contentValues2, where, null);


        } else {

            double m = new Money(nwPrice, null).getAmount();
            double w = new Amount(nwAmount).getAmount();
            m *= w;
            long positionSum = new Money(m, null).getLong();

            ContentValues contentValues = new ContentValues();

            contentValues.put(billState, 0);
            contentValues.put(billSum, positionSum);
            contentValues.put(billSyncStamp, random.nextInt(99999));
            contentValues.put(billPayMethod, payMtd);
            contentValues.put(billPositions, 1);

            // The new bill's id links the pending line inserted below.
            openBillID = mDB.insert(billsTable, null, contentValues);

        }

        timeStamp = getOldSyncStamp(goodsTable, checkID);
        iValue2 = getUpCounter(goodsTable, checkID);
        iValue2 = (iValue2 + 1);



        if (mode.equals("Few")) {
            last_edit = "UPDATE " + goodsTable + " " +
                    "SET "+goodAmount+" = " + nwQtty + ", "+goodSyncStamp+" = '" + random.nextInt(99999) + "' "+" , "+goodOldSyncStamp+" = '" + timeStamp + "', "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+goodUpCounter+" = " + iValue2 + " " +
                    "WHERE "+goodID+" = " + checkID;

            mDB.execSQL(last_edit);
        } else if (mode.equals("All")) {
            last_edit = "UPDATE " + goodsTable + " " +
                    "SET "+goodMarker+" = 2, "+goodSyncStamp+" = '" + random.nextInt(99999) + "' "+" , "+goodOldSyncStamp+" = '" + timeStamp + "', "+goodLastEditDate+" =  (DATETIME('NOW','LOCALTIME')), "+goodAmount+" = 0, "+goodUpCounter+" = " + iValue2 + " " +
                    "WHERE "+goodID+" = " + checkID;

            mDB.execSQL(last_edit);
        }

        ContentValues contentValues2 = new ContentValues();
        contentValues2.put(transactGoodID, checkID);
        contentValues2.put(transactAmount, nwAmount);
        contentValues2.put(transactAmountType, amountType);
        contentValues2.put(transactPrice, nwPrice);
        // Marker 5 keeps the line out of every report until commitBill sets it to 0.
        contentValues2.put(transactMarker, 5);
        contentValues2.put(transactBillID, openBillID);
        contentValues2.put(transactNativeID, nwNativeID);
        contentValues2.put(transactBarcode, nwBarCode);
        contentValues2.put(transactDiscount, disc);
        contentValues2.put(transactSyncStamp, random.nextInt(99999));
        contentValues2.put(transactGroupID, grID);
        mDB.insert(transactTable, null, contentValues2);

        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);
        generateRootStamp("Trans");
        generateRootStamp(billsTable);
    }

    /**
     * Reads the current SyncStamp of row tableID in any table; the transactSyncStamp constant is
     * used only for its text "SyncStamp", which all tables share. Returns "" for a missing row;
     * callers store the value as OldSyncStamp before writing a new stamp.
     */
    public String getOldSyncStamp(String tableName, long tableID) {
        String result = "";
        Cursor cursor;
        String selectQuery = "SELECT " + transactSyncStamp + " FROM " + tableName + " WHERE _ID = " + tableID;

        cursor = mDB.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex(transactSyncStamp));
        }

        cursor.close();

        return result;
    }

    /**
     * Reads UpCounter of row tableID in any table, using the groupUpCounter constant for its
     * shared text "UpCounter"; 0 for a missing row, and callers add one before writing it back.
     */
    public int getUpCounter(String tableName, long tableID) {
        int result = 0;

        Cursor cursor;
        String selectQuery = "SELECT " + groupUpCounter + " FROM " + tableName + " WHERE _ID = " + tableID;
        cursor = mDB.rawQuery(selectQuery, null);

        while (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex(groupUpCounter));
        }

        cursor.close();

        return result;
    }

    /**
     * Soft-deletes group id (Marker 1) with stamp bookkeeping; its goods keep their To_Group_ID
     * and are not touched.
     */
    public void deleteGroup(long id) {

        String timeStamp;
        int iValue2;


        mDB.beginTransaction();

        timeStamp = getOldSyncStamp(groupsTable, id);
        iValue2 = getUpCounter(groupsTable, id);
        iValue2 = (iValue2 + 1);


        String last_edit = "UPDATE " + groupsTable + " " +
                "SET "+groupMarker+" = 1, "+groupSyncStamp+" = '" + random.nextInt(99999) + "', "+groupOldSyncStamp+" = '" + timeStamp + "', "+groupLastEditDate+" = (DATETIME('NOW','LOCALTIME')), "+groupUpCounter+" = " + iValue2 + " " +
                "WHERE "+groupID+" = " + id;

        mDB.execSQL(last_edit);


        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(groupsTable);
    }

    /**
     * Soft-deletes client id the same way; bills and lines keep their ClientID.
     */
    public void deleteClient(long id) {

        String timeStamp;
        int iValue2;


        mDB.beginTransaction();

        timeStamp = getOldSyncStamp(clientsTable, id);
        iValue2 = getUpCounter(clientsTable, id);
        iValue2 = (iValue2 + 1);


        String last_edit = "UPDATE " + clientsTable + " " +
                "SET "+clientMarker+" = 1, "+clientSyncStamp+" = '" + random.nextInt(99999) + "', "+clientOldSyncStamp+" = '" + timeStamp + "', "+clientLastEditDate+" = (DATETIME('NOW','LOCALTIME')), "+clientUpCounter+" = " + iValue2 + " " +
                "WHERE "+clientID+" = " + id;

        mDB.execSQL(last_edit);


        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(clientsTable);
    }

    /**
     * Soft-deletes good id with Marker 1, which removes it from every live-goods list.
     */
    public void deleteGood(long id) {

        String timeStamp;
        int iValue2;


        mDB.beginTransaction();

        timeStamp = getOldSyncStamp(goodsTable, id);
        iValue2 = getUpCounter(goodsTable, id);
        iValue2 = (iValue2 + 1);


        String last_edit = "UPDATE " + goodsTable + " " +
                "SET "+goodMarker+" = 1, "+goodSyncStamp+" = '" + random.nextInt(99999) + "', "+goodOldSyncStamp+" = '" + timeStamp + "', "+goodLastEditDate+" = (DATETIME('NOW','LOCALTIME')), "+goodUpCounter+" = " + iValue2 + " " +
                "WHERE "+goodID+" = " + id;


        mDB.execSQL(last_edit);


        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        generateRootStamp(goodsTable);
    }

    /**
     * Rounds d to c decimal places: 3.14159 with c of 2 scales to 314.159, rounds to 314 and
     * returns 3.14.
     */
    public double roundResult(double d, int c) {
        double factor = Math.pow(10, c);
        int temp = (int) Math.round(d * factor);
        return (((double) temp) / factor);
    }

    /*Вспомогательный класс*/
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Passes straight through to SQLiteOpenHelper, which calls onCreate for a new file and
         * onUpgrade when the stored version is lower than the one given.
         */
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        /**
         * Builds all seven tables, inserts Settings row 1, the '_NULL' placeholder group and a
         * default named group, then an index on goods barcode, native id and price.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Every table has an AUTOINCREMENT _ID, a soft-delete Marker and the SyncStamp,
            // OldSyncStamp and UpCounter trio; SyncStamp defaults to '123', so a row has a stamp
            // even when its insert sets none.
            db.execSQL("CREATE TABLE Bills (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, State INTEGER DEFAULT 0, PayMethod INTEGER DEFAULT 0, NativeID TEXT, C_Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')), Marker INTEGER DEFAULT 0, Sum INTEGER DEFAULT 0, Positions INTEGER DEFAULT 0, SyncStamp TEXT DEFAULT '123', Deferment INTEGER NOT NULL CHECK (Deferment IN (0,1)) DEFAULT 0, ClientID INTEGER DEFAULT 0, OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, LE_Date TEXT)");
            db.execSQL("CREATE TABLE Clients (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, Name TEXT, UNP TEXT, Contacts TEXT, NativeID TEXT, C_Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')), Marker INTEGER DEFAULT 0, SyncStamp TEXT DEFAULT '123', OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, Color TEXT, Discount INTEGER DEFAULT 0, LE_Date TEXT, Address TEXT)");
            db.execSQL("CREATE TABLE Groups (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Color TEXT, NativeID TEXT, C_Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')), Marker INTEGER DEFAULT 0, SyncStamp TEXT DEFAULT '123', OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, LE_Date TEXT)");
            db.execSQL("CREATE TABLE Goods (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL, Descr TEXT, BarCode TEXT, Amount INTEGER , AmountType INTEGER DEFAULT 0 , Price INTEGER DEFAULT 0, Marker INTEGER DEFAULT 0, C_Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')), LE_Date TEXT, SyncStamp TEXT DEFAULT '123', OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, NativeID TEXT, To_Group_ID INTEGER NOT NULL ,FOREIGN KEY (To_Group_ID) REFERENCES Groups (_ID));");
            db.execSQL("CREATE TABLE Transactions (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, GoodID INTEGER, GroupID INTEGER, BillID INTEGER, SyncStamp TEXT DEFAULT '123', OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, Amount INTEGER , AmountType INTEGER DEFAULT 0 , ClientID INTEGER DEFAULT 0, Price INTEGER DEFAULT 0, Marker INTEGER DEFAULT 0, LE_Date TEXT, BarCode TEXT, Discount INTEGER DEFAULT 0, Deferment INTEGER NOT NULL CHECK (Deferment IN (0,1)) DEFAULT 0, NativeID TEXT, Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')))");
            db.execSQL("CREATE TABLE Photos (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, Number INTEGER, Size INTEGER DEFAULT 0, Resolution TEXT, GoodID INTEGER, SyncStamp TEXT DEFAULT '123', OldSyncStamp TEXT, UpCounter INTEGER DEFAULT 0, Marker INTEGER DEFAULT 0, LE_Date TEXT, Name TEXT, Path TEXT, MD5Dig TEXT, NativeID TEXT, Date TEXT DEFAULT (DATETIME('NOW','LOCALTIME')))");
            // Every permission column defaults to 1 and is limited to 0 or 1, so a new install
            // allows everything.
            db.execSQL("CREATE TABLE Settings (_ID INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, AllowAddGoods INTEGER NOT NULL CHECK (AllowAddGoods IN (0,1)) DEFAULT 1, AllowEditGoods INTEGER NOT NULL CHECK (AllowEditGoods IN (0,1)) DEFAULT 1, AllowCopyGoods INTEGER NOT NULL CHECK (AllowCopyGoods IN (0,1)) DEFAULT 1, AllowMoveGoods INTEGER NOT NULL CHECK (AllowMoveGoods IN (0,1)) DEFAULT 1, AllowDeleteGoods INTEGER NOT NULL CHECK (AllowDeleteGoods IN (0,1)) DEFAULT 1, AllowImagesReplacement INTEGER NOT NULL CHECK (AllowImagesReplacement IN (0,1)) DEFAULT 1, AllowAddGroups INTEGER NOT NULL CHECK (AllowAddGroups IN (0,1)) DEFAULT 1, AllowEditGroups INTEGER NOT NULL CHECK (AllowEditGroups IN (0,1)) DEFAULT 1, AllowDeleteGroups INTEGER NOT NULL CHECK (AllowDeleteGroups IN (0,1)) DEFAULT 1, AllowAddClients INTEGER NOT NULL CHECK (AllowAddClients IN (0,1)) DEFAULT 1, AllowEditClients INTEGER NOT NULL CHECK (AllowEditClients IN (0,1)) DEFAULT 1, AllowDeleteClients INTEGER NOT NULL CHECK (AllowDeleteClients IN (0,1)) DEFAULT 1, AllowToSellWithDiscount INTEGER NOT NULL CHECK (AllowToSellWithDiscount IN (0,1)) DEFAULT 1, AllowToReturnGoods INTEGER NOT NULL CHECK (AllowToReturnGoods IN (0,1)) DEFAULT 1, AllowToViewHistory INTEGER NOT NULL CHECK (AllowToViewHistory IN (0,1)) DEFAULT 1, AllowToEditChecks INTEGER NOT NULL CHECK (AllowToEditChecks IN (0,1)) DEFAULT 1, settingsAllowToMakeDeferredPayments INTEGER NOT NULL CHECK (settingsAllowToMakeDeferredPayments IN (0,1)) DEFAULT 1, AllowToSelectMoneyUnit INTEGER NOT NULL CHECK (AllowToSelectMoneyUnit IN (0,1)) DEFAULT 1, AllowToUseCustomerAccounting INTEGER NOT NULL CHECK (AllowToUseCustomerAccounting IN (0,1)) DEFAULT 1, AllowToSpecifyCustomer INTEGER NOT NULL CHECK (AllowToSpecifyCustomer IN (0,1)) DEFAULT 1, MoneyUnit INTEGER NOT NULL DEFAULT 0, MoneyLocale TEXT DEFAULT '', SyncStamp TEXT DEFAULT '123', UpCounter INTEGER DEFAULT 0, OldSyncStamp TEXT, RootStamp TEXT, GoodsStamp TEXT, GroupsStamp TEXT, BillsStamp TEXT, ClientsStamp TEXT, PhotosStamp TEXT, TransStamp TEXT)");

            // ISO3 codes are three letters: "rus" picks the Russian group name, "fra" the French
            // one, and every other language keeps "Goods".
            String language = lang.getISO3Language();


            String neutName = "Goods";


            switch (language) {
                case "rus":
                    neutName = "Товары";
                    break;
                case "fra":
                    neutName = "Marchandises";
                    break;
            }

            // Row _ID 1 is the one every settings reader and stamp writer targets.
            String query = "INSERT INTO Settings (_ID, SyncStamp) " +
                    "VALUES (1, '123')";

            db.execSQL(query);


            // add null group
            String query2 = "INSERT INTO Groups " +
                    "(Name) " +
                    "VALUES ('_NULL')";

            // Inserted before the named group, so on a new database '_NULL' gets _ID 1 and the
            // named group _ID 2.
            db.execSQL(query2);


            String query1 = "INSERT INTO Groups " +
                    "(Name) " +
                    "VALUES ('" + neutName + "')";

            db.execSQL(query1);

            // BarCode leads the composite index, so equality lookups on barcode, as in
            // getGoodByBarcode, can use it.
            db.execSQL("CREATE INDEX idx_goods on 'Goods' ('BarCode' ASC, 'NativeID' ASC, 'Price')");
        }

        /**
         * Any version increase discards all data: every table and the index are dropped, then
         * onCreate rebuilds them and re-inserts the defaults.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS Groups");
            db.execSQL("DROP TABLE IF EXISTS Goods");
            db.execSQL("DROP TABLE IF EXISTS Transactions");
            db.execSQL("DROP TABLE IF EXISTS Photos");
            db.execSQL("DROP TABLE IF EXISTS Bills");
            db.execSQL("DROP TABLE IF EXISTS Clients");
            db.execSQL("DROP TABLE IF EXISTS Settings");
            // Dropping Goods has already removed its index; IF EXISTS lets this statement run
            // without error.
            db.execSQL("DROP INDEX IF EXISTS idx_goods");

            onCreate(db);
        }
    }
    /*Конец класса*/
}
