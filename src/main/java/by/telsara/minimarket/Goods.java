/*
 * Holds one goods record as stored in the goods table and moves it between a database cursor row
 * and ContentValues. fromCursor reads fifteen named columns from the cursor's current row and sets
 * them through the setters. getContentValues writes those same fifteen columns under the same
 * names, so reading a row and writing it back keeps every stored field. Sequence, discount,
 * transaction id and image have no column here: callers set them on the object, and otherwise they
 * keep their defaults of 0 or null.
 */
package by.telsara.minimarket;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Objects;

public class Goods {
	
	/**
	 * Row key, written and read as the _ID column; it takes part in equals but not in hashCode.
	 */
	private long	id;
	private long	trans_id;
	private long	group_id;
	/**
	 * Stored as a whole number; GoodsAdapter passes it through Amount to get the decimal quantity
	 * it shows.
	 */
	private long	amount;
	/**
	 * Stored as a whole number; GoodsAdapter wraps it in Money to get the decimal price it shows.
	 */
	private long 	price;
	/**
	 * Display number only, never stored; GoodsAdapter prints it before the name, so sequence 3 and
	 * name "Bread" show as "3. Bread".
	 */
	private int		sequence;
	/**
	 * Never stored; GoodsAdapter shows a discount line only when this is above 0.
	 */
	private int 	discount;
	/**
	 * Index into the adapter's amount_type string array; a value outside that array throws when
	 * the row is bound.
	 */
	private int 	amount_type;
	private int 	marker;
	private int		upcounter;
	private String	native_id;
	private String	barcode;
	private String	name;
	private String	desc;
	/**
	 * Both stamps are kept as text; sync takes part in equals, old_sync does not.
	 */
	private String	sync;
	private String	old_sync;
	private String	c_date;
	private String	le_date;
	private String	image;
	
	
	// генерация данных для ins в таблицу
	public ContentValues getContentValues()
	{
		// These keys must match the names fromCursor reads. _ID is included, so the written row
		// carries this object's own id.
		ContentValues cv = new ContentValues();
		cv.put("Name", name);
		cv.put("_ID", id);
		cv.put("To_Group_ID", group_id);
		cv.put("C_Date", c_date);
		cv.put("LE_Date", le_date);
		cv.put("Marker", marker);
		cv.put("UpCounter", upcounter);
		cv.put("NativeID", native_id);
		cv.put("Price", price);
		cv.put("Amount", amount);
		cv.put("AmountType", amount_type);
		cv.put("BarCode", barcode);
		cv.put("Descr", desc);
		cv.put("SyncStamp", sync);
		cv.put("OldSyncStamp", old_sync);
		return cv;
	}
	
	/**
	 * Reads the row the cursor points at now and does not move the cursor, so the caller must
	 * position it first. Columns are found by name, so their order in the query does not matter.
	 */
	public static Goods fromCursor(Cursor cursor) {
		
		Goods obj = null;
		
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		
		int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
		int upcounter = cursor.getInt(cursor.getColumnIndex("UpCounter"));
		
		String cdate = cursor.getString(cursor.getColumnIndex("C_Date"));
		String ledate = cursor.getString(cursor.getColumnIndex("LE_Date"));
		
		String nativeid = cursor.getString(cursor.getColumnIndex("NativeID"));
		
		long id = cursor.getLong(cursor.getColumnIndex("_ID"));
		long group_id = cursor.getLong(cursor.getColumnIndex("To_Group_ID"));
		
		long amount = cursor.getLong(cursor.getColumnIndex("Amount"));
		int amounttype = cursor.getInt(cursor.getColumnIndex("AmountType"));	
		long price = cursor.getLong(cursor.getColumnIndex("Price"));
		
		String desc = cursor.getString(cursor.getColumnIndex("Descr"));
		String barcode = cursor.getString(cursor.getColumnIndex("BarCode"));
		
		String syncstamp = cursor.getString(cursor.getColumnIndex("SyncStamp"));
		String oldsyncstamp = cursor.getString(cursor.getColumnIndex("OldSyncStamp"));
		
		// Fields with no column keep their defaults here: sequence, discount and trans_id are 0,
		// and image is null.
		obj = new Goods();
		obj.setName(name);
		obj.setUpCounter(upcounter);
		obj.setMarker(marker);
		obj.setCDate(cdate);
		obj.setLEDate(ledate);
		obj.setId(id);
		obj.setNativeID(nativeid);
		obj.setGroupsID(group_id);
		obj.setPrice(price);
		obj.setAmount(amount);
		obj.setAmountType(amounttype);
		obj.setDesc(desc);
		obj.setBarcode(barcode);
		obj.setSyncStamp(syncstamp);
		obj.setOldSyncStamp(oldsyncstamp);
		
		return obj;
	}
	
    /**
     * Equality compares stored fields, not sequence, discount, trans_id, image or the old stamp.
     * Strings are compared null-safely.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;


            // The class check above guarantees that o is a Goods here.
            Goods other = (Goods) o;

            // Primitive fields are compared first, so a mismatch on them returns before any string
            // comparison.
            if (id != other.getId()) return false;
	        if (marker != other.getMarker()) return false;
	        if (upcounter != other.getUpCounter()) return false;		
	        if (group_id != other.getGroupsID()) return false;
	        if (amount != other.getAmount()) return false;
	        if (amount_type != other.getAmountType()) return false;
	        if (price != other.getPrice()) return false;
	        
	        if (!Objects.equals(name, other.getName())) return false;
	        if (!Objects.equals(sync, other.getSyncStamp())) return false;

	        if ( !Objects.equals(c_date, other.getCDate()) ) return false;
	        if ( !Objects.equals(le_date, other.getLEDate()) ) return false;
	        if ( !Objects.equals(native_id, other.getNativeID()) ) return false;
	        
	        if ( !Objects.equals(barcode, other.getBarcode()) ) return false;
	        if ( !Objects.equals(desc, other.getDesc()) ) return false;
            
            return true;
    }

    /**
     * Uses only string fields; a null one hashes as 0. Name is weighted by 31 so it counts more
     * than the others.
     */
    public int hashCode() {
        return ((Objects.hashCode(name) * 31) + (Objects.hashCode(desc)) + (Objects.hashCode(c_date)) + (Objects.hashCode(le_date)) 
        		+ (Objects.hashCode(barcode)) + (Objects.hashCode(native_id)));
    }
	
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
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
	public void setSyncStamp(String sync_stamp) {
		this.sync = sync_stamp;
	}
	
	public String getOldSyncStamp() {
		return old_sync;
	}
	public void setOldSyncStamp(String old_sync_stamp) {
		this.old_sync = old_sync_stamp;
	}	
	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getCDate() {
		return c_date;
	}
	public void setCDate(String cdate) {
		this.c_date = cdate;
	}
	
	public String getLEDate() {
		return le_date;
	}
	public void setLEDate(String ledate) {
		this.le_date = ledate;
	}	
	
	public long getPrice() {
		return price;
	}
	public void setPrice(long price) {
		this.price = price;
	}	
	
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getTransID() {
		return trans_id;
	}
	public void setTransID(long id) {
		this.trans_id = id;
	}
	
	public long getGroupsID() {
		return group_id;
	}
	public void setGroupsID(long gid) {
		this.group_id = gid;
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
	public void setDiscount(int disc) {
		this.discount = disc;
	}
	
	public int getAmountType() {
		return amount_type;
	}
	public void setAmountType(int amounttype) {
		this.amount_type = amounttype;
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
	public void setNativeID(String	native_id) {
		this.native_id = native_id;
	}
	
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String	barcode) {
		this.barcode = barcode;
	}
	
	public int getUpCounter() {
		return upcounter;
	}
	public void setUpCounter(int	upcounter) {
		this.upcounter = upcounter;
	}	
	
}
