package by.telsara.minimarket;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Currency;

/**
 * Adapter that keeps only a cursor of row ids and loads each full row on demand through
 * DataSource.
 */
public abstract class GroupsAdapterFast extends BaseAdapter {

	public interface DataSource {
		Cursor getRowIds();

		Cursor getRowById(long id);

	}

	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Groups> objects;

	private Currency currency;
	private String cur_symb;

	GroupsAdapterFast(Context c, DataSource dataSource) {
		super();
		this.ctx = c;
		mDataSource = dataSource;

		// Define symbol and code for default locale
		currency = Currency.getInstance(c.getResources().getConfiguration().locale);
		cur_symb = currency.getSymbol();
		
		// Runs the query in the constructor, so mSize is fixed until doQuery runs again.
		// Subclasses' fields are not yet initialised at that point.
		doQuery();
	}

	// DataSource
	private final DataSource mDataSource;
	private int mSize = 0;

	private Cursor mRowIds = null;

	abstract public View newView(Context applicationContext,
			Cursor it, ViewGroup parent);

	abstract public void bindView(View rowview, Context applicationContext,
			Cursor it);

	// query the data source, refresh cache.
	private void doQuery() {
		if (mDataSource != null) {
			// Closes the previous id cursor before replacing it, so only one stays open.
			if (mRowIds != null)
				mRowIds.close();
			mRowIds = mDataSource.getRowIds();
			mSize = mRowIds.getCount();
		}
	}

	// the following methods are used by the ListView.

	@Override
	public int getCount() {
		// how many items?
		return mSize;
	}

	@Override
	public Object getItem(int position) {
		// get item based on Cursor position
		if (mRowIds.moveToPosition(position)) {
			long rowId = mRowIds.getLong(0);
			Cursor resCursor = mDataSource.getRowById(rowId);
			return resCursor;
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		// Get get id based on Cursor position
		if (mRowIds.moveToPosition(position))
			return mRowIds.getLong(0);

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convert Cursor into sensible view and return to
		// Android

		mRowIds.moveToPosition(position);
		long rowId = mRowIds.getLong(0);
		Cursor resCursor = mDataSource.getRowById(rowId);
		resCursor.moveToFirst();
		View v = convertView;
		if (v == null) {
			v = newView(ctx, resCursor, parent);
		}
		bindView(v, ctx, resCursor);
		// The row cursor is closed after binding, so views must copy values out instead of keeping
		// the cursor.
		resCursor.close();
		return v;
	}

	Groups getGroups(int position) {
		// getItem returns a row Cursor, which is read into a Groups and closed.
		Cursor row = (Cursor) getItem(position);
		if (row == null) return null;
		Groups group = row.moveToFirst() ? Groups.fromCursor(row) : null;
		row.close();
		return group;
	}

}
