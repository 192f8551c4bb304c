/*
 * Shows the product groups as a list, each with its goods count and total stock value, and keeps
 * that list current while the fragment is on screen. onResume reads every group from AppSQLData
 * through fillData, binds the result to a GroupsAdapter, and sets the add-group and open-bill
 * buttons from permissions and the open bill. A BroadcastReceiver, active between onResume and
 * onPause, patches single entries in place through updateLiveData when groups, goods or settings
 * change. A permission-driven context menu offers history, rename and delete, and the host
 * activity must implement onUpdateGroupsEventListener so it can be told to refresh or switch tabs.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabGroups extends Fragment implements View.OnClickListener, Serializable {

	ListView lvGroups;
	AppSQLData db;
	GroupsAdapter groupsAdapter;
	/**
	 * Backing list handed to the adapter in onResume; updateLiveData edits this same list in place
	 * and then notifies the adapter.
	 */
	ArrayList<Groups> groups;
	Context thiscontext;
	String[] groupIds;
	Cursor c;
	ImageButton btnAddGroup;
	ImageButton ibGroupBill;
	LinearLayout view;
	private boolean broadcastRegistered;
	/**
	 * Context menu item ids; onContextItemSelected tells the actions apart by these values.
	 */
	final int CM_RENAME_GROUP = 1;
	final int CM_DELETE_GROUP = 2;
	final int CM_HISTORY_GROUP = 3;
	final int CM_HISTORY_DEFERMENT_GROUP = 4;
	/**
	 * Implemented by the host activity; called after a non-empty group is tapped and after a group
	 * is deleted.
	 */
	public interface onUpdateGroupsEventListener {
		void updateGroupsEvent();
	}
	onUpdateGroupsEventListener updateEventListener;
	int arg = -1;
	/**
	 * Open-bill details cached by onResume and handed to BillAlertDialog when the bill button is
	 * pressed.
	 */
	int bill_pos = 0;
	long bill_id = 0;
	long bill_sum = 0;

	public TabGroups() {		
	}

	/**
	 * Registers the single receiver rec for all four update actions; the flag stops a second
	 * registration, since onResume calls this on every resume and after each deletion.
	 */
	public void registerBroadcastReceiver(View v) {
		if (!broadcastRegistered) {									
			getContext().registerReceiver(rec,
			  new IntentFilter("by.telsara.minimarket.action.GOODS_UPDATED"));
			getContext().registerReceiver(rec,
			  new IntentFilter("by.telsara.minimarket.action.GROUPS_UPDATED"));
			getContext().registerReceiver(rec,
			  new IntentFilter("by.telsara.minimarket.action.CLIENTS_UPDATED"));
			getContext().registerReceiver(rec,
			  new IntentFilter("by.telsara.minimarket.action.SETTINGS_UPDATED"));
										  
			broadcastRegistered = true;
		}
	}

	/**
	 * Counterpart of registerBroadcastReceiver, called from onPause, so rec only receives while
	 * the fragment is resumed.
	 */
	public void unregisterBroadcastReceiver(View v) {
		if (broadcastRegistered) {
			getContext().unregisterReceiver(rec);        	
			broadcastRegistered = false;
		}
	}
	
	/**
	 * Each intent is checked for all four extras, and only those the sender attached are non-null.
	 * Settings entries toggle the add button, and the group and goods id lists then go to
	 * updateLiveData.
	 */
	BroadcastReceiver rec = new BroadcastReceiver() {
		public void onReceive(Context c, Intent intent) {
			ArrayList<String> updated_goods = intent.getStringArrayListExtra(
					"by.telsara.minimarket.action.GOODS_UPDATED_MESSAGE");
			ArrayList<String> updated_groups = intent.getStringArrayListExtra(
					"by.telsara.minimarket.action.GROUPS_UPDATED_MESSAGE");
			intent.getStringArrayListExtra(
					"by.telsara.minimarket.action.CLIENTS_UPDATED_MESSAGE");
			ArrayList<String> updated_settings = intent.getStringArrayListExtra(
					"by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE");

			if (updated_settings != null) {
				for (int i=0; i<updated_settings.size(); i++) {
					// ADD_GROUPS shows the button only if it is currently GONE, and NO_ADD_GROUPS
					// hides it only if it is VISIBLE; unknown entries are ignored.
					switch (updated_settings.get(i)) {
						case "ADD_GROUPS":
							if (btnAddGroup.getVisibility() == View.GONE) {
								btnAddGroup.setClickable(true);
								btnAddGroup.setVisibility(View.VISIBLE);
							}
							break;
						case "NO_ADD_GROUPS":
							if (btnAddGroup.getVisibility() == View.VISIBLE) {
								btnAddGroup.setClickable(false);
								btnAddGroup.setVisibility(View.GONE);
							}
							break;
						default:
							break;
					}					
				}
			}
			updateLiveData(updated_groups, updated_goods);
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance across configuration changes, so fields such as groups and
		// the bill values survive a rotation.
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thiscontext = container.getContext();
		View view = inflater.inflate(R.layout.tab_groups, container, false);
		return view;
	}

	/**
	 * Looks up both buttons once the view exists; an exception is only printed, which would leave
	 * the fields null for onResume.
	 */
	public void onStart() {
		super.onStart();

		try {
			
			btnAddGroup = (ImageButton) getView().findViewById(R.id.btnAddGroup);
			btnAddGroup.setOnClickListener(this);
			
			ibGroupBill = (ImageButton) getView().findViewById(R.id.ibGroupsAddBill);
			ibGroupBill.setOnClickListener(this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * The order matters here: fillData must replace groups before the adapter is built on it, and
	 * db must be opened by this method before the click listener and context menu use it.
	 */
	public void onResume() {
		super.onResume();
		
		registerBroadcastReceiver(getView());
		
		db = new AppSQLData(getActivity());
		db.open();
		if (db.isAllowedToAddGroups()) {
			btnAddGroup.setOnClickListener(this);
			btnAddGroup.setVisibility(View.VISIBLE);
		}
		else {
			btnAddGroup.setClickable(false);
			btnAddGroup.setVisibility(View.GONE);
		}
		db.close();
			
		fillData();
		lvGroups = (ListView)getView().findViewById(R.id.lvGroup);
		groupsAdapter = new GroupsAdapter(getActivity(), groups);
		registerForContextMenu(lvGroups);
		lvGroups.setAdapter(groupsAdapter);
		
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// id is the adapter row id of the tapped group; counter keeps the last Counter value
			// read and stays 0 for an empty cursor, so tapping an empty group does nothing.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {						
				db.open();
				Cursor c = db.getGoodsCountByGroupId(id);
				int counter = 0;
				while (c.moveToNext()) {
					counter = c.getInt(c.getColumnIndex("Counter"));					 
				}
				c.close();
				db.close();
				
				if (counter > 0) {						
					// Stores the chosen group id on a HostTab, tells the host to refresh, then
					// switches to the tab tagged "Tab1".
					HostTab activ = new HostTab();
					activ.setGroupID(id);
					updateEventListener.updateGroupsEvent();
					activ.getTab().setCurrentTabByTag("Tab1");
				}					
			}			
		});
		
		db.open();
		bill_id = db.getOpenBillID();
		// The bill button is shown only when an open bill exists and has at least one position;
		// bill_pos and bill_sum are refreshed only in that case.
		if (bill_id > 0) {				
			if (db.getOpenBillPositions(bill_id) > 0) {				        
				ibGroupBill.setVisibility(View.VISIBLE);
				bill_pos = db.getOpenBillPositions(bill_id);
				bill_sum = db.getOpenBillSum(bill_id);
			}
			else {
				ibGroupBill.setVisibility(View.GONE);
			}
		}
		else {
			ibGroupBill.setVisibility(View.GONE);
		}
		db.close();	
   	}
	
	/**
	 * Runs before onCreate, so updateEventListener is set before any click or dialog can use it.
	 */
	public void onAttach(Activity activity) {
	  super.onAttach(activity);

	  // This makes sure that the container activity has implemented
	  // the callback interface. If not, it throws an exception
	  try {
	    updateEventListener = (onUpdateGroupsEventListener)activity;
	  } catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString()
	        + " must implement onUpdateEventListener");
	  }
	}
	
	public void onPause() {
		super.onPause();
		unregisterBroadcastReceiver(getView());
	}
	
	/**
	 * Drops the activity reference so a detached fragment does not hold on to it.
	 */
	public void onDetach() {
	  super.onDetach();
	  updateEventListener = null;
	}

	/**
	 * Builds one Groups entry per database row. groupIds holds the same ids as strings, in cursor
	 * order, and its length is the group count used by the context menu.
	 */
	void fillData() {		
		groups = new ArrayList<Groups>();

		db.open();
		c = db.getGroups();
		groupIds = new String[c.getCount()];
		// price is reset for each group, while amount keeps the last Counter value read.
		long price = 0;
		int amount = 0;
		int i = 0;
		while (c.moveToNext()) {
			long id = c.getLong(c.getColumnIndex("_ID"));
			String name = c.getString(c.getColumnIndex("Name"));
			String color = c.getString(c.getColumnIndex("Color"));
			
			price = 0;
			Cursor counts = db.getGoodsCountByGroupId(id);
			while (counts.moveToNext()) {
				amount = counts.getInt(counts.getColumnIndex("Counter"));					 
			}
			counts.close();
			
			// For each row, adds Money(Price).multiply(quantity).getLong() to the group total; two
			// rows contributing 300 and 200 give price 500.
			Cursor value = db.fetchGood(id);
			while(value.moveToNext()) {
				long part_sum = value.getLong(value.getColumnIndex("Amount"));				
				long price_one = value.getLong(value.getColumnIndex("Price"));
				Money price_money = new Money(price_one, null);
				Amount amount_one = new Amount(part_sum);				
				double bd_amount = amount_one.getAmount();
				price += price_money.multiply(bd_amount).getLong();
			}
			value.close();

			Groups gr = new Groups();
			gr.setId(id);
			gr.setAmount(amount);
			gr.setColor(color);
			gr.setPrice(price);
			gr.setName(name);
			groups.add(gr);

			// groupIds[i] matches groups.get(i), so its length equals the number of groups read.
			groupIds[i] = String.valueOf(id);
			i++;
		}
		
		c.close();
		db.close();
	}
	
	/**
	 * Does nothing while groups is empty. When a group id list is present it takes precedence, and
	 * any goods ids in the same intent are not processed.
	 */
	void updateLiveData(ArrayList<String> updated_groups, ArrayList<String> updated_goods) {
		int length = groups.size();
		if (length > 0) {
			try {
				if (updated_groups != null) {
					for (String gr_id : updated_groups) {
						// Recomputes count and value for this group the same way fillData does and
						// puts them on the record returned by getGroupToPost.
						long group_id = Long.valueOf(gr_id);
						db.open();
						Groups gr_post = db.getGroupToPost(group_id);
						Cursor counts = db.getGoodsCountByGroupId(group_id);
						int amount = 0;
						while (counts.moveToNext()) {
							amount = counts.getInt(counts.getColumnIndex("Counter"));
						}
						counts.close();
						Cursor value = db.fetchGood(group_id);
						long price = 0;
						while(value.moveToNext()) {
							long part_sum = value.getLong(value.getColumnIndex("Amount"));				
							long price_one = value.getLong(value.getColumnIndex("Price"));
							Money price_money = new Money(price_one, null);
							Amount amount_one = new Amount(part_sum);				
							double bd_amount = amount_one.getAmount();
							price += price_money.multiply(bd_amount).getLong();
						}
						value.close();
						db.close();
						
						// группа добавлена, удалена или обновлена
						boolean bGroupUpd = false;
						gr_post.setPrice(price);
						gr_post.setAmount(amount);
						
						for (int i=0; i<groups.size(); i++) {
							if (groups.get(i).getId() == group_id) {
								// Marker 0 replaces the list entry with the fresh record, and
								// marker 1 removes it.
								if (gr_post.getMarker() == 0) {
									groups.set(i, gr_post);
									bGroupUpd = true;
									break;
								} else {
									if (gr_post.getMarker() == 1) {
										groups.remove(i);
										bGroupUpd = true;
										break;
									}
								}
							}
						}
						// группа не найдена в массиве, значит новая запись!
						// подгружаем ее в лист и переупорядочиваем лист
						if (!bGroupUpd) {
							groups.add(gr_post);
							// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
							Collections.sort(groups, new Comparator<Groups>() {
							    public int compare(Groups emp1, Groups emp2) {
							        // ASCENDING ORDER
							        return emp1.getName().compareTo(emp2.getName());
							    }
							});
						}

						db.close();					
					}
				}
				else if (updated_goods != null) {
					// Each changed good is mapped to its group, and every list entry with that
					// group id is replaced by the recomputed record.
					for (String good_id : updated_goods) {
						long gid = Long.valueOf(good_id);
						db.open();
						long group_id = db.getGroupIDByGoodID(gid);
						Groups gr_post = db.getGroupToPost(group_id);
						Cursor counts = db.getGoodsCountByGroupId(group_id);
						int amount = 0;
						while (counts.moveToNext()) {
							amount = counts.getInt(counts.getColumnIndex("Counter"));
						}
						counts.close();
						Cursor value = db.fetchGood(group_id);
						long price = 0;
						while(value.moveToNext()) {
							long part_sum = value.getLong(value.getColumnIndex("Amount"));				
							long price_one = value.getLong(value.getColumnIndex("Price"));
							Money price_money = new Money(price_one, null);
							Amount amount_one = new Amount(part_sum);				
							double bd_amount = amount_one.getAmount();
							price += price_money.multiply(bd_amount).getLong();
						}
						value.close();
						
						// товар обновлен, его группа обновлена
						gr_post.setPrice(price);
						gr_post.setAmount(amount);
						
						for (int i=0; i<length; i++) {
							if (groups.get(i).getId() == group_id) {
									groups.set(i, gr_post);
							}
						}
						
						db.close();
					}
				}
				// The adapter is notified once, after all ids are processed; an exception stops
				// the remaining ids and skips the notify, and is only printed.
				groupsAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both buttons share this handler and are told apart by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddGroup:
			Intent intent = new Intent(getActivity(), TabGroupsAdd.class);
			startActivity(intent);
			break;
		case R.id.ibGroupsAddBill:
			// Uses bill_id from the last onResume; when the open bill has no goods, a "nothing
			// found" toast is shown instead of the dialog.
			if (bill_id > 0) {
				db.open();
				ArrayList<Long> goods_id = db.getGoodsIDByTransOpenBillID(bill_id);
				
				db.close();
				
				if (goods_id.size() > 0) {
					new BillAlertDialog(getContext(),
							bill_id, goods_id, null,
							updateEventListener, bill_pos, bill_sum);
				} else {
					Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found),
						   Toast.LENGTH_LONG).show();
				}
			}
			break;					
		}		
	}
	
	/**
	 * Items are added in the order shown here, and each needs its own permission check against the
	 * database.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		db.open();
		if (db.isAllowedToViewHistory()) {
			menu.add(0, CM_HISTORY_GROUP, 0, R.string.history_group);
		}
		
		// The deferred-history item is offered only when the package name equals "by.telsara.trade"
		// and both permissions hold.
		boolean app_not_for_butik = MyApplication.package_name.equals("by.telsara.trade");
		if (app_not_for_butik){
			if (db.isAllowedToViewHistory() &&
				db.isAllowedToMakeDeferredPayments()) {
				menu.add(0, CM_HISTORY_DEFERMENT_GROUP, 0,
					R.string.history_deferment_group);
			}
		}
		
		if (db.isAllowedToEditGroups()) {
			menu.add(0, CM_RENAME_GROUP, 0, R.string.rename_group);
		}
		if (db.isAllowedToDeleteGroups()) {
			menu.add(0, CM_DELETE_GROUP, 0, R.string.delete_group);
		}
		db.close();
	}
	
	/**
	 * Returns false while this fragment is not visible to the user, so the selection is not
	 * consumed here.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint() == false)
			return false;
		
		if (item.getItemId() == CM_DELETE_GROUP) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// Deletion needs at least two groups, counted at the last fillData, and the chosen
			// group must hold no goods; otherwise a toast explains why.
			if (groupIds.length > 1) {
				final long gr_id = acmi.id;
				int goods_in_group = 0;
				db.open();
				Cursor value = db.getGoodsCountByGroupId(gr_id);				
				while (value.moveToNext()) {				 
					goods_in_group = value.getInt(value.getColumnIndex("Counter"));
				}
				value.close();
				db.close();
				
				if (goods_in_group > 0) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.ask_group_impossible_delete), Toast.LENGTH_LONG)
							.show();					
				}
				else {					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getResources().getString(R.string.ask_group_delete))
					       .setCancelable(false)
					       .setPositiveButton(getResources().getString(R.string.delete_group), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {					        
									// After deleting, onResume is called to reload the list and
									// rebuild the adapter, and the host is then told to refresh.
									if (gr_id>0) {
										db.open();
										db.deleteGroup(gr_id);
										db.close();
										onResume();

										updateEventListener.updateGroupsEvent();
									}	
					           }
					       })
					       .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
					// getButton is called after show so the dialog's buttons already exist when
					// they are restyled.
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_invert));
					alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
				}
								
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.ask_group_cant_delete), Toast.LENGTH_LONG)
						.show();				
			}
			return true;					
		}

		// Reuses the add-group screen and passes the group id as edit_group_id to open it for
		// editing.
		if (item.getItemId() == CM_RENAME_GROUP) {			
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (groupIds.length >= 0) {					
				long id = acmi.id;	
				Intent intent = new Intent(getActivity(), TabGroupsAdd.class);
				intent.putExtra("edit_group_id", id);
				startActivity(intent);				
				return true;
			}					
		}
		
		// Opens the history only when countTransactByGroupID reports at least one transaction;
		// otherwise it shows a toast and falls through to super.
		if (item.getItemId() == CM_HISTORY_GROUP) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (groupIds.length >= 0) {					
				long id = acmi.id;
				int trans_counter = 0;
				db.open();
				Cursor c = db.countTransactByGroupID(id);
				while (c.moveToNext()) {
					trans_counter = c.getInt(c.getColumnIndex("Counter"));
				}
				c.close();
				db.close();

				if (trans_counter > 0) {
					Intent intent = new Intent(getActivity(),
							TabHistory.class);
					intent.putExtra("group_id", id);
					startActivity(intent);
					return true;
				}
				else {
					Toast.makeText(getActivity(), getResources().getString(R.string.search_nothing_found),
							   Toast.LENGTH_LONG).show();
				}
			}					
		}
		
		// Same as the history item, but it counts and opens only transactions with deferment 1.
		if (item.getItemId() == CM_HISTORY_DEFERMENT_GROUP) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (groupIds.length >= 0) {					
				long id = acmi.id;
				int trans_counter = 0;
				db.open();
				Cursor c = db.countTransactByGroupIDAndDeferment(id, 1);
				while (c.moveToNext()) {
					trans_counter = c.getInt(c.getColumnIndex("Counter"));
				}
				c.close();
				db.close();

				if (trans_counter > 0) {
					Intent intent = new Intent(getActivity(),
							TabHistory.class);
					intent.putExtra("group_id", id);
					intent.putExtra("deferment", 1);
					startActivity(intent);
					return true;
				}
				else {
					Toast.makeText(getActivity(), getResources().getString(R.string.search_nothing_found),
							   Toast.LENGTH_LONG).show();
				}
			}					
		}
			
		// Ids not handled above, and history items with no transactions, are passed to the
		// superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Supplies GroupsAdapterFast with a cursor of group ids and one cursor per id, read through
	 * the application-wide database opened for reading.
	 */
	private class MyDataSource implements GroupsAdapterFast.DataSource {
		@Override
		public Cursor getRowIds() {
			MyApplication app = MyApplication.getInstance();
			app.db.openForRead();
			return app.db.fetchAllGroupsID();
		}
		@Override
		public Cursor getRowById(long id) {
			MyApplication app = MyApplication.getInstance();
			app.db.openForRead();
			return app.db.fetchGroupByID(id);			
		}		
	}
	
	private class MyGroupsAdapter extends GroupsAdapterFast {
		
		MyGroupsAdapter(Context context, GroupsAdapterFast.DataSource dataSource) {
			super(context,dataSource);
		}
		
		/**
		 * Times super.getView and logs the position and duration when a row takes longer than 10
		 * ms.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			long t0 = System.currentTimeMillis();
			View v = super.getView(position, convertView, parent);
			long dt = System.currentTimeMillis() - t0;
			if(dt > 10)
				Log.i("Lindqvist", "" + position + " " + dt);
			return v;
		}

		// создаем View для каждого элемента
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates item_group2 and keeps its three TextViews in a ViewHolder tag, so bindView
			// does not repeat findViewById.
			lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = lInflater.inflate(R.layout.item_group2, parent, false);
	
			ViewHolder holder = new ViewHolder();
	
			holder.groupName = (TextView) view.findViewById(R.id.tvGroupName);
			holder.groupAmount = (TextView) view.findViewById(R.id.tvGroupAmount);
			holder.groupPrice = (TextView) view.findViewById(R.id.tvGoodPrice);
	
			view.setTag(holder);
			return view;
		}

		class ViewHolder {
			
			public TextView groupName;
			public TextView groupAmount;
			public TextView groupPrice;
		}
	
		// заполняем View данными
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows whose tag holds no ViewHolder are skipped. A failure while reading the cursor
			// is printed and leaves the row's text unchanged.
			ViewHolder holder = (ViewHolder)view.getTag();
	
			if(holder != null)
			try {
				holder.groupName.setText(
					cursor.getString(cursor.getColumnIndex("Name")));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
