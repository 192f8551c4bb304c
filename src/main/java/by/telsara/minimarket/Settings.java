/*
 * Carries permission flags plus a money unit, an id, an edit counter and two sync stamps, and maps
 * them to and from one database row. getContentValues writes each field under its column name, and
 * fromCursor reads the same twenty-five columns from the cursor's current row into a new instance.
 * A new field therefore needs a column in both methods, a getter and setter, and a check in
 * equals. equals compares every field, while hashCode looks only at the current stamp. Every field
 * is a primitive or a String, so default Java serialization captures the whole state.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Objects;

public class Settings implements Serializable {

    /**
     * Each permission is held as an int exactly as stored in its integer column; nothing here
     * checks or limits the value.
     */
    private int    g_add;
    private int     g_edit;
    private int     g_copy;
    private int     g_move;
    private int     g_del;
    private int     g_images_replacement;
    private int     gr_add;
    private int     gr_edit;
    private int     gr_del;
    private int     c_add;
    private int     c_edit;
    private int     c_del;
    private int     c_specify;
    private int     g_discount;
    private int     g_edit_checks;
    private int     g_return;
    private int     g_history;
    /**
     * Stored in the MoneyUnit column, the one int here whose column is not named as an allow
     * switch; its setter still calls the parameter flag.
     */
    private int     g_money_unit;
    private int     g_select_money_unit;
    private int     g_use_customer_accounting;
    private int     g_make_deferred_payments;
    /**
     * Current sync stamp, column SyncStamp; also the sole input to hashCode.
     */
    private String  sync;
    /**
     * Previous sync stamp, column OldSyncStamp; compared by equals but not hashed.
     */
    private String  oldsync;
    /**
     * Row key in the _ID column, written and read like the other fields and compared by equals.
     */
    private long    id;                // сервисное поле
    private int     upcounter; 
    //UpCounter - счетчик изменений с последним синхронизированным состоянием
    
    public ContentValues getContentValues() {
        // Writes every field, the id included, as one column each; the flag columns are put in a
        // different order from the field declarations, which has no effect because ContentValues
        // is keyed by name.
        ContentValues values = new ContentValues();

        values.put("_ID", id);
        values.put("AllowAddGoods", g_add);
        values.put("AllowEditGoods", g_edit);
        values.put("AllowCopyGoods", g_copy);
        values.put("AllowMoveGoods", g_move);
        values.put("AllowDeleteGoods", g_del);
        values.put("AllowImagesReplacement", g_images_replacement);
        values.put("AllowAddGroups", gr_add);
        values.put("AllowEditGroups", gr_edit);
        values.put("AllowDeleteGroups", gr_del);
        values.put("AllowAddClients", c_add);
        values.put("AllowEditClients", c_edit);
        values.put("AllowDeleteClients", c_del);
        values.put("AllowToEditChecks", g_edit_checks);
        values.put("AllowToSellWithDiscount", g_discount);
        values.put("AllowToReturnGoods", g_return);
        values.put("AllowToViewHistory", g_history);
        values.put("AllowToSelectMoneyUnit", g_select_money_unit);
        values.put("AllowToUseCustomerAccounting", g_use_customer_accounting);
        // This key carries a settings prefix that the other columns lack; fromCursor reads the
        // identical spelling, and both must match the table's column name.
        values.put("settingsAllowToMakeDeferredPayments", g_make_deferred_payments);
        values.put("MoneyUnit", g_money_unit);
        values.put("AllowToSpecifyCustomer", c_specify);
        values.put("UpCounter", upcounter);
        values.put("SyncStamp", sync);
        // Both stamps and the counter are written, so a row written from these values takes its
        // sync state from this object as well as its permissions.
        values.put("OldSyncStamp", oldsync);

        return values;
    }

    /**
     * Builds a new instance from the row the cursor is on; the caller must position the cursor
     * first, and the cursor is neither moved nor closed. getColumnIndex returns -1 for a name
     * absent from the projection, and that index is passed on unchecked.
     */
    public static Settings fromCursor(final Cursor cursor) {

        int g_add          = cursor.getInt(cursor.getColumnIndex("AllowAddGoods"));
        int g_edit          = cursor.getInt(cursor.getColumnIndex("AllowEditGoods"));
        int g_copy          = cursor.getInt(cursor.getColumnIndex("AllowCopyGoods"));
        int g_move          = cursor.getInt(cursor.getColumnIndex("AllowMoveGoods"));
        int g_del          = cursor.getInt(cursor.getColumnIndex("AllowDeleteGoods"));
        int g_images_replacement          = cursor.getInt(cursor.getColumnIndex("AllowImagesReplacement"));
        int gr_add          = cursor.getInt(cursor.getColumnIndex("AllowAddGroups"));
        int gr_edit          = cursor.getInt(cursor.getColumnIndex("AllowEditGroups"));
        int gr_del          = cursor.getInt(cursor.getColumnIndex("AllowDeleteGroups"));
        int c_add          = cursor.getInt(cursor.getColumnIndex("AllowAddClients"));
        int c_edit          = cursor.getInt(cursor.getColumnIndex("AllowEditClients"));
        int c_del          = cursor.getInt(cursor.getColumnIndex("AllowDeleteClients"));
        int g_discount          = cursor.getInt(cursor.getColumnIndex("AllowToSellWithDiscount"));
        int g_return          = cursor.getInt(cursor.getColumnIndex("AllowToReturnGoods"));
        int g_history          = cursor.getInt(cursor.getColumnIndex("AllowToViewHistory"));
        int g_edit_checks          = cursor.getInt(cursor.getColumnIndex("AllowToEditChecks"));
        int g_money_unit          = cursor.getInt(cursor.getColumnIndex("MoneyUnit"));
        int g_select_money_unit          = cursor.getInt(cursor.getColumnIndex("AllowToSelectMoneyUnit"));
        int g_use_customer_accounting = cursor.getInt(cursor.getColumnIndex("AllowToUseCustomerAccounting"));
        int g_make_deferred_payments = cursor.getInt(cursor.getColumnIndex("settingsAllowToMakeDeferredPayments"));
        int c_specify          = cursor.getInt(cursor.getColumnIndex("AllowToSpecifyCustomer"));

        // The two stamps and the counter are read like the flags; a stamp column holding NULL
        // comes back from getString as a null String.
        String  sync          = cursor.getString(cursor.getColumnIndex("SyncStamp"));
        String  oldsync         = cursor.getString(cursor.getColumnIndex("OldSyncStamp"));
        int     upcounter      = cursor.getInt(cursor.getColumnIndex("UpCounter"));
        long    id         = cursor.getLong(cursor.getColumnIndex("_ID"));
        
        // Values are read into locals first and then passed through the setters, so every one of
        // the twenty-five fields is replaced from the row.
        Settings s = new Settings();
        s.setAddGood(g_add);
        s.setEditGood(g_edit);
        s.setCopyGood(g_copy);
        s.setMoveGood(g_move);
        s.setDeleteGood(g_del);
        s.setImagesReplacement(g_images_replacement);
        s.setAddGroup(gr_add);
        s.setEditGroup(gr_edit);
        s.setDeleteGroup(gr_del);
        s.setAddClient(c_add);
        s.setEditClient(c_edit);
        s.setDeleteClient(c_del);
        s.setDiscount(g_discount);
        s.setReturn(g_return);
        s.setEditChecks(g_edit_checks);
        s.setSpecifyCustomer(c_specify);
        s.setHistory(g_history);
        s.setMoneyUnit(g_money_unit);
        s.setSelectMoneyUnit(g_select_money_unit);
        s.setUseCustomerAccounting(g_use_customer_accounting);
        s.setMakeDeferredPayments(g_make_deferred_payments);
        s.setUpCounter(upcounter);
        s.setId(id);
        s.setSyncStamp(sync);
        s.setOldSyncStamp(oldsync);
        
        return s;
    }

    /**
     * All int flags, id and upcounter must match exactly. The two stamps are compared
     * null-safely.
     */
    @Override
    public boolean equals (Object obj) {
        if ( this == obj ) return true;
        // Exact class comparison means a subclass instance never equals a Settings.
        if (obj == null || getClass() != obj.getClass()) return false;

        Settings settings = (Settings) obj;

        // Checks stop at the first mismatch; because id and upcounter are compared too, the same
        // permissions held in different rows or at different edit counts are not equal.
        if ( id != settings.getId() ) return false;
        if ( g_add != settings.getAddGood() ) return false;
        if ( g_edit != settings.getEditGood() ) return false;
        if ( g_copy != settings.getCopyGood() ) return false;
        if ( g_move != settings.getMoveGood() ) return false;
        if ( g_del !=  settings.getDeleteGood() ) return false;
        if ( g_images_replacement !=  settings.getImagesReplacement() ) return false;
        if ( gr_add != settings.getAddGroup() ) return false;
        if ( gr_edit != settings.getEditGroup() ) return false;
        if ( gr_del != settings.getDeleteGroup() ) return false;
        if ( c_add != settings.getAddClient() ) return false;
        if ( c_edit != settings.getEditClient() ) return false;
        if ( c_del != settings.getDeleteClient() ) return false;
        if ( g_discount != settings.getDiscount() ) return false;
        if ( g_edit_checks != settings.getEditChecks() ) return false;
        if ( g_return != settings.getReturn() ) return false;
        if ( g_history != settings.getHistory() ) return false;
        if ( c_specify != settings.getSpecifyCustomer() ) return false;
        if ( g_money_unit != settings.getMoneyUnit() ) return false;
        if ( g_select_money_unit != settings.getSelectMoneyUnit() ) return false;
        if ( upcounter != settings.getUpCounter() ) return false;
        if ( g_use_customer_accounting != settings.getUseCustomerAccounting() ) return false;
        if ( g_make_deferred_payments != settings.getMakeDeferredPayments() ) return false;

        // Objects.equals treats two null stamps as equal and a null against a non-null as
        // different.
        if ( !Objects.equals(sync, settings.getSyncStamp()) ) return false;
        if ( !Objects.equals(oldsync, settings.getOldSyncStamp()) ) return false;

        return true;
    }

    /**
     * Depends only on the sync stamp; a null stamp hashes as 0.
     */
    @Override
    public int hashCode() {
        // A null stamp gives 0 * 31 = 0, and a stamp of "a" gives 97 * 31 = 3007. Equal instances
        // share the stamp and therefore the hash, but instances that differ only in flags share a
        // bucket, and changing the stamp of an instance kept in a HashSet or as a HashMap key
        // breaks its lookup.
        int result = Objects.hashCode(sync);
        result = result * 31 ;

        return result;
    }
    
    /**
     * Leaves every int and the id at 0 and both stamps null until the setters or fromCursor fill
     * them.
     */
    public Settings(){}// конструктор по умолчанию

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
 
    /**
     * Getters return the raw stored int with no conversion to boolean.
     */
    public int getAddGood() {
        return g_add;
    }

    public void setAddGood(int flag) {
        this.g_add = flag;
    }
 
    public int getEditGood() {
        return g_edit;
    }

    public void setEditGood(int flag) {
        this.g_edit = flag;
    }
  
    public int getCopyGood() {
        return g_copy;
    }

    public void setCopyGood(int flag) {
        this.g_copy = flag;
    }
  
    public int getMoveGood() {
        return g_move;
    }

    public void setMoveGood(int flag) {
        this.g_move = flag;
    }
 
    public int getDeleteGood() {
        return g_del;
    }

    public void setDeleteGood(int flag) {
        this.g_del = flag;
    }
   
    public int getImagesReplacement() {
        return g_images_replacement;
    }

    public void setImagesReplacement(int flag) {
        this.g_images_replacement= flag;
    }
  
    public int getAddGroup() {
        return gr_add;
    }

    public void setAddGroup(int flag) {
        this.gr_add= flag;
    }
    
    public int getEditGroup() {
        return gr_edit;
    }

    public void setEditGroup(int flag) {
        this.gr_edit= flag;
    }
  
    public int getDeleteGroup() {
        return gr_del;
    }

    public void setDeleteGroup(int flag) {
        this.gr_del = flag;
    }
   
    public int getAddClient() {
        return c_add;
    }

    public void setAddClient(int flag) {
        this.c_add = flag;
    }
 
    public int getEditClient() {
        return c_edit;
    }

    public void setEditClient(int flag) {
        this.c_edit = flag;
    }
 
    public int getDeleteClient() {
        return c_del;
    }

    public void setDeleteClient(int flag) {
        this.c_del = flag;
    }

   
    public int getDiscount() {
        return g_discount;
    }

    public void setDiscount(int flag) {
        this.g_discount = flag;
    }
   
    public int getEditChecks() {
        return g_edit_checks;
    }

    public void setEditChecks(int flag) {
        this.g_edit_checks = flag;
    }
    
    public int getSpecifyCustomer() {
        return c_specify;
    }

    public void setSpecifyCustomer(int flag) {
        this.c_specify = flag;
    }
   
    public int getHistory() {
        return g_history;
    }

    public void setHistory(int flag) {
        this.g_history = flag;
    }
  
    public int getMoneyUnit() {
        return g_money_unit;
    }

    public void setMoneyUnit(int flag) {
        this.g_money_unit = flag;
    }
   
    public int getSelectMoneyUnit() {
        return g_select_money_unit;
    }

    public void setSelectMoneyUnit(int flag) {
        this.g_select_money_unit = flag;
    }
   
    public int getReturn() {
        return g_return;
    }

    public void setReturn(int flag) {
        this.g_return = flag;
    }
    
    public String getSyncStamp() {
        return sync;
    }

    /**
     * Replaces only the current stamp, and oldsync keeps its value; because hashCode depends on
     * this field, the instance's hash changes with it.
     */
    public void setSyncStamp(String stamp) {
        this.sync = stamp;
    }
  
    public String getOldSyncStamp() {
        return oldsync;
    }

    /**
     * Sets only the previous stamp, which affects equals but not hashCode.
     */
    public void setOldSyncStamp(String stamp) {
        this.oldsync = stamp;
    }
    
    public int getUpCounter() {
        return upcounter;
    }

    /**
     * Plain assignment: the counter is not incremented or reset here, so callers set the exact
     * value.
     */
    public void setUpCounter(int upcounter) {
        this.upcounter = upcounter;
    }

    public int getUseCustomerAccounting() {
        return g_use_customer_accounting;
    }

    public void setUseCustomerAccounting(int flag) {
        this. g_use_customer_accounting = flag;
    }

    public int getMakeDeferredPayments() {
        return g_make_deferred_payments;
    }

    public void setMakeDeferredPayments(int flag) {
        this. g_make_deferred_payments = flag;
    }

}
