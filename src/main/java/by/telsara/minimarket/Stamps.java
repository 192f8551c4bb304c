/*
 * Holds the sync stamps, id and edit counter read from one database row; fromCursor and the empty
 * constructor are the only ways to build one, and equals compares instances by part of that state.
 */
package by.telsara.minimarket;

import android.database.Cursor;

public class Stamps {

     private String  stamp;       // метка состояния синхронизации базы данных сервера
     /**
      * Previous stamp, read from OldSyncStamp; equals never compares it.
      */
     private String  old_stamp;
     private long   id;                // сервисное поле
     private int    upcounter;  // количество редактирований для синхронизации
    /*
    UpCounter - счетчик изменений с последним синхронизированным состоянием
    */


    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getOldStamp() {
        return old_stamp;
    }

    public void setOldStamp(String old_stamp) {
        this.old_stamp = old_stamp;
    }
    
    public int getUpCounter() {
        return upcounter;
    }
    
    public void setUpCounter(int upcounter) {
        this.upcounter = upcounter;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Reads the four columns from the row the cursor is already on; the cursor is not moved or
     * closed.
     */
    public static Stamps fromCursor(final Cursor cursor) {

        long    id          = cursor.getLong(cursor.getColumnIndex("_ID"));
        String  stamp       = cursor.getString(cursor.getColumnIndex("SyncStamp"));
        String  old_stamp   = cursor.getString(cursor.getColumnIndex("OldSyncStamp"));
        int     upcounter      = cursor.getInt(cursor.getColumnIndex("UpCounter"));

        Stamps stamps = new Stamps();

        stamps.setStamp(stamp);
        stamps.setId(id);
        stamps.setOldStamp(old_stamp);
        stamps.setUpCounter(upcounter);

        return stamps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

         Stamps stamps = ( Stamps) o;

        if ( id != stamps.getId() ) return false;
        if ( upcounter != stamps.getUpCounter() ) return false;


        // The stamps are compared only when the other stamp is non-null, so an other instance with
        // a null stamp matches on id and counter alone.
        if (( stamps.getStamp() != null ) && !stamp.equals(stamps.getStamp()) ) return false;

        return true;
    }
    
    /**
     * Leaves both stamps null and id and counter at 0.
     */
    public Stamps(){}// конструктор по умолчанию

}
