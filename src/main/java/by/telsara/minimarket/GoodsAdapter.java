/*
 * Feeds an expandable list in which each group is a GroupsExt and each child is one of that
 * group's goods. getChildView reuses a row view through its tagged ViewHolder. It stripes the row,
 * paints selected goods when TabGoods is in selection mode, and fills in the name, description,
 * vendor alias with id, amount with unit, unit price with line total, a thumbnail and a discount
 * line. It opens the database once per bound child to find a photo slot. getGroupView tints each
 * group row and shows its price, goods count and amount sum. The amount_type field is shared: each
 * child bind writes it, and a group with no goods reads it.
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class GoodsAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Backing data: positions passed to the adapter index this list, and then each group's goods
	 * list.
	 */
	private ArrayList<GroupsExt> groupsList;
	private String[] amountTypes;
	SharedPreferences sPref;
	private String vendor_alias = "";
	/**
	 * Unit label set by the last child bind; getGroupView falls back to it for groups without
	 * goods.
	 */
	private String amount_type = "";
	private Currency currency;
	private String cur_symb;

	public GoodsAdapter(Context context,
	                    ArrayList<GroupsExt> groupsList) {
		this.context = context;
		this.groupsList = groupsList;
		// Indexed by Goods.getAmountType(), so a good's type must be a valid position in this
		// array.
		amountTypes = context.getResources().getStringArray(R.array.amount_type);  // единицы измерения
		currency = Currency.getInstance(context.getResources().getConfiguration().locale);
		cur_symb = currency.getSymbol();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Goods> productList = groupsList.get(groupPosition).getGoodsList();
		return productList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child's position within its group serves as its id.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
	                         boolean isLastChild, View view, ViewGroup parent) {
		ViewHolder holder = null;

		// Inflation and view lookups happen only for a new row; a recycled row brings its holder
		// back through the view tag.
		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.item_good, null);

			holder = new ViewHolder();
			holder.goodName = (TextView) view.findViewById(R.id.tvGoodName);
			holder.goodDesc = (TextView) view.findViewById(R.id.tvGoodDesc);
			holder.goodId = (TextView) view.findViewById(R.id.tvGoodID);
			holder.goodAmount = (TextView) view.findViewById(R.id.tvGoodAmount);

			holder.goodPrice = (TextView) view.findViewById(R.id.tvGoodPrice);
			holder.tr_discount = (TextView) view.findViewById(R.id.tvBillDiscount);
			holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
		// Even rows are white and odd rows a translucent yellow, whose first byte A2 is the alpha.
		if (childPosition % 2 == 0) {
			ll.setBackgroundColor(Color.WHITE);
		} else {
			ll.setBackgroundColor(Color.parseColor("#A2FDFDD2"));
		}

		try {
			// In selection mode, goods whose id is a key in TabGoods.selectedGoods are painted red over the
			// stripe colour. Failures here only leave the stripe.
			if (TabGoods.bSelect) {
				Goods att = null;
				Long id = null;
				att = (Goods) getChild(groupPosition, childPosition);
				id = att.getId();
				if (TabGoods.selectedGoods.containsKey(id)) {
					ll.setBackgroundColor(Color.RED);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The alias is read from preferences on every bind. With the default "" or any alias
		// shorter than 3 characters, it is replaced by the placeholder resource.
		vendor_alias = getAliasFromSPref();

		try {
			if (vendor_alias.length() < 3) {
				vendor_alias = context.getResources().getString(R.string.vendor_no_alias_char);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Goods goods = (Goods) getChild(groupPosition, childPosition);

		String scnt = String.valueOf(goods.getSequence()).trim();

		// A null name throws here, because only the description below is guarded against null.
		holder.goodName.setText(scnt + ". " + goods.getName().trim());
		try {
			holder.goodDesc.setText(goods.getDesc().trim());
		} catch (NullPointerException ex){
			ex.printStackTrace();
			holder.goodDesc.setText("");
		}

		// The creation date is shown when present; otherwise the native id follows the alias and
		// id.
		if (goods.getCDate() != null) {
			holder.goodId.setText(vendor_alias + " " + String.valueOf(goods.getId()) + "     " + goods.getCDate());
		} else {
			holder.goodId.setText(vendor_alias + " " + String.valueOf(goods.getId()) + "   " + goods.getNativeID());
		}

		long amount = goods.getAmount();
		String amount1 = TabGoodsAdd.zeroSplit(String.valueOf(new Amount((amount)).getAmount()));
		// Stored in the shared field, so getGroupView can reuse it for a group that has no goods.
		amount_type = amountTypes[goods.getAmountType()];

		holder.goodAmount.setText(amount1 + " " + amount_type);

		long price = goods.getPrice();
		Money m1 = new Money(price, null);
		double d1 = m1.getAmount();
		// Line total is the unit price times the decimal quantity, e.g. a unit price of 2.50 and a
		// quantity of 3 give 7.50, shown as "2.50 (7.50)" in the locale's currency format.
		Money m2 = m1.multiply(new Amount(amount).getAmount());
		double d2 = m2.getAmount();

		DecimalFormat currencyFormatter = (DecimalFormat)
				NumberFormat.getCurrencyInstance(Locale.getDefault());
		currencyFormatter.setRoundingMode(RoundingMode.HALF_UP);
		String str_d1 = currencyFormatter.format(d1);
		String str_d2 = currencyFormatter.format(d2);

		// For a zero or negative amount only the unit price is shown.
		if (amount > 0 && amount < 1000) {
			str_d1 = str_d1 + " (" + str_d2 + ")";
		} else if (amount > 1000) {
			str_d1 = str_d1 + " (" + str_d2 + ")";
		}

		holder.goodPrice.setText(str_d1);

		// вывод картинки здесь
		AppSQLData appSQLData = new AppSQLData(context);
		// Opened and closed around this one query on every bind, so no connection stays open
		// between rows.
		appSQLData.open();
		int i = appSQLData.getFirstAvailablePhotoPath(goods.getId());
		appSQLData.close();

		// Only slots 1 to 3 map to thumbnail files; any other result hides the image. An existing
		// slot whose file is absent shows an empty image.
		if (i > 0 && i <= 3) {
			holder.ivImage.setVisibility(view.VISIBLE);
			File PhFile = getTempThumbFilePath(context, goods.getId(), i);
			if ((PhFile != null) && (PhFile.exists())) {
				holder.ivImage.setImageURI(Uri.fromFile(PhFile));    // загрузка полученной миниатюры с диска
			} else {
				holder.ivImage.setImageDrawable(null);
			}
		} else {
			holder.ivImage.setVisibility(view.INVISIBLE);
		}

	/* скидка */
		String str_discount = "";
		final int discount = goods.getDiscount();
		// A positive discount shows its label and percentage; otherwise the row is hidden with
		// GONE, which frees its space.
		if (discount > 0) {
			str_discount = context.getResources().getString(R.string.balance_discount);
			holder.tr_discount.setVisibility(view.VISIBLE);
			String dval = String.valueOf(new Discount(discount).getDiscount());  // модуль скидки
			// Splits the text on the decimal point, so "2.0" shows as "2 %" while "2.5" stays "2.5
			// %".
			String[] attrs = dval.split("\\.");
			String str_disc = "0";
			if (Integer.valueOf(attrs[1]) != 0) {  // убираем десятичные .0 вроде "2.0"
				str_disc = dval;
			} else {
				str_disc = attrs[0];
			}
			str_discount = str_discount + " " + str_disc + " %";
		}
		else {
			holder.tr_discount.setVisibility(view.GONE);
		}

		holder.tr_discount.setText(str_discount);

		if ((goods.getDesc() == null || goods.getDesc().isEmpty()) &&
				holder.ivImage.getVisibility() == view.GONE) {
			holder.goodDesc.setVisibility(view.GONE);
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<Goods> productList = groupsList.get(groupPosition).getGoodsList();
		return productList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupsList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupsList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Unlike children, groups report their database id.
		return ((GroupsExt) getGroup(groupPosition)).getIdFromDB();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view,
	                         ViewGroup parent) {

		GroupsExt group = (GroupsExt) getGroup(groupPosition);

		ViewHolderGroup vholder = null;
		Drawable back = null;  // фоновый рисунок (накладываемый)

		if (view == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = infalInflater.inflate(R.layout.item_group, null);
			vholder = new ViewHolderGroup();
			vholder.groupName = (TextView) view.findViewById(R.id.tvGroupName);
       		vholder.groupPrice = (TextView) view.findViewById(R.id.tvGroupPrice);
			vholder.groupAmount = (TextView) view.findViewById(R.id.tvGroupAmount);
			vholder.groupAmountSum = (TextView) view.findViewById(R.id.tvGoodsSumAmount);
			view.setTag(vholder);
		} else {
			vholder = (ViewHolderGroup) view.getTag();
		}

		int colorInt = 0;
		// The colour must be longer than 6 characters and gets a "#" prefix, e.g. "FF00AA00"
		// becomes "#FF00AA00". A parse failure leaves 0, which means no tint, as does a colour
		// that parses to 0.
		if (group != null) {
			try {
				if (group.getColor() != null) {
					if (group.getColor().length() > 6) {
						colorInt = Color.parseColor("#" + group.getColor());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.llGr);
		// Even groups fall back to the yellow background and odd groups to the green one, both
		// when there is no tint and when tinting throws.
		if (groupPosition % 2 == 0) {
			if (colorInt != 0) {  // нужно покрасить фон в установленный цвет
				try {
					back = context.getResources().
							getDrawable(R.drawable.base_white_gray_color);  // базовый рисунок (накладываемый)
					// SCREEN blending lightens the shared base drawable with the group's colour
					// instead of replacing it.
					back.setColorFilter(colorInt, PorterDuff.Mode.SCREEN);
					ll.setBackgroundDrawable(back);
				} catch (Exception ex) {
					ex.printStackTrace();
					ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));
				}
			} else  // бэкграунд - стандартный
				ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));
		} else {
			if (colorInt != 0) {  // нужно покрасить фон в установленный цвет
				try {
					back = context.getResources().
							getDrawable(R.drawable.base_white_gray_color);  // базовый рисунок (накладываемый)
					back.setColorFilter(colorInt, PorterDuff.Mode.SCREEN);
					ll.setBackgroundDrawable(back);
				} catch (Exception ex) {
					ex.printStackTrace();
					ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));
				}
			} else  // бэкграунд - стандартный
				ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));

		}

		long price = group.getPrice();
		Money m1 = new Money(price, null);
		DecimalFormat currencyFormatter = (DecimalFormat)
				NumberFormat.getCurrencyInstance(Locale.getDefault());
		currencyFormatter.setRoundingMode(RoundingMode.HALF_UP);

		// The group price goes through Money and the same HALF_UP currency format as the child
		// prices.
		vholder.groupPrice.setText(currencyFormatter.format(m1.getAmount()));

		vholder.groupName.setText(group.getName().trim());

		// число товаров в данной группе
		vholder.groupAmount.setText(context.getResources().getString(R.string.goods_all)
				+ ": "  // всего
				+ String.valueOf(group.getAmount()));

		// общее количество всех товаров в группе
		long groupSumAmount = group.getGoodAmountSum();
		// groupAmountSum is shown only when the sum is positive.
		if (groupSumAmount > 0) {
			// Turns the summed whole-number amount into a decimal quantity the same way child rows
			// do.
			String groupAmount = String.valueOf(new Amount(groupSumAmount).getAmount());
			// The unit label is that of the group's first good; a group without goods (a total)
			// takes the one the last bound child set.
			String unit = group.getGoodsList().isEmpty() ? amount_type : amountTypes[group.getGoodsList().get(0).getAmountType()];
			vholder.groupAmountSum.setText(groupAmount + " " + unit);
			vholder.groupAmountSum.setVisibility(View.VISIBLE);
		} else {
			vholder.groupAmountSum.setVisibility(View.GONE);
		}

		return view;
	}


	/*  преобразование имени файла в картинке для отчета в имя файла в миниатюре в папке миниатюр
	* 	вход: контекст, идентификатор sql (id), номер по порядку картинки для данного отчета (от 1 до 3)
	* 	выход: путь к файлу миниатюры  */
	private File getTempThumbFilePath(Context ctx, long sqlid, int ord) {
		File result = null;
		try {
			File file;

			if (MyApplication.getInstance().isImageStorageExternal) {  // считывание настройки внешнего хранилища
				file = new File(Environment.getExternalStorageDirectory()
						+ "/android/data/" + ctx.getPackageName() +
						"/files/thumbs");
			}
			else {
				file = new File( ctx.getApplicationContext().getFilesDir()
						+ "/thumbs/");
			}


			if (!file.exists()) {   // создание папки, если ее нет
				if (file.mkdirs()) {
					Log.e("Log", "Path has been created!");
				}
			}

			result = new File(file, String.valueOf(sqlid) + "_" + ord + "_thumb.png");  // сигнатура файла с миниатюрой
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private String getAliasFromSPref() {
		// установка значения по умолчанию
		sPref = this.context.getSharedPreferences("alias", Context.MODE_PRIVATE);
		return sPref.getString("Alias", "");
	}


	@Override
	public boolean hasStableIds() {
		// Stable ids are claimed although children report their position as their id.
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Caches the group row's text views once per inflated view, stored as its tag.
	 */
	static class ViewHolderGroup {
		public TextView groupName;
		public TextView groupPrice;
		public TextView groupAmount;
		public TextView groupAmountSum;
	}

	/**
	 * Caches the child row's views once per inflated view, so rebinding skips findViewById.
	 */
	static class ViewHolder {
		public TextView goodName;
		public TextView goodDesc;
		public TextView goodId;
		public TextView goodPrice;
		public TextView goodAmount;
		public TextView tr_discount;
		public ImageView ivImage;
	}

}
