package by.telsara.minimarket.stuff;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import by.telsara.minimarket.MonetaryUnit;

/**
 * Until selectionMade is true (set when a real selection is handled), the closed spinner shows no
 * item, so the spinner's automatic initial selection is not shown as a choice. The drop-down list
 * shows every item.
 */
public class CustomSpinnerAdapterWithNoAutoSelect extends ArrayAdapter<MonetaryUnit.StringWithTag> {

    public static boolean selectionMade = false;

    public CustomSpinnerAdapterWithNoAutoSelect(Context context, int resource, List<MonetaryUnit.StringWithTag> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (!selectionMade) {
            ((TextView) view).setText("");
        }
        return view;
    }
}
