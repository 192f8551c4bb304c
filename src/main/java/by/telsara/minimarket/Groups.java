/*
 * Serializable product group that is copied to and from a database row with the columns Name, _ID,
 * C_Date, LE_Date, Marker, UpCounter, Color, OldSyncStamp, NativeID and SyncStamp. The price total
 * and the item count are kept only in memory: neither getContentValues nor fromCursor maps them,
 * so adapters fill and change them. Equality and hashing use the name and dates, which must
 * therefore be non-null on the receiving object.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Groups implements Serializable {

	private String name;
	private long gr_price;
	
	private int gr_amount;
	private int marker;
	
	private int upcounter;
	
	private long id;
	private String c_date;
	private String le_date;
	private String sync;
	private String old_sync;
	private String native_id;
	private String color;

	/**
	 * _ID is written along with the other columns, so a write carries the group's own id.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("Name", name);
		cv.put("_ID", id);
		cv.put("C_Date", c_date);
		cv.put("LE_Date", le_date);
		cv.put("Marker", marker);
		cv.put("UpCounter", upcounter);
		cv.put("Color", color);
		cv.put("OldSyncStamp", old_sync);
		cv.put("NativeID", native_id);
		cv.put("SyncStamp", sync);
		return cv;
	}

	/**
	 * The cursor must already be positioned on a row that has all ten columns.
	 */
	public static Groups fromCursor(Cursor cursor) {
		String name = cursor.getString(cursor
				.getColumnIndex("Name"));
		int marker = cursor.getInt(cursor
				.getColumnIndex("Marker"));
		
		int upcounter = cursor.getInt(cursor
				.getColumnIndex("UpCounter"));
		
		String color = cursor.getString(cursor
				.getColumnIndex("Color"));
		String c_date = cursor.getString(cursor
				.getColumnIndex("C_Date"));
		String le_date = cursor.getString(cursor
				.getColumnIndex("LE_Date"));
		String native_id = cursor.getString(cursor
				.getColumnIndex("NativeID"));
		long id = cursor.getLong(cursor.getColumnIndex("_ID"));
		String sync_stamp = cursor.getString(cursor
				.getColumnIndex("SyncStamp"));
		String old_sync = cursor.getString(cursor
				.getColumnIndex("OldSyncStamp"));
		Groups group = new Groups();
		group.setName(name);
		group.setMarker(marker);
		group.setUpCounter(upcounter);
		group.setColor(color);
		group.setSyncStamp(sync_stamp);
		group.setOldSyncStamp(old_sync);
		group.set_C_Date(c_date);
		group.set_LE_Date(le_date);
		group.setId(id);
		group.setNativeID(native_id);

		return group;
	}

	/**
	 * Compares id, marker, upcounter and name, and compares the dates and NativeID only when the
	 * other group's value is non-null; colour, sync stamps, price and count are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Groups other = (Groups) o;

		if (id != other.getId())
			return false;
		if (marker != other.getMarker())
			return false;
		
		if (upcounter != other.getUpCounter())
			return false;
		
		// This group's name must be non-null here, as must its date or NativeID wherever the other
		// group's is non-null.
		if (!name.equals(other.getName()))
			return false;
		if (other.get_C_Date() != null) // если не нулл
			if (!c_date.equals(other.get_C_Date()))
				return false;
		if (other.get_LE_Date() != null) // если не нулл
			if (!le_date.equals(other.get_LE_Date()))
				return false;
		if (other.getNativeID() != null) // если не нулл
			if (!native_id.equals(other.getNativeID()))
				return false;
		return true;
	}

	/**
	 * Built from name, c_date and le_date, all of which must be non-null.
	 */
	@Override
	public int hashCode() {
		int result = name.hashCode();
		result = 31 * result + c_date.hashCode() + le_date.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Example output: "Dairy (c | le)  ID = 7 Marker = 0".
		return name + " (" + c_date + " | " + le_date + ")  ID = " + id
				+ " Marker = " + marker;
	}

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

	public String getOldSyncStamp() {
		return old_sync;
	}

	public void setOldSyncStamp(String stamp) {
		this.old_sync = stamp;
	}

	public String get_C_Date() {
		return c_date;
	}

	public void set_C_Date(String date) {
		this.c_date = date;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	public String get_LE_Date() {
		return le_date;
	}

	public void set_LE_Date(String date) {
		this.le_date = date;
	}

	/**
	 * The long total that the adapters pass to Money for display and that updateGroupSum lowers.
	 */
	public long getPrice() {
		return this.gr_price;
	}

	public void setPrice(long price) {
		this.gr_price = price;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getAmount() {
		return gr_amount;
	}

	public void setAmount(int amount) {
		this.gr_amount = amount;

	}

	public int getMarker() {
		return marker;
	}

	public void setMarker(int marker) {
		this.marker = marker;
	}

	public String getNativeID() {
		return native_id;
	}

	public void setNativeID(String nid) {
		this.native_id = nid;
	}
	
	public int  getUpCounter() {
		return upcounter;
	}

	public void setUpCounter(int coun) {
		this.upcounter = coun;
	}

}
