/*
 * Settings screen for turning a money unit on or off and choosing one from a list built from an
 * XML resource. The check box is usable only when the database reports that money units are
 * allowed. The chosen unit's id is stored in the database, with "0" meaning off. Choosing a unit
 * saves its id and then runs a background task that applies the change through MyApplication. The
 * database is opened and closed around each access.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import by.telsara.minimarket.stuff.CustomSpinnerAdapterWithNoAutoSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MonetaryUnit extends Activity {

    public CheckBox cbEnableMoneyUnits;
    public Spinner spMoneyUnitsList;
    /**
     * The helper is created when the field is initialised but only opened inside the methods, each
     * open paired with a close.
     */
    AppSQLData db = new AppSQLData(this);
    int monetary_unit_selected_item_position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.monetary_unit);

        cbEnableMoneyUnits = (CheckBox) findViewById(R.id.cbEnableMoneyUnit);
        spMoneyUnitsList = (Spinner) findViewById(R.id.spMonetaryUnits);

        db.open();
        boolean isVisibleMoneyUnit = db.isAllowedToUseMoneyUnit();
        db.close();

        if (isVisibleMoneyUnit) {
            // Checking the box builds the list with no unit chosen and stores nothing until the
            // user picks one; unchecking it hides the list and stores "0".
            cbEnableMoneyUnits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cbEnableMoneyUnits.isChecked()) {
                        spinner_get_money_units(0);
                        spMoneyUnitsList.setVisibility(View.VISIBLE);
                    } else {
                        spMoneyUnitsList.setVisibility(View.INVISIBLE);
                        db.open();
                        db.updateMoneyUnit("0");
                        db.close();
                    }
                }
            });

            db.open();
            // Any positive stored unit is treated as enabled, and its id is passed on so the list
            // opens with that unit chosen.
            int mu = db.getMoneyUnit();
            if (mu > 0) {
                cbEnableMoneyUnits.setChecked(true);
                spinner_get_money_units(mu);
                spMoneyUnitsList.setVisibility(View.VISIBLE);
            } else {
                cbEnableMoneyUnits.setChecked(false);
            }
            db.close();

        } else {
            // When units are not allowed, the check box is disabled and no list is built.
            cbEnableMoneyUnits.setEnabled(false);
        }
    }

    /**
     * Pairs element name attributes with element texts by order: for an element with name="5"
     * whose text names a string resource, the entry becomes that string as name, "5" as id, and
     * the resource "__5" as symbol. If the counts of names and texts differ, an empty list is
     * returned. An entry whose "__" resource is missing is skipped, and the pairing of the others
     * is kept.
     */
    private List<StringWithTag> getMoneyUnitsFromXML(Activity activity) throws XmlPullParserException, IOException {
        Resources res = activity.getResources();
        XmlResourceParser res_xml_monetary_units = res.getXml(R.xml.monetary_units);
        int eventType = -1;
        // This first step moves past the start of the document so the loop begins at the first
        // real event.
        res_xml_monetary_units.next();

        List<StringWithTag> list = new ArrayList<StringWithTag>();
        ArrayList<String> list_ids = new ArrayList<String>();
        ArrayList<String> list_titles = new ArrayList<String>();

        eventType = res_xml_monetary_units.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String id = res_xml_monetary_units.getAttributeValue(null, "name");
                if (id!= null) {
                    list_ids.add(id);
                }
            } else if(eventType == XmlPullParser.TEXT) {
                // текст элемента - имя строкового ресурса с названием валюты
                list_titles.add(res.getString(res.getIdentifier(res_xml_monetary_units.getText(), "string", getPackageName())));
            }
            eventType = res_xml_monetary_units.next();
        }
        res_xml_monetary_units.close();

        if (list_ids.size() == list_titles.size()) {
            for (int i = 0; i < list_ids.size(); i++) {
                int resID = MyApplication.getResId("__" + list_ids.get(i), R.string.class);
                try {
                    list.add(new StringWithTag(list_titles.get(i), list_ids.get(i), getResources().getString(resID)));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    private void spinner_get_money_units(int mu) {
        int dest_position = 0;
        if (mu > 0) dest_position = mu;
        List<StringWithTag> list = null;

        try {
            list = getMoneyUnitsFromXML(MonetaryUnit.this);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (list != null) {
            // Sorting by shown name, ignoring case, changes positions from the XML order, so the
            // stored unit is found below by id rather than by index.
            Collections.sort(list, new Comparator<StringWithTag>() {
                @Override
                public int compare(StringWithTag o1, StringWithTag o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
        }

        if (mu > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Ids are stored as strings and compared as integers with the saved unit.
                if (Integer.valueOf(list.get(i).id) == mu) {
                    dest_position = i;
                    break;
                }
            }
        }

        if (list != null) {
            CustomSpinnerAdapterWithNoAutoSelect adapter = new CustomSpinnerAdapterWithNoAutoSelect(this, android.R.layout.simple_spinner_item, list);
            spMoneyUnitsList.setAdapter(adapter);
            spMoneyUnitsList.setSelection(dest_position);

            // Moves the spinner to the saved unit without calling any listener, so opening the
            // screen does not save the unit again or start ChangeMoneyUnit.
            setSelectionWithoutDispatch(spMoneyUnitsList, dest_position);

            spMoneyUnitsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String monetary_unit_id = ((StringWithTag) parent.getItemAtPosition(position)).id;
                    getResources().getStringArray(R.array.monetary_units);
                    monetary_unit_selected_item_position = position;

                    // The flag is static and is set true whenever a real selection is handled, so
                    // it is shared by every instance of that adapter.
                    CustomSpinnerAdapterWithNoAutoSelect.selectionMade = true;

                    db.open();
                    db.updateMoneyUnit(monetary_unit_id);
                    db.close();
                    // The background update starts only after the new id has been written to the
                    // database.
                    new ChangeMoneyUnit().execute();
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }
    }

    private void setSelectionWithoutDispatch(Spinner spinner, int position) {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // With the listener removed, the next setSelection call cannot trigger saving; the old
        // listener is put back right after.
        spinner.setOnItemSelectedListener(null); // this causes it to not dispatch the event
        spinner.setSelection(position, false);
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * One unit in the list; toString gives the text "name - symbol", so a name "Foo" with symbol
     * "F" shows as "Foo - F".
     */
    public class StringWithTag {

        public String name;
        public String id;
        public String symbol;

        public StringWithTag(String name, String id, String symbol) {
            this.name = name;
            this.id = id;
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return (name + " - " + symbol);
        }
    }

    /**
     * Shows a progress dialog while MyApplication applies the changed unit off the main thread;
     * errors are printed, and the dialog is dismissed even when the update fails.
     */
    class ChangeMoneyUnit extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog = new ProgressDialog(MonetaryUnit.this);

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... arg) {

            try {
                MyApplication.getInstance().updateMoneyUnitOnChange();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.e("222", "Sign = " + MyApplication.getInstance().getMoneyUnit());
            progressDialog.dismiss();
        }
    }

}
