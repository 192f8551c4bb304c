/*
 * Screen for adding, editing, copying or viewing one good, and for selling it or returning a sold
 * line; the id extra in the launching intent picks the mode. onCreate loads the good into fields
 * shared across the class, and for a transaction view it also loads the recorded price, amount and
 * codes. It then fills, locks or hides the form to match the mode; new and copied goods are saved
 * into a placeholder row id from getNullGood. Up to three photo slots take pictures from the
 * camera or gallery, and onActivityResult scales, rotates, stores and thumbnails each one under a
 * file named by good id and slot, then records it with AddPhoto. The sale or return dialog keeps
 * its amount, total and discount fields in step through shared fields, focus checks and a
 * suppressListener flag, then records a partial or full transaction and finishes.
 */
package by.telsara.minimarket;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import by.telsara.minimarket.stuff.InputFilterMinMax;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import ru.britezo.widgets.NumberEditText;

/**
 * Implements View.OnClickListener so the three photo slot buttons and the barcode scan button
 * share one onClick switch on the view id; long clicks on the sell button go through their own
 * listener set in onCreate.
 */
@SuppressWarnings("ALL")
public class TabGoodsAdd extends Activity implements
		View.OnClickListener{
	/**
	 * Database helper bound to this activity; each use in this class opens it, runs its queries or
	 * writes, and closes it again, so no connection or cursor is kept between calls.
	 */
	AppSQLData db = new AppSQLData(this);
	/**
	 * Vendor alias shown before the good id in tvGoodAddID; onCreate replaces any stored alias
	 * whose length is not exactly three with a fallback string resource.
	 */
	public String USER_ALIAS="";
	/**
	 * Read once in onCreate; it decides whether empty photo slots stay visible, whether a click on
	 * an empty slot starts the camera, and whether the slot context menu offers any items at all.
	 */
	private boolean isAllowedToReplaceImages;
	/**
	 * Camera request codes double as slot numbers: getTempFile, getTempThumbFile, AddPhoto and
	 * DeletePhoto all receive 1, 2 or 3, so these values are part of the stored file names and
	 * photo rows.
	 */
	private final int REQUEST_CODE_IMAGE_1 = 1;
	private final int REQUEST_CODE_IMAGE_2 = 2;
	private final int REQUEST_CODE_IMAGE_3 = 3;
	/**
	 * Gallery request codes for the same three slots; onActivityResult subtracts 3 from them, so
	 * 4, 5 and 6 land in slots 1, 2 and 3 and share the camera path from there on.
	 */
	private final int SELECT_PICTURE_1 = 4;
    private final int SELECT_PICTURE_2 = 5;
    private final int SELECT_PICTURE_3 = 6;

    /**
     * Ids passed to showDialog: the MULTIPLE ids come from a short click on the sell button and
     * the SINGLE ids from a long click, and onCreateDialog picks the title and the sale call from
     * them. They share values with the gallery request codes, but dialog ids and request codes are
     * matched in different callbacks.
     */
    final int DIALOG_SELL_GOOD_MULTIPLE = 4;
    final int DIALOG_SELL_GOOD_SINGLE = 5;
    final int DIALOG_BACK_GOOD_SINGLE = 6;
	final int DIALOG_BACK_GOOD_MULTIPLE = 7;

    /**
     * Request codes for runtime permission prompts; onRequestPermissionsResult acts only on the
     * read code, where it replays the stored photo result.
     */
    final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 100;
    final int MY_PERMISSIONS_READ_EXTERNAL_STORAGE = 101;
    // The photo result that waits for the read permission.
    int permission_request_code;
    /**
     * Held together with permission_request_code only between the permission request in
     * onActivityResult and the grant in onRequestPermissionsResult, which passes both back into
     * onActivityResult.
     */
    Intent permission_data;

    Spinner spinner;
	Spinner spGoodAddAmountType;
	/**
	 * Position chosen in the amount-type spinner; onClickGoodAddSave stores it as the amount type
	 * and the sale calls pass it on, so the order of the amount_type array fixes the stored
	 * values.
	 */
	int amount_type_selected_item_position;
	int btn;

	TextView tvGoodAddPrice;
	TextView tvGoodAddID;
	TextView tvGoodAddImages;
	TextView tvGoodAddNativeID;
	TextView tvGoodAddBarCodeLable;
	/**
	 * tvGoodAddBarCodeLable is the caption, and tvGoodAddBarCode is the placeholder that receives
	 * the EAN-13 glyph string rendered with the bundled barcode font in the two view modes.
	 */
	TextView tvGoodAddBarCode;

	ImageButton ibImage1;
	ImageButton ibImage2;
	ImageButton ibImage3;
	ImageButton ibGoodAddBarCode;
	Button btnGoodSell;
	Button btnGoodAddSave;

	/**
	 * Views inside the sell or return dialog; onCreateDialog rebinds them each time it inflates
	 * the layout, so they always point at the dialog being shown.
	 */
	NumberEditText etAmount;
	NumberEditText etSellGoodsSum;
	TextView tvSellGoodCurrency;

	TextView tvSellDiscountCurrency;
	NumberEditText etSellGoodsDiscount;
	EditText etGoodAddName;
	EditText etGoodAddDescr;
	EditText etGoodAddNativeID;
	/**
	 * Two price views share one place on screen: the NumberEditText is shown for edit and copy and
	 * is the one read on save, while the plain EditText shows the currency-formatted price
	 * read-only in the view modes.
	 */
	NumberEditText etGoodAddPrice;
	EditText etGoodAddPriceEditText;
	EditText etGoodAddAmount;
	EditText etGoodAddBarcode;
	ImageButton ibGoodAddInc;
	ImageButton ibGoodAddDec;
	/**
	 * Database id of the selected group, written only by the groups spinner listener; it is passed
	 * to updateGood and remembered as the last group after a save.
	 */
	long group_id;
	SharedPreferences sPref;

	/**
	 * PNG thumbnail files of the three slots, resolved once in onCreate for the current good id; a
	 * slot counts as having a photo exactly when its file exists.
	 */
	File photo1;
	File photo2;
	File photo3;

	/**
	 * Limit in binary gigabytes that getStorageFreeSpace must exceed before a camera or gallery
	 * intent is started; 0.01 GiB is about 10.7 million bytes.
	 */
	final double FREE_SPACE_LIMIT = 0.01;

	/**
	 * Preference key under which saveLastGroupID stores and loadLastGroupID reads the group used
	 * for the last save.
	 */
	final String LAST_GROUP_ADD = "0";
	String vendor_id = "";

	final String TAG = "myLogs";
	/**
	 * Mode ids from the launching intent, zero when absent: edit, copy, view of a good, or view of
	 * a transaction line. Many branches act on the first nonzero id they test, so a launch is
	 * expected to set only one.
	 */
	long intent_edit_good_id = 0;
	long intent_copy_good_id = 0;
	long edit_group_id = 0;
	long intent_view_good_id = 0;
	long intent_view_trans_id = 0;
	long intent_trans_id = 0;
	int intent_back_group_pos = 0;
	int intent_back_child_pos = 0;
	/**
	 * Id of the placeholder row returned by getNullGood for a new or copied good; saves, photo
	 * files and deletions use it whenever no edit id is set.
	 */
	long emptyID;

	/**
	 * Values loaded in onCreate, in the long units of Money and Amount; a transaction view
	 * overwrites price, amount, type, group and both codes with the transaction's own values.
	 */
	long edit_price = 0;
	long edit_amount = 0;
	int edit_amount_type = 0;

	int delete_counter = 0;
	String edit_name;
	String edit_descr;
	String edit_native_id = "";
	String edit_barcode;

    /**
     * Set to 1 just before a programmatic setProgress so the seek bar listeners skip that
     * callback; a skipped callback resets it to 0 itself, and the caller clears it again
     * afterwards in case no callback came.
     */
    int suppressListener = 0;
    CheckBox cbDiscountEnable;
    SeekBar sbAmountBar;
    SeekBar sbDiscountBar;
    RelativeLayout rlShowDiscountBar;
    RelativeLayout rlSumDiscount;
    NumberEditText etDiscount;
    TextView tvDiscount;
    /**
     * Dialog state shared by the watchers and the update methods: l_price and l_amount are plain
     * doubles from Money and Amount, total_sum and discount_sum are Money long values, sel_amount
     * is an Amount long value and total_discount is a Discount int.
     */
    double l_price = 0;
    double l_amount = 0;
    long total_sum = 0;
    int total_discount = 0;
    long sel_amount = 0;
    long discount_sum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_goods_add);

		// The alias must be exactly three characters; anything else, including the empty default
		// from getAliasFromSPref, is replaced by the vendor_no_alias_char resource.
		USER_ALIAS = getAliasFromSPref();
		if (USER_ALIAS.length()!=3){
			USER_ALIAS = getResources().getString(R.string.vendor_no_alias_char);
		}
		vendor_id = USER_ALIAS;

		// Queried once; later taps and menus use this cached value, so a change in the database
		// takes effect the next time this screen is opened.
		isAllowedToReplaceImages = isAllowedToReplaceImages(this);

		Intent intent = getIntent();
	    // Group and child positions are not used here; they are copied into the result intent
	    // after a return, so the caller gets them back unchanged.
	    intent_back_group_pos = intent.getIntExtra("back_group_position", 0);
	    intent_back_child_pos = intent.getIntExtra("back_child_position", 0);
	    intent_edit_good_id = intent.getLongExtra("edit_good_id", 0);
	    intent_copy_good_id = intent.getLongExtra("copy_good_id", 0);
	    intent_view_good_id = intent.getLongExtra("view_good_id", 0);
	    // For a transaction line, view_trans_good_id holds the good id and view_trans_id the
	    // transaction row; the row id is read only when the good id is present.
	    intent_view_trans_id = intent.getLongExtra("view_trans_good_id", 0);
		if (intent_view_trans_id >0 ){
			intent_trans_id = intent.getLongExtra("view_trans_id", 0);
		}

	    spinner = (Spinner)findViewById(R.id.spGoodAddGroups);
	    spGoodAddAmountType = (Spinner)findViewById(R.id.spGoodAddAmountType);
	    // The amount-type adapter must exist before the setSelection(edit_amount_type) calls
	    // below; setting it up also selects position 0 first.
	    spinner_amount_type();

	    // Any of the four ids loads the good; the first nonzero one in the order edit, copy,
	    // transaction, view decides which id is fetched.
	    if (intent_edit_good_id > 0 || intent_copy_good_id > 0 || intent_view_good_id > 0 || intent_view_trans_id>0){
			db.open();
			Cursor cursor;
			if (intent_edit_good_id > 0 ){
				cursor = db.fetchGoodByID(intent_edit_good_id);
			} else if (intent_copy_good_id > 0 ){
				cursor = db.fetchGoodByID(intent_copy_good_id);
			} else if (intent_view_trans_id > 0 ){
				cursor = db.fetchGoodByID(intent_view_trans_id);
			} else {
				cursor = db.fetchGoodByID(intent_view_good_id);
			}
			// A cursor with several rows leaves the values of the last one; an empty cursor leaves
			// the field defaults, such as zero price and amount and a null name.
			while (cursor.moveToNext()) {
				edit_group_id = cursor.getLong(cursor.getColumnIndex("To_Group_ID"));
				edit_name = cursor.getString(cursor.getColumnIndex("Name"));
				edit_descr = cursor.getString(cursor.getColumnIndex("Descr"));
				edit_price = cursor.getLong(cursor.getColumnIndex("Price"));
				edit_amount = cursor.getLong(cursor.getColumnIndex("Amount"));
				edit_amount_type = cursor.getInt(cursor.getColumnIndex("AmountType"));
				edit_native_id = cursor.getString(cursor.getColumnIndex("NativeID"));
				edit_barcode = cursor.getString(cursor.getColumnIndex("BarCode"));
			}
			cursor.close();
			
			// A transaction keeps the good's name and description but replaces price, amount,
			// type, group and both codes with what was recorded for that transaction, so a return
			// works with the sold quantity and price rather than the current stock.
			if (intent_view_trans_id > 0){
				Cursor transCursor = db.fetchTransact(intent_trans_id);
				while (transCursor.moveToNext()) {
					edit_price = transCursor.getLong(transCursor.getColumnIndex("Price"));
					edit_amount = transCursor.getLong(transCursor.getColumnIndex("Amount"));
					edit_amount_type = transCursor.getInt(transCursor.getColumnIndex("AmountType"));
					edit_group_id = transCursor.getLong(transCursor.getColumnIndex("GroupID"));
					edit_native_id = transCursor.getString(transCursor.getColumnIndex("NativeID"));
					edit_barcode = transCursor.getString(transCursor.getColumnIndex("BarCode"));
				}
				transCursor.close();
			}
			db.close();
		}
	    // Built after loading so the good's group can be preselected; with no good loaded
	    // edit_group_id is 0 and the remembered last group is used instead.
	    spinner();

	    tvGoodAddID = (TextView) findViewById(R.id.tvGoodAddID);
	    tvGoodAddImages = (TextView) findViewById(R.id.tvGoodAddImages);
	    tvGoodAddPrice = (TextView) findViewById(R.id.tvGoodAddPrice);
	    tvGoodAddNativeID = (TextView) findViewById(R.id.tvGoodAddNativeID);
	    tvGoodAddBarCodeLable = (TextView) findViewById(R.id.tvGoodAddBarCode);
		tvGoodAddBarCode = (TextView) findViewById(R.id.tvGoodAddBarCodePlaceholder);

	    ibImage1 = (ImageButton) findViewById(R.id.ibGoodAddImage1);
	    ibImage2 = (ImageButton) findViewById(R.id.ibGoodAddImage2);
	    ibImage3 = (ImageButton) findViewById(R.id.ibGoodAddImage3);
	    ibGoodAddBarCode = (ImageButton) findViewById(R.id.ibGoodAddBarCode);
	    ibGoodAddBarCode.setBackgroundResource(R.drawable.barcode_scan);

	    // All four buttons route to onClick; only the photo slots also get a context menu, and
	    // only outside the two view modes.
	    ibImage1.setOnClickListener(this);
	    ibImage2.setOnClickListener(this);
	    ibImage3.setOnClickListener(this);
		ibGoodAddBarCode.setOnClickListener(this);
	    if (intent_view_good_id <1 && intent_view_trans_id<1) {
			registerForContextMenu(ibImage1);
			registerForContextMenu(ibImage2);
			registerForContextMenu(ibImage3);
		}
	    ibGoodAddInc = (ImageButton) findViewById(R.id.ibGoodAddInc);
	    ibGoodAddDec = (ImageButton) findViewById(R.id.ibGoodAddDec);

	    etGoodAddAmount = (EditText) findViewById(R.id.etGoodAddAmount);
	    etGoodAddName = (EditText) findViewById(R.id.etGoodAddName);
	    etGoodAddDescr = (EditText) findViewById(R.id.etGoodAddDesc);
	    etGoodAddPrice = (NumberEditText) findViewById(R.id.etGoodAddPrice);
	    etGoodAddPriceEditText = (EditText) findViewById(R.id.etGoodAddPriceEditText);
	    etGoodAddBarcode= (EditText) findViewById(R.id.etGoodAddBarcode);
	    etGoodAddNativeID = (EditText) findViewById(R.id.etGoodAddNativeID);
	    btnGoodAddSave = (Button) findViewById(R.id.btnGoodAddSave);
	    btnGoodSell = (Button) findViewById(R.id.btnGoodSell);
	    // A long click opens the single variant of the dialog and returns true, so the event is
	    // consumed and no short click follows.
	    btnGoodSell.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onLongClickSellGood(v);
				return true;
			}
		});

	    // Edit and copy show the editable price field; zeroSplit trims the amount text, so 2.0
	    // becomes 2 and 2.500 becomes 2.5.
	    if (intent_edit_good_id > 0 || intent_copy_good_id > 0){
			etGoodAddPriceEditText.setVisibility(View.GONE);
			etGoodAddPrice.setVisibility(View.VISIBLE);
			etGoodAddDescr.setText(edit_descr);
			etGoodAddName.setText(edit_name);
			etGoodAddAmount.setText(zeroSplit(String.valueOf(new Amount(edit_amount).getAmount())));
			etGoodAddPrice.setText(TabGoods.getStringFromPrice(edit_price));
			spGoodAddAmountType.setSelection(edit_amount_type);
			etGoodAddNativeID.setText(edit_native_id);
			etGoodAddBarcode.setText(edit_barcode);
		} else if (intent_view_good_id > 0 || intent_view_trans_id >0){
			etGoodAddPriceEditText.setVisibility(View.VISIBLE);
			etGoodAddPrice.setVisibility(View.GONE);
			etGoodAddDescr.setText(edit_descr);
			etGoodAddDescr.setTextColor(Color.BLACK);
			etGoodAddName.setText(edit_name);
			etGoodAddName.setTextColor(Color.BLACK);
			etGoodAddAmount.setText(zeroSplit(String.valueOf(new Amount(edit_amount).getAmount())));
			DecimalFormat twoDForm = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.getDefault());
			twoDForm.setRoundingMode(RoundingMode.HALF_UP);

			// Money with a null second argument turns the stored long price back into a double
			// before formatting.
			String price = twoDForm.format(new Money(edit_price,null).getAmount());
			etGoodAddAmount.setTextColor(Color.BLACK);
			etGoodAddPriceEditText.setText(price);

			spGoodAddAmountType.setSelection(edit_amount_type);
			spGoodAddAmountType.setVisibility(View.INVISIBLE);
			etGoodAddNativeID.setText(edit_native_id);
			etGoodAddBarcode.setText(edit_barcode);
			etGoodAddNativeID.setTextColor(Color.BLACK);
		}

	    // The displayed id is the alias, a space and the good id. New and copied goods show the
	    // placeholder id, since they will be saved into that row; if getNullGood returns 0, only
	    // the alias and the space are shown.
	    String sID = vendor_id + " ";
		if(intent_edit_good_id > 0 || intent_view_good_id >0 || intent_view_trans_id > 0) {

			if (intent_edit_good_id > 0){
				sID = sID.concat(String.valueOf(intent_edit_good_id));
			} else if (intent_view_trans_id > 0) {
				sID = sID.concat(String.valueOf(intent_view_trans_id));
			} else {
				sID = sID.concat(String.valueOf(intent_view_good_id));
			}

		} else {

			db.open();
		    // The returned placeholder row id also names any photo files taken before the first
		    // save.
		    emptyID = db.getNullGood();
		    db.close();
			
		    if (emptyID > 0) {
		      sID = sID.concat(String.valueOf(emptyID));
		    } 
		}
	    tvGoodAddID.setText(sID);

	    // Type 0 selects the PNG thumbnail name; these files decide which slots show a photo.
	    photo1 = getTempThumbFile(this, 1, 0);
	    photo2 = getTempThumbFile(this, 2, 0);
	    photo3 = getTempThumbFile(this, 3, 0);
		// A slot without a thumbnail stays on screen only when images may be replaced; otherwise
		// it is hidden, as there would be nothing to view or take.
		if (photo1 != null && photo1.exists()) {
			ibImage1.setImageURI(Uri.fromFile(photo1));
		} else {
			if (!isAllowedToReplaceImages) {
				ibImage1.setVisibility(View.INVISIBLE);
			}
		}
	    if (photo2 != null && photo2.exists()) {
	      ibImage2.setImageURI(Uri.fromFile(photo2));
	    }else {
			if (!isAllowedToReplaceImages) {
				ibImage2.setVisibility(View.INVISIBLE);
			}
		}
	    if (photo3 != null && photo3.exists()) {
	      ibImage3.setImageURI(Uri.fromFile(photo3));
	    }else {
			if (!isAllowedToReplaceImages) {
				ibImage3.setVisibility(View.INVISIBLE);
			}
		}

	    // Viewing a good in stock: every input is disabled, the save button and scanner are
	    // hidden, the step buttons are dimmed, and only the sell button remains active.
	    if (intent_view_good_id > 0){
			spinner.setEnabled(false);
			etGoodAddName.setEnabled(false);
			etGoodAddDescr.setEnabled(false);
			etGoodAddNativeID.setEnabled(false);
			btnGoodAddSave.setEnabled(false);
			spGoodAddAmountType.setSelection(edit_amount_type);
			spGoodAddAmountType.setEnabled(false);
			btnGoodAddSave.setVisibility(View.INVISIBLE);
			ibGoodAddDec.setEnabled(false);
			ibGoodAddDec.setAlpha((float) 0.6);
			ibGoodAddInc.setEnabled(false);
			ibGoodAddInc.setAlpha((float) 0.6);
			ibGoodAddBarCode.setVisibility(View.GONE);
			etGoodAddAmount.setEnabled(false);
			etGoodAddPrice.setEnabled(false);
			etGoodAddPriceEditText.setEnabled(false);
			etGoodAddPriceEditText.setTextColor(Color.BLACK);
			btnGoodSell.setVisibility(View.VISIBLE);

			// Empty fields are removed from the layout instead of showing blank rows.
			if (etGoodAddNativeID.getText().length()<1){
				tvGoodAddNativeID.setVisibility(View.GONE);
				etGoodAddNativeID.setVisibility(View.GONE);
			}

			// A barcode shorter than 13 characters is hidden entirely. A longer one is drawn by
			// passing the EAN13CodeBuilder glyph string to the bundled font at size 80; a failure
			// is logged and leaves the placeholder's text unchanged.
			if (etGoodAddBarcode.getText().length()<13){
				etGoodAddBarcode.setVisibility(View.GONE);
				tvGoodAddBarCode.setVisibility(View.GONE);
				tvGoodAddBarCodeLable.setVisibility(View.GONE);
			} else {
				etGoodAddBarcode.setVisibility(View.GONE);
				tvGoodAddBarCodeLable.setVisibility(View.INVISIBLE);
				Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/eanp72tt.ttf");
				tvGoodAddBarCode.setTypeface(typeface);
				tvGoodAddBarCode.setTextSize(80);
				try {
					EAN13CodeBuilder code_ = new EAN13CodeBuilder(edit_barcode);
					tvGoodAddBarCode.setText(code_.getCode());
				} catch (Exception e){
					e.printStackTrace();
				}
			}

	      // Unlike the editing modes, view mode hides every slot without a photo, whatever the
	      // replace setting.
	      if ( (photo1 == null) || (!photo1.exists()) ) {
	        ibImage1.setVisibility(View.INVISIBLE);
	      }
	      if ( (photo2 == null) || (!photo2.exists()) ) {
	        ibImage2.setVisibility(View.INVISIBLE);
	      }
	      if ( (photo3 == null) || (!photo3.exists()) ) {
	        ibImage3.setVisibility(View.INVISIBLE);
	      }
	      // The images caption stays only when at least one of the three thumbnail files exists.
	      if (
	    	  ((photo1 != null) || (photo2 != null) || (photo3 != null)) && 
	    	  ((photo1.exists()) || (photo2.exists()) || (photo3.exists()))
			  ){
	    	  
	      } else {
	        tvGoodAddImages.setVisibility(View.INVISIBLE);
	      }

		} else if (intent_view_trans_id > 0){
			// Viewing a sold line: inputs are locked, the sell button becomes a red return button,
			// and it is shown only when the database allows returns.
			spinner.setEnabled(false);
			etGoodAddName.setEnabled(false);
			etGoodAddDescr.setEnabled(false);
			btnGoodAddSave.setEnabled(false);
			etGoodAddNativeID.setEnabled(false);
			spGoodAddAmountType.setEnabled(false);
			btnGoodAddSave.setVisibility(View.INVISIBLE);
			ibGoodAddDec.setVisibility(View.INVISIBLE);
			ibGoodAddInc.setVisibility(View.INVISIBLE);
			ibGoodAddBarCode.setVisibility(View.GONE);
			etGoodAddAmount.setEnabled(false);
			etGoodAddPrice.setEnabled(false);
			btnGoodSell.setText(getResources().getString(R.string.trans_back));
			btnGoodSell.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button));
			db.open();
			if (db.isAllowedToReturnGoods()){
				btnGoodSell.setVisibility(View.VISIBLE);
			} else {
				btnGoodSell.setVisibility(View.GONE);
			}
			db.close();

			if (etGoodAddNativeID.getText().length()<1){
				tvGoodAddNativeID.setVisibility(View.GONE);
				etGoodAddNativeID.setVisibility(View.GONE);
			}

			// Here any nonempty barcode is rendered, while the good view above requires at least
			// 13 characters.
			if (etGoodAddBarcode.getText().length()<1){
				tvGoodAddBarCode.setVisibility(View.GONE);
				etGoodAddBarcode.setVisibility(View.GONE);
				tvGoodAddBarCodeLable.setVisibility(View.GONE);
			} else {
				etGoodAddBarcode.setVisibility(View.GONE);
				Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/eanp72tt.ttf");
				tvGoodAddBarCode.setTypeface(typeface);
				tvGoodAddBarCode.setTextSize(80);
				try {
					EAN13CodeBuilder code_ = new EAN13CodeBuilder(edit_barcode);
					tvGoodAddBarCode.setText(code_.getCode());
				} catch (Exception e){
					e.printStackTrace();
				}
			}

			if ( (photo1 == null) || (!photo1.exists()) ) {
				ibImage1.setVisibility(View.INVISIBLE);
			}
			if ( (photo2 == null) || (!photo2.exists()) ) {
				ibImage2.setVisibility(View.INVISIBLE);
			}
			if ( (photo3 == null) || (!photo3.exists()) ) {
				ibImage3.setVisibility(View.INVISIBLE);
			}
			if (
					((photo1 != null) || (photo2 != null) || (photo3 != null)) &&
							((photo1.exists()) || (photo2.exists()) || (photo3.exists()))
					){

			} else {
				tvGoodAddImages.setVisibility(View.INVISIBLE);
			}
		}

	}

	// адаптер
	private void spinner() {
		// Builds the group spinner from the groups table. Each row adds one entry to all three
		// lists, so list positions match cursor positions and a spinner position indexes
		// spin_sql_id directly.
		long last_group = loadLastGroupID();
		db.open();
		Cursor cursor = db.getGroups();
		ArrayList<String> spin_name = new ArrayList<>();
		ArrayList<String> spin_color = new ArrayList<>();
		final ArrayList<Integer> spin_sql_id = new ArrayList<>();
		int selected_position = 0;
		boolean first = false;

		while (cursor.moveToNext()) {
			spin_name.add(cursor.getString(cursor.getColumnIndex("Name")));
			spin_color.add(cursor.getString(cursor.getColumnIndex("Color")));
			spin_sql_id.add(cursor.getInt(cursor.getColumnIndex("_ID")));
			// A match on the good's own group takes priority over the remembered last group. The
			// flag stops a later last-group match from overriding it.
			if  (
					(edit_group_id==spin_sql_id.get(cursor.getPosition()))
				) {
				selected_position = cursor.getPosition();
				first = true;
			} else if ((last_group == spin_sql_id.get(cursor.getPosition())) && !first){
				// Otherwise the remembered last group is selected; when neither matches, position
				// 0 stays selected.
				selected_position = cursor.getPosition();
			}
		}
		cursor.close();
		db.close();

		// SpinnerAdapter receives names and colors as parallel lists, so each group's color
		// belongs to the name at the same position.
		SpinnerAdapter adapter = new SpinnerAdapter(this, spin_name, spin_color);
		spinner.setAdapter(adapter);
		spinner.setPrompt(getResources().getString(R.string.hint_new_group));
		// group_id is assigned only inside onItemSelected, so a save relies on the spinner
		// reporting this initial selection to the listener.
		spinner.setSelection(selected_position);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position to database id; position 2, for example, yields the _ID of the third
				// group row read above.
				group_id = spin_sql_id.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Fills the amount-type spinner from the amount_type string array; its listener records the
	 * chosen position and shows the unit in the price caption.
	 */
	private void spinner_amount_type() {
			// адаптер
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.amount_type,android.R.layout.simple_spinner_item);
			// Определяем разметку для использования при выборе элемента
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Применяем адаптер к элементу spinner
			spGoodAddAmountType.setAdapter(adapter);
			spGoodAddAmountType.setSelection(0);
			spGoodAddAmountType.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// The unit string comes from the same array the adapter uses, so
					// units[position] is the entry the user picked.
					String[] units  = getResources().getStringArray(R.array.amount_type);
					amount_type_selected_item_position = position;
					init_tv_amount_type(units[position]);

	        	  }

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	}

	/**
	 * Writes the price caption as the add_good_price_note text, a space and the unit word, so the
	 * price reads as per unit of the chosen type.
	 */
	public void init_tv_amount_type(String units){
		String price_message = getResources().getString(R.string.add_good_price_note);
		price_message = price_message + " " + units;
		tvGoodAddPrice.setText(price_message);
	}

	/**
	 * Saves the form into the edited row or, for new and copied goods, into the placeholder row,
	 * then closes. An empty amount or price stays 0, which validData rejects as a missing amount
	 * or price.
	 */
	public void onClickGoodAddSave(View v){
		String name = etGoodAddName.getText().toString().trim();
		String descr = etGoodAddDescr.getText().toString().trim();
		String native_id = etGoodAddNativeID.getText().toString().trim();
		String barcode = etGoodAddBarcode.getText().toString().trim();
		String s_amount = etGoodAddAmount.getText().toString().trim();
		int amount_type = amount_type_selected_item_position;
		String s_price = etGoodAddPrice.getText().toString().trim();
		long price = 0;
		long amount = 0;
		if (s_price.length()>0) {
			price = new Money(s_price,null).getLong();
		}
		if (s_amount.length()>0) {
			amount = new Amount(s_amount).getLong();
		}
		
		// validData returns 1 when the form is valid, otherwise a string resource id naming the
		// first problem, which the toast displays.
		int check = validData(name, descr, amount, price);
		if (check!=1){
			Toast.makeText(this, getResources().getText(check), Toast.LENGTH_SHORT).show();
		} else {
	    	Long _ROW_ID = 0L;
	    	
	    	if (intent_edit_good_id > 0){
	    		_ROW_ID = intent_edit_good_id;
	    	} else {
	    		_ROW_ID = emptyID;
	    	}
	    	
			db.open();
			// Writes every field to the chosen row; on a validation failure nothing is written and
			// the screen stays open.
			db.updateGood(group_id, _ROW_ID, name, descr, amount, amount_type, price, 0, native_id, barcode);
			// makeNullGood follows every successful save, sale or return in this class, before the
			// database is closed.
			db.makeNullGood();
			db.close();
			// Remembered so that the next new good preselects the same group in spinner().
			saveLastGroupID(group_id);
			finish();
		}
	}

	/**
	 * Short-click handler of the sell button. removeDialog drops any cached instance so
	 * onCreateDialog builds a fresh dialog with the current values; the good view opens a sale,
	 * the transaction view a return.
	 */
	public void onClickSellGood(View v){
		if (intent_view_good_id > 0){
			btn = v.getId();
			removeDialog(DIALOG_SELL_GOOD_MULTIPLE);
			showDialog(DIALOG_SELL_GOOD_MULTIPLE);
		} else if (intent_view_trans_id>0) {
			btn = v.getId();
			removeDialog(DIALOG_BACK_GOOD_MULTIPLE);
			showDialog(DIALOG_BACK_GOOD_MULTIPLE);
		}
	}

	/**
	 * Long-click variant: for a sale the SINGLE id makes the confirm button call
	 * transactSellSingle, while both return ids run the same return code.
	 */
	public void onLongClickSellGood(View v){
		if (intent_view_good_id > 0){
			btn = v.getId();
			removeDialog(DIALOG_SELL_GOOD_SINGLE);
			showDialog(DIALOG_SELL_GOOD_SINGLE);
		} else if (intent_view_trans_id>0) {
			btn = v.getId();
			removeDialog(DIALOG_BACK_GOOD_SINGLE);
			showDialog(DIALOG_BACK_GOOD_SINGLE);
		}
	}

    /**
     * Seek bar handler that writes the amount and the resulting sum. The bar's maximum is the
     * integer part of the stock, so reaching it sells the exact stock: a stock of 2.5 gives a
     * maximum of 2, and dragging to 2 enters 2.5. Progress 0 is raised to 1.
     */
    private void updateAllWithAmountSeekBar() {
        int l_dis = 0;
        if (cbDiscountEnable.isChecked() && total_discount > 0){
            l_dis = total_discount;
        }

        int max = sbAmountBar.getMax();
        int i = Math.round(sbAmountBar.getProgress());

        if (max == i){
            etAmount.setText(String.valueOf(l_amount));
            double _sum = l_price * l_amount;
            // The sum is reduced by the discount percent: with price 10.0, amount 3 and
            // getDiscount() returning 10, 30.0 becomes 27.0.
            if (l_dis > 0) {
                double discount = new Discount(l_dis).getDiscount();
                _sum = _sum * (1 - discount/100);
            }

            double ld = new Money(_sum,null).getAmount();
            etSellGoodsSum.setText(String.valueOf(ld));
        } else {
            // Progress 0 still enters an amount of one.
            if (i==0){
                etAmount.setText(String.valueOf(1));
                double _sum = l_price * 1;
                if (l_dis > 0) {
                    double discount = new Discount(l_dis).getDiscount();
                    _sum = _sum * (1 - discount/100);
                }

                double ld = new Money(_sum,null).getAmount();
                etSellGoodsSum.setText(String.valueOf(ld));
            } else {
                etAmount.setText(String.valueOf(i));
                double _sum = l_price * i;
                if (l_dis > 0) {
                    double discount = new Discount(l_dis).getDiscount();
                    _sum = _sum * (1 - discount/100);
                }

                double ld = new Money(_sum,null).getAmount();
                etSellGoodsSum.setText(String.valueOf(ld));
            }
        }
    }

    /**
     * Runs while the user types a discount amount. It subtracts that amount from price times
     * selected amount to get the new sum, turns the ratio into a Discount int for total_discount,
     * and writes the percent and the sum. Nothing happens while the box is unchecked or no amount
     * is selected; exceptions are logged.
     */
    private void updateDiscountWithTotalDiscountEditText() {

        try {
            if (sel_amount > 0 && cbDiscountEnable.isChecked() && discount_sum >= 0) {
                double a = new Amount(sel_amount).getAmount();

                double d = new Money(discount_sum,null).getAmount();

                double sum = l_price * a;
                double new_sum = sum - d;
                double dis_percent = discount_sum / sum;
                total_discount = new Discount(dis_percent).getInt();
                double discount_percent = new Discount(total_discount).getDiscount();
                etDiscount.setText(String.valueOf(discount_percent));
                total_sum = new Money(new_sum,null).getLong();
                etSellGoodsSum.setText(String.valueOf(new Money(new_sum,null).getAmount()));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs while the user types the total and solves for the amount that gives it. Without a
     * discount the amount is total divided by price. With discount fraction d the discount amount
     * is total·d/(1−d): a total of 90 at 10 percent gives a discount of 10, and at price 20 an
     * amount of (90+10)/20 = 5.
     */
    private void updateAmountWithTotalEditText() {
        try {
            // Text that is not a number throws and is logged, and all fields stay as they are.
            double total_d = Double.valueOf(etSellGoodsSum.getText().toString());
            if (total_d > 0) {

                double new_amount;
                if (cbDiscountEnable.isChecked() && total_discount > 0) {
                    double discount_ = new Discount( total_discount).getDiscount();
                    discount_ = discount_ / 100;

                    double l_discount_sum = (total_d * discount_) / (1 - discount_);
                    new_amount = (total_d + l_discount_sum) / l_price;

                    double discount = new Money(l_discount_sum,null).getAmount();
                    etSellGoodsDiscount.setText(String.valueOf(discount));
                } else {
                    // With the box checked but a zero percent, the discount amount field is reset
                    // to 0.
                    if (cbDiscountEnable.isChecked()) {
                        double discount = new Money(0.00, null).getAmount();
                        etSellGoodsDiscount.setText(String.valueOf(discount));
                    }
                    new_amount = total_d / l_price;
                }
                double amount = new Amount(new_amount).getAmount();
                etAmount.setText(String.valueOf(amount));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the sum from sel_amount and the discount percent and refreshes the input limits.
     * With amount 2, price 50 and a 10 percent discount the sum becomes 90, and discount_sum holds
     * the Money value of 10.
     */
    private void updateAllFields() {
        if (sel_amount > 0) {
            double a = new Amount(sel_amount).getAmount();
            double new_sum = l_price * a;
            if (cbDiscountEnable.isChecked() && total_discount >= 0) {
                double discount = new Discount(total_discount).getDiscount();
                double cal = new_sum * (1 - discount / 100);
                discount_sum = new Money(new_sum - cal,null).getLong();
                // The discount amount is limited to between 0 and the undiscounted sum of the
                // selected amount.
                InputFilter inputfilterTwo = new InputFilterMinMax("0", String.valueOf(new Money(new_sum,null).getAmount()),15,2);
                etSellGoodsDiscount.setFilters(new InputFilter[]{inputfilterTwo});

                // The total field is limited to the discounted value of the whole stock, so a
                // typed total cannot call for more than is on hand.
                double new_sum_ = new Amount(l_amount).getAmount() * l_price;
                new_sum_ = new_sum_ * (1 - new Discount(total_discount).getDiscount() / 100);
                InputFilter inputfilterThree = new InputFilterMinMax("0", String.valueOf(new Money(new_sum_,null).getAmount()),15,2);
                etSellGoodsSum.setFilters(new InputFilter[]{inputfilterThree});


                etSellGoodsDiscount.setText(String.valueOf(new Money(discount_sum,null).getAmount()));
                new_sum = cal;
            }
            long currentSum = total_sum;
            total_sum = new Money(new_sum,null).getLong();
            // The sum field is written only when the value changed and the user is not typing in
            // it, so typed text is not replaced. The sum watcher in turn ignores changes made
            // while the field is unfocused, which keeps the two from feeding each other.
            if (currentSum != total_sum) {
                if (!etSellGoodsSum.isFocused()) {
                    etSellGoodsSum.setText(String.valueOf(new Money(new_sum,null).getAmount()));
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the given field's window; it is called after clearFocus when a
     * seek bar or step button takes over from typing.
     */
    private void hideKeyboard(NumberEditText edit) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(edit.getWindowToken(),0);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the sell or return dialog from scratch for each show. In the good view it sets the
     * single or multiple sale title and reads the discount permission; in the transaction view the
     * title stays empty and the positive button gets the return label.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String text = "";
		String positiveButton = "";
		boolean isAllowedToUseDiscounts = false;

		if (intent_view_good_id > 0) {
			if (id == DIALOG_SELL_GOOD_SINGLE) {
                text = getResources().getString(R.string.good_sell_title_single);
            } else if (id == DIALOG_SELL_GOOD_MULTIPLE) {
                text = getResources().getString(R.string.good_sell_title_multile);
            }
			positiveButton = getResources().getString(R.string.good_sell);

            db.open();
				isAllowedToUseDiscounts = db.isAllowedToUseDiscounts();
			db.close();
		} else {
			positiveButton = getResources().getString(R.string.good_back);
		}

		// Включаем наш xml-файл
        ScrollView scrollView;
			scrollView = (ScrollView) getLayoutInflater().inflate(R.layout.item_numpicker, null);
        adb.setView(scrollView);

        etAmount = (NumberEditText)scrollView.findViewById(R.id.etSearchPrice);

        tvSellGoodCurrency = (TextView)scrollView.findViewById(R.id.tvSellGoodCurrency) ;
        tvSellDiscountCurrency = (TextView)scrollView.findViewById(R.id.tvSellDiscountCurrency) ;
        try {
            // Currency.getInstance throws for a locale without a country, and both currency labels
            // are then left empty.
            String currency_code = Currency.getInstance(Locale.getDefault()).getSymbol();
            tvSellGoodCurrency.setText(currency_code);
            tvSellDiscountCurrency.setText(currency_code);
        } catch (Exception e){
            e.printStackTrace();
            tvSellGoodCurrency.setText("");
            tvSellDiscountCurrency.setText("");
        }

        etSellGoodsSum = (NumberEditText)scrollView.findViewById(R.id.etSellGoodsSum);
        etSellGoodsDiscount = (NumberEditText)scrollView.findViewById(R.id.etSellGoodsDiscount);
        sbAmountBar = (SeekBar) scrollView.findViewById(R.id.sbAmountBar);
        // The dialog starts from the good's stored price and amount; max is the integer part of
        // the stock and becomes the seek bar's maximum.
        l_price = new Money(edit_price,null).getAmount();
        l_amount = new Amount(edit_amount).getAmount();
        int max = (int) l_amount;
        // With stock on hand, the preset amount is the Amount long value 1000; otherwise it is the
        // stock's own long value.
        if (l_amount > 0) {
            sel_amount = 1000;
        } else  {
            sel_amount = new Amount(l_amount).getLong();
        }


        etAmount.setText(String.valueOf(new Amount(sel_amount).getAmount()));
        // Starting sum for the preset amount; total_sum keeps its Money long value so the sum
        // watcher can tell a real change from a rewrite.
        double _sum = new Money(l_price,null).getAmount() * new Amount(sel_amount).getAmount();
        total_sum = new Money(_sum,null).getLong();
        etSellGoodsSum.setText(String.valueOf(new Money(_sum,null).getAmount()));

        sbAmountBar.setMax(max);
        // A user drag ends any typing in the sum or discount fields first, then recomputes amount
        // and sum; a callback caused by code while suppressListener is set only resets the flag.
        sbAmountBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (suppressListener==0) {
                    if (etSellGoodsSum.isFocused()){
                        etSellGoodsSum.clearFocus();
                        hideKeyboard(etSellGoodsSum);
                    }
                    if (etSellGoodsDiscount.isFocused()){
                        etSellGoodsDiscount.clearFocus();
                        hideKeyboard(etSellGoodsDiscount);
                    }

                    updateAllWithAmountSeekBar();
                } else {
                    suppressListener = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Typing or setting an amount moves the seek bar to its integer part, stores the new
        // Amount long value and recomputes sum and discount through updateAllFields; negative or
        // non-numeric text is ignored.
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    double d = Double.valueOf(s.toString());
                    if (d >=0) {
                        // Raised before setProgress, so the seek bar callback does not write the
                        // amount back into this field; lowered after, as an unchanged progress
                        // makes no callback.
                        suppressListener = 1;
                        sbAmountBar.setProgress((int) d);
                        suppressListener = 0;
                        long longValue = new Amount(d).getLong();
                        if (sel_amount != longValue) {
                            sel_amount = longValue;
                        }
                        updateAllFields();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // A changed total is stored in total_sum, and the amount is derived from it only while the
        // sum field has focus, so totals written by code do not feed back into the amount.
        etSellGoodsSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    double d = Double.valueOf(s.toString());
                    if (d >=0) {
                        long longValue = new Money(d,null).getLong();
                        if (total_sum != longValue) {
                            total_sum = longValue;
                            if (etSellGoodsSum.isFocused()) {
                                updateAmountWithTotalEditText();
                            }
                        }
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        // Same pattern for the discount amount: a change updates discount_sum, and the percent and
        // sum are derived only while the user is typing in this field.
        etSellGoodsDiscount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    double d = Double.valueOf(s.toString());
                    if (d >= 0) {
                        long longValue = new Money(d, null).getLong();
                        if (discount_sum != longValue) {
                            discount_sum = longValue;
                            if (etSellGoodsDiscount.isFocused()) {
                                updateDiscountWithTotalDiscountEditText();
                            }
                        }
                    }
                } catch (Exception e){

                    e.printStackTrace();
                }
            }
        });

        // Discount controls are wired only for the one package name checked here and only when the
        // database allows discounts. Every branch binds cbDiscountEnable, because the update
        // methods call isChecked on it even when the controls are hidden.
        if (MyApplication.package_name.equals("by.telsara.trade")){
                if (isAllowedToUseDiscounts) {
                    cbDiscountEnable = (CheckBox) scrollView.findViewById(R.id.cbDiscountEnable);
                    sbDiscountBar = (SeekBar) scrollView.findViewById(R.id.sbDiscountBar);
                    etDiscount = (NumberEditText) scrollView.findViewById(R.id.etDiscountPercent);
                    tvDiscount = (TextView) scrollView.findViewById(R.id.tvDiscountPercent);
                    rlShowDiscountBar = (RelativeLayout) scrollView.findViewById(R.id.rlSellingDiscountBar);
                    rlSumDiscount = (RelativeLayout) scrollView.findViewById(R.id.rlSumDiscount);

                    cbDiscountEnable.setEnabled(true);
                    cbDiscountEnable.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checking the box starts from a zero discount and shows the discount
                            // rows. Unchecking also zeroes it, hides them, resets the total limit
                            // to the undiscounted value of the whole stock and recomputes the sum.
                            if (cbDiscountEnable.isChecked()) {
                                total_discount = 0;
                                discount_sum = 0;
                                etSellGoodsDiscount.setText("0");
                                etDiscount.setText("0");
                                rlShowDiscountBar.setVisibility(View.VISIBLE);
                                rlSumDiscount.setVisibility(View.VISIBLE);
                                sbDiscountBar.setVisibility(View.VISIBLE);
                                etDiscount.setVisibility(View.VISIBLE);
                                tvDiscount.setVisibility(View.VISIBLE);
                            } else {
                                total_discount = 0;
                                discount_sum = 0;
                                sbDiscountBar.setProgress(0);
                                etDiscount.setText("0");
                                etSellGoodsDiscount.setText("0");
                                rlShowDiscountBar.setVisibility(View.GONE);
                                rlSumDiscount.setVisibility(View.GONE);
                                sbDiscountBar.setVisibility(View.GONE);
                                etDiscount.setVisibility(View.GONE);
                                tvDiscount.setVisibility(View.GONE);

                                InputFilter inputfilterThree = new InputFilterMinMax("0", String.valueOf(new Money(new Amount(l_amount).getAmount() * l_price,null).getAmount()),15,2);
                                etSellGoodsSum.setFilters(new InputFilter[]{inputfilterThree});

                                updateAllFields();
                            }
                        }
                    });

                    // Dragging the discount bar writes the whole percent into etDiscount, whose
                    // watcher updates total_discount and the fields; total_discount is then set
                    // again from the same value.
                    sbDiscountBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            if (suppressListener == 0) {

                                if (etSellGoodsSum.isFocused()) {
                                    etSellGoodsSum.clearFocus();
                                    hideKeyboard(etSellGoodsSum);
                                }
                                if (etSellGoodsDiscount.isFocused()) {
                                    etSellGoodsDiscount.clearFocus();
                                    hideKeyboard(etSellGoodsDiscount);
                                }

                                etDiscount.setText(String.valueOf(i));
                                total_discount = new Discount((double) i).getInt();

                            } else {
                                suppressListener = 0;
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // A typed percent updates total_discount and recomputes only when it changed.
                    // The bar is then moved to the integer part under suppressListener, so its
                    // callback does not write back into this field.
                    etDiscount.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try {
                                double d = Double.valueOf(s.toString());
                                if (d >= 0) {
                                    int l_total_discount = new Discount(d).getInt();
                                    if (total_discount != l_total_discount) {
                                        total_discount = l_total_discount;

                                        updateAllFields();
                                    }
                                    int i = (int) d;
                                    suppressListener = 1;
                                    sbDiscountBar.setProgress(i);
                                    suppressListener = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            } else {

                    cbDiscountEnable = (CheckBox) scrollView.findViewById(R.id.cbDiscountEnable);
                    cbDiscountEnable.setEnabled(false);
                    cbDiscountEnable.setVisibility(View.GONE);
                }
        } else {
                    cbDiscountEnable = (CheckBox) scrollView.findViewById(R.id.cbDiscountEnable);
                    cbDiscountEnable.setEnabled(false);
                    cbDiscountEnable.setVisibility(View.GONE);
        }

		// заголовок
        adb.setTitle(text)
			    .setCancelable(false)
		       .setPositiveButton(positiveButton, new DialogInterface.OnClickListener(){
				// An empty amount counts as 0 and so reaches the invalid-amount message.
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					long sell_amount = 0;

                    if (String.valueOf(etAmount.getText()).equals("")){
                        sell_amount = 0;
                    } else {
                        sell_amount = new Amount(String.valueOf(etAmount.getText())).getLong();
                    }

						    	// Sale from the good view: an amount strictly between 0 and the
						    	// stock is recorded as a partial sale ("Few"), an amount equal to
						    	// the stock as a full sale ("All"), and any other amount shows
						    	// valid_amount_3 and writes nothing. The dialog id picks the
						    	// single or multiple sale call, and the current discount is passed
						    	// along.
						    	if (intent_view_trans_id <=0 && intent_view_good_id > 0 ){
							        if ((sell_amount > 0) && (sell_amount < edit_amount)){
							        	db.open();
							        	if (id == DIALOG_SELL_GOOD_SINGLE) {
										db.transactSellSingle(
											"Few",
											intent_view_good_id,
											edit_group_id,
											sell_amount,
											edit_amount,
											amount_type_selected_item_position,
											edit_price,
											edit_native_id,
											edit_barcode,
                                            0,
                                                total_discount);
									} else if (id == DIALOG_SELL_GOOD_MULTIPLE) {
										db.transactSellMultiple(
											"Few",
												intent_view_good_id,
												edit_group_id,
												sell_amount,
												edit_amount,
												amount_type_selected_item_position,
												edit_price,
												edit_native_id,
												edit_barcode,
                                                0,
                                                    total_discount);
									}
					    	
						    	db.makeNullGood();
						    	db.close();
						    	finish();
						    	
							} else if (sell_amount == edit_amount){
								        
								db.open();
									if (id == DIALOG_SELL_GOOD_SINGLE) {
										db.transactSellSingle(
											"All",
												intent_view_good_id,
												edit_group_id,
												sell_amount,
												edit_amount,
												amount_type_selected_item_position,
												edit_price,
												edit_native_id,
												edit_barcode,
                                                0,
                                                    total_discount);
									} else if (id == DIALOG_SELL_GOOD_MULTIPLE) {
										db.transactSellMultiple(
											"All",
												intent_view_good_id,
												edit_group_id,
												sell_amount,
												edit_amount,
												amount_type_selected_item_position,
												edit_price,
												edit_native_id,
												edit_barcode,
                                                0,
                                                    total_discount);
									}
								
								db.makeNullGood();
						    	db.close();

						    	finish();
				 
						    	
							} else {
								
								Toast.makeText(getBaseContext(),
						                  getResources().getString(R.string.valid_amount_3), Toast.LENGTH_LONG).show();
							}
					    	
						} else if (intent_view_trans_id > 0 && intent_view_good_id <= 0){
							if ((sell_amount > 0) && (sell_amount < edit_amount)){
					        	db.open();
					        	db.transactBackGoods(intent_trans_id, intent_view_trans_id, sell_amount);
					        	db.makeNullGood();
					        	db.close();
                                Intent intent1 = new Intent();
                                intent1.putExtra("update", 1);
                                intent1.putExtra("group_pos", intent_back_group_pos);
                                intent1.putExtra("child_pos", intent_back_child_pos);
								intent1.putExtra("amount_to_sell", sell_amount );
							    setResult(RESULT_OK, intent1);
					        	finish();
					    	} else if (sell_amount == edit_amount){
					    		db.open();
					    		db.transactBackGoods(intent_trans_id, intent_view_trans_id, 0);
					    		db.makeNullGood();
					        	db.close();
                                Intent intent1 = new Intent();
                                intent1.putExtra("update", 2);
                                intent1.putExtra("group_pos", intent_back_group_pos);
                                intent1.putExtra("child_pos", intent_back_child_pos);
								intent1.putExtra("amount_to_sell", sell_amount );
								setResult(RESULT_OK, intent1);
					    		finish();
					    	} else {
								// The message appends the entered and available amounts as raw
								// long values separated by a slash.
								Toast.makeText(getBaseContext(),
										getResources().getString(R.string.valid_amount_3)+sell_amount+"/"+edit_amount, Toast.LENGTH_LONG).show();
							}
							
						}
						
				}
		       	});

		       	adb
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

                AlertDialog alert = adb.create();
                // Restyles both buttons once the dialog is shown, as getButton returns them only
                // after the dialog has been created and shown; setBackground needs API 16, so
                // older versions use setBackgroundDrawable.
                alert.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        AlertDialog a = (AlertDialog) dialog;
                        Button ibDialogCancelButton = a.getButton(DialogInterface.BUTTON_NEGATIVE);
                        Button ibDialogAcceptButton = a.getButton(DialogInterface.BUTTON_POSITIVE);
                        Drawable ibDialogAcceptButtonDrawable = getResources().getDrawable(R.drawable.orange_button_invert);
                        Drawable ibDialogCancelButtonDrawable = getResources().getDrawable(R.drawable.base_light_gray_color);
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                            ibDialogCancelButton.setBackground(ibDialogCancelButtonDrawable);
                            ibDialogAcceptButton.setBackground(ibDialogAcceptButtonDrawable);
                        } else {
                            ibDialogCancelButton.setBackgroundDrawable(ibDialogCancelButtonDrawable);
                            ibDialogAcceptButton.setBackgroundDrawable(ibDialogAcceptButtonDrawable);
                        }
                        ibDialogCancelButton.invalidate();
                        ibDialogAcceptButton.invalidate();
                    }
                });

		return alert;
	}

	/**
	 * Runs before every show of the four dialog ids and applies limits that depend on the stock:
	 * the stock field is read-only, the amount is capped at the stock, the total at price times
	 * stock and the discount percent at 100. A missing view throws, and the exception is logged.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ((id==DIALOG_SELL_GOOD_SINGLE) || (id==DIALOG_BACK_GOOD_SINGLE)
		|| (id==DIALOG_SELL_GOOD_MULTIPLE) || (id == DIALOG_BACK_GOOD_MULTIPLE)
				){

			try {
				// Dialog views are looked up again on every show, as these limits depend on the
				// current stock.
				NumberEditText etAmountAll = (NumberEditText) dialog.getWindow().findViewById(R.id.etAmountAll);
				etAmountAll.setEnabled(false);

				etAmountAll.setTextColor(Color.BLACK);
                double amount = new Amount(edit_amount).getAmount();
                double pricea = new Money(edit_price, null).getAmount();

                String amount_ = String.valueOf(amount);
				etAmountAll.setText(amount_);

                final NumberEditText etAmount = (NumberEditText) dialog.getWindow().findViewById(R.id.etSearchPrice);
                // A stock below 1, such as 0.5, replaces the preset amount with the whole stock.
                if (amount<1) {
                    etAmount.setText(String.valueOf(amount));
                }
                InputFilter inputfilterAmount = new InputFilterMinMax("0", amount_,15,3);
                etAmount.setFilters(new InputFilter[]{inputfilterAmount});

                String sum_as_string = String.valueOf(new Money(pricea*amount, null).getAmount());
                NumberEditText etSellGoodsSum = (NumberEditText) dialog.getWindow().findViewById(R.id.etSellGoodsSum);

                InputFilter inputfilterThree = new InputFilterMinMax("0", sum_as_string,15,2);
                etSellGoodsSum.setFilters(new InputFilter[]{inputfilterThree});

                NumberEditText etDiscount = (NumberEditText) dialog.getWindow().findViewById(R.id.etDiscountPercent);

                InputFilter inputfilterPercent = new InputFilterMinMax("0", "100.00",3,2);
                etDiscount.setFilters(new InputFilter[]{inputfilterPercent});

                ImageButton ibUp = (ImageButton) dialog.findViewById(R.id.ibUp);
                // Step up: the Amount long value plus 1000 is compared with the stock. Within it,
                // incSplit adds one to the integer part, so 2.5 becomes 3.5; beyond it the field
                // jumps to the whole stock. Empty text becomes 1.
                ibUp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			if (String.valueOf(etAmount.getText()).length()>0) {
			    if (etSellGoodsSum.isFocused()){
                    etSellGoodsSum.clearFocus();
                    hideKeyboard(etSellGoodsSum);
                }
                if (etSellGoodsDiscount.isFocused()){
                    etSellGoodsDiscount.clearFocus();
                    hideKeyboard(etSellGoodsDiscount);
                }

				long temp_amount = new Amount(String.valueOf(etAmount.getText())).getLong();

				if ((temp_amount < edit_amount) && (temp_amount >= 0)) {
                    String input_ = String.valueOf(new Amount(temp_amount).getAmount());
                    Long newamount = 1000 + temp_amount;

                    if (newamount <= edit_amount) {

						String s = incSplit(input_);
						etAmount.setText(s);

					} else {
						etAmount.setText(String.valueOf(amount));

					}
				} else if (temp_amount >= edit_amount) {
					etAmount.setText(String.valueOf(amount));
				} else {
					etAmount.setText(String.valueOf(new Amount(1L).getAmount()));
				}
				} else {
				etAmount.setText(String.valueOf(1));
				}
			    }
		    });
		     // Step down: while the long value minus 1000 stays positive, decSplit removes one
		     // from the integer part, so 3.5 becomes 2.5; otherwise the current value is kept and
		     // only trimmed by zeroSplit. Values above the stock are reset to the stock.
		     ImageButton ibDown = (ImageButton) dialog.findViewById(R.id.ibDown);
		     ibDown.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (String.valueOf(etAmount.getText()).length()>0) {
                    if (etSellGoodsSum.isFocused()){
                        etSellGoodsSum.clearFocus();
                        hideKeyboard(etSellGoodsSum);
                    }
                    if (etSellGoodsDiscount.isFocused()){
                        etSellGoodsDiscount.clearFocus();
                        hideKeyboard(etSellGoodsDiscount);
                    }

				long temp_amount = new Amount(String.valueOf(etAmount.getText())).getLong();


				if ((temp_amount > 0) && (temp_amount <= edit_amount)) {
                    String input_ = String.valueOf(new Amount(temp_amount).getAmount());
                    long newamount = temp_amount - 1000;

					if (newamount > 0) {
						String s = decSplit(input_);
						etAmount.setText(s);
					} else {
						
						etAmount.setText(zeroSplit(String.valueOf(new Amount(temp_amount).getAmount())));

					}
				} else if (temp_amount > edit_amount) {
					etAmount.setText(String.valueOf(amount));
				} else {
					etAmount.setText(String.valueOf(new Amount(1L).getAmount()));
				} 
				} else {
				etAmount.setText(String.valueOf(1));
				}
					}
		     });
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

		/**
		 * Plus button of the add form: adds one to the integer part and keeps the fraction, so
		 * 4.50 becomes 5.50 and 2.0 becomes 3; an empty field becomes 1.
		 */
		public void onClickAmountInc(View v){
		
				if (etGoodAddAmount.length()>0) {
					String amount_ = etGoodAddAmount.getText().toString();
					// rejects non-numeric input
					Float.valueOf(amount_);
					String amount = incSplit(amount_);
					etGoodAddAmount.setText(amount);
				
				}else {
				
					etGoodAddAmount.setText(String.valueOf(1));
				}
			
			
		}
		
		/**
		 * Minus button: values above 1 lose one from the integer part, so 1.5 becomes 0.5 and 3
		 * becomes 2; values of 1 or less are set to 1, and an empty field is left empty.
		 */
		public void onClickAmountDec(View v){
		
				if (etGoodAddAmount.length()>0) {
					String amount_ = etGoodAddAmount.getText().toString();
					if (Float.valueOf(amount_)>1){
						String amount = decSplit(amount_);

						etGoodAddAmount.setText(amount);
					} else {
						etGoodAddAmount.setText(String.valueOf(1));
					}
				}
			
		}

	/**
	 * The barcode scanner's parser is asked first; a non-null result means the request was a scan,
	 * and its contents, when present, fill the barcode field. Results with request codes 1 to 6
	 * then go through the photo path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		IntentResult result = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		if (result != null) {
			// Null contents means the scan was cancelled, and the field keeps its text.
			if (result.getContents() == null) {
			} else {
				etGoodAddBarcode.setText(result.getContents());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}


		if ( (requestCode == REQUEST_CODE_IMAGE_1) ||
				(requestCode == REQUEST_CODE_IMAGE_2) ||
				(requestCode == REQUEST_CODE_IMAGE_3) ||
				(requestCode == SELECT_PICTURE_1) ||
				(requestCode == SELECT_PICTURE_2) ||
				(requestCode == SELECT_PICTURE_3)
				){
			if (resultCode==RESULT_OK) {

				// Without read permission the result is stored and the permission requested, and a
				// grant replays it into this method. When a rationale should be shown, nothing
				// more is done for this result.
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// Перед тем как показать диалоговое окно с запросом пермиссий, желательно обосновать необходимость
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.READ_EXTERNAL_STORAGE)) {
						// Это диалоговое окно появится, если пользователь отказал в предоставлении доступа
						// но не поставил запрет "больше не спрашивать"

					} else {
						// Запрашиваем пермишены
						permission_request_code = requestCode;
						permission_data = data;
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								MY_PERMISSIONS_READ_EXTERNAL_STORAGE);
					}
				} else {
					// Пермишен уже выдан
					try {
						Bitmap bitmap = null;
						int rotation = 0;
						String data_path = null;
						File l_photo;
						// A gallery pick is decoded through the content resolver, its orientation
						// read and its file path looked up; then the code is shifted down by 3, so
						// 5 becomes slot 2.
						if ( (requestCode==SELECT_PICTURE_1) || (requestCode==SELECT_PICTURE_2) || (requestCode==SELECT_PICTURE_3)){
							Uri target = data.getData();

							try {
								bitmap = MediaStore.Images.Media.getBitmap(
										this.getContentResolver(), target);
								rotation = getOrientation(this, target);
								data_path = getPath(target);


							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							requestCode = requestCode - 3;
							l_photo = getTempFile(this, requestCode);

						} else {
							// The camera wrote into the slot's file passed as EXTRA_OUTPUT, so
							// bitmap and orientation are read back from that file.
							l_photo = getTempFile(this, requestCode);
							bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(l_photo));
							rotation = getOrientation(this, Uri.fromFile(l_photo));
							data_path = l_photo.getPath();
						}
						// A picture that cannot be read leaves the slot as it was.
						if (bitmap == null) return;
						// The photo row is attached to the same good id that named the file.
						long l_good_id = 0;
						if (intent_edit_good_id > 0 ){
							l_good_id = intent_edit_good_id;
						} else if (intent_view_good_id > 0 ){
							l_good_id = intent_view_good_id;
						} else if (intent_view_trans_id > 0 ){
							l_good_id = intent_view_trans_id;
						} else {
							l_good_id = emptyID;
						}

						// For 90 and 270 degree rotations width and height are swapped, so the
						// comparison below refers to the upright picture.
						int height_src;
						int width_src;
						if (rotation==90 || rotation==270){  height_src=bitmap.getWidth(); width_src=bitmap.getHeight(); } else { height_src=bitmap.getHeight(); width_src=bitmap.getWidth();}
						int inSampleSize = 1;

						// The sample size scales the height toward 1024 for landscape or the width
						// toward 1280 for portrait: 4000 x 3000 gives round(3000 / 1024) = 3.
						// Pictures under half the target round to 0, which the decoder treats like
						// 1.
						if (width_src > height_src) {
							inSampleSize = Math.round((float)height_src / (float)1024);
						} else {
							inSampleSize = Math.round((float)width_src / (float)1280);
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = inSampleSize;

						// RGB_565 stores two bytes per pixel instead of four, halving the memory
						// of the decoded picture.
						options.inPreferredConfig  = Config.RGB_565;

						Bitmap bmp = BitmapFactory.decodeFile(data_path, options);

						// The decoded copy is rotated upright; the unrotated bitmap is recycled
						// only when createBitmap returned a new object.
						if (rotation>0) {
							Matrix matrix = new Matrix();
							matrix.postRotate(rotation);
							Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
							if (bmp!=null){
								if (!bmp.equals(rotatedBitmap)){
									bmp.recycle();
								}
							}
							bmp = rotatedBitmap;
						}
						try {
							// The processed picture is written as JPEG at quality 90 into the
							// slot's file, replacing the camera's full-size output when that was
							// the source; AddPhoto then records its path, slot, good id and size
							// as width x height.
							FileOutputStream fOut = new FileOutputStream(getTempFile(this, requestCode));
							bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
							fOut.flush();
							fOut.close();

							String image_size = bmp.getWidth()+" x "+bmp.getHeight();
							db.open();
							db.AddPhoto(getTempFile(this, requestCode).getPath(), requestCode, l_good_id,image_size);
							db.close();
							if (rotation==90 || rotation==270){  height_src=bitmap.getHeight(); width_src=bitmap.getWidth(); } else { height_src=bitmap.getHeight(); width_src=bitmap.getWidth();}
							// setPic decodes a small version of the saved file for the JPEG
							// thumbnail written below.
							bmp = setPic(l_photo);
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							// The PNG thumbnail (type 0) is made by TestSync from the saved file,
							// and the JPEG thumbnail (type 1) from setPic's bitmap at quality 100;
							// a failure is logged and the slot is still refreshed.
							TestSync.MakeThumbFromImageFile(this.getResources(),l_photo, getTempThumbFile(this, requestCode, 0));
							FileOutputStream fOut = new FileOutputStream(getTempThumbFile(this, requestCode, 1));

							bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The button is cleared first so setImageURI reloads the thumbnail even
						// though its URI did not change, and the next slot is made visible for the
						// following photo.
						if (requestCode == REQUEST_CODE_IMAGE_1) {
							delete_counter++;
							ibImage1.setImageBitmap(null);
							ibImage1.setImageURI(Uri.fromFile(photo1));

							ibImage2.setVisibility(View.VISIBLE);
						}

						if (requestCode == REQUEST_CODE_IMAGE_2) {
							delete_counter++;
							ibImage2.setImageBitmap(null);
							ibImage2.setImageURI(Uri.fromFile(photo2));


							ibImage3.setVisibility(View.VISIBLE);
						}

						if (requestCode == REQUEST_CODE_IMAGE_3) {
							delete_counter++;
							ibImage3.setImageBitmap(null);
							ibImage3.setImageURI(Uri.fromFile(photo3));
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// The camera may also return a small preview bitmap in the "data" extra. When one
				// is present, the image button of the slot shot is set to it.
				if (data != null) {
					Log.d(TAG, "Photo uri: " + data.getData());
					Bundle bndl = data.getExtras();
					if (bndl != null) {
						Object obj = data.getExtras().get("data");
						if (obj instanceof Bitmap) {
							Bitmap bitmap = (Bitmap) obj;
							Log.d(TAG, "bitmap " + bitmap.getWidth() + " x "
									+ bitmap.getHeight());

							if (requestCode == REQUEST_CODE_IMAGE_1) {
								delete_counter++;
								ibImage1.setImageBitmap(bitmap);
							}
							if (requestCode == REQUEST_CODE_IMAGE_2) {
								delete_counter++;
								ibImage2.setImageBitmap(bitmap);
							}
							if (requestCode == REQUEST_CODE_IMAGE_3) {
								delete_counter++;
								ibImage3.setImageBitmap(bitmap);
							}
						}
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				// A cancelled camera or gallery leaves the slot as it was.
				Log.d(TAG, "Canceled");

			}
		}


	}

    /**
     * Returns a picture's rotation in degrees. Content URIs are looked up in the MediaStore
     * orientation column, used only when exactly one row comes back; file URIs are read through
     * EXIF. Unknown tags and failures give -1, which the caller treats as no rotation because it
     * rotates only for values above 0.
     */
    private static int getOrientation(Context context, Uri photoUri) {

		if ("content".equals(photoUri.getScheme())) {
			// проверяем content схему
			Cursor cur = context.getContentResolver().query(
					photoUri,
					new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
					null,
					null,
					null);

			if (cur != null && cur.getCount() == 1) {
				cur.moveToFirst();
				int result = cur.getInt(0);
				cur.close();
				return result;
			}
		} else {
			try {
				ExifInterface exif = new ExifInterface(photoUri.getPath());

				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;

					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;

				case ExifInterface.ORIENTATION_NORMAL:
						return 0;

				}

				return -1;
			} catch (IOException e) {
				return -1;
			}
		}
		return -1;
    }

    /**
     * Deletes the slot's picture and both thumbnail variants, such as 42_2.jpg, 42_2_thumb.png and
     * 42_2_thumb.jpg for good 42 in slot 2, and removes the photo row only if some file was
     * removed. Only the edit id or the placeholder id is used, as the context menu exists only
     * outside the view modes.
     */
    private boolean deletePhotoFile(Context context, int id_number_code){
		long l_good_id = 0;
		Boolean isJPGDeleted = false;
		Boolean isThumbDeleted = false;
		if (intent_edit_good_id > 0 ){
			l_good_id = intent_edit_good_id;
		} else {
			l_good_id = emptyID;
		}
		try {

			File images_folder_path;
			File thumbs_folder_path;
			// The folder choice follows isImageStorageExternal, as in getTempThumbFile.
			if (MyApplication.getInstance().isImageStorageExternal) {
				images_folder_path = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/images");
				thumbs_folder_path = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/thumbs");
			} else {
				images_folder_path = new File(getApplicationContext().getFilesDir(), "/images/");
				thumbs_folder_path = new File(getApplicationContext().getFilesDir(), "/thumbs/");
			}

			File jpg_file = new File(images_folder_path, l_good_id + "_" + id_number_code + ".jpg");

			if (jpg_file.exists()) {
				isJPGDeleted = jpg_file.delete();
			}

			File thumb_file = new File(thumbs_folder_path, l_good_id + "_" + id_number_code + "_thumb.png");

			if (thumb_file.exists()) {
				isThumbDeleted = thumb_file.delete();
			}

			thumb_file = new File(thumbs_folder_path, l_good_id + "_" + id_number_code + "_thumb.jpg");

			if (thumb_file.exists()) {
				isThumbDeleted = thumb_file.delete();
			}

			if (isJPGDeleted || isThumbDeleted) {
				db.open();
				db.DeletePhoto(id_number_code, l_good_id);
				db.close();
			}

		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		// The caller swaps in the empty picture only when this returns true.
		return isJPGDeleted || isThumbDeleted;
	}

	/**
	 * Returns the picture file for a slot, named good id, underscore, code and .jpg, and creates
	 * the folder if needed. The id is chosen in the order edit, view, transaction, placeholder.
	 */
	private File getTempFile(Context context, int id_number_code) {
		long l_good_id = 0;
		if (intent_edit_good_id > 0 ){
			l_good_id = intent_edit_good_id;
		} else if (intent_view_good_id > 0 ){
			l_good_id = intent_view_good_id;
		} else if (intent_view_trans_id > 0 ){
			l_good_id = intent_view_trans_id;
		} else {
			l_good_id = emptyID;
		}

		try {
			File tempFile=null;

			// External storage is used when initImageStoragePrefInfo reports a positive value and
			// storage is writable. If it is not writable tempFile stays null, the exists call
			// throws, and the method returns null.
			if (MyApplication.getInstance().initImageStoragePrefInfo()>0) {
				if (MyApplication.getInstance().isExternalStorageWritable()) {
					tempFile = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/images");
				}
			} else {
				tempFile = new File(getApplicationContext().getFilesDir(), "/images/");
			}
			if (!tempFile.exists()) {
				if (tempFile.mkdirs()) {
					Log.e("Log", "Path has been created!");
				}
			}

			// Gallery codes 4 to 6 yield their own names, such as 7_4.jpg; onActivityResult writes
			// to the shifted code, so stored pictures end up under codes 1 to 3.
			tempFile = new File(tempFile, l_good_id + "_"+id_number_code+".jpg");

			return tempFile;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Thumbnail file for a slot: type 0 selects the .png name and any other type the .jpg name, as
	 * in 7_1_thumb.png. The folder follows isImageStorageExternal and is created when missing; any
	 * exception gives null.
	 */
	private File getTempThumbFile(Context context, int id_number_code, int type) {
		String mime_type;

		if (type==0){
			mime_type = "png";
		} else {
			mime_type = "jpg";
		}
		long l_good_id = 0;
		if (intent_edit_good_id > 0 ){
			l_good_id = intent_edit_good_id;
		} else if (intent_view_good_id > 0 ){
			l_good_id = intent_view_good_id;
		} else if (intent_view_trans_id > 0 ){
			l_good_id = intent_view_trans_id;
		} else {
			l_good_id = emptyID;
		}
		try {
		File tempThumbFile=null;
		if (MyApplication.getInstance().isImageStorageExternal) {
			tempThumbFile = new File(Environment.getExternalStorageDirectory(), "/android/data/" + getPackageName() + "/files/thumbs");
		} else {
			tempThumbFile = new File(getApplicationContext().getFilesDir(), "/thumbs/");
		}
		if (!tempThumbFile.exists()){
			if (tempThumbFile.mkdirs())
			{
				Log.e("Log", "Path has been created!");
			}
		}

		tempThumbFile = new File(tempThumbFile, l_good_id + "_"+id_number_code+"_thumb."+mime_type);

		return tempThumbFile;
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/* Checks if external storage is available for read and write */
	public static boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public double getStorageFreeSpace(){
		// SD freespace checker
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Available bytes are blocks times block size, computed in double so large volumes do not
		// overflow int arithmetic; 5,368,709,120 bytes divided by 1,073,741,824 give 5.0.
		double sdAvailSize = (double)stat.getAvailableBlocks()
				* (double)stat.getBlockSize();
//One binary gigabyte equals 1,073,741,824 bytes.
//One decimal gigabyte equals 1,000,000,000 bytes.
		double gigaAvailable = sdAvailSize / 1073741824;
		gigaAvailable = roundResult(gigaAvailable, 2);
		return gigaAvailable;
	}

	public double getInternalFreeSpace(){
		// Internal storage freespace checker
		StatFs stat = new StatFs(getApplicationContext().getFilesDir().getPath());
		// Same computation for the app's internal files directory.
		double sdAvailSize = (double)stat.getAvailableBlocks()
				* (double)stat.getBlockSize();
//One binary gigabyte equals 1,073,741,824 bytes.
//One decimal gigabyte equals 1,000,000,000 bytes.
		double gigaAvailable = sdAvailSize / 1073741824;
		gigaAvailable = roundResult(gigaAvailable, 2);
		return gigaAvailable;
	}

	/**
	 * Rounds to the given number of decimals through an int: 1.23456 with 2 places gives
	 * round(123.456) = 123, then 1.23. The int cast limits res times 10^places to the int range.
	 */
	public double roundResult(double res, int places){
		int result = (int) Math.round(res*Math.pow(10, places));
		return (double) result / Math.pow(10, places);
	}

	/**
	 * Decodes only the image bounds first, then picks a sample size from the smaller of the two
	 * ratios to a 32 pixel target, so 1280 x 960 gives min(40, 30) = 30, and decodes the file at
	 * that size.
	 */
	private Bitmap setPic(File photo_file) {
		String mCurrentPhotoPath = photo_file.getPath();
		int targetW = 32;
		int targetH = 32;
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

		// Decode the image file into a scaled down Bitmap
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		return bitmap;
	}

	/**
	 * Runs all four checks and returns the first failure in the order name, description, amount,
	 * price, or 1 when all pass; failures are string resource ids for the toast.
	 */
	public int validData(String name, String descr, long amount, long price) {
		int error_code_name = validName(name);
		int error_code_descr = validDescr(descr);
		int error_code_amount = validAmount(amount);
		int error_code_price = validPrice(price);

		final int IS_VALID = 1;

		if (error_code_name != IS_VALID) {
			return error_code_name;
		} else if (error_code_descr != IS_VALID) {
			return error_code_descr;
		} else if (error_code_amount != IS_VALID) {
			return error_code_amount;
		} else if (error_code_price != IS_VALID) {
			return error_code_price;
		} else {
			return IS_VALID;
		}
	}

	/**
	 * An empty or whitespace-only name gives valid_name_1, and a name over 100 characters after
	 * trimming gives valid_name_2.
	 */
	private int validName(String value){

		if(value.length()>0){
			String st = value.trim();
			if(st.length()<1){
				return R.string.valid_name_1;
			} else if(st.length()>100){
				return R.string.valid_name_2;
			}
		}else{
			return R.string.valid_name_1;
		}
		return 1;
	}

	/**
	 * The amount is an Amount long value; anything below 1, including an empty field read as 0,
	 * fails.
	 */
	private int validAmount(long amount){
		if(amount<1){
			return R.string.valid_amount_2;
		}
		return 1;
	}

	/**
	 * An empty description is accepted; only more than 500 characters after trimming fail.
	 */
	private int validDescr(String value){

		if (value.length()>0) {
			String st = value.trim();
			if(st.length()>500){
				return R.string.valid_descr_1;
			}
		}
		return 1;
	}

	/**
	 * Zero and negative prices get different messages; any positive Money long value passes.
	 */
	private int validPrice(long price){

		if (price==0){
			return R.string.valid_price_1;
		} else if (price<0){
			return R.string.valid_price_2;
		}
		return 1;
	}
	
	/**
	 * getPreferences is private to this activity, so the value is kept only for this screen,
	 * stored as a string under LAST_GROUP_ADD.
	 */
	void saveLastGroupID(long id){
		  sPref = getPreferences(MODE_PRIVATE);
		  Editor ed = sPref.edit();
		  ed.putString(LAST_GROUP_ADD, String.valueOf(id));
		  ed.apply();
		  
	  }
	  
	  /**
	   * Returns 0 when nothing was saved; Integer.valueOf throws for a stored id beyond the int
	   * range.
	   */
	  long loadLastGroupID() {
		  sPref = getPreferences(MODE_PRIVATE);
		  String savedText = sPref.getString(LAST_GROUP_ADD, "");
		  if (savedText.equals("")){
			  return 0;
		  } else {
			  return Integer.valueOf(savedText);
		  }
	  }

	/**
	 * Reports whether the app is installed on external storage, from the FLAG_EXTERNAL_STORAGE bit
	 * of its ApplicationInfo; a package lookup failure gives false.
	 */
	public static boolean isExternal(Context context){
		boolean storage = false;
		PackageManager pm = context.getPackageManager();
		String pkgName = context.getPackageName();
		try{
			ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
			if((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE){
				storage = true;
			}
			Log.d("TAG", "Utils, isExternal=" + storage);
		}catch (android.content.pm.PackageManager.NameNotFoundException e){
			storage = false;
			Log.d("TAG", "Unreal condition: package does not exist for this application.", e);
		}

		return storage;
	}

	/**
	 * Uses its own AppSQLData, so any Context can call it without this activity's db field.
	 */
	public static boolean isAllowedToReplaceImages(Context context){
		AppSQLData db = new AppSQLData(context);
		db.open();
		boolean isAllowedToReplaceImages = db.isAllowedToReplaceImages();
		db.close();
		return isAllowedToReplaceImages;
	}

	  /**
	   * Adds one to the integer part of a decimal string and keeps the fraction unless it is all
	   * zeros: 3.25 gives 4.25, 3.0 gives 4 and 7 gives 8. Only a dot counts as separator, so
	   * other text throws NumberFormatException.
	   */
	  public String incSplit(String str){
		  String parts[] = str.split("\\.");
		  String amount = "";
		  if (parts.length==2){
			  Integer p1 = Integer.valueOf(parts[0]);
			  p1++;
			  parts[0]=String.valueOf(p1);

			  if (Integer.valueOf(parts[1])==0){
				  amount = parts[0]
				          ;
			  } else {
				  amount = parts[0]+"."+parts[1];
			  }

		  } else {
			  Integer p = Integer.valueOf(str);
			  p++;
			  amount = String.valueOf(p);
		  }
		return amount;
	  }

	/**
	 * Mirror of incSplit that subtracts one: 3.25 gives 2.25, 3.0 gives 2 and 7 gives 6. Callers
	 * use it only on values above 1, or when one step less stays positive.
	 */
	public String decSplit(String str){
		String parts[] = str.split("\\.");
		String amount = "";
		if (parts.length==2){
			Integer p1 = Integer.valueOf(parts[0]);
			p1--;
			parts[0]=String.valueOf(p1);

			if (Integer.valueOf(parts[1])==0){
				amount = parts[0]
						;
			} else {
				amount = parts[0]+"."+parts[1];
			}

		} else {
			Integer p = Integer.valueOf(str);
			p--;
			amount = String.valueOf(p);
		}
		return amount;
	}

	/**
	 * Drops trailing zeros from the fraction: 2.0 gives 2, and for 2.500 the loop cuts the
	 * fraction to 500, 50 and then 5, stopping once the last kept digit is not 0, which gives 2.5.
	 * Strings without a dot come back unchanged.
	 */
	public static String zeroSplit(String str){
		String parts[] = str.split("\\.");
		String amount = "";
		if (parts.length==2){
			if (Integer.valueOf(parts[1])==0){
				amount = parts[0]
						;
			} else {
				int n = parts[1].length();
				while(true){
					parts[1] = parts[1].substring(0, n);
					n = n - 1;
					if (parts[1].charAt(n)!='0'){
						break;
					}
				}
				amount = parts[0]+"."+parts[1];
			}
		} else {
			amount = str;
		}
		return amount;
	}
	
	  
	/**
	 * Reads the vendor alias from the "alias" preferences file, empty when none is stored; it
	 * reassigns the shared sPref, which each preference method also sets before use.
	 */
	private String getAliasFromSPref(){

		sPref = getSharedPreferences("alias", MODE_PRIVATE);
	    return sPref.getString("Alias", "");
	}

	/**
	 * Resolves a content URI to a file path from the MediaStore DATA column of its first row;
	 * managedQuery ties the cursor to the activity's lifecycle.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

    /**
     * Each photo slot opens its existing picture in an external viewer, or, when the slot is empty
     * and replacing is allowed, starts the camera to fill it; the barcode button starts a scan.
     * The three slot cases differ only in request code and files.
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()){
    	case R.id.ibGoodAddImage1:
            File reqcode1_photo = getTempFile(this, REQUEST_CODE_IMAGE_1);
            if (photo1 != null && photo1.exists()) {
                    File photo_view = getTempFile(this, REQUEST_CODE_IMAGE_1);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri tempuri = null;
                        // When initImageStoragePrefInfo is below 1, the file is shared through a
                        // FileProvider whose authority is the package name, with read access for
                        // the viewer; otherwise a file URI is used.
                        if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
                            tempuri = FileProvider.getUriForFile(this,
                                    getApplicationContext().getPackageName(),
                                    photo_view);
                        } else {
                            tempuri = Uri.fromFile(photo_view);
                        }
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(tempuri, "image/*");
                    startActivity(intent);
            } else {
					if (isAllowedToReplaceImages){
						if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
							// The camera starts only while more than FREE_SPACE_LIMIT is free;
							// otherwise a toast is shown.
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {

								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode1_photo);

								// Every activity that can take pictures is granted read and write
								// access to the target URI, since the camera app writes into it;
								// with no such activity the click does nothing.
								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								if (resInfoList.size() < 1){
									return;
								}
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_1);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							// For the other storage setting, a plain file URI is passed as
							// EXTRA_OUTPUT without grants.
							if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								reqcode1_photo = getTempFile(this, REQUEST_CODE_IMAGE_1);

								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode1_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_1);

							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
					}
            }
    		break;
    	case R.id.ibGoodAddImage2:
            File reqcode2_photo = getTempFile(this, REQUEST_CODE_IMAGE_2);
            // Same flow as the first slot, with request code 2 and the second slot's files.
            if (photo2 != null && photo2.exists()) {
                    File photo_view = getTempFile(this, REQUEST_CODE_IMAGE_2);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri tempuri = null;
                    if (MyApplication.getInstance().initImageStoragePrefInfo()<1){
                        tempuri = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName(),
                                photo_view);
                    } else {
                        tempuri = Uri.fromFile(photo_view);
                    }
                    intent.setDataAndType(tempuri, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
            } else {
					if (isAllowedToReplaceImages){
						if (MyApplication.getInstance().initImageStoragePrefInfo()<1){
							if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode2_photo);

								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								if (resInfoList.size() < 1){
									return;
								}
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_2);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								reqcode2_photo = getTempFile(this, REQUEST_CODE_IMAGE_2);

								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode2_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_2);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
					}
            }
    		break;
    	case R.id.ibGoodAddImage3:
            File reqcode3_photo = getTempFile(this, REQUEST_CODE_IMAGE_3);
            // Same flow again for the third slot and request code 3.
            if (photo3 != null && photo3.exists()) {
                    File photo_view = getTempFile(this, REQUEST_CODE_IMAGE_3);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri tempuri = null;
                    if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
                        tempuri = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName(),
                                photo_view);
                    } else {
                        tempuri = Uri.fromFile(photo_view);
                    }
                    intent.setDataAndType(tempuri, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
            } else {
					if (isAllowedToReplaceImages){
						if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode3_photo);

								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								if (resInfoList.size() < 1) {
									return;
								}
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_3);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								reqcode3_photo = getTempFile(this, REQUEST_CODE_IMAGE_3);

								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode3_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_3);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
					}
            }
            break;
		// Starts the scanner with the beep off, the barcode image kept and rotation allowed; the
		// result arrives in onActivityResult through IntentIntegrator.parseActivityResult.
		case R.id.ibGoodAddBarCode:
			IntentIntegrator integrator = new IntentIntegrator(this);
			integrator.setPrompt(getResources().getString(R.string.barcode_scan));
			integrator.setBeepEnabled(false);
			integrator.setBarcodeImageEnabled(true);
			integrator.setOrientationLocked(false);
			integrator.initiateScan();
			break;
    	}
	}

	/**
	 * Offers take photo, pick from gallery and delete as menu groups 0, 1 and 2, each with the
	 * slot's view id as item id, and onContextItemSelected switches on both; with replacing not
	 * allowed the menu stays empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (isAllowedToReplaceImages){
			menu.add(0, v.getId(), 0, R.string.photo_make_new);
			menu.add(1, v.getId(), 0, R.string.image_from_gallery);
			menu.add(2, v.getId(), 0, R.string.photo_delete);
		}
	}

	/**
	 * Handles the slot menu by slot view id and then by group: group 0 starts the camera as in
	 * onClick, group 1 opens the gallery with the slot's gallery request code, and group 2 deletes
	 * the slot's files. Unknown groups return false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
				switch (item.getItemId()) {
		  case R.id.ibGoodAddImage1:
			  if (item.getGroupId()==0) {
				  if (isAllowedToReplaceImages){
						// Unlike onClick, this path does not stop when no camera activity is
						// found.
						if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode1_photo = getTempFile(this, REQUEST_CODE_IMAGE_1);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode1_photo);

								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_1);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode1_photo = getTempFile(this, REQUEST_CODE_IMAGE_1);
								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode1_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_1);

							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
				  }
				}
			  else if (item.getGroupId()==1){

				  // With FileProvider storage, each picker activity is granted access to the
				  // slot's gallery-code file; the picked picture itself comes back in
				  // data.getData(), which onActivityResult reads.
				  if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
					  if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
						  Intent intent = new Intent();
						  intent.setType("image/*");
						  intent.setAction(Intent.ACTION_PICK);
						  intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						  intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  Uri tempuri = FileProvider.getUriForFile(this,
								  getApplicationContext().getPackageName(),
								  getTempFile(this, SELECT_PICTURE_1));
						  List<ResolveInfo> resInfoList =
								  getPackageManager().queryIntentActivities(intent,
										  PackageManager.MATCH_DEFAULT_ONLY);

						  for (int i = 0; i < resInfoList.size(); i++) {
							  ResolveInfo resolveInfo = resInfoList.get(i);
							  String packageName = resolveInfo.activityInfo.packageName;
							  grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  }
						  startActivityForResult(intent, SELECT_PICTURE_1);
					  } else {
						  Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
					  }
				  } else {
					  if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
						  Intent intent = new Intent();
						  intent.setType("image/*");
						  intent.setAction(Intent.ACTION_PICK);
						  startActivityForResult(intent, SELECT_PICTURE_1);
					  } else {
						  Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
					  }
				  } 
			  } 
			  else if (item.getGroupId()==2) {
				  // The empty_photo image replaces the thumbnail only after deletePhotoFile
				  // reports a deleted file.
				  if (deletePhotoFile(this, REQUEST_CODE_IMAGE_1)) {
					  ibImage1.setImageResource(R.drawable.empty_photo);
				  }
			  }
			  else {
				  return false;
			  }
		    return true;
		  // Same menu handling for the second slot, with request codes 2 and 5.
		  case R.id.ibGoodAddImage2:
			  if (item.getGroupId()==0) {
				  if (isAllowedToReplaceImages){
						if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode2_photo = getTempFile(this, REQUEST_CODE_IMAGE_2);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode2_photo);

								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}

								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_2);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode2_photo = getTempFile(this, REQUEST_CODE_IMAGE_2);
								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode2_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_2);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
				  }

				}
			  else if (item.getGroupId()==1){

                    if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
                        if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri tempuri = FileProvider.getUriForFile(this,
                                    getApplicationContext().getPackageName(),
                                    getTempFile(this, SELECT_PICTURE_2));
                            List<ResolveInfo> resInfoList =
                                    getPackageManager().queryIntentActivities(intent,
                                            PackageManager.MATCH_DEFAULT_ONLY);

                            for (int i = 0; i < resInfoList.size(); i++) {
                                ResolveInfo resolveInfo = resInfoList.get(i);
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivityForResult(intent, SELECT_PICTURE_2);
                        } else {
                            Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_PICK);
                            startActivityForResult(intent, SELECT_PICTURE_2);
                        } else {
                            Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
                        }
                    }
				} 
			  else if (item.getGroupId()==2) {
				  if (deletePhotoFile(this, REQUEST_CODE_IMAGE_2)) {
					  ibImage2.setImageResource(R.drawable.empty_photo);
				  }
			  }
			  else {
				  return false;
			  }
	        return true;
		  // Same menu handling for the third slot, with request codes 3 and 6.
		  case R.id.ibGoodAddImage3:
			  if (item.getGroupId()==0) {
				  if (isAllowedToReplaceImages){
					  if (MyApplication.getInstance().initImageStoragePrefInfo()<1){
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode3_photo = getTempFile(this, REQUEST_CODE_IMAGE_3);
								Uri tempuri = FileProvider.getUriForFile(this,
										getApplicationContext().getPackageName(),
										reqcode3_photo);

								List<ResolveInfo> resInfoList =
										getPackageManager().queryIntentActivities(intent,
												PackageManager.MATCH_DEFAULT_ONLY);
								for (int i = 0; i < resInfoList.size(); i++) {
									ResolveInfo resolveInfo = resInfoList.get(i);
									String packageName = resolveInfo.activityInfo.packageName;
									grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
								intent.putExtra(MediaStore.EXTRA_OUTPUT, tempuri);
								intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_3);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						} else {
							if (getStorageFreeSpace()>FREE_SPACE_LIMIT) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								File reqcode3_photo = getTempFile(this, REQUEST_CODE_IMAGE_3);
								Uri photoURI = null;
								photoURI = Uri.fromFile(reqcode3_photo);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
								startActivityForResult(intent, REQUEST_CODE_IMAGE_3);
							} else {
								Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
							}
						}
				  }

				}
			  else if (item.getGroupId()==1){
				  if (MyApplication.getInstance().initImageStoragePrefInfo()<1) {
					  if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
						  Intent intent = new Intent();
						  intent.setType("image/*");
						  intent.setAction(Intent.ACTION_PICK);
						  intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						  intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  Uri tempuri = FileProvider.getUriForFile(this,
								  getApplicationContext().getPackageName(),
								  getTempFile(this, SELECT_PICTURE_3));
						  List<ResolveInfo> resInfoList =
								  getPackageManager().queryIntentActivities(intent,
										  PackageManager.MATCH_DEFAULT_ONLY);

						  for (int i = 0; i < resInfoList.size(); i++) {
							  ResolveInfo resolveInfo = resInfoList.get(i);
							  String packageName = resolveInfo.activityInfo.packageName;
							  grantUriPermission(packageName, tempuri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  }
						  startActivityForResult(intent, SELECT_PICTURE_3);
					  } else {
						  Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
					  }
				  } else {
					  if (getStorageFreeSpace() > FREE_SPACE_LIMIT) {
						  Intent intent = new Intent();
						  intent.setType("image/*");
						  intent.setAction(Intent.ACTION_PICK);
						  startActivityForResult(intent, SELECT_PICTURE_3);
					  } else {
						  Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
					  }
				  }
			  }
			  else if (item.getGroupId()==2) {
				  if (deletePhotoFile(this, REQUEST_CODE_IMAGE_3)) {
					  ibImage3.setImageResource(R.drawable.empty_photo);
				  }
			  }
			  else {
				  return false;
			  }

			  return true;
		  // Menus from other views go to the default handling.
		  default:
		    return super.onContextItemSelected(item);
			}
		}

    /**
     * A granted read permission replays the photo result stored before the request, while a denial
     * drops it; the write code leads to no action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onActivityResult(permission_request_code, RESULT_OK, permission_data);
                }
                break;
            }
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                }
            }
        }
    }
}
