/*
 * Shows an accounting tab with two buttons: one opens the history screen, the other opens the
 * client screen and exists only when the running package is by.telsara.trade. Lifecycle callbacks
 * drive it. onStart binds the views and click handling, onResume reads the database to decide
 * which buttons are enabled and starts listening for the settings-updated broadcast, and onPause
 * stops listening. While the tab is resumed, broadcasts carrying setting tokens switch the buttons
 * on or off without a database read. The host activity must implement the nested listener
 * interface, which onAttach checks.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;

public class TabUchet extends Fragment implements View.OnClickListener, Serializable{

	/**
	 * Held from onAttach until onDetach, when it is cleared to null.
	 */
	onUpdateUchetEventListener updateUchetEventListener;
	TextView tvUchetNotify;
	Button btnUchetHistory, btnCustomerAccounting;
	AppSQLData db;
	int trans_amount = 0;
	/**
	 * Number of rows in the years list read in each onResume; onClick opens history only while it
	 * is above zero.
	 */
	int amount_years = 0;
	long group_id = 0, good_id = 0;
	
	/**
	 * Prevents registering or unregisterering the receiver twice, since unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean bBroacastRegistered;
	public void registerBroadcastReceiver(View l) {
		if (!bBroacastRegistered) {
			getContext().registerReceiver(rec, 
					new IntentFilter("by.telsara.minimarket.action.SETTINGS_UPDATED"));
			bBroacastRegistered = true;
		}
	}
	
	public void unregisterBroadcastReceiver(View l) {
		if (bBroacastRegistered) {
			getContext().unregisterReceiver(rec);
			bBroacastRegistered = false;
		}
	}
	
	/**
	 * Reads a list of string tokens from the message extra, and each known token enables or
	 * disables one button. Unknown tokens and a missing list are ignored. For example,
	 * [NO_HISTORY_VIEW, USE_CUSTOMER_ACCOUNTING] disables history and, in the trade package,
	 * enables the client button. It uses the button fields, so it relies on onStart having bound
	 * them before onResume registers it.
	 */
	BroadcastReceiver rec = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			ArrayList<String> nameArrayList = intent.getStringArrayListExtra("by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE");
			int i;
			if (nameArrayList != null) {
				for (i = 0; i < nameArrayList.size(); i++) {
					switch (nameArrayList.get(i)) {
					case "HISTORY_VIEW":
						if (!btnUchetHistory.isEnabled()) {
							btnUchetHistory.setClickable(true);
							btnUchetHistory.setEnabled(true);
						}
						 break;
					
					case "NO_HISTORY_VIEW":
						if (btnUchetHistory.isEnabled()) {
							btnUchetHistory.setClickable(false);
							btnUchetHistory.setEnabled(false);
						}
						 break;
					
					case "USE_CUSTOMER_ACCOUNTING":
						// The customer-accounting button exists only in the by.telsara.trade
						// package; elsewhere it is hidden in onStart and must stay disabled.
						if (MyApplication.package_name.equals("by.telsara.trade")) {
							if (!btnCustomerAccounting.isEnabled()) {
								btnCustomerAccounting.setClickable(true);
								btnCustomerAccounting.setEnabled(true);
							}
						}
						 break;
					
					case "NO_USE_CUSTOMER_ACCOUNTING":
						if (MyApplication.package_name.equals("by.telsara.trade")) {
							if (btnCustomerAccounting.isEnabled()) {
								btnCustomerAccounting.setClickable(false);
								btnCustomerAccounting.setEnabled(false);
							}
						}
						 break;
					}
				}
			}
		}
	};
	
 
 	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// Keeps the same fragment instance across activity recreation, so fields such as
		// amount_years and the registration flag survive it.
		this.setRetainInstance(true);
    	
	}
 
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
    	
    	this.setRetainInstance(true);
    	
    	return inflater.inflate(R.layout.tab_uchet, container, false);
    
    }
	
	@Override
    public void onStart() {
        super.onStart();

        // Views are looked up here, after onCreateView has inflated the layout, so every later
        // callback sees bound buttons.
        tvUchetNotify = (TextView) getView().findViewById(R.id.tvUchetNotify);
        btnUchetHistory = (Button) getView().findViewById(R.id.btnUchetHistory);
        btnCustomerAccounting = (Button) getView().findViewById(R.id.btnUchetClientov);
        btnUchetHistory.setOnClickListener(this);
        // Outside the trade package the client button gets no listener and is removed from the
        // layout.
        if (MyApplication.package_name.equals("by.telsara.trade")) {
        	btnCustomerAccounting.setOnClickListener(this);
        } else {
        	btnCustomerAccounting.setEnabled(false);
        	btnCustomerAccounting.setVisibility(View.GONE);
        }
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Registration happens in onResume and removal in onPause, so settings broadcasts are
        // handled only while the tab is in the foreground.
        registerBroadcastReceiver(getView());
        
        // A fresh helper is opened on each resume and closed below once the permission checks are
        // done.
        db = new AppSQLData(getActivity());
		db.open();
		
		Cursor years = db.getListOfYears(group_id, good_id, 0L, 0);
		amount_years = years.getCount();
		years.close();
		
		// Net result: history is enabled only when viewing is allowed and at least one year
		// exists. For example, viewing allowed with 0 years gives a disabled button.
		if (db.isAllowedToViewHistory()) {
			btnUchetHistory.setEnabled(true);
			if (amount_years > 0) {
	        	btnUchetHistory.setEnabled(true);
	        } else {
	        	btnUchetHistory.setEnabled(false);
	        }	
		} else {
			btnUchetHistory.setEnabled(false);
		}
		if (MyApplication.package_name.equals("by.telsara.trade")) {
			if (db.isAllowedToUseCustomerAccounting()) {
				btnCustomerAccounting.setEnabled(true);
			} else {
				btnCustomerAccounting.setEnabled(false);
			}
		}
			
		db.close();
		
	}

	@Override
	public void onClick(View v) {
	    
		switch (v.getId()) {
        
        case R.id.btnUchetHistory:
        	// Uses the count from the last onResume, so a click does not query the database again.
        	if (amount_years > 0) {
        		startActivity(new Intent(getActivity(), TabHistory.class));
            }
        	break;
        
        case R.id.btnUchetClientov:
        	if (MyApplication.package_name.equals("by.telsara.trade")) {
        		startActivity(new Intent(getActivity(), TabClients.class));
            }
        	break;
        	
	    }
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        unregisterBroadcastReceiver(getView());
        
    }
	
	@Override
    public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
        // A host that does not implement the listener fails at attach time with a
        // ClassCastException naming the activity.
        try {
        	updateUchetEventListener = (onUpdateUchetEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onUpdateEventListener");
        }
    
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        updateUchetEventListener = null;
    }
	
	
	public interface onUpdateUchetEventListener {
		
		public void updateUchetEvent();
		
	}

}
