/*
 * Plain list adapter over a list of Groups, drawing each group with the item_group2 layout. A row
 * gets a background that alternates by position and can be tinted with the group's own colour. It
 * shows the group's price total in the default locale's currency format, its name and its item
 * count. Item ids are the groups' database ids.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class GroupsAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	private Currency currency;
	private String cur_symb;
	ArrayList<Groups> objects;

	GroupsAdapter(Context context, ArrayList<Groups> item_objects) {
		ctx = context;
		objects = item_objects;
		// The inflater is fetched once here and reused for every new row.
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		

		// Define symbol and code for default locale
		currency = Currency.getInstance(context.getResources().getConfiguration().locale);
		cur_symb=currency.getSymbol();
		
		
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// The row id is the group's database id, not its position.
		return getGroups(position).getId();
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		if (view == null) {
			// Inflated with parent and false so layout parameters are applied without attaching;
			// recycled rows skip this.
			view = lInflater.inflate(R.layout.item_group2, parent, false);
		}
		
		Groups m = getGroups(position);
		
		int color_parsed=0;
		try{
		// A colour string longer than six characters is parsed with '#'; failure leaves 0, which
		// means no tint.
		if (m.getColor()!=null && m.getColor().length()>6){color_parsed=Color.parseColor("#"+m.getColor());}
		}
		catch(Exception e){e.printStackTrace();}
		
		
  		//цвет <<<<<<<<<<
		LinearLayout llelement = (LinearLayout) view.findViewById(R.id.llGr);
		
		// Even rows fall back to yellow_color and odd rows to green_color; a tint is a SCREEN
		// filter over base_white_gray_color.
		if (position % 2 == 0) // "золотой"
		{
			if (color_parsed != 0) {
				try{
					Drawable new_Drawable;
					new_Drawable = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);
					
					new_Drawable.setColorFilter(color_parsed, PorterDuff.Mode.SCREEN); //color_parsed
					
					
					llelement.setBackgroundDrawable(new_Drawable);
				}catch(Exception e){e.printStackTrace();llelement.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.yellow_color));}
				
			}
			else{llelement.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.yellow_color));}
	
		} else {
			// если не чётное
			if (color_parsed != 0 ) {
				try{
					Drawable new_Drawable;
					new_Drawable = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);
					new_Drawable.setColorFilter(color_parsed, PorterDuff.Mode.SCREEN); //color_parsed
					llelement.setBackgroundDrawable(new_Drawable);
				}catch(Exception e){e.printStackTrace();llelement.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.green_color));}
			}
			else{llelement.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.green_color));}
			
		}
		
  		//////////////////// >>>>>>>>>>>>>>>>
		//

		long price = m.getPrice();
		DecimalFormat df = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());
		df.setRoundingMode(RoundingMode.HALF_UP);
		// The stored long price goes through Money, then the default locale's currency format with
		// half-up rounding.
		String money_formatted = df.format((new Money(price, null)).getAmount()); //format as money from locale
				
		((TextView) view.findViewById(R.id.tvGroupPrice)).setText(money_formatted);
		((TextView) view.findViewById(R.id.tvGroupName)).setText(" " + m.getName());
		((TextView) view.findViewById(R.id.tvGroupAmount)).setText(ctx.getResources().getString(R.string.goods_all) + ": "  + String.valueOf(m.getAmount()));
		
		return view;
	}

	// товар по позиции в списке
	Groups getGroups(int position) {
		// Every item is a Groups, so the cast holds for any valid position.
		return ((Groups) getItem(position));
	}
}
