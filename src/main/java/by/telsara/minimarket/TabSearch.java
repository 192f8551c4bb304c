/*
 * Lets a user find a product and open it in TabGoodsAdd. The id can be typed on an on-screen
 * keypad, or, only when MyApplication.package_name matches the package checked throughout, found
 * by barcode scan, typed barcode, article, price or name. At each start the fragment loads every
 * product _ID into goodsList. Each keypad press checks the typed id against that list and colours
 * the OK button green when it is found and red when it is not. In the search dialogs, one match
 * opens TabGoodsAdd with the id in the "view_good_id" extra, several matches go through
 * detailGoodList's grouped expandable list, and none shows a toast.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every button click lands in the single onClick below, which switches on the view id. The Del
 * button also gets a separate long-click listener, and the barcode button gets one that opens the
 * typed-barcode dialog.
 */
public class TabSearch extends Fragment implements View.OnClickListener, Serializable {
    Button btnSearch1;

    Button btnSearch2;

    Button btnSearch3;

    Button btnSearch4;

    Button btnSearch5;

    Button btnSearch6;

    Button btnSearch7;

    Button btnSearch8;

    Button btnSearch9;

    Button btnSearch0;

    Button btnSearchDel;

    Button btnSearchOK;

    EditText etSearchIDNum;



    TextView tvVendorSearchID;

    ImageButton ibtnSearchBarcode;

    ImageButton ibSearchArt;

    ImageButton ibSearchPrice;

    ImageButton ibSearchName;

    /**
     * Both are rebuilt by loadDataList. groups finds a GroupsExt by group name, and groupsList
     * holds the same objects in first-seen order and is the list handed to GoodsAdapter.
     */
    private ArrayList<GroupsExt> groupsList;
    /**
     * Holds every product _ID from fetchAll, boxed as Long. searchGoodID tests keypad input
     * against it by equality.
     */
    private ArrayList goodsList;

    private ExpandableListView myList;
    private GoodsAdapter goodsAdapter;
    private LinkedHashMap<String, GroupsExt> groups;

    SharedPreferences sPref;

    /**
     * loadData and loadDataList each replace this with a new AppSQLData. The search dialogs and
     * onActivityResult open and close whichever instance is current at that moment.
     */
    AppSQLData db;

    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static Map<Long, Integer> hm = new HashMap<Long, Integer>();
    public static boolean bSelect = false;


    public TabSearch() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as numforid
        // and goodsList survive a rotation.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_search, container, false);
        return v;
    }



    /**
     * Holds the digits typed on the keypad, at most 10 of them. An empty string means nothing has
     * been typed yet.
     */
    String numforid = "";

    @Override
    public void onStart() {
        super.onStart();


        // The views are looked up in onStart rather than onCreateView. This runs on every start,
        // after the layout has been inflated, so getView() is non-null here.
        btnSearch1 = (Button) getView().findViewById(R.id.btnSearch1);
        btnSearch2 = (Button) getView().findViewById(R.id.btnSearch2);
        btnSearch3 = (Button) getView().findViewById(R.id.btnSearch3);
        btnSearch4 = (Button) getView().findViewById(R.id.btnSearch4);
        btnSearch5 = (Button) getView().findViewById(R.id.btnSearch5);
        btnSearch6 = (Button) getView().findViewById(R.id.btnSearch6);
        btnSearch7 = (Button) getView().findViewById(R.id.btnSearch7);
        btnSearch8 = (Button) getView().findViewById(R.id.btnSearch8);
        btnSearch9 = (Button) getView().findViewById(R.id.btnSearch9);
        btnSearch0 = (Button) getView().findViewById(R.id.btnSearch0);

        btnSearchDel = (Button) getView().findViewById(R.id.btnSearchDel);
        btnSearchOK = (Button) getView().findViewById(R.id.btnSearchOK);

        ibtnSearchBarcode = (ImageButton) getView().findViewById(R.id.ibtnSearchBarcode);
        ibSearchArt = (ImageButton) getView().findViewById(R.id.ibSearchArt);
        ibSearchPrice = (ImageButton) getView().findViewById(R.id.ibSearchPrice);
        ibSearchName = (ImageButton) getView().findViewById(R.id.ibSearchName);


        String alias = getAliasFromSPref();
        // An alias shorter than three characters, including the empty default from
        // getAliasFromSPref, is replaced by a placeholder string resource.
        if (alias.length() < 3) {
            alias = getResources().getString(R.string.vendor_no_alias_char);
        }
        tvVendorSearchID = (TextView) getView().findViewById(R.id.tvVendorSearchID);
        tvVendorSearchID.setText(alias);

        etSearchIDNum = (EditText) getView().findViewById(R.id.etSearchIDNum);



        btnSearch1.setOnClickListener(this);
        btnSearch2.setOnClickListener(this);
        btnSearch3.setOnClickListener(this);
        btnSearch4.setOnClickListener(this);
        btnSearch5.setOnClickListener(this);
        btnSearch6.setOnClickListener(this);
        btnSearch7.setOnClickListener(this);
        btnSearch8.setOnClickListener(this);
        btnSearch9.setOnClickListener(this);
        btnSearch0.setOnClickListener(this);

        btnSearchDel.setOnClickListener(this);
        btnSearchDel.setOnLongClickListener(olclBtnDel);
        btnSearchOK.setOnClickListener(this);

        // The button starts red before any id has been checked. onResume then recolours it from
        // numforid.
        btnSearchOK.setBackgroundResource(R.drawable.red_button);


        // Barcode, article, price and name search exist only in the by.telsara.trade package.
        // Elsewhere those buttons are disabled and removed from the layout.
        if (MyApplication.package_name.equals("by.telsara.trade")) {
            ibtnSearchBarcode.setOnClickListener(this);
            ibSearchArt.setOnClickListener(this);
            ibSearchPrice.setOnClickListener(this);
            ibSearchName.setOnClickListener(this);

            ibtnSearchBarcode.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    onBarcodeInput();
                    return true;
                }
            });

        } else {
            ibtnSearchBarcode.setEnabled(false);
            ibtnSearchBarcode.setVisibility(View.GONE);

            ibSearchArt.setEnabled(false);
            ibSearchArt.setVisibility(View.GONE);

            ibSearchPrice.setEnabled(false);
            ibSearchPrice.setVisibility(View.GONE);

            ibSearchName.setEnabled(false);
            ibSearchName.setVisibility(View.GONE);

            ibtnSearchBarcode.setEnabled(false);
            ibtnSearchBarcode.setVisibility(View.GONE);
        }

        // The id list is reloaded on every start, so products added while the user was on another
        // screen are counted when they return.
        loadData();


    }


    @Override
    public void onResume() {
        super.onResume();


        // Recomputes the OK button colour for whatever is still in numforid. With nothing typed,
        // id 0 is looked up.
        long id = 0;
        if (!String.valueOf(numforid).equals("")){
            id = Long.valueOf(numforid);
        }
        boolean ifExist = searchGoodID(id);
        if (ifExist){
            btnSearchOK.setBackgroundResource(R.drawable.green_button);
        } else {
            btnSearchOK.setBackgroundResource(R.drawable.red_button);
		}

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


            if (MyApplication.package_name.equals("by.telsara.trade")) {
                // Only the scanner's own request code with RESULT_OK is handled. Any other result
                // is ignored.
                if (requestCode == IntentIntegrator.REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK) {

                        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

                        String barcode = result.getContents().trim();
                        try {
                            // Only a scanned value of exactly 13 characters is looked up. Other
                            // lengths are dropped without a message.
                            if (barcode.length() == 13) {
                                ArrayList<Integer> al = new ArrayList<Integer>();
                                db.open();
                                al = db.getGoodByBarcode(barcode);
                                db.close();
                                // Every search in this class branches the same way on the number
                                // of matching ids. With exactly one, TabGoodsAdd opens directly.
                                // With more than one, detailGoodList lists them with type 0 for
                                // barcode. With none, a toast is shown.
                                if (al.size() > 0) {
                                    if (al.size() > 1) {
                                        detailGoodList(al, 0);
                                    } else {
                                        Long idFind = Long.valueOf(al.get(0));
                                        Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                                        tabGoodsAdd.putExtra("view_good_id", idFind);
                                        startActivity(tabGoodsAdd);
                                    }
                                } else {
                                    Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

    }

	
    /**
     * Shows a dialog where a barcode can be typed, with suggestions drawn from the stored
     * barcodes. On confirm it runs the same one/many/none branching as a scan, but accepts any
     * non-empty length. It does nothing outside the checked package.
     */
    public void onBarcodeInput() {
        if (MyApplication.package_name.equals("by.telsara.trade")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_barcode, null);
            adb.setView(view);
            adb.setIcon(R.drawable.barcode);


            final AutoCompleteTextView etBarcode = (AutoCompleteTextView) view.findViewById(R.id.etSearchBarcode);
            MyApplication.getInstance().db.open();

            // Suggestions come from the BarCode column through the application-wide database
            // instance, not the db field.
            ArrayList<String> list = MyApplication.getInstance().db.getAllAutocompleteGoodsNativeID("BarCode");
            String[] mArr = new String[list.size()];
            mArr = list.toArray(mArr);

            // Writes each suggestion to the log, tagged with its index in the array.
            for (int f = 0; f < mArr.length; f++) {
                Log.i(String.valueOf(f), mArr[f]);
            }

            ArrayAdapter<String> mAdapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_dropdown_item_1line, mArr);
            etBarcode.setAdapter(mAdapter);

            adb.setTitle(getResources().getString(R.string.barcode_search)).setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.search_possitive_btn),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String barcode = "";
                                    try {
                                        barcode = etBarcode.getText().toString().trim();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Unlike the scanner path there is no 13-character check here,
                                    // so any non-blank entry is searched.
                                    if (!barcode.isEmpty()) {
                                        ArrayList<Integer> al = new ArrayList<Integer>();
                                        db.open();
                                        al = db.getGoodByBarcode(barcode);
                                        db.close();
                                        if (al.size() > 0) {
                                            if (al.size() > 1) {
                                                detailGoodList(al, 0);
                                            } else {
                                                Long idFind = Long.valueOf(al.get(0));
                                                Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                                                tabGoodsAdd.putExtra("view_good_id", idFind);
                                                startActivity(tabGoodsAdd);
                                            }
                                        } else {
                                            Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                                        }

                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = adb.create();

            // Asks for the soft keyboard to be shown as soon as the dialog opens, so the user can
            // type straight away.
            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.show();
            // The button backgrounds are set after show() because AlertDialog creates its buttons
            // only when it is shown.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light_button));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
        }
    }


	@Override
    public void onClick(View v) {
        // Cases compare against resource ids. Each of the four search buttons re-checks the
        // package name, on top of the hiding done in onStart.
        switch (v.getId()) {
            case R.id.ibtnSearchBarcode:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    // forSupportFragment makes the scanner deliver its result to this fragment's
                    // onActivityResult under IntentIntegrator.REQUEST_CODE.
                    IntentIntegrator.forSupportFragment(TabSearch.this).setPrompt(getResources().getString(R.string.barcode_search))
                            .setBeepEnabled(false)
                            .setBarcodeImageEnabled(true)
                            .setOrientationLocked(false)
                            .initiateScan();
                }
                break;
            case R.id.ibSearchArt:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_art, null);
                    adb.setView(view);
                    adb.setIcon(R.drawable.art_search);

                    MyApplication.getInstance().db.open();
                    // Article suggestions come from the NativeID column. The entered text is
                    // matched with getGoodByNativeID.
                    ArrayList<String> list = MyApplication.getInstance().db.getAllAutocompleteGoodsNativeID("NativeID");
                    String[] mArrArt = new String[list.size()];
                    mArrArt = list.toArray(mArrArt);

                    final AutoCompleteTextView etArt = (AutoCompleteTextView) view.findViewById(R.id.etSearchArt);
                    ArrayAdapter<String> suggestionAdapterArt = new ArrayAdapter(view.getContext(), android.R.layout.simple_dropdown_item_1line, mArrArt);
                    etArt.setAdapter(suggestionAdapterArt);


                    adb.setTitle(getResources().getString(R.string.search_by_art)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.search_possitive_btn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (String.valueOf(etArt.getText()).length() > 0) {
                                                String art = etArt.getText().toString().trim();
                                                ArrayList<Integer> al = new ArrayList<Integer>();
                                                db.open();
                                                al = db.getGoodByNativeID(art);
                                                db.close();
                                                if (al.size() > 0) {
                                                    if (al.size() > 1) {
                                                        // Type 1 selects the article icon and title in
                                                        // detailGoodList.
                                                        detailGoodList(al, 1);
                                                    } else {
                                                        Long idFind = Long.valueOf(al.get(0));
                                                        Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                                                        tabGoodsAdd.putExtra("view_good_id", idFind);
                                                        startActivity(tabGoodsAdd);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = adb.create();

                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light_button));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                }

                break;
            case R.id.ibSearchPrice:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_price, null);
                    adb.setView(view);
                    adb.setIcon(R.drawable.price_search);

                    final AutoCompleteTextView etPrice = (AutoCompleteTextView) view.findViewById(R.id.etSearchPrice);
                    MyApplication.getInstance().db.open();

                    ArrayList<String> list = MyApplication.getInstance().db.getAllAutocompleteGoodsNativeID("Price");
                    String[] mArr = new String[list.size()];
                    mArr = list.toArray(mArr);

                    ArrayAdapter<String> suggestionAdapterPrice = new ArrayAdapter(view.getContext(), android.R.layout.simple_dropdown_item_1line, mArr);
                    etPrice.setAdapter(suggestionAdapterPrice);


                    adb.setTitle(getResources().getString(R.string.search_by_price)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.search_possitive_btn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Text that does not parse as a number leaves price at
                                            // 0. Together with the check below, that means an
                                            // invalid, zero or negative entry searches nothing.
                                            double price = 0;
                                            try {

                                                price = Double.valueOf(etPrice.getText().toString());
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            if (price > 0) {
                                                ArrayList<Integer> al = new ArrayList<Integer>();
                                                db.open();
                                                // prices are stored in hundredths
                                                al = db.getGoodByPrice(price * 100);
                                                db.close();
                                                if (al.size() > 0) {
                                                    if (al.size() > 1) {
                                                        // Type 3 selects the price icon and title in
                                                        // detailGoodList.
                                                        detailGoodList(al, 3);
                                                    } else {
                                                        Long idFind = Long.valueOf(al.get(0)).longValue();
                                                        Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                                                        tabGoodsAdd.putExtra("view_good_id", idFind);
                                                        startActivity(tabGoodsAdd);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = adb.create();

                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light_button));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                }

                break;
            case R.id.ibSearchName:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.search_name, null);
                    adb.setView(view);
                    adb.setIcon(R.drawable.name_search);

                    final AutoCompleteTextView etName = (AutoCompleteTextView) view.findViewById(R.id.etSearchName);
                    MyApplication.getInstance().db.open();

                    // Name suggestions come from the Name column. The trimmed text is matched with
                    // getGoodByName, and more than one match is listed with type 2.
                    ArrayList<String> list = MyApplication.getInstance().db.getAllAutocompleteGoodsNativeID("Name");
                    String[] mArr = new String[list.size()];
                    mArr = list.toArray(mArr);

                    ArrayAdapter<String> suggestionAdapterName = new ArrayAdapter(view.getContext(), android.R.layout.simple_dropdown_item_1line, mArr);
                    etName.setAdapter(suggestionAdapterName);


                    adb.setTitle(getResources().getString(R.string.search_by_name)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.search_possitive_btn),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (String.valueOf(etName.getText()).length() > 0) {
                                                String name = etName.getText().toString().trim();
                                                ArrayList<Integer> al = new ArrayList<Integer>();
                                                db.open();
                                                al = db.getGoodByName(name);
                                                db.close();
                                                if (al.size() > 0) {
                                                    if (al.size() > 1) {
                                                        detailGoodList(al, 2);
                                                    } else {
                                                        Long idFind = Long.valueOf(al.get(0));
                                                        Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                                                        tabGoodsAdd.putExtra("view_good_id", idFind);
                                                        startActivity(tabGoodsAdd);
                                                    }
                                                } else {
                                                    Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = adb.create();

                    alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_light_button));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                }

                break;
            case R.id.btnSearch0:
                // Every digit case does the same four steps: append the digit, trim to 10 digits,
                // show the text, then recolour OK by whether the id exists. For example, "0"
                // followed by "7" gives "07", which parses to 7.
                numforid = numforid.concat("0");
                checkValidString();
                etSearchIDNum.setText(numforid);
                // numforid is non-empty here and has at most 10 digits. That keeps Long.valueOf
                // within long range, since 9999999999 is far below Long.MAX_VALUE.
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch1:
                numforid = numforid.concat("1");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch2:
                numforid = numforid.concat("2");
                checkValidString();
                etSearchIDNum.setText(numforid);

                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }

                break;
            case R.id.btnSearch3:
                numforid = numforid.concat("3");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch4:
                numforid = numforid.concat("4");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch5:
                numforid = numforid.concat("5");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch6:
                numforid = numforid.concat("6");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch7:
                numforid = numforid.concat("7");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch8:
                numforid = numforid.concat("8");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearch9:
                numforid = numforid.concat("9");
                checkValidString();
                etSearchIDNum.setText(numforid);
                if (searchGoodID(Long.valueOf(numforid).longValue())) {
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }
                break;
            case R.id.btnSearchDel:
                // The working string is re-read from the EditText rather than taken from numforid,
                // so both agree before the last character is removed.
                numforid = String.valueOf(etSearchIDNum.getText());
                // With nothing to delete the case returns early, leaving the button colour as it
                // was.
                if (numforid.length() == 0) {
                    return;
                }
                numforid = numforid.substring(0,
                        numforid.length() - 1);
                checkValidString();
                etSearchIDNum.setText(numforid);

                // An emptied field looks up id 0. For example, "123" becomes "12" and checks 12,
                // while "1" becomes "" and checks 0.
                long id = 0;
                if (!String.valueOf(numforid).equals("")){
                    id = Long.valueOf(numforid);
                }
                boolean ifExist = searchGoodID(id);
                if (ifExist){
                    btnSearchOK.setBackgroundResource(R.drawable.green_button);
                } else {
                    btnSearchOK.setBackgroundResource(R.drawable.red_button);
                }

                break;
            case R.id.btnSearchOK:
                // An empty entry is treated as "0". numforid keeps that value unless the lookup
                // succeeds and clears it below.
                if (String.valueOf(numforid).equals("")){
                    numforid = "0";
                }
                long id2 = Long.valueOf(numforid);
                boolean ifExist2 = searchGoodID(id2);
                if (ifExist2){
                    // When the id exists, TabGoodsAdd opens with it as a long extra, and the
                    // keypad entry is reset. For example, typing 42 opens product 42 and then
                    // clears the field. An unknown id does nothing and leaves the digits in place.
                    Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                    tabGoodsAdd.putExtra("view_good_id", id2);
                    startActivity(tabGoodsAdd);

                    numforid = "";
                    etSearchIDNum.setText("");

                }

                break;
            default:
                break;
        }

    }


    // keeps the entered id at most 10 digits long
    public void checkValidString() {
        // Only one digit is appended per press, so the string is at most 11 long here. For
        // example, "1234567890" plus "5" gives "12345678905", which is cut back to "1234567890",
        // so the extra digit is dropped.
        if (numforid.length() > 10) {
            numforid = numforid.substring(0,
                    numforid.length() - 1);
        }
    }


    /**
     * Returns true only when id is in goodsList. The long is autoboxed to Long, so indexOf
     * compares by value against the boxed ids from loadData. An empty list always gives false.
     */
    private boolean searchGoodID(long id){

        boolean b = false;
        if (goodsList.size() > 0){

            int pos = goodsList.indexOf(id);
            if (pos > -1){
                b = true;
            } else {
                b = false;
            }
        }

        return b;
    }


    /**
     * A long press on Del clears the whole entry. It does not recolour the OK button.
     */
    View.OnLongClickListener olclBtnDel = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            numforid = "";
            etSearchIDNum.setText(numforid);

            // Returning false leaves the press unconsumed, so the ordinary click can still follow.
            // With the text already empty, that click returns at the Del case's empty check.
            return false;
        }
    };

    /**
     * Shows the matched ids as an expandable list grouped by product group, inside a dialog.
     * Tapping a child opens that product in TabGoodsAdd. The return value is always 0.
     */
    private long detailGoodList(ArrayList<Integer> al, int type) {
        if (MyApplication.package_name.equals("by.telsara.trade")) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_goods, null);

            String title = "";
            // Codes 0 to 3 pick barcode, article, name and price. Any other value leaves the icon
            // unset and the title empty.
            switch (type) {
                case 0:
                    adb.setIcon(R.drawable.barcode);
                    title = getResources().getString(R.string.search_by_barcode);
                    break;
                case 1:
                    adb.setIcon(R.drawable.art_search);
                    title = getResources().getString(R.string.search_by_art);
                    break;
                case 2:
                    adb.setIcon(R.drawable.name_search);
                    title = getResources().getString(R.string.search_by_name);
                    break;
                case 3:
                    adb.setIcon(R.drawable.price_search);
                    title = getResources().getString(R.string.search_by_price);
                    break;
                default:
                    break;
            }

            ImageButton ibCollapse = (ImageButton) view.findViewById(R.id.ibCollapse);
            ImageButton ibExpand = (ImageButton) view.findViewById(R.id.ibExpand);
            ibCollapse.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    collapseAll();
                }
            });
            ibExpand.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    expandAll();
                }
            });

            myList = (ExpandableListView) view.findViewById(R.id.elvGoods);
            ImageButton btnAddGood = (ImageButton) view.findViewById(R.id.btnAddGood);
            btnAddGood.setVisibility(View.GONE);

            // This must run before the adapter is built, because loadDataList replaces groupsList
            // and the adapter is given the new list.
            loadDataList(al);

            goodsAdapter = new GoodsAdapter(getActivity(), groupsList);
            myList.setSaveEnabled(true);
            myList.setFastScrollEnabled(true);
            myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Maps the tapped group and child positions back to the product id through
                    // groupsList, which is the same list the adapter shows.
                    long idFind = groupsList.get(groupPosition).getGoodsList().get(childPosition).getId();

                    Intent tabGoodsAdd = new Intent(getActivity(), TabGoodsAdd.class);
                    tabGoodsAdd.putExtra("view_good_id", idFind);
                    startActivity(tabGoodsAdd);

                    return false;
                }
            });

            myList.setAdapter(goodsAdapter);
            // Every group starts expanded. expandAll needs goodsAdapter and myList, which are set
            // just above.
            expandAll();

            adb.setView(view);
            adb.setTitle(title).setCancelable(true)
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog alert = adb.create();

            alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alert.show();
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
        }

        // The return value is always 0, whatever was shown.
        return 0;
    }


    /**
     * Rebuilds goodsList from every row of fetchAll, reading the _ID column as a long. The new
     * AppSQLData it creates stays in the db field for later searches.
     */
    private void loadData() {
        goodsList = new ArrayList<>();

        db = new AppSQLData(getActivity());

        db.open();

        Cursor c = db.fetchAll();
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_ID"));
            goodsList.add(id);
        }
        c.close();
        db.close();
    }

    /**
     * Reads the "Alias" key from the private "alias" preferences. When the key is missing it
     * returns an empty string.
     */
    private String getAliasFromSPref(){
        sPref = getActivity().getSharedPreferences("alias", Context.MODE_PRIVATE);

        return sPref.getString("Alias", "");
    }


    /**
     * Runs loadDataList for the first id list on a background thread while a progress dialog is
     * shown. Any exception is printed rather than thrown. It only fills groups and groupsList and
     * builds no adapter.
     */
    private class AsyncSearch extends AsyncTask<ArrayList<Integer>, Void, Void> {
        private ProgressDialog dialog;

        public AsyncSearch() {
            super();
            this.dialog = new ProgressDialog(getContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.dialog.show();
        }

        @Override
        protected Void doInBackground(ArrayList<Integer>... p) {
            try {
                loadDataList(p[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }


    /**
     * Clears the grouping state, then adds one Goods per row that fetchAllGoodsFromList returns
     * for the given ids. addProduct runs its own group queries on db, so it must only be called
     * between this open and close.
     */
    private void loadDataList(ArrayList<Integer> al) {
        groups = new LinkedHashMap<String, GroupsExt>();
        groupsList = new ArrayList<GroupsExt>();

        db = new AppSQLData(getActivity());

        db.open();

        Cursor c = db.fetchAllGoodsFromList(al);
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_ID"));
            String name = c.getString(c.getColumnIndex("Name"));
            long amount = c.getLong(c.getColumnIndex("Amount"));
            long price = c.getLong(c.getColumnIndex("Price"));
            String desc = c.getString(c.getColumnIndex("Descr"));
            long groupID = c.getLong(c.getColumnIndex("To_Group_ID"));

            // Rows are grouped by the GName column. groupID is passed along only so the group's
            // totals can be queried the first time that name appears.
            addProduct(c.getString(c.getColumnIndex("GName")), name, desc, price, id, amount, groupID);
        }

        c.close();
        db.close();
    }

    /**
     * Finds or creates the GroupsExt for a group name and appends one Goods to it. It returns the
     * group's index in groupsList. Groups are keyed by name alone, so rows from different group
     * ids that share a name land in one group, with totals taken from the first id seen.
     */
    private int addProduct(String department, String name, String desc, long price,
                           long id, long amount, long groupID) {

        GroupsExt group = groups.get(department);

        if (group == null) {
            int counter = 0;
            long sum = 0 ;
            // If the count query returns several rows, counter keeps the value from the last one.
            Cursor c = db.getGoodsCountByGroupId(groupID);

            while (c.moveToNext()) {
                counter = c.getInt(c.getColumnIndex("Counter"));
            }
            c.close();

            // Sums, over every row that fetchGood returns for the group id, the Money built from
            // Price multiplied by the Amount built from Amount, converted with getLong.
            Cursor cGoods = db.fetchGood(groupID);
            while (cGoods.moveToNext()) {
                long g_amount = cGoods.getLong(cGoods.getColumnIndex("Amount"));
                long g_price = cGoods.getLong(cGoods.getColumnIndex("Price"));

                sum = sum + new Money(g_price, null).multiply(new Amount(g_amount).getAmount()).getLong();
            }
            cGoods.close();

            group = new GroupsExt();
            group.setName(department);
            group.setPrice(sum);
            group.setAmount(counter);
            group.setIdFromDB(groupID);
            groups.put(department, group);
            groupsList.add(group);
        }

        // This local list belongs to the group and hides the goodsList field, which holds the
        // keypad ids.
        ArrayList<Goods> goodsList = group.getGoodsList();
        int listSize = goodsList.size();
        // Sequence numbers start at 1 within each group. The first product in a group gets 1, the
        // next 2, and so on.
        listSize++;

        Goods goods = new Goods();
        goods.setSequence(listSize);
        goods.setName(name);
        goods.setPrice(price);
        goods.setAmount(amount);
        goods.setId(id);
        goods.setDesc(desc);

        goodsList.add(goods);
        group.setGoodsList(goodsList);


        // indexOf finds the group because the same object was added to groupsList when it was
        // created.
        return groupsList.indexOf(group);
    }

    /**
     * Both helpers walk every group index the adapter reports. They can only run after
     * detailGoodList has set goodsAdapter and myList.
     */
    private void expandAll() {
        int count = goodsAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            myList.expandGroup(i);
        }
    }

    private void collapseAll() {
        int count = goodsAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            myList.collapseGroup(i);
        }
    }

}
