package by.telsara.minimarket;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import by.telsara.minimarket.preferences.ImageStoragePref;

import java.util.List;

/**
 * The settings screen. The monetary unit item appears only when the database allows it.
 */
public class TabSettings extends PreferenceActivity {

	AppSQLData db;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			setupSimplePreferencesScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Each lookup is wrapped separately, so a missing preference key skips only that one
			// listener.
			Preference pref = findPreference("recover_sync_settings");
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(TabSettings.this, TestSync.class);
					startActivity(i);
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			Preference pref = findPreference("pref_image_storage");
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(TabSettings.this, ImageStoragePref.class);
					startActivity(i);
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// monetary unit preference is only wired up when its use is allowed
		
		
		 Context cont = this;
	        
		 boolean allowed = true;
		 // The application context is used for this short-lived database check.
		 AppSQLData db = new AppSQLData(cont.getApplicationContext());
			db.open();
			allowed = db.isAllowedToUseMoneyUnit();
			db.close();
			// When the check fails, the layout without the monetary unit item was loaded, so there
			// is nothing to wire.
			if (allowed==true) {
				try {
					Preference pref = findPreference("pref_monetary_unit");
					pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							Intent i = new Intent(TabSettings.this, MonetaryUnit.class);
							startActivity(i);
							
							return true;
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		
		
		
		
		
	}

	/**
	 * A preference value change listener that updates the preference's summary to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	private boolean it;

	/**
	 * Helper method to determine if the device has an extra-large screen. For example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks the size bits out of screenLayout. Sizes are ordered, so >= XLARGE matches
		// extra-large screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Multi-pane layout is used only on extra-large screens when the simplified settings UI is off.
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Loads the preference headers when the simplified settings UI is not used.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/**
	 * Because this is true, isSimplePreferences always returns true. Headers and the multi-pane
	 * layout are then never used.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = true;

	/**
	 * Determines whether the simplified settings UI should be shown.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
	}

	/**
	 * Loads the preferences screen, with or without the monetary unit setting.
	 */
	private void setupSimplePreferencesScreen() {
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		boolean allowed = true;
		Context context = this;
		AppSQLData db = new AppSQLData(context.getApplicationContext());
		db.open();
		allowed = db.isAllowedToUseMoneyUnit();
		db.close();
		// Uses the same permission check as onPostCreate, so the loaded layout and the wired click
		// listener stay consistent.
		if (allowed) {
			addPreferencesFromResource(R.xml.pref_data_sync);
		} else {
			addPreferencesFromResource(R.xml.pref_data_sync_wo_money_unit);
		}
	}

	/**
	 * This fragment shows data and sync preferences only. It is used when the activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class DataSyncPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			boolean allowed = true;

			// The two-pane fragment applies the same rule for choosing the layout as the simple
			// screen.
			AppSQLData db = new AppSQLData(getActivity());
			db.open();
			allowed = db.isAllowedToUseMoneyUnit();
			db.close();
			if (allowed) {
				addPreferencesFromResource(R.xml.pref_data_sync);
			} else {
				addPreferencesFromResource(R.xml.pref_data_sync_wo_money_unit);
			}
		}
	}
}
