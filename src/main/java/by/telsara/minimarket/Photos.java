/*
 * Models one photo record of a good and moves it between a Java object and a database row.
 * getContentValues maps each field to a column name, and fromCursor reads the same names back from
 * the cursor's current row into a new instance, so renaming a column means changing both methods.
 * equals and hashCode compare instances by content, and toString supplies the name as the display
 * text.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Objects;

public class Photos {

    private  String name;
    private  long   id;
    /**
     * Key of the good this photo belongs to, kept in the GoodID column and compared by equals.
     */
    private long good_id;
    private  String c_date;   // дата создания
    private  String le_date;   // дата последнего изменения
    private     String native_id;
    private  String resolution;
    private     int marker;
    /**
     * Stored in the Size column; held as an int, so fromCursor reads it with getInt.
     */
    private  int file_size;
    private String md5dig;
    private int upcounter;   // количество редактирований
    private String path;
    /**
     * Kept in the Number column and, like the stamp, ignored by both equals and hashCode.
     */
    private int number;
    /**
     * Kept in the SyncStamp column; since neither equals nor hashCode reads it, updating only the
     * stamp leaves an instance equal to its former state and at the same place in a hash-based
     * collection.
     */
    private String sync;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSyncStamp() {
        return sync;
    }

    public void setSyncStamp(String stamp) {
        this.sync = stamp;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    public String getCDate() {
        return c_date;
    }

    public void setCDate(String t_date) {
        this.c_date = t_date;
    }
 
    public String getLEDate() {
        return le_date;
    }

    public void setLEDate(String t_date) {
        this.le_date = t_date;
    }
     
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public long getGoodID() {
        return good_id;
    }

    public void setGoodID(long id) {
        this.good_id = id;
    }
    
    public int getMarker() {
        return marker;
    }

    public void setMarker(int mark) {
        this.marker = mark;
    }
  
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this. number=number;
    }
    public String getNativeID() {
        return native_id;
    }

    public void setNativeID(String id) {
        this. native_id=id;
    }

    public String getMD5Dig() {
        return md5dig;
    }

    public void setMD5Dig(String md) {
        this. md5dig=md;
    }
   
    
    public int getFSize() {
        return file_size;
    }
    
    public void setFSize(int fs) {
        this.file_size=fs;
    }
   
    
    public String getResolution() {
        return resolution;
    }
    
    public void setResolution(String res) {
        this.resolution=res;
    }

    public int getUpCounter() {
        return upcounter;
    }

    public void setUpCounter(int upcounter) {
        this.upcounter = upcounter;
    }
    
    /**
     * Writes all fourteen columns including _ID and SyncStamp, the same columns fromCursor reads.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("Name", name);
        values.put("_ID", id);
        values.put("Date", c_date);
        values.put("LE_Date", le_date);
        values.put("Marker",  marker);
        values.put("UpCounter", upcounter);
        values.put("NativeID", native_id);
        values.put("Size", file_size);
        values.put("Resolution", resolution);
        values.put("MD5Dig", md5dig);
        values.put("Path", path);
        values.put("Number", number);
        values.put("GoodID", good_id);
        values.put("SyncStamp", sync);

        return values;
    }

    /**
     * Reads every column by name, so a column missing from the cursor's projection gives index -1
     * and the read fails.
     */
    public static Photos fromCursor(final Cursor cursor) {

        // Values come from whichever row the cursor is on, so the caller must have moved it to a
        // valid row first; the cursor is neither moved nor closed here.
        String  name       = cursor.getString(cursor.getColumnIndex("Name"));
        int     marker   = cursor.getInt(cursor.getColumnIndex("Marker"));
        int     upcounter      = cursor.getInt(cursor.getColumnIndex("UpCounter"));
        String  c_date     = cursor.getString(cursor.getColumnIndex("Date"));
        String  le_date     = cursor.getString(cursor.getColumnIndex("LE_Date"));
        String  native_id     = cursor.getString(cursor.getColumnIndex("NativeID"));
        long  id         = cursor.getLong(cursor.getColumnIndex("_ID"));
        long  good_id         = cursor.getLong(cursor.getColumnIndex("GoodID"));
        String resolution = cursor.getString(cursor.getColumnIndex("Resolution"));
        int file_size     = cursor.getInt(cursor.getColumnIndex("Size"));
        int number        = cursor.getInt(cursor.getColumnIndex("Number"));
        String path       = cursor.getString(cursor.getColumnIndex("Path"));
        String md5dig       = cursor.getString(cursor.getColumnIndex("MD5Dig"));
        String sync       = cursor.getString(cursor.getColumnIndex("SyncStamp"));




        // The new instance is filled only through its setters, so every field is overwritten from
        // the row and none keeps its default.
        Photos photos = new Photos();

        photos.setName(name);
        photos.setMarker(marker);
        photos.setUpCounter(upcounter);
        photos.setCDate(c_date);
        photos.setLEDate(le_date);
        photos.setId(id);
        photos.setNativeID(native_id);
        photos.setGoodID(good_id);
        photos.setFSize(file_size);
        photos.setResolution(resolution);
        photos.setPath(path);
        photos.setMD5Dig(md5dig);
        photos.setNumber(number);
        photos.setSyncStamp(sync);
        

        return photos;
    }

    /**
     * The int and long fields must match exactly and the strings are compared null-safely;
     * SyncStamp and Number are not part of equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass is never equal to a Photos.
        if (o == null || getClass() != o.getClass()) return false;

        Photos photos = (Photos) o;

        // Cheap numeric checks run before the string comparisons, and the first mismatch returns
        // false.
        if ( id != photos.getId() ) return false;
        if ( marker != photos.getMarker() ) return false;
        if ( upcounter != photos.getUpCounter() ) return false;
        if ( good_id != photos.getGoodID() ) return false;
        if ( file_size != photos.getFSize() ) return false;
        if ( !TextUtils.equals(resolution, photos.getResolution()) ) return false;

        if ( !TextUtils.equals(name, photos.getName()) ) return false;
        if ( !TextUtils.equals(path, photos.getPath()) ) return false;
        if ( !TextUtils.equals(c_date, photos.getCDate()) ) return false;
        if ( !TextUtils.equals(le_date, photos.getLEDate()) ) return false;
        if ( !TextUtils.equals(native_id, photos.getNativeID()) ) return false;
        if ( !TextUtils.equals(md5dig, photos.getMD5Dig()) ) return false;

        return true;
    }

    /**
     * Uses name, path, both dates and resolution; a null one hashes as 0. Number, id and the
     * optional strings do not affect the hash.
     */
    @Override
    public int hashCode() {
        int result = Objects.hashCode(name);
        // Hashes of path, both dates and resolution are summed, so their order does not matter:
        // with name null, a path of "a" and everything else null gives 0 * 31 + 97 = 97, the same
        // as a Date of "a" with a null path. Because equals compares all of these fields, equal
        // instances always hash alike; changing any of them while the object is in a HashSet or is
        // a HashMap key breaks its lookup.
        result = result * 31 + Objects.hashCode(path) + Objects.hashCode(c_date) + Objects.hashCode(le_date) + Objects.hashCode(resolution) ;
        return result;
    }

    @Override
    public String toString() {
        // The name is the only text produced when the object is turned into a string; with no name
        // set this returns null.
        return getName();
    }
}
