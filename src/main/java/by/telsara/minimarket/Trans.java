/*
 * Holds one transaction row and converts it to and from the database column set. fromCursor reads
 * the current cursor row by column name into a new instance through the setters. getContentValues
 * writes every field back under the same names, plus SyncStamp, ready for an insert or update.
 * Value equality covers all stored fields except the sync stamp, and hashCode is built from the
 * three string fields so it agrees with equals. Instances are plain mutable holders with no
 * validation.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Objects;

public class Trans {
	private long id, group_id, bill_id, good_id, amount, price;
	private long client_id;
	private int marker, discount, amount_type, deferment, upcounter;
	/**
	 * Any of these strings may be null; equals and hashCode handle null through Objects.
	 */
	private String c_date, le_date, native_id, sync;
	
	public ContentValues getContentValues() {
		
		// _ID is included, so the id goes into the values exactly as held in the object, which is
		// 0 for an instance whose id was never set.
		ContentValues values = new ContentValues();
		values.put("_ID", id);
		values.put("GroupID", group_id);
		values.put("GoodID", good_id);
		values.put("BillID", bill_id);
		values.put("ClientID", client_id);
		values.put("Date", c_date);
		values.put("LE_Date", le_date);		
		values.put("Marker", marker);
		values.put("Deferment", deferment);
		values.put("UpCounter", upcounter);
		values.put("NativeID", native_id);
		values.put("Price", price);
		values.put("Amount", amount);
		values.put("Discount", discount);
		values.put("AmountType", amount_type);
		values.put("SyncStamp", sync);
		
		return values;
		
	}
	
	/**
	 * The cursor must be positioned on a row. Each column is found by name, so column order in the
	 * query does not matter; getColumnIndex returns -1 for a column the query lacks.
	 */
	public static Trans fromCursor(Cursor cur) {
		
		int trans_marker = cur.getInt(cur.getColumnIndex("Marker"));
		int trans_deferment = cur.getInt(cur.getColumnIndex("Deferment"));
		int trans_counter = cur.getInt(cur.getColumnIndex("UpCounter"));
		String trans_date = cur.getString(cur.getColumnIndex("Date"));
		String trans_le_date = cur.getString(cur.getColumnIndex("LE_Date"));
		String trans_native_id = cur.getString(cur.getColumnIndex("NativeID"));
		long trans_ID = cur.getLong(cur.getColumnIndex("_ID"));
		long trans_group_ID = cur.getLong(cur.getColumnIndex("GroupID"));
		long trans_goods_ID = cur.getLong(cur.getColumnIndex("GoodID"));
		long trans_bill_ID = cur.getLong(cur.getColumnIndex("BillID"));
		long trans_client_ID = cur.getLong(cur.getColumnIndex("ClientID")); 
		int trans_discount = cur.getInt(cur.getColumnIndex("Discount"));
		long trans_amount = cur.getLong(cur.getColumnIndex("Amount"));
		int trans_amount_type = cur.getInt(cur.getColumnIndex("AmountType"));
		long trans_price = cur.getLong(cur.getColumnIndex("Price"));
		
		// SyncStamp is not read here, so the returned object's sync stamp stays null until
		// setSyncStamp is called.
		Trans trans = new Trans();
		trans.setMarker(trans_marker);
		trans.setUpCounter(trans_counter);
		trans.setDate(trans_date);
		trans.setLEDate(trans_le_date);
		trans.setID(trans_ID);
		trans.setDeferment(trans_deferment);
		trans.setNativeID(trans_native_id);
		trans.setGroupID(trans_group_ID);
		trans.setGoodID(trans_goods_ID);
		trans.setBillID(trans_bill_ID);
		trans.setClientID(trans_client_ID);
		trans.setPrice(trans_price);
		trans.setDiscount(trans_discount);
		trans.setAmount(trans_amount);
		trans.setAmountType(trans_amount_type);
		
		return trans;
		
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Trans.
		if (o == null || getClass() != o.getClass()) return false;
		Trans that = (Trans) o;
		// Numeric fields are compared first, and the string checks run only when all of them
		// match; sync is never compared.
		if (this.id != that.getID()) return false;
		if (this.good_id != that.getGoodID()) return false;
		if (this.marker != that.getMarker()) return false;
		if (this.deferment != that.getDeferment()) return false;
		if (this.upcounter != that.getUpCounter()) return false;
		if (this.group_id != that.getGroupID()) return false;
		if (this.bill_id != that.getBillID()) return false;
		if (this.client_id != that.getClientID()) return false;
		if (this.discount != that.getDiscount()) return false;
		if (this.amount != that.getAmount()) return false;
		if (this.amount_type != that.getAmountType()) return false;
		if (this.price != that.getPrice()) return false;
		// Objects.equals treats two nulls as equal, so rows with null dates can still match.
		if (!Objects.equals(this.c_date, that.getDate())) return false;
		if (!Objects.equals(this.le_date, that.getLEDate())) return false;
		if (!Objects.equals(this.native_id, that.getNativeID())) return false;
		return true;
	}

	/**
	 * Agrees with equals because equal objects share these strings. For example, dates "a" and "b"
	 * with a null native id give 97*31+98+0 = 3105.
	 */
	@Override
	public int hashCode() {
		// Uses only the three strings; a null one hashes as 0.
		return Objects.hashCode(this.c_date) * 31 
				+ Objects.hashCode(this.le_date) 
				+ Objects.hashCode(this.native_id);
	}

	@Override
	public String toString() {
		// Leaves out client id, discount, deferment, counter, amount type, native id and sync
		// stamp.
		return "Trans = (" + this.c_date + " | " + this.le_date + ")"
				+ "  ID = " + this.id 
				+ " Marker = " + this.marker 
				+ " Group_ID = " + this.group_id  
				+ " Bill_ID = " + this.bill_id
				+ " Goods_ID = " + this.good_id
				+ " Price = " + this.price
				+ " Amount = " + this.amount;
	}

	/**
	 * Reads and writes the same field as getID/setID below; either pair can be used.
	 */
	public long getId() {
		return id; 
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public String getDate() {
		return c_date;
	}

	public void setDate(String c_date) {
		this.c_date = c_date;
	}

	public String getLEDate() {
		return le_date;
	}
	
	public void setLEDate(String le_date) {
		this.le_date = le_date;
	}
	
	/**
	 * Only this setter assigns the sync stamp, and equals ignores it.
	 */
	public String getSyncStamp() {
		return sync;
	}

	public void setSyncStamp(String sync) {
		this.sync = sync;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getBillID() {
		return bill_id;
	}

	public void setBillID(long bill_id) {
		this.bill_id = bill_id;
	}

	public long getClientID() {
		return client_id;
	}

	public void setClientID(long client_id) {
		this.client_id = client_id;
	}
	
	public long getGroupID() {
		return group_id;
	}

	public void setGroupID(long group_id) {
		this.group_id = group_id;
	}

	public long getGoodID() {
		return good_id;
	}

	public void setGoodID(long good_id) {
		this.good_id = good_id;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}

	public int getDeferment() {
		return deferment;
	}

	public void setDeferment(int deferment) {
		this.deferment = deferment;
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

	public void setNativeID(String native_id) {
		this.native_id = native_id;
	}

	public int getAmountType() {
		return amount_type;
	}

	public void setAmountType(int amount_type) {
		this.amount_type = amount_type;
	}

	/**
	 * Filled from the UpCounter column by fromCursor and compared in equals, but not shown by
	 * toString.
	 */
	public int getUpCounter() {
		return upcounter;
	}
	
	public void setUpCounter(int upcounter) {
		this.upcounter = upcounter;
	}

}
