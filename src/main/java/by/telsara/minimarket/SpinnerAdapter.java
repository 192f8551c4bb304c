/*
 * Supplies spinner rows whose count and items come from the colors list, with each row's text
 * taken from names at the same index, so names must be at least as long as colors. getView parses
 * the color entry as hex after a leading '#'. A nonzero result tints the base drawable with
 * SCREEN, while a missing, unparsable or zero color gives even rows the yellow drawable and odd
 * rows the green one.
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
import android.widget.TextView;

import java.util.ArrayList;

class SpinnerAdapter<T> extends BaseAdapter {

    Context context;
    ArrayList<T> colors;
    ArrayList<T> names;
    public SpinnerAdapter(Context ctx, ArrayList<T> names,  ArrayList<T> colors ) {
        context = ctx;
        this.colors = colors;
        this.names = names;
    }
    @Override
    public int getCount() {
        return colors.size();
    }
 
    @Override
    public Object getItem( int position) {
        // Returns the color entry, not the name.
        return colors.get(position);
    }
 
    @Override
    public long getItemId (int position) {
        // The id is just the position.
        return position;
    }
 
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View item;
 
        // A fresh row is inflated on every call; convertView is not reused, and no parent is
        // passed to inflate.
        item = LayoutInflater.from(context).inflate(R.layout.group_spinner_dropdown_item, null);
 
        TextView tv = (TextView) item.findViewById(android.R.id.text1);
        int color = 0;
        try {
            if (colors != null) {
                if (colors.get(position) != null) {
                    // For example, an entry of FF0000 parses to opaque red and selects the tinted
                    // branch, while 00000000 parses to 0 and is drawn as if no color were given; a
                    // parse exception is printed and also leaves 0.
                    color = Color.parseColor(("#") + colors.get(position)) ;
                }
            }
        }
        catch (Exception e) {  e.printStackTrace(); }

        // чётные и нечётные строки без цвета окрашиваются по-разному
        if (position % 2 == 0) {
            if (color!= 0) {// если цвет указан

                try {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);
                    drawable.setColorFilter(color, PorterDuff.Mode.SCREEN);
                    tv.setBackgroundDrawable(drawable);
                    tv.setText((CharSequence) names.get(position));
                    // Only even tinted rows set a 15 text size; other rows keep the layout's size.
                    tv.setTextSize(15);
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            else {
                Drawable drawable2 = context.getResources().getDrawable(R.drawable.yellow_color);
                drawable2.setColorFilter(color, PorterDuff.Mode.SCREEN);
                tv.setBackgroundDrawable(drawable2);
                tv.setText((CharSequence) names.get(position));
            }
        } else {
            if (color!= 0) {// если цвет указан
                try {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);
                    drawable.setColorFilter(color, PorterDuff.Mode.SCREEN);
                    tv.setBackgroundDrawable(drawable);
                    tv.setText((CharSequence) names.get(position));
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            else {
                Drawable drawable2 = context.getResources().getDrawable(R.drawable.green_color);
                drawable2.setColorFilter(color, PorterDuff.Mode.SCREEN);
                tv.setBackgroundDrawable(drawable2);
                tv.setText((CharSequence) names.get(position));
            }
        }

        return item;
    }
}
