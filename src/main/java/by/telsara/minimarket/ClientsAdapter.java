/*
 * Feeds a list view with one row per client from a list supplied by the caller. getView inflates a
 * row or reuses one, tints its background from the client's hex color and fills in the name, UNP
 * and address fields. When no usable color is set, rows alternate between yellow and green
 * backgrounds by position.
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

import java.util.ArrayList;
import java.util.Currency;

public class ClientsAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Clients> objects;
    private Currency currency;
    private String cur_symb;
    
    ClientsAdapter(Context context, ArrayList<Clients> clients) {
        super();
        ctx = context;
        // The list is not copied; each call reads whatever the caller's list holds at that moment.
        objects = clients;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        // Currency is taken from the device locale at construction; Currency.getInstance throws
        // for a locale without a country, so the currency is left unset then.
        if (context.getResources().getConfiguration().locale.getCountry().length() > 0) {
            currency = Currency.getInstance(context.getResources().getConfiguration().locale);
            cur_symb = currency.getSymbol();
        }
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
        // Item ids are the clients' database ids, not positions, so the id passed to a click
        // handler identifies the record.
        return getClients(position).getId();
    }

    // ОСНОВНОЙ МЕТОД
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // A recycled row still carries the previous client's content, so every field below is set
        // again for each position.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_client2, parent, false);
        }
        Clients c = getClients(position);
        
        // 0 means no usable color: it stays 0 when the color is null, is 6 characters or shorter,
        // or fails to parse.
        int i_color = 0;        
        
        try {
          if (c.getColor() != null && c.getColor().length() > 6) 
          {
            // The stored color has no leading #. An 8-digit value such as FF336699 parses as
            // alpha, red, green, blue; a value that does not parse throws and is caught below. A
            // color that parses to 0 is treated the same as no color.
            i_color = Color.parseColor("#"+c.getColor());
          }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        LinearLayout clientLL = (LinearLayout) view.findViewById(R.id.llCl);
        
        // Even positions fall back to yellow and odd ones to green, which gives striped rows. A
        // client color replaces the stripe on both, drawn by screening the color over the base
        // drawable, and any failure there drops back to the stripe color.
        if ((position % 2)==0)
        {
            if (i_color != 0)
            {
                try {
                      Drawable bg = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);
                      bg.setColorFilter(i_color, PorterDuff.Mode.SCREEN );
                      clientLL.setBackgroundDrawable(bg);
                }
                catch (Exception e)
                {
                    e.printStackTrace(); 
                    clientLL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.yellow_color));
                }
            }
        else
        {
            clientLL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.yellow_color));
        }    
        }
        else
        {
            if (i_color != 0)
            {
                try
                {
                    Drawable bg = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);
                    bg.setColorFilter(i_color, PorterDuff.Mode.SCREEN );
                    clientLL.setBackgroundDrawable(bg);
                }
                catch (Exception e)
                {
                    e.printStackTrace(); 
                    clientLL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.green_color));
                }
            }
        else
        {
            clientLL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.green_color));
        }    
        }
        
        try
        {
           // The leading space pads the name; a null name shows as " null".
           String out = " " + c.getName();            
           ((TextView) view.findViewById(R.id.tvClientContactName)).setText(out);
        
           // Empty fields are cleared, so a recycled view keeps no UNP or address of a previous
           // client; a null UNP or address throws and the catch skips the rest.
           if (c.getUnp().isEmpty() == false)
           { 
               TextView tvUNP = ((TextView) view.findViewById(R.id.tvClientListUNP));
               tvUNP.setText(c.getUnp());
           }
           else
           {
               ((TextView) view.findViewById(R.id.tvClientListUNP)).setText("");
           }
           if (c.getAddress().isEmpty() == false)
           { 
                TextView tvAddress = ((TextView) view.findViewById(R.id.tvClientAddress));
                tvAddress.setText(c.getAddress());
            }          
           else
           {
               ((TextView) view.findViewById(R.id.tvClientAddress)).setText("");
           }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }    
        return view;
    }
    
    /**
     * Casts without a check, since the list holds only Clients.
     */
    Clients getClients(int position) {
        return (Clients) getItem(position);
    }
    
}
