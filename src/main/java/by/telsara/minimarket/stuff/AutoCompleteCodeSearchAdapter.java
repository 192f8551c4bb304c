/*
 * Adapter for an autocomplete field that suggests goods NativeID values. Its Filter runs findCode,
 * which asks the shared MyApplication database for at most MAX_RESULTS rows matching the typed
 * text and wraps each value in a Code_founded. publishResults then swaps that list into mResults,
 * and getView shows each entry as a plain text row.
 */
package by.telsara.minimarket.stuff;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import by.telsara.minimarket.MyApplication;
import by.telsara.minimarket.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteCodeSearchAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    /**
     * This list is replaced as a whole by publishResults and is never edited in this class.
     */
    private List<Code_founded> mResults;

    /**
     * Most suggestions one lookup gives.
     */
    private static final int MAX_RESULTS = 5;

    public AutoCompleteCodeSearchAdapter(Context context) {
        mContext = context;
        mResults = new ArrayList<Code_founded>();
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Code_founded getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a layout is inflated only when no old row is passed in, and text1 is
        // set on every call.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.autocomplete_item_list, parent, false);
        }

        Code_founded code = getItem(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(code.getNativeID());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves values null and count 0, which publishResults treats
                // the same as no matches.
                if (constraint != null ) {

                    List<Code_founded> codes = findCode(mContext, constraint.toString());

                    filterResults.values = codes;
                    filterResults.count = codes.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // With no matches, mResults keeps its previous contents and the list is only
                // marked invalid.
                if (results != null && results.count > 0) {
                    mResults = (List<Code_founded>) results.values;
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    private List<Code_founded> findCode(Context mContext, String text) {
        List<Code_founded> codes=new ArrayList<>();
        try {
            MyApplication.getInstance().db.open();
            // The typed text, the column name "NativeID" and the cap of 5 are passed to
            // getAutocompleteGoodsNativeID.
            Cursor cursor = MyApplication.getInstance().db.getAutocompleteGoodsNativeID(text, "NativeID", MAX_RESULTS);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Code_founded code=new Code_founded();
                    code.setNativeID(cursor.getString(cursor.getColumnIndex("NativeID")));
                    codes.add(code);
                }
            }
            // If the cursor is null, this call throws NullPointerException, which the catch below
            // logs, so the method returns the empty list.
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return codes;
    }

    /**
     * Holds one NativeID string per suggestion, which getView shows in the row's text1.
     */
    public class Code_founded
    {
        private String native_id;

        public String getNativeID() {
            return native_id;
        }

        public void setNativeID(String native_id) {
            this.native_id = native_id;
        }
    }
}
