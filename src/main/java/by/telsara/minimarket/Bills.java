/*
 * Holds one bill row. fromCursor reads a database row by column name into a new instance, and
 * getContentValues maps the fields back to the same column names. The one exception is
 * OldSyncStamp, which is read in but never written out. sequence is never read from or written to
 * the database, and equals and hashCode ignore it. It is filled in separately for display;
 * BillsAdapter shows it before the bill id. equals compares every stored column except ClientID.
 * hashCode uses only three string fields, all of which equals also compares.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Objects;

public class Bills {

    private String c_date;
    private String le_date;
    private long client_id;
    private long sum;
    private int deferment;
    private int positions;
    private int state;
    private int paymethod;
    private long id;
    private int marker;
    private int upcounter;
    private String native_id;
    private String sync;
    private String old_sync;

    // порядковый номер для отображения в списке
    private int sequence;

    /**
     * Builds values for a database write. OldSyncStamp is not put here, so writing these values
     * leaves that column unchanged.
     */
    public ContentValues getContentValues() {

        // A new ContentValues is built on each call, so changing the returned object does not
        // touch this bill.
        ContentValues cv = new ContentValues();
        // _ID is always put, even when id is still 0 on a bill that was never read from a cursor.
        cv.put("_ID", id);
        cv.put("C_Date", c_date);
        cv.put("LE_Date", le_date);
        cv.put("Marker", marker);
        cv.put("NativeID", native_id);
        cv.put("PayMethod", paymethod);
        cv.put("State", state);
        cv.put("Sum", sum);
        cv.put("Deferment", deferment);
        cv.put("ClientID", client_id);
        cv.put("UpCounter", upcounter);
        cv.put("Positions", positions);
        cv.put("SyncStamp", sync);

        return cv;
    }


    /**
     * The cursor must already be positioned on a row. Its projection must include every column
     * named below, OldSyncStamp among them, because getColumnIndex gives -1 for an absent column.
     */
    public static Bills fromCursor(Cursor cursor) {

        int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
        int upCounter = cursor.getInt(cursor.getColumnIndex("UpCounter"));
        String c_date = cursor.getString(cursor.getColumnIndex("C_Date"));
        String le_date = cursor.getString(cursor.getColumnIndex("LE_Date"));
        String native_id = cursor.getString(cursor.getColumnIndex("NativeID"));
        String sync_stamp = cursor.getString(cursor.getColumnIndex("SyncStamp"));
        String old_sync_stamp = cursor.getString(cursor.getColumnIndex("OldSyncStamp"));
        long id = cursor.getLong(cursor.getColumnIndex("_ID"));
        long sum = cursor.getLong(cursor.getColumnIndex("Sum"));
        int state = cursor.getInt(cursor.getColumnIndex("State"));
        // ClientID is read with getInt and widened to long by setClientID, so any value above the
        // int range is not kept.
        int client_id = cursor.getInt(cursor.getColumnIndex("ClientID"));
        int deferment = cursor.getInt(cursor.getColumnIndex("Deferment"));
        // The Positions column goes into the positions field through setPosition. The getter and
        // setter use the singular name.
        int position = cursor.getInt(cursor.getColumnIndex("Positions"));
        int paymethod = cursor.getInt(cursor.getColumnIndex("PayMethod"));
        Bills result = new Bills();
        result.setMarker(marker);
        result.setUpCounter(upCounter);
        result.setCDate(c_date);
        result.setLEDate(le_date);
        result.setId(id);
        result.setClientID(client_id);
        result.setSyncStamp(sync_stamp);
        result.setOldSyncStamp(old_sync_stamp);
        result.setNativeID(native_id);
        result.setSum(sum);
        result.setDeferment(deferment);
        result.setState(state);
        result.setPosition(position);
        result.setPayMethod(paymethod);
        return result;
    }


    /**
     * The string fields are compared null-safely, so a null matches only a null.
     */
    public boolean equals(Object checksObject) {

        // Same reference is a shortcut to true before any field is read.
        if (this == checksObject)
            return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain Bills.
        if (checksObject == null || getClass() != checksObject.getClass())
            return false;

        Bills checks = (Bills) checksObject;

        // The numeric fields are checked first, the strings after them. client_id and sequence are
        // never compared, so two bills that differ only in client are still equal.
        if (id != checks.getId())
            return false;
        if (marker != checks.getMarker())
            return false;
        if (upcounter != checks.getUpCounter())
            return false;
        if (sum != checks.getSum())
            return false;
        if (positions != checks.getPosition())
            return false;
        if (state != checks.getState())
            return false;
        if (deferment != checks.getDeferment())
            return false;
        if (paymethod != checks.getPayMethod())
            return false;
        if (!Objects.equals(c_date, checks.getCDate()))
            return false;
        if (!Objects.equals(le_date, checks.getLEDate()))
            return false;
        if (!Objects.equals(native_id, checks.getNativeID()))
            return false;
        if (!Objects.equals(sync, checks.getSyncStamp()))
            return false;
        if (!Objects.equals(old_sync, checks.getOldSyncStamp()))
            return false;

        return true;
    }

    /**
     * Only the dates and NativeID are hashed; a null one hashes as 0.
     */
    public int hashCode() {       // потенциально неуникальный хэш по 3 полям
        // The result is hash(c_date)*31 + hash(le_date) + hash(native_id). le_date and native_id
        // are added unweighted, so swapping their values gives the same hash. With all three null
        // the result is 0.
        int result = Objects.hashCode(c_date) * 31;
        result = result + Objects.hashCode(le_date);
        result = result + Objects.hashCode(native_id);
        return result;
    }


    public String toString() {
        // Only dates, id, marker, sum, state and positions are printed. Client, sync stamps and
        // pay method are left out.
        return "(" + c_date + " | " + le_date +")  ID = " + id + " Marker = " + marker + " Sum = " + sum
                +" State = " + state + " Positions = " + positions;
    }

    // * Геттеры Сеттеры * //


    public String getOldSyncStamp() {
        return old_sync;
    }

    public void setOldSyncStamp(String old_sync) {
        this.old_sync = old_sync;
    }

    public String getSyncStamp() {
        return sync;
    }

    public void setSyncStamp(String sync) {
        this.sync = sync;
    }

    public String getCDate() {
        return c_date;
    }

    public void setCDate(String c_date) {
        this.c_date = c_date;
    }

    public String getLEDate() {
        return le_date;
    }

    public void setLEDate(String le_date) {
        this.le_date = le_date;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public int getDeferment() {
        return deferment;
    }

    public void setDeferment(int deferment) {
        this.deferment = deferment;
    }

    /**
     * Returns the positions field, which holds the Positions column.
     */
    public int getPosition() {
        return positions;
    }

    public void setPosition(int positions) {
        this.positions = positions;
    }

    public long getClientID() {
        return client_id;
    }

    public void setClientID(long client_id){
        this.client_id = client_id;
    }

    public int getPayMethod() {
        return paymethod;
    }

    public void setPayMethod(int paymethod) {
        this.paymethod = paymethod;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMarker() {
        return marker;
    }

    public void setMarker(int marker) {
        this.marker = marker;
    }

    public int getUpCounter() {
        return upcounter;
    }

    public void setUpCounter(int upcounter) {
        this.upcounter = upcounter;
    }

    public String getNativeID() {
        return native_id;
    }

    public void setNativeID(String native_id) {
        this.native_id = native_id;
    }

    /**
     * Set by display code before binding, and read by BillsAdapter for the row label. It never
     * comes from fromCursor.
     */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
