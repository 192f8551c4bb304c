/*
 * Backs an expandable bill list in which each group is a GroupsExt and its children are read from
 * two parallel lists, Goods and Trans, by the same child index. Group rows show a locale currency
 * total, the group name and a position count over a striped or tinted background. Child rows show
 * sequence and name, description, vendor alias with id and date, a thumbnail looked up through
 * AppSQLData, an optional discount, quantity with its measure label and unit price with line
 * total. The update methods subtract removed quantities and sums from the group list the adapter
 * holds by reference, and report whether anything non-zero is left.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class GoodsBillAdapter extends BaseExpandableListAdapter {

	/**
	 * Measure-unit labels from R.array.amount_type, indexed by Goods.getAmountType() when a child
	 * row is bound.
	 */
	private String[] amountTypes;
	private Context context;
	/**
	 * Reloaded from preferences on every child bind, so a changed alias shows on the next redraw.
	 */
	private String vendor_alias = "";
	/**
	 * Assigned, not copied, so the deletes and subtractions below change the caller's list as
	 * well.
	 */
	private ArrayList<GroupsExt> groupsList;
	SharedPreferences sPref;

	public GoodsBillAdapter(Context ctx, ArrayList<GroupsExt> groupsList) {
		this.context = ctx;
		this.groupsList = groupsList;
		amountTypes = ctx.getResources().getStringArray(R.array.amount_type);

	// Define symbol and code for default locale
		currency = Currency.getInstance(ctx.getResources().getConfiguration().locale);
		cur_symb=currency.getSymbol();
		
		
	}
	
	/**
	 * Removes the Goods entry and the Trans entry at the same index, so the two lists stay in
	 * step.
	 */
	public void deleteChild(int fromWhat, int index){ // родитель, индекс чайлда
		groupsList.get(fromWhat).getGoodsList().remove(index);
		// Goods is removed before Trans, so an index missing only from the Trans list throws after
		// the Goods entry is already gone.
		groupsList.get(fromWhat).getTransList().remove(index);
	}

	/**
	 * Subtracts incomeAmount from the child's stored amount and returns true only if price/100
	 * times the remaining amount is non-zero; e.g. amount 3, incomeAmount 3 leaves 0 and returns
	 * false, and a zero price also returns false.
	 */
	public boolean updateChildSumAndAmount(int fromWhat, int indexFrom, long incomeAmount){
		
		double price_taken;
		long amount_taken;
		
	//получ текущ цену
		price_taken=groupsList.get(fromWhat).getGoodsList().get(indexFrom).getPrice();
		
	//получ текущ количество
		amount_taken=groupsList.get(fromWhat).getGoodsList().get(indexFrom).getAmount();
		// Nothing clamps the result, so an incomeAmount above the stored amount leaves a negative
		// amount.
		amount_taken=amount_taken-incomeAmount;
		
		groupsList.get(fromWhat).getGoodsList().get(indexFrom).setAmount(amount_taken);
		
		//процедура пересчета общей цены
		return ( (price_taken/100)*(amount_taken) ) != 0;
	
	}
		
		
	/**
	 * Subtracts incomeAmount from the group total and reports whether any remains; e.g. total 1500
	 * minus 500 stores 1000 and returns true, minus 1500 stores 0 and returns false.
	 */
	public boolean updateGroupSum(int fromWhat, long incomeAmount) {		//изменение цены группы
		long price_taken;
		price_taken = groupsList.get(fromWhat).getPrice();//из группы родители поишли группу фромВхат и запросили цену
		price_taken = price_taken - incomeAmount;				//вычет прайса от данной поизции
		
		groupsList.get(fromWhat).setPrice(price_taken);
		
		
		return price_taken != 0;							//проверка цены // true  если не пустая
	}
	
	
	/**
	 * Like updateGroupSum, but also lowers the group's position count by incomeAmount; only the
	 * price decides the return value.
	 */
	public boolean updateGroupSumAndPos(int fromWhat, long incomePrice,	int incomeAmount) {
		long price_taken;
		price_taken = groupsList.get(fromWhat).getPrice();
		price_taken = price_taken - incomePrice;
		
		
		groupsList.get(fromWhat).setPrice(price_taken);
		groupsList.get(fromWhat).setAmount(groupsList.get(fromWhat).getAmount()-incomeAmount);
		
		
		return price_taken != 0;
	}
	

	private Currency currency;
	private String cur_symb;
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupsList.get(groupPosition).getGoodsList().get(childPosition);
	}

	/**
	 * Returns the Trans paired with the Goods at the same indexes in getChild.
	 */
	public Object getChildTrans(int groupPosition, int childPosition) {
		return groupsList.get(groupPosition).getTransList().get(childPosition);
	}

	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	// вывод дочернего пункта

	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		// On first use the item_good layout is inflated and its views are cached in a ViewHolder
		// tag; a recycled row reuses that holder and skips the lookups.
		ViewHolder holder;
		// если нет кеша, выполняем поиск
		if (view == null) {
			LayoutInflater viewInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = viewInflater.inflate(R.layout.item_good, null);
			// пишем всё, что соберём в кэш
			holder = new ViewHolder();
			holder.goodName = ((TextView) view
					.findViewById(R.id.tvGoodName));
			holder.goodDesc = ((TextView) view
					.findViewById(R.id.tvGoodDesc));
			holder.goodId = ((TextView) view.findViewById(R.id.tvGoodID));
			holder.goodAmount = ((TextView) view
					.findViewById(R.id.tvGoodAmount));
			holder.goodPrice = ((TextView) view
					.findViewById(R.id.tvGoodPrice));
			holder.tr_discount = ((TextView) view
					.findViewById(R.id.tvBillDiscount));
			holder.ivImage = ((ImageView) view.findViewById(R.id.ivImage));
			view.setTag(holder);
		} else {
			// забираем всё из кэша
			holder = (ViewHolder) view.getTag();
		}
		
		//цвет
		LinearLayout llelement = (LinearLayout) view.findViewById(R.id.ll);

		
		// Even-indexed children are white and odd ones get the fixed ARGB colour, so neighbouring
		// rows alternate.
		if (childPosition%2 == 0)
			{
				llelement.setBackgroundColor(Color.WHITE);
			    //если чётное
			}
		else 
		{
				//если не чётное
				llelement.setBackgroundColor(Color.parseColor("#A2FDFDD2"));
		}
		
		
		
		
		//FOR SELECTED
		try {
			
			// This runs after the striping, so while selection mode in TabGoods is on, a Goods
			// whose id is a key of TabGoods.selectedGoods turns red; any exception is printed and
			// the stripe stays.
			if (TabGoods.bSelect) // Если выбор включен
			{
				Long id_lm;
				id_lm = ((Goods) getChild(groupPosition, childPosition)).getId();
				if (TabGoods.selectedGoods.containsKey(id_lm)) {
					llelement.setBackgroundColor(Color.RED);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// в кэше пути и так далее,
		// сами значения пихаем в holder
		vendor_alias = getAliasFromSPref();
		// An alias shorter than three characters, including the empty default from preferences, is
		// replaced by the vendor_no_alias_char string.
		try{if(vendor_alias.length()<3){vendor_alias= context.getResources().getString(R.string.vendor_no_alias_char);}}catch(Exception e){e.printStackTrace();}
		
		Goods goods =  (Goods) getChild(groupPosition, childPosition);
		// The sequence number is prefixed to the name, e.g. sequence 3 gives "3. " followed by the
		// trimmed name.
		String smb_seq = String.valueOf(goods.getSequence()).trim();
		holder.goodName.setText(smb_seq +". "+((Goods) getChild(groupPosition, childPosition)).getName().trim());
		
		// A null description is only logged here and clears the text a recycled row may hold.
		try{
		holder.goodDesc.setText(goods.getDesc().trim());
		}catch(NullPointerException ne){ne.printStackTrace();holder.goodDesc.setText("");}
		
		
		// With a creation date the id line shows alias, id and date; otherwise alias, id and
		// NativeID.
		if(goods.getCDate()!=null){ //  cdate
		
		holder.goodId.setText(vendor_alias+" "+String.valueOf(goods.getId())+"     "+goods.getCDate());
		}
		else{
		holder.goodId.setText(vendor_alias+" "+String.valueOf(goods.getId())+"   "+goods.getNativeID());	// без cdate выводим nativeid
		}
		
		//-----------------------
		int transDiscount;
		// The discount comes from the Trans at the same child index, so the Trans list must be at
		// least as long as the Goods list.
		Trans trr=(Trans)getChildTrans(groupPosition, childPosition);
		transDiscount = trr.getDiscount();
		
		final long goodsId = ((Goods) getChild(groupPosition, childPosition)).getId();
		
		//-----------------------
		
				AppSQLData dbthumb = new AppSQLData(context);
				// A database connection is opened and closed on every child bind; the returned
				// counter is used as the thumbnail index only when it is between 1 and 3.
				dbthumb.open();
				int img_path_exist_counter = dbthumb.getFirstAvailablePhotoPath(goodsId);
				dbthumb.close();
		
		
				
				//IMAGE//
				if (img_path_exist_counter > 0 && img_path_exist_counter <= 3) {
					holder.ivImage.setVisibility(View.VISIBLE);
		
					
		
					// The counter becomes part of the thumbnail file name built by
					// getTempThumbFilePath.
					holder.ivImage.setImageURI(Uri.parse(getTempThumbFilePath(
							context, goodsId, img_path_exist_counter)));
				}else{holder.ivImage.setVisibility(android.view.View.INVISIBLE);}
		
		
		
		//TRANSID
		String exact_trans_value="";
		// For a positive discount the text is split at the decimal point and a fractional part
		// that parses to zero is dropped, e.g. "5.0" shows as "5 %" and "5.5" stays "5.5 %"; the
		// split expects a '.' in the text.
		if (transDiscount > 0) {//
			String from_trans=context.getResources().getString(R.string.balance_discount);
			holder.tr_discount.setVisibility(View.VISIBLE);
		
			String sdd = String.valueOf(new Discount(transDiscount).getDiscount());

			String[] mynumber = sdd.split("\\.");
			String ttm = mynumber[1];
			
			
			if (Integer.valueOf(ttm) == 0) {
//если после точки стоит ноль, то вывести только целую часть
			sdd = mynumber[0];
			} 
			exact_trans_value=from_trans+" "+sdd + " %";
		
			
			
		}
		else{holder.tr_discount.setVisibility(View.GONE);}
		// The text is set even when the view is hidden, so a recycled row loses a previous
		// discount label.
		holder.tr_discount.setText(exact_trans_value);
		
		//---- описание
		if((goods.getDesc()==null||goods.getDesc().isEmpty())&&holder.ivImage.getVisibility()==android.view.View.GONE){
			holder.goodDesc.setVisibility(android.view.View.GONE); //описание есл нет картинки
		}
		
		
		
		long g_amount = goods.getAmount();
		String prA = TabGoodsAdd.zeroSplit(String.valueOf((new Amount(g_amount)).getAmount()));
		
		// The amount type must be a valid index into amountTypes.
		String measure = amountTypes[goods.getAmountType()];
		
		holder.goodAmount.setText(prA + " "+measure);
		
		//Цена

	
		
		long g_price = goods.getPrice();
		// Price
		double pr = (new Money(g_price, null)).getAmount();
		// Amount
		double aa = (new Amount(g_amount)).getAmount();

		// Unit price and quantity are converted from their stored long values by Money and Amount,
		// and their product is the line total shown in brackets.
		double res_money = (new Money(pr * aa, null)).getAmount();
		
		
		
			// Uses the default locale's currency format with half-up rounding for both the unit
			// price and the line total.
			DecimalFormat formatOnlyPr = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
			formatOnlyPr.setRoundingMode(RoundingMode.HALF_UP);
			String tempS = formatOnlyPr.format(pr); //Pr
			String priceSumInBracketsFormatted = formatOnlyPr.format((new Money(res_money, null)).getAmount()); // Res=pr*am
	
		
		// The line total is added only for amounts 1 to 999 or above 1000; an amount of exactly
		// 1000, zero or a negative amount shows only the unit price.
		if (g_amount > 0 && g_amount < 1000) 
		{
			tempS = tempS + " (" + priceSumInBracketsFormatted + ")"; //print price and result price
		} else if (g_amount > 1000) {
			tempS = tempS + " (" + priceSumInBracketsFormatted + ")"; //print price and result price
		}
		
		
		
		holder.goodPrice.setText(tempS);
		
		return view;

	}

	
	// количество позиций
	@Override
	public int getChildrenCount(int groupPosition) {
		return groupsList.get(groupPosition).getGoodsList().size();
	}

	// получаем позицию
	@Override
	public Object getGroup(int groupPosition) {
		return groupsList.get(groupPosition);
	}

	// количество групп
	@Override
	public int getGroupCount() {
		return groupsList.size();
	}

	// id группы
	@Override
	public long getGroupId(int groupPosition) {
		// Group ids come from the database, which is what hasStableIds promises for groups.
		return ((GroupsExt) getGroup(groupPosition)).getIdFromDB();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
			ViewGroup parent) {
		
		ViewHolderGroup groupHolder;
		GroupsExt group = (GroupsExt) getGroup(groupPosition);
		
		// A colour string longer than six characters is parsed with a leading '#'; a parse failure
		// is printed and leaves 0, and 0 means no tint.
		int color_parsed=0;
		try{
			if (group.getColor()!=null && group.getColor().length()>6){color_parsed=Color.parseColor("#"+group.getColor());}
			}
			catch(Exception e){e.printStackTrace();}
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_group2, null);
			groupHolder = new ViewHolderGroup();
			
			groupHolder.groupName = ((TextView) view 						// Имя группы
					.findViewById(R.id.tvGroupName));								
			groupHolder.groupPrice = ((TextView) view 						// Цена группы
					.findViewById(R.id.tvGroupPrice));
			groupHolder.groupAmount = ((TextView) view 					// Кол-во позиций в группе
					.findViewById(R.id.tvGroupAmount));
			view.setTag(groupHolder);
		} else {
			groupHolder = (ViewHolderGroup) view.getTag();
		}
		
		
  		//цвет <<<<<<<<<<
		LinearLayout llelement = (LinearLayout) view.findViewById(R.id.llGr);
		
		// Even groups use yellow_color and odd ones green_color unless a tint is set; a tint is
		// applied as a SCREEN filter over base_white_gray_color, and the plain colour is used
		// again if that fails.
		if (groupPosition % 2 == 0) // "золотой"
		{
			if (color_parsed != 0) {
				try{
					Drawable new_Drawable;
					new_Drawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);
					
					new_Drawable.setColorFilter(color_parsed, PorterDuff.Mode.SCREEN); //color_parsed
					
					
					llelement.setBackgroundDrawable(new_Drawable);
				}catch(Exception e){e.printStackTrace();llelement.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));}
				
			}
			else{llelement.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));}
	
		} else {
			// если не чётное
			if (color_parsed != 0 ) {
				try{
					Drawable new_Drawable;
					new_Drawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);
					new_Drawable.setColorFilter(color_parsed, PorterDuff.Mode.SCREEN); //color_parsed
					llelement.setBackgroundDrawable(new_Drawable);
				}catch(Exception e){e.printStackTrace();llelement.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));}
			}
			else{llelement.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));}
			
		}
		
  		////////////////////

		
		long price = group.getPrice();

		
		// The stored long total goes through Money before currency formatting, as child prices do.
		double price_raw = (new Money((price), null)).getAmount();
		
		DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
		df.setRoundingMode(RoundingMode.HALF_UP);
		String money_formatted = df.format(price_raw); //format as money from locale
				
		groupHolder.groupPrice.setText(money_formatted);
		
		groupHolder.groupName.setText(group.getName().trim());				//Имя группы
	
		// The label shows the group's stored position count, which updateGroupSumAndPos lowers.
		groupHolder.groupAmount.setText( context.getResources().getString(R.string.bill_positions) + ": "  
				+ String.valueOf(group.getAmount()));	//Количество позиций в группе
		
		
		return view;
	}
	
	//
	private String getTempThumbFilePath(Context applicationContext, long id,
			int count) {
		// Thumbnails live under android/data/<package>/files/thumbs on external storage when
		// MyApplication says so, otherwise under thumbs in the app's files directory; a missing
		// folder is created first.
		String tempPath = null;
		try {
			File sdDir;

			if (MyApplication.getInstance().isImageStorageExternal) {
				sdDir = new File(Environment.getExternalStorageDirectory(),
						"/android/data/" + applicationContext.getPackageName()
								+ "/files/thumbs");
			} else {
				sdDir = new File(applicationContext.getApplicationContext().getFilesDir(),
						"/thumbs/");
			}

			if (!sdDir.exists()) {
				boolean result = sdDir.mkdirs();
				if (result) {
					Log.e("Log", "Path has been created!");
				}
			}

			// The file name is "<id>_<count>_thumb.png", e.g. id 42 and count 2 give
			// 42_2_thumb.png.
			return new File(sdDir, +id + "_" + count + "_thumb.png").getPath();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only reached when building the path threw, so the result is then null.
		return tempPath;
	}
	
	/**
	 * Caches a child row's views in the row's tag so getChildView looks them up once per inflated
	 * view.
	 */
	static class ViewHolder {
		public TextView goodName;
		public TextView goodDesc;
		public TextView goodId;
		public TextView goodAmount;
		public TextView goodPrice;
		public TextView tr_discount;
		public ImageView ivImage;
		
	}

	static class ViewHolderGroup {
		public TextView groupName;
		public TextView groupPrice;
		public TextView groupAmount;
		public TextView groupAmountSum;
	}

	
	//AliasExchange
		private String getAliasFromSPref(){
			// Reads key "Alias" from the private "alias" preferences, giving "" when it was never
			// stored.
			sPref = context.getSharedPreferences("alias", Context.MODE_PRIVATE);
			String savedText = sPref.getString("Alias", "");
			return savedText;
		}
		
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
