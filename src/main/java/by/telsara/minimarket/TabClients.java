/*
 * Lists clients from the local database with AppSQLData and keeps the list current while the
 * screen is active. Every branch runs only when MyApplication.package_name matches one package
 * value. onResume reloads the list from the database, shows or hides the add button by a stored
 * setting, and registers a receiver that onPause removes. The receiver toggles the add button on
 * settings broadcasts and merges updated clients into the in-memory list that backs the adapter.
 * Context menu entries appear according to permission settings, and a client can be deleted only
 * when no transactions refer to it.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TabClients extends Activity implements View.OnClickListener{
	
	/**
	 * The application's shared database object, opened and closed around each use in this class.
	 */
	AppSQLData db;	
	ClientsAdapter clientsAdapter;
	ListView lvClients;	
	ImageButton btnAddClient;	
	LinearLayout view;
	
	/**
	 * Item ids for the list's context menu; onContextItemSelected matches on them.
	 */
	final int CM_RENAME_CLIENT=1;
	final int CM_DELETE_CLIENT=2;
	final int CM_HISTORY_CLIENT=3;
	final int CM_HISTORY_CLIENT_DEFERMENT=4;
	
	Cursor c;
	String[] sootnos;
	/**
	 * Backs clientsAdapter. fillData replaces it, while updateLiveData changes it in place so the
	 * adapter sees the changes.
	 */
	ArrayList<Clients> clients;
	
	/**
	 * Keeps the receiver from being registered twice, since both onCreate and onResume call
	 * registerBroadcastReceiver.
	 */
	private boolean bBroacastRegistered =false;

	BroadcastReceiver rec = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each extra is null when the broadcast doesn't carry it, so a settings-only broadcast
			// yields a null id list.
			ArrayList<String> _updatedClientsIds=intent.getStringArrayListExtra("by.telsara.minimarket.action.CLIENTS_UPDATED_MESSAGE");
			ArrayList<String> _updatedSettings=intent.getStringArrayListExtra("by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE");
			if(_updatedSettings!=null){
				Toast.makeText(context, getResources().getString(R.string.notify_settings_updated_from_server), Toast.LENGTH_SHORT).show();				
	    		for(int x=0; x<_updatedSettings.size(); x++){
	    			String value_added=_updatedSettings.get(x);
	    			switch (value_added) {
						case "ADD_CLIENTS":{
								// Showing the button also needs the database permission; hiding it
								// needs only the message.
								if(MyApplication.package_name.equals("by.telsara.trade") && isAddClientsAllowed()){
									if(btnAddClient.getVisibility()==View.GONE){
										btnAddClient.setClickable(true);
										btnAddClient.setOnClickListener(TabClients.this);
										btnAddClient.setVisibility(View.VISIBLE);
									}
								}
						}
						break;
						case "NO_ADD_CLIENTS": {
								if(MyApplication.package_name.equals("by.telsara.trade")){
									if(btnAddClient.getVisibility()==View.VISIBLE){
										btnAddClient.setClickable(false);
										btnAddClient.setOnClickListener(null);
										btnAddClient.setVisibility(View.GONE);
									}									
								}
						}
						break;					
					}
	    		}
			}
			
			// Runs for every broadcast; a null id list only leads to a notifyDataSetChanged.
			updateLiveData(_updatedClientsIds);			
		}				
	};		
	/**
	 * Reads the database from the application instance because the db field may not be set yet
	 * when a broadcast arrives.
	 */
	private boolean isAddClientsAllowed() {
		AppSQLData settingsDb=MyApplication.getInstance().db;
		settingsDb.open();
		boolean allowed=settingsDb.isAllowedToAddClients();
		settingsDb.close();
		return allowed;
	}

	/**
	 * Registers one receiver under two filters; a single unregisterReceiver call later removes
	 * both.
	 */
	public void registerBroadcastReceiver(View v) {
    	if(!bBroacastRegistered && MyApplication.package_name.equals("by.telsara.trade")){
    		registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.CLIENTS_UPDATED"));
    		registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.SETTINGS_UPDATED"));
    		bBroacastRegistered = true;	
    	}
    }

    public void unregisterBroadcastReceiver(View v) {
    	if(bBroacastRegistered){
    		unregisterReceiver(rec);
    		bBroacastRegistered = false;
    	}
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_clients);				
		btnAddClient=(ImageButton) findViewById(R.id.btnAddClient);		
		// view is never assigned, so null is passed; neither register nor unregister reads the
		// parameter.
		registerBroadcastReceiver(view);

	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// For any other package, onResume sets up neither the list nor the receiver.
    	if(MyApplication.package_name.equals("by.telsara.trade")){
        	registerBroadcastReceiver(view);
    		db=MyApplication.getInstance().db;                    
    		db.open();			
    		boolean settings=db.isAllowedToAddClients();
    		if(settings){
    			btnAddClient.setClickable(true);
    			btnAddClient.setOnClickListener(this);
    			btnAddClient.setVisibility(View.VISIBLE);
    		}else{
    			btnAddClient.setClickable(false);
    			btnAddClient.setOnClickListener(null);
    			btnAddClient.setVisibility(View.GONE);
    		}		
    		db.close();
        	// The list is rebuilt and a new adapter set on every resume, which picks up changes
        	// made while the screen was paused.
        	fillData();
    		lvClients=(ListView) findViewById(R.id.lvClient);
    		clientsAdapter=new ClientsAdapter(this, clients);
    		registerForContextMenu(lvClients);  
    		
        	lvClients.setAdapter(clientsAdapter);  
        	lvClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View itemView,
    					int pos, long id) {
    				Intent intent_cl=new Intent(TabClients.this, TabClientsAdd.class);
    				// The adapter's row id is passed as the client to show.
    				intent_cl.putExtra("view_client_id", id);
    				startActivity(intent_cl);
    			}    			
    		});    		
    	}    	
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	// Broadcasts sent while paused are missed; the reload in onResume covers them.
    	unregisterBroadcastReceiver(view);    	
	}    	
	
	/**
	 * Reads each row of getClients into a new Clients object, in the cursor's order, by column
	 * name.
	 */
	void fillData(){
		if(MyApplication.package_name.equals("by.telsara.trade")){
			clients= new ArrayList<Clients>();			
			db.open();
			c=db.getClients();		
			while(c.moveToNext()){
				long id=c.getLong(c.getColumnIndex("_ID"));				
				String name=c.getString(c.getColumnIndex("Name"));
				String color=c.getString(c.getColumnIndex("Color"));
				String unp=c.getString(c.getColumnIndex("UNP"));
				String address=c.getString(c.getColumnIndex("Address"));
				Clients cl=new Clients();				
				cl.setId(id);
				cl.setUnp(unp);
				cl.setAddress(address);
				cl.setColor(color);
				cl.setName(name);
				clients.add(cl);
			}
			c.close();
			db.close();		
		}
	}	

	/**
	 * For each id, loads that client and looks for it in the list by id. Marker 0 replaces the
	 * entry and marker 1 removes it. Otherwise the loaded client is appended and the list is
	 * re-sorted by name. E.g. id "7" with marker 0, found at index 2, replaces index 2. The loop
	 * runs only when the list already has entries.
	 */
	void updateLiveData(ArrayList<String> _updatedClientsIds){
		if(MyApplication.package_name.equals("by.telsara.trade")){
		    int _number_of_clients=clients.size();
			if(_number_of_clients>0){
				int col_id= -1;
				Clients cl2change=null;
				try{
					if(_updatedClientsIds!=null){
						for(String cl_id_s : _updatedClientsIds)
						{
							// An id that isn't a number throws NumberFormatException, which the
							// catch below takes, so later ids and the notify are skipped.
							long cl_id=Long.valueOf(cl_id_s);
							boolean changed=false;
								db.open();
								cl2change=db.getClientToPost(cl_id);
								for(int i=0; i<clients.size(); i++){
									col_id=i;
									Clients cl3=clients.get(col_id);								
									long cl_id0 = cl3.getId();						
									if(cl_id0==cl_id){
										if(cl2change.getMarker()==0){
											clients.set(col_id, cl2change);
											changed=true;
											break;
										}
										if(cl2change.getMarker()==1){
											clients.remove(col_id);
											changed=true;
											break;
										}
									}
								}
								if(!changed){
									clients.add(cl2change);
									// Sorting by name keeps the appended client in the same order
									// the list otherwise shows.
									Collections.sort(clients, new Comparator<Clients>() {
										@Override
										public int compare(Clients lhs, Clients rhs) {									
											return lhs.getName().compareTo(rhs.getName());
										}				
									});
								}
								db.close();
							}
					}
							// One notification after all ids have been merged.
							clientsAdapter.notifyDataSetChanged();
					}catch(Exception err){
						err.printStackTrace();
					}
				}				
				
		}
	}
	
	
	
	@Override
	public void onClick(View v) {
    	// The button check also repeats the package gate, so the add screen opens only for that
    	// package.
    	if (v.getId()==R.id.btnAddClient && MyApplication.package_name.equals("by.telsara.trade")) {
            Intent intent_cl_add=new Intent(this, TabClientsAdd.class);
            startActivity(intent_cl_add);
		}		
	}

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo); 
        // Each entry depends on its own permission flag; the deferment history also needs history
        // viewing to be allowed.
        if(MyApplication.package_name.equals("by.telsara.trade")){			
        	db.open();
            boolean settings=db.isAllowedToViewHistory();
            if(settings){
                menu.add(0, CM_HISTORY_CLIENT, 0, R.string.history_group);
            }
            if(settings && db.isAllowedToMakeDeferredPayments()){
                menu.add(0, CM_HISTORY_CLIENT_DEFERMENT, 0, R.string.history_deferment_group);
            }  
            settings=db.isAllowedToEditClients();
            if(settings){
            	menu.add(0, CM_RENAME_CLIENT, 0, R.string.rename_group);
            } 
            settings=db.isAllowedToDeleteClients();
            if(settings){
            	menu.add(0, CM_DELETE_CLIENT, 0, R.string.delete_group);
            }    
    		db.close();
        }	        
    }	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if (item.getItemId() == CM_DELETE_CLIENT) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        	// acmi.id is the adapter's row id for the pressed item, used as the client id.
        	final long cl_id=acmi.id;
        	db.open();
        	Cursor cursor=db.countTransactByClientID(cl_id);
        	int number_of_trans=0;
        	// Only the Counter of the last row is kept, and it stays 0 if the cursor is empty.
        	while(cursor.moveToNext()){
        		number_of_trans=cursor.getInt(cursor.getColumnIndex("Counter"));
        	}
        	cursor.close();
        	db.close();
        	// Any recorded transaction blocks deletion, and a toast is shown instead.
        	if(number_of_trans<1){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);		                
				builder.setMessage(getResources().getString(R.string.ask_client_delete))
				       .setCancelable(false)
				       .setPositiveButton(getResources().getString(R.string.delete_group), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           	// Ids of 0 or less are not deleted.
				           	if(cl_id>0){
				           		db.open();
				           		db.deleteClient(cl_id);
				           		db.close();                                
				           		// Calling onResume reloads the list; the flag stops the receiver
				           		// from being registered twice.
				           		onResume();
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
				// The buttons exist only after show(), so styling must follow it.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_invert));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
        	}else{
        		Toast.makeText(this, getResources().getString(R.string.ask_client_cant_delete), Toast.LENGTH_LONG).show();
        	}            	
			return true; 		
		}else if (item.getItemId() == CM_RENAME_CLIENT) {
    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			long cl_id=acmi.id;
    		Intent intent=new Intent(this, TabClientsAdd.class);
    		intent.putExtra("edit_client_id", cl_id);
    		startActivity(intent);
    		return true;
    	}else if (item.getItemId() == CM_HISTORY_CLIENT) {
	    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		long cl_id=acmi.id;
	        	db.open();
	        	Cursor cursor=db.countTransactByClientID(cl_id);
	        	int number_of_trans=0;
	        	while(cursor.moveToNext()){
	        		number_of_trans=cursor.getInt(cursor.getColumnIndex("Counter"));
	        	}
	        	db.close();
	        	// Opens the history only when the client has at least one transaction. Otherwise
	        	// the toast is shown and control reaches the super call.
	        	if(number_of_trans>0){
	        		Intent intent=new Intent(this, TabHistory.class);
	        		intent.putExtra("client_id", cl_id);
	        		startActivity(intent);
	        		return true;
	        	}else{
	        		Toast.makeText(this, getResources().getString(R.string.trans_valid2), Toast.LENGTH_LONG).show();	        		
	        	}    		
	    	}if (item.getItemId() == CM_HISTORY_CLIENT_DEFERMENT) {
	    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    		long cl_id=acmi.id;
	        	db.open();
	        	// The second argument 1 selects deferred transactions, matching the "deferment"
	        	// extra sent to TabHistory.
	        	Cursor cursor=db.countTransactByClientIDAndDeferment(cl_id, 1);
	        	int number_of_consignments=0;
	        	while(cursor.moveToNext()){
	        		number_of_consignments=cursor.getInt(cursor.getColumnIndex("Counter"));
	        	}	     
	        	db.close();    		
	        	if(number_of_consignments>0){
	        		Intent intent=new Intent(this, TabHistory.class);
	        		intent.putExtra("client_id", cl_id);
	        		intent.putExtra("deferment", 1);
	        		startActivity(intent);
	        		return true;
	        	}else{
	        		Toast.makeText(this, getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();	        		
	        	}    		
	    	}
		// Reached for other ids, and for the history items when nothing is found.
		return super.onContextItemSelected(item);
	}	

}
