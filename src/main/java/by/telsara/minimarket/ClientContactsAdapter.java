/*
 * Binds each ClientContacts entry to a contact row showing name, position, phone and email, each
 * prefixed with a space. The row background is the contact's own color when it parses. Otherwise
 * it alternates between white and a fixed translucent color by row index. The caller's list is
 * kept by reference, so the adapter reflects its current contents.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Currency;

/**
 * Адаптер списка контактов клиента заполняет значения элемента списка контактного лица!
 */

public class ClientContactsAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ClientContacts> objects; // массив данных списка

    private String cur_symb;
    private Currency currency;

    // конструктор
    ClientContactsAdapter(Context context, ArrayList<ClientContacts> clientsList) {

        ctx = context;
        objects = clientsList;
        // The inflater is fetched once and reused for every row.
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Currency.getInstance throws for a locale without a country; the currency is left unset
        // then.
        if (context.getResources().getConfiguration().locale.getCountry().length() > 0) {
            currency = Currency.getInstance(context.getResources().getConfiguration().locale);
            cur_symb = currency.getSymbol();     // Символ Валюты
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
        // Row ids are the contacts' own ids, not their positions.
        return getClientsContacts(position).getId();
    }

    // пункт списка
    private ClientContacts getClientsContacts(int position) {
        return (ClientContacts) getItem(position);
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // Recycled rows are reused as they are, with no view holder, so findViewById runs for
        // every bind.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_client_contact, parent, false);
        }

        // Заполняем информацией
        final ClientContacts c = getClientsContacts(position);

        int clientColor = 0;

        // Besides null and 6 or fewer characters, the literal text "null" is rejected. An
        // 8-character value parses as ARGB once "#" is prepended. A parse error is logged and
        // leaves the color at 0.
        try {
            if (c.getColor() != null && !c.getColor().equals("null") && c.getColor().length() > 6) {
                clientColor = Color.parseColor("#" + c.getColor());      // HEX-код цвета
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout contactRL = (RelativeLayout) view.findViewById(R.id.rlClientContacts);
        // With a color, both parities tint the same base drawable with SCREEN, and fall back to
        // the light green drawable if that fails. Without one, even rows are white and odd rows
        // the fixed translucent color.
        if (position % 2 == 0) {
            if (clientColor != 0 )  {
                try {
                    Drawable postDrawable = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);  // Задаем базовый фон
                    postDrawable.setColorFilter(clientColor, PorterDuff.Mode.SCREEN);              // и красим его в нужный цвет
                    contactRL.setBackgroundDrawable(postDrawable);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    contactRL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.light_green_color));
                }
            } else {
                contactRL.setBackgroundColor(Color.WHITE);
            }
        } else {
            if (clientColor != 0) {
                try {
                    Drawable postDrawable = ctx.getResources().getDrawable(R.drawable.base_white_gray_color);  // Задаем базовый фон
                    postDrawable.setColorFilter(clientColor, PorterDuff.Mode.SCREEN);              // и красим его в нужный цвет
                    contactRL.setBackgroundDrawable(postDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    contactRL.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.light_green_color));
                }
            } else {
                contactRL.setBackgroundColor(Color.parseColor("#A2FDFDD2"));
            }
        }

        ((TextView) view.findViewById(R.id.tvClientContactName)).setText(" " + c.getName());
        ((TextView) view.findViewById(R.id.tvClientContactPosition)).setText(" " + c.getPosition());
        ((TextView) view.findViewById(R.id.tvClientContactPhone)).setText(" " + c.getPhone());
        ((TextView) view.findViewById(R.id.tvClientContactEmail)).setText(" " + c.getEmail());

        // Text and background are reset on every bind, so nothing is carried over from a recycled
        // row.
        return view;
    }

}
