/*
 * Holds one client record as a plain serializable bean and converts it to and from a database row.
 * getContentValues writes every field under the same column names that fromCursor reads, so a
 * record written and read back keeps all its values, provided the table has those columns. equals
 * compares the id, the counters, the text fields, the dates and the native id, but not color or
 * the two sync stamps. hashCode uses only fields that equals also checks, so equal clients always
 * hash alike.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Objects;

public class Clients implements Serializable 
{
    /**
     * Row key, stored under "_ID" and returned by the adapter as the item id.
     */
    private long id;
    private String name;
    private String color;
    private String unp;
    private String contacts;
    private String address;
    private int marker;
    private String native_id;//Native base ID
    
    private String c_date; //Creating date
    private String le_date; //Last editing date
    private int upcounter;      //Upload counter
    private String sync;    //Time stamp for synchronization
    private String old_sync; //Old synchronize stamp
    
    public Clients () {} //empty constructor
    
    /**
     * Builds the values for an insert or update and always includes _ID, so for a freshly
     * constructed object the id is written as 0 unless the caller removes that key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("_ID", id);
        values.put("C_Date", c_date);
        values.put("LE_Date", le_date);
        values.put("Marker", marker);
        values.put("Color", color);
        values.put("Address", address);
        values.put("UpCounter", upcounter);
        values.put("Contacts", contacts);       
        values.put("UNP", unp);
        values.put("NativeID", native_id);
        values.put("SyncStamp", sync);
        values.put("OldSyncStamp", old_sync);
        return values;
    }
    
    /**
     * Reads the row the cursor currently points at, so the cursor must be positioned on a row and
     * expose every column named below, since each lookup is by column name. Marker and UpCounter
     * are read as ints and _ID as a long; the rest are strings that may be null.
     */
    public static Clients fromCursor(Cursor cursor) 
    {
        final String name = cursor.getString(cursor.getColumnIndex("Name"));
        final String unp = cursor.getString(cursor.getColumnIndex("UNP"));
        final String contacts = cursor.getString(cursor.getColumnIndex("Contacts"));
        final String sync = cursor.getString(cursor.getColumnIndex("SyncStamp"));
        final String color = cursor.getString(cursor.getColumnIndex("Color"));
        final String address = cursor.getString(cursor.getColumnIndex("Address"));
        final String old_sync = cursor.getString(cursor.getColumnIndex("OldSyncStamp"));
        final int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
        final int upcounter = cursor.getInt(cursor.getColumnIndex("UpCounter"));
        final String c_date = cursor.getString(cursor.getColumnIndex("C_Date"));
        final String le_date = cursor.getString(cursor.getColumnIndex("LE_Date"));
        final String native_id = cursor.getString(cursor.getColumnIndex("NativeID"));
        final long id = cursor.getLong(cursor.getColumnIndex("_ID"));
        
        Clients clients = new Clients();
        clients.setName(name);
        clients.setUnp(unp);
        clients.setColor(color);
        clients.setAddress(address);
        clients.setContacts(contacts);
        clients.setMarker(marker);
        clients.setUpCounter(upcounter);
        clients.setSyncStamp(sync);
        clients.setOldSyncStamp(old_sync);
        clients.set_C_Date(c_date);
        clients.set_LE_Date(le_date);
        clients.setId(id);
        clients.setNativeID(native_id);
        return clients;
    }

    /**
     * Precondition: this object's name, unp, contacts and address must be non-null, because
     * equals() is called on them from this side. The dates and native id go through
     * Objects.equals, so a null there matches a null. Two clients that differ only in color, sync
     * stamp or old sync stamp count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Clients c = (Clients) o;
        // Primitive fields are checked first, and the comparison stops at the first mismatch.
        if (id != c.getId()) return false;
        if (marker != c.getMarker()) return false;
        if (upcounter != c.getUpCounter()) return false;
        
        if (!name.equals(c.getName())) return false;
        if (!unp.equals(c.getUnp())) return false;
        if (!contacts.equals(c.getContacts())) return false;
        
        if (!address.equals(c.getAddress())) return false;
        if (!Objects.equals(c_date, c.get_C_Date())) return false;
        if (!Objects.equals(le_date, c.get_LE_Date())) return false;
        if (!Objects.equals(native_id, c.getNativeID())) return false;
        
        return true;
    }
    
    /**
     * Uses only name and the two dates; name must be non-null, a null date hashes as 0.
     */
    public int hashCode() {
      // Every input here is also checked by equals, so equal clients get equal hashes; clients
      // that differ only in, say, address collide.
      int result;
      result = name.hashCode()*31;
      result += Objects.hashCode(c_date);
      result += Objects.hashCode(le_date);
      return result;
    }

    @Override
    public String toString() {
        // Debug text: name "Shop", dates d1 and d2, id 5 and marker 0 give "Shop (d1 | d2)  ID = 5
        // Marker = 0", with two spaces before ID; null fields print as "null".
        return name + " (" + c_date + " | " + le_date + ")" +" "+ " ID = " + id + " Marker = "+marker;
    }
    
    //SETTERS AND GETTERS

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
    
    public String getSyncStamp() {
        return sync;
    }

    public void setSyncStamp(String sync) {
        this.sync = sync;
    }
    
    public String get_C_Date() {
        return c_date;
    }

    public void set_C_Date(String c_date) {
        this.c_date = c_date;
    }

    public String getUnp() {
        return unp;
    }

    public void setUnp(String unp) {
        this.unp = unp;
    }
    
    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    
    public String get_LE_Date() {
        return le_date;
    }

    public void set_LE_Date(String le_date) {
        this.le_date = le_date;
    }
    
    public String getOldSyncStamp() {
        return old_sync;
    }
    
    public void setOldSyncStamp(String old_sync) {
        this.old_sync = old_sync;
    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public int getMarker()
    {
        return marker;
    }
    
    public void setMarker(int marker)
    {
        this.marker = marker;
    }
    
    public String getNativeID() {
        return native_id;
    }

    public void setNativeID(String native_id) {
        this.native_id = native_id;
    }
    
    public int getUpCounter()
    {
        return upcounter;
    }
    
    public void setUpCounter(int upcounter)
    {
        this.upcounter = upcounter;
    }
    
          
 }
