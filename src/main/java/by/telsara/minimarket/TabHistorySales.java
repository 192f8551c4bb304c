/*
 * Shows a year of sales history in one tab, either as sold goods or as closed bills, grouped by
 * month or by a searched date range, and opens a dialog for a single bill where its payment method
 * and client can be changed. onResume is the single rebuild path: loadData or loadBillsData query
 * AppSQLData and pass each row to addProduct or addBillsToList, which merge rows into name-keyed
 * groups held in groups and groupsList. makeGoodsSellList or makeBillsList then attach a fresh
 * adapter to elvGoods. The search dialog sets date_from, date_to and pay_method before calling
 * onResume again, and a bill edit commits through the database and refreshes the same way. The
 * five filter strings arrive as fragment arguments and are parsed again on every load.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The adapters, group maps, filter fields and dialog widgets below are shared state: every load
 * rewrites the group collections, and every dialog rebinds its widget fields, so callbacks always
 * see the data and views of the most recent build.
 */
public class TabHistorySales extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys for the five filter strings; newInstance writes them and onCreate copies them
     * into mParam1 to mParam5 in the same order.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";

    /**
     * Raw argument strings; the loaders parse them as year, group id, good id, client id and
     * deferment flag, so each must hold a decimal integer or Integer.valueOf and Long.valueOf
     * throw NumberFormatException, which a null string also triggers.
     */
    private String mParam1;
    private String mParam2;
    private String mParam3;
    private String mParam4;
    private String mParam5;

    private OnFragmentInteractionListener mListener;
    /**
     * Adapters for the two main list modes; only the one matching kind is attached to elvGoods,
     * and expandAll and collapseAll take the group count from that one.
     */
    private GoodsAdapter goodsAdapter;
    private BillsAdapter billsAdapter;

    //LIST
    private ExpandableListView myList;
    /**
     * Groups of the main list in display order; groups maps each group name to the same objects,
     * so rows that share a name merge into one group while the insertion order of the
     * LinkedHashMap is kept. Both collections are replaced on every load.
     */
    private ArrayList<GroupsExt> groupsList;
    private LinkedHashMap<String, GroupsExt> groups;

    //BILL
    private ExpandableListView billList;
    /**
     * The same pair for the single bill shown in the detail dialog, rebuilt by loadDataList each
     * time the dialog opens.
     */
    private ArrayList<GroupsExt> groupsBillList;
    private LinkedHashMap<String, GroupsExt> groupsBill;

    private GoodsBillAdapter goodsBillAdapter;

    private ImageButton ibSwitchBill;
    private ImageButton ibCollapse;
    private ImageButton ibExpand;
    private ImageButton ibHistorySearch;
    private ImageButton ibHistorySearchCancel;

    //SEARCH payment method
    private ImageButton ibCashMethod;
    private ImageButton ibCashlessMethod;
    private ImageButton ibDefermentMethod;

    //Bill DEFERMENT
    private ImageButton ibbCashMethod;
    private ImageButton ibbCashlessMethod;
    private ImageButton ibbDefermentMethod;
    /**
     * Codes passed to clickOnPaymethodButton to tell which of the three bill dialog buttons was
     * pressed.
     */
    final int BUTTON_CASH = 1;
    final int BUTTON_CASHLESS = 2;
    final int BUTTON_DEFERMENT = 3;

    //Bill SELECT CLIENT
    private CheckBox cbSelectBuyer;
    private Spinner spSelectBuyer; //Filter select spinner
    private RelativeLayout rlSelectClient;

    /**
     * Request code for TabGoodsAdd when it is opened from a line of the bill dialog;
     * onActivityResult acts only on results that carry this code.
     */
    private final int GOOD_WAS_BACKED_FROM_BILL = 1;
    /**
     * Context menu item ids; onCreateContextMenu adds H_EDIT_BILL to child rows and
     * onContextItemSelected dispatches on these values.
     */
    final int H_COPY_GOOD = 6;
    final int H_EDIT_BILL = 7;
    AppSQLData db;

    /**
     * Read by the H_COPY_GOOD action, which sends it to TabGoodsAdd as the good to copy; it
     * changes only through setGoodID.
     */
    long goodID = -1;
    long billID = -1;
    /**
     * deferment holds the parsed fifth argument after loadData; kind picks the mode, 0 for the
     * goods list and 1 for the bills list, and decides which builder onResume and the switch
     * button call.
     */
    int deferment = -1;
    int kind = 0; //0-list, 1-bills
    /**
     * Number of payment toggles currently on in the search dialog; a toggle can be switched off
     * only while this is above 1, which keeps at least one payment kind in the search.
     */
    int press_counter = 0;
    /**
     * Payment result handed to commitBill; the edit dialog starts it from the stored bill, and a
     * button choice replaces it.
     */
    private boolean isDeferred = false; //Долг
    /**
     * Choice made in the bill edit dialog; clickOnPaymethodButton sets exactly one of these true
     * on every accepted click, and the commit button reads them.
     */
    private boolean sel_deferment = false;
    private boolean sel_cash = false;
    private boolean sel_cashless = false;
    /**
     * Current filters parsed from the arguments and passed to every query; client_id is also
     * written by the client spinner and the buyer checkbox of the bill dialog, so
     * checkTransactionsOnSpecificDates reads the client argument instead.
     */
    long good_id = 0;
    long group_id = 0;
    long client_id = 0;
    long trans_id = 0;
    /**
     * Payment filter code for the queries: 0 covers cash and cashless, 1 to 7 come from the
     * mapping in searchSalesHistory, and the loaders force 7 when the deferment argument is
     * positive.
     */
    int pay_method = 0;
    /**
     * Bill currently opened in the detail dialog; loadDataList, the dialog setup and its commit
     * button all read this field instead of taking the id as a parameter.
     */
    long bill_id = 0;
    int bill_pay_method = 0;

    /**
     * Last update code returned by TabGoodsAdd: 1 for a partial return of a line, 2 for a line
     * returned in full.
     */
    int update_back_trans = 0;

    /**
     * Search toggles for cash, cashless and deferred; they survive between dialogs, so the search
     * dialog reopens with the last selection, starting with cash and cashless on.
     */
    boolean bCash = true;
    boolean bCashless = true;
    boolean bDeferment = false;

    /**
     * Captured when the fragment is created; its year, month and day seed every date picker of the
     * search dialog.
     */
    Calendar dateAndTime = Calendar.getInstance();
    /**
     * Date mode of the search dialog: 0 today, 1 a single date, 2 a period; set by the radio group
     * and read by the search button.
     */
    int searchMode = 0;
    /**
     * Today as dd.MM.yyyy, computed once when the fragment is created; the today search uses it
     * for both ends of the range.
     */
    String date = getDate();
    /**
     * Active range as dd.MM.yyyy; both empty means the whole year of the first argument. The
     * loaders split non-empty values on dots, so each needs day, month and year.
     */
    String date_from = "";
    String date_to = "";
    /**
     * Pending picks from the search dialog; they are copied into date_from and date_to only after
     * the search finds matching transactions.
     */
    String date_f = "";
    String date_t = "";
    DatePickerDialog.OnDateSetListener dp_from, dp_to;
    /**
     * Keeps the receiver from being registered twice, because onResume also runs through direct
     * calls after searches, cancels and bill edits.
     */
    private boolean broadcastRegistered;

    /**
     * Registers rec for the settings-updated action; the flag makes repeated calls no-ops until
     * unregisterBroadcastReceiver from onPause clears it.
     */
    public void registerBroadcastReceiver(View vw) {
        if (!broadcastRegistered) {
            // Register broadcast receiver which will react from the message sent
            // by the application after the settings will be updated from the backend
            IntentFilter filter = new IntentFilter("by.telsara.minimarket.action.SETTINGS_UPDATED");
            // getContext must be non-null here, so this can only run while the fragment is
            // attached, which holds for the onResume caller.
            getContext().registerReceiver(rec, filter);
            broadcastRegistered = true;
        }
    }

    public void unregisterBroadcastReceiver(View vw) {
        if (broadcastRegistered) {
            // Unregister broadcast receiver by the application after the settings will be updated from the backend
            getContext().unregisterReceiver(rec);
            broadcastRegistered = false;
        }
    }

    /**
     * Reacts to settings pushed from the server: each entry of the string list extra that equals
     * either return-goods value shows one short toast, other values are skipped, and a missing
     * extra does nothing.
     */
    BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ArrayList<String> settingsMessages = intent.getStringArrayListExtra("by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE");
            if (settingsMessages != null) {
                for (int i = 0; i < settingsMessages.size(); i++) {
                    String msg = settingsMessages.get(i);
                    switch (msg) {
                        case "RETURN_GOODS": {
                            Toast.makeText(getActivity(), getResources().getString(R.string.notify_settings_updated_from_server), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case "NO_RETURN_GOODS": {
                            Toast.makeText(getActivity(), getResources().getString(R.string.notify_settings_updated_from_server), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            }
        }
    };


    /**
     * Builds the fragment with the five filter strings stored as arguments, so the framework
     * restores them with the fragment; the loaders expect them to be numeric.
     */
    public static TabHistorySales newInstance(String param1, String param2, String param3, String param4, String param5) {
        TabHistorySales fragment = new TabHistorySales();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        args.putString(ARG_PARAM4, param4);
        args.putString(ARG_PARAM5, param5);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this constructor, so all configuration has to
     * travel in the arguments.
     */
    public TabHistorySales() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the params stay null and the first load fails while parsing them.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mParam3 = getArguments().getString(ARG_PARAM3);
            mParam4 = getArguments().getString(ARG_PARAM4);
            mParam5 = getArguments().getString(ARG_PARAM5);
        }
    }

    /**
     * Binds the toolbar buttons from the view made in onCreateView; this must happen before
     * onResume, whose list builders set the image of ibSwitchBill. Search and cancel are wired
     * only when MyApplication.package_name equals the name checked here, and are hidden and
     * disabled otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();

        ibSwitchBill = (ImageButton) getView().findViewById(R.id.ibSwitchBill);
        ibCollapse = (ImageButton) getView().findViewById(R.id.ibCollapse);
        ibExpand = (ImageButton) getView().findViewById(R.id.ibExpand);
        ibHistorySearch = (ImageButton) getView().findViewById(R.id.ibHistorySearch);
        ibHistorySearchCancel = (ImageButton) getView().findViewById(R.id.ibHistorySearchCancel);

        if (MyApplication.package_name.equals("by.telsara.trade")) {
            ibHistorySearch.setOnClickListener(this);
            ibHistorySearchCancel.setOnClickListener(this);
        } else {
            ibHistorySearch.setEnabled(false);
            ibHistorySearch.setVisibility(View.GONE);
            ibHistorySearchCancel.setEnabled(false);
            ibHistorySearchCancel.setVisibility(View.GONE);
        }

        ibSwitchBill.setOnClickListener(this);
        ibCollapse.setOnClickListener(this);
        ibExpand.setOnClickListener(this);
    }

    //DOLGI
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        // Only child rows of elvGoods get the edit entry; group headers get no menu. The menu is
        // registered only in bill mode when editing is allowed, so rows here are bills.
        switch (view.getId()) {
            case R.id.elvGoods: //выясняем, какой из списков на экране
                ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
                int type = ExpandableListView.getPackedPositionType(info.packedPosition);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) { //Если нажали на item
                    contextMenu.add(0, H_EDIT_BILL, 0, R.string.edit_good);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context selections are offered to fragments in turn and this method returns the super
        // result, so the visibility check keeps a hidden tab from acting on a menu opened in
        // another tab.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case H_COPY_GOOD: {
                    Intent intent = new Intent(getActivity(), TabGoodsAdd.class);
                    long goodID = getGoodID();
                    intent.putExtra("copy_good_id", goodID);
                    startActivity(intent);
                    break;
                }
                case H_EDIT_BILL: {
                    // info.id is read, but the bill is found through the packed group and child
                    // positions mapped into groupsList.
                    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
                    long id = info.id;
                    Boolean isItem = (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD);
                    if (isItem) {
                        try {
                            int groupPos = 0, childPos = 0;
                            if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                                groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                                childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
                            }
                            // The bill comes from the group's bills list at the child position;
                            // any failure in this lookup or the queries is printed and the action
                            // does nothing.
                            GroupsExt group = groupsList.get(groupPos);
                            ArrayList<Bills> bills_child = group.getBillsList();
                            long billID = bills_child.get(childPos).getId();
                            bill_id = billID;

                            // Ids of 0 or below open nothing; the dialog opens in edit mode only
                            // when the closed bill has transactions, otherwise a nothing-found
                            // toast appears.
                            if (bill_id > 0) {
                                db.open();
                                ArrayList<Long> transactions = db.getTransactionsFromClosedBillID(billID);
                                db.close();
                                if (transactions.size() > 0) {
                                    //Открываем окно редактирования чека
                                    detailGoodListForBill(transactions, true);
                                } else {
                                    //Show some error and do nothing
                                    Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is active only while the tab
        // is resumed.
        unregisterBroadcastReceiver(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver(getView());
        // Rebuilds the current mode with the active range; searches, cancels and bill edits call
        // this method directly to refresh the list.
        if (kind == 0) {
            makeGoodsSellList(date_from, date_to);
        } else {
            makeBillsList(date_from, date_to);
        }
    }

    //HISTORY LIST
    public void makeGoodsSellList(String date_from, String date_to) {
        // Switches to goods mode: kind becomes 0 and the switch button shows the bills image, the
        // groups are reloaded, and a new adapter is attached to elvGoods.
        kind = 0;
        ibSwitchBill.setImageDrawable(getResources().getDrawable(R.drawable.bill_but));
        loadData(date_from, date_to);
        /////
        myList = (ExpandableListView) getView().findViewById(R.id.elvGoods);
        goodsAdapter = new GoodsAdapter(getActivity(), groupsList);// преобразователь списка === Adapter for the ExpandableListView
        myList.setAdapter(goodsAdapter);//Sets a new adapter providing the group Views using a new adapter.

        // An empty result finishes the host activity. The whole-year and multi-month loads always
        // add a total group, so this happens only for a range inside one month with no rows.
        if (groupsList.size() < 1) {
            getActivity().finish();
        }
        //Контекстное меню в списке товаров не используется
        unregisterForContextMenu(myList);
        myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                //Открываем просмотр товара из транзакции
                GroupsExt group = groupsList.get(groupPosition);
                ArrayList<Goods> goods_child = group.getGoodsList();
                long goodID = goods_child.get(childPosition).getId();
                trans_id = goods_child.get(childPosition).getTransID();
                Intent intent = new Intent(getActivity(), TabGoodsAdd.class);
                intent.putExtra("view_trans_good_id", goodID);
                intent.putExtra("view_trans_id", trans_id);
                startActivity(intent);
                return false;
            }
        });
        expandAll();
    }

    //HISTORY LIST
    public void makeBillsList(String date_from, String date_to) {
        // Switches to bills mode: kind becomes 1, the switch button shows the goods-list image,
        // bills are loaded and a BillsAdapter replaces the previous adapter.
        kind = 1;
        ibSwitchBill.setImageDrawable(getResources().getDrawable(R.drawable.saleslist_but));
        loadBillsData(date_from, date_to);
        /////
        myList = (ExpandableListView) getView().findViewById(R.id.elvGoods);
        billsAdapter = new BillsAdapter(getActivity(), groupsList);// преобразователь списка === Adapter for the ExpandableListView
        myList.setAdapter(billsAdapter);//Sets a new adapter providing the group Views using a new adapter.

        if (groupsList.size() < 1) {
            getActivity().finish();
        }
        //Редактирование чеков доступно, только если оно разрешено в настройках
        db.open();
        if (db.isAllowedToEditChecks()) {
            registerForContextMenu(myList); //DOLGI
        } else {
            unregisterForContextMenu(myList);
        }
        //Обработка клика по списку
        myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                //Грузим список товаров в данном чеке
                GroupsExt group = groupsList.get(groupPosition);
                ArrayList<Bills> bills_child = group.getBillsList();
                long billID = bills_child.get(childPosition).getId();
                bill_id = billID;

                if (bill_id > 0) {
                    db.open();
                    ArrayList<Long> transactions = db.getTransactionsFromClosedBillID(billID);
                    db.close();
                    if (transactions.size() > 0) {
                        //Показываем окно просмотра чека
                        detailGoodListForBill(transactions, false);
                    } else {
                        //Show some error and do nothing
                        Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });
        expandAll();
    }

    /**
     * Loads all clients into spSelectBuyer using parallel name, colour and id lists, preselects
     * client_id_selected, and maps each later selection back to a database id in client_id.
     */
    private void fill_client_spinner(long client_id_selected) {
        //Спиннер для указания покупателя
        db.open();
        Cursor spin_clients = db.getClients();
        int clients_spinner_position = 0;

        int cnt = spin_clients.getCount();
        if (cnt > 0) {
            spSelectBuyer.setEnabled(true);
            final ArrayList<String> spin_clients_name = new ArrayList<>();
            final ArrayList<String> spin_clients_color = new ArrayList<>();
            final ArrayList<Integer> spin_clients_id = new ArrayList<>();
            while (spin_clients.moveToNext()) {
                String clients_spin_name = spin_clients.getString(spin_clients.getColumnIndex("Name"));
                spin_clients_name.add(clients_spin_name);
                String clients_spin_color = spin_clients.getString(spin_clients.getColumnIndex("Color"));
                spin_clients_color.add(clients_spin_color);
                int clients_spin_posid = spin_clients.getInt(spin_clients.getColumnIndex("_ID"));
                spin_clients_id.add(clients_spin_posid);
                // The cursor position equals the index just appended to spin_clients_id, as both
                // advance together; ids 4, 9 and 12 with 9 selected give position 1. An id not in
                // the list leaves the selection on the first client.
                int position = spin_clients.getPosition();
                //Позиция во время первого запуска фрагмента
                if (client_id_selected == spin_clients_id.get(position)) {
                    clients_spinner_position = spin_clients.getPosition();
                }
            }
            spin_clients.close();
            db.close();
            //Event for Spinner
            try {
                final SpinnerAdapter clients_dataAdapter = new SpinnerAdapter<String>(getContext(), spin_clients_name, spin_clients_color);
                spSelectBuyer.setAdapter(clients_dataAdapter);
                spSelectBuyer.setPrompt(getResources().getString(R.string.hint_new_group));
                spSelectBuyer.setSelection(clients_spinner_position);
                // Selection events translate the spinner position through spin_clients_id, so the
                // name list and id list must stay in the same order.
                spSelectBuyer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                        client_id = spin_clients_id.get(selectedItemPosition);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace(); //Spinner cause crash
            }
        } else { //Else SPINNER NO DATA
            try {
                spSelectBuyer.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the three bill dialog buttons act as a radio group: the chosen one gets its normal
     * image, the other two the inverted image, and exactly one sel_ flag is set. Deferment is
     * accepted only for the checked package name; otherwise that click changes nothing.
     */
    private void clickOnPaymethodButton(int button_code) {
        switch (button_code) {
            case BUTTON_CASH:
                ibbCashMethod.setImageResource(R.drawable.cash_but);
                ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                sel_cash = true;
                sel_cashless = false;
                sel_deferment = false;
                break;
            case BUTTON_CASHLESS:
                ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                ibbCashlessMethod.setImageResource(R.drawable.beznal_but);
                ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                sel_cash = false;
                sel_cashless = true;
                sel_deferment = false;
                break;
            case BUTTON_DEFERMENT:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                    ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                    ibbDefermentMethod.setImageResource(R.drawable.deferment_but);
                    sel_cash = false;
                    sel_cashless = false;
                    sel_deferment = true;
                }
                break;
        }

    }

    //Вывод деталей чека; при bDebt - редактирование способа оплаты и покупателя
    private long detailGoodListForBill(ArrayList<Long> transactions, boolean bDebt) {
        // Builds and shows the dialog for bill_id: loads its goods, shows the stored payment
        // method and client, and when bDebt is true lets the user pick a new method and client and
        // commit them. The return value is always 0; all effects come from the dialog buttons.
        AlertDialog.Builder bill_alert = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.tab_goods_bill, null);

        String title = getResources().getString(R.string.bill_view_title);

        //Получаем список
        billList = (ExpandableListView) view.findViewById(R.id.elvGoodsBill);
        // The bill groups are filled before the adapter is created, so the adapter receives the
        // new groupsBillList.
        loadDataList(transactions);// здесь мы забиваем массив
        goodsBillAdapter = new GoodsBillAdapter(getActivity(), groupsBillList);// преобразователь списка === Adapter for the ExpandableListView
        billList.setSaveEnabled(true);
        billList.setFastScrollEnabled(true);

        cbSelectBuyer = (CheckBox) view.findViewById(R.id.cbSelectBuyer);
        spSelectBuyer = (Spinner) view.findViewById(R.id.spSelectBuyer);
        rlSelectClient = (RelativeLayout) view.findViewById(R.id.rlSelectClient);
        //Define buttons for payment method selection
        ibbCashMethod = (ImageButton) view.findViewById(R.id.ibCashMethod);
        ibbCashlessMethod = (ImageButton) view.findViewById(R.id.ibCashlessMethod);
        ibbDefermentMethod = (ImageButton) view.findViewById(R.id.ibDefermentMethod);

        // Customer selection and deferment exist only for the checked package name; other builds
        // hide them in both view and edit mode.
        if (!MyApplication.package_name.equals("by.telsara.trade")) {
            //Только в полной версии доступна функция уточнения покупателя
            cbSelectBuyer.setEnabled(false);
            cbSelectBuyer.setVisibility(View.GONE);
            ibbDefermentMethod.setEnabled(false);
            ibbDefermentMethod.setVisibility(View.GONE);
            rlSelectClient.setVisibility(View.GONE);
        }
        // Returning true consumes group clicks, so the single bill group can't be collapsed.
        billList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, final int groupPosition, long l) {
                return true;
            }
        });
        billList.setAdapter(goodsBillAdapter);
        //
        db.open();
        int bill_method = db.getAnyBillPayMethod(bill_id);
        int bill_deferment = db.getAnyBillDeferment(bill_id);
        long bill_client = db.getBillClientID(bill_id);
        db.close();

        // View mode: deferment wins over the method, so method 1 with deferment 1 shows the
        // deferment image on; otherwise method 0 lights cash and 1 cashless, and any other value
        // keeps the layout's images.
        if (!bDebt) {
            if (bill_deferment > 0) {
                ibbCashMethod.setImageResource(R.drawable.cash_off);
                ibbCashlessMethod.setImageResource(R.drawable.beznal_off);
                ibbDefermentMethod.setImageResource(R.drawable.deferment_on);
            } else if (bill_method == 0) {
                ibbCashMethod.setImageResource(R.drawable.cash_on);
                ibbCashlessMethod.setImageResource(R.drawable.beznal_off);
                ibbDefermentMethod.setImageResource(R.drawable.deferment_off);
            } else if (bill_method == 1) {
                ibbCashMethod.setImageResource(R.drawable.cash_off);
                ibbCashlessMethod.setImageResource(R.drawable.beznal_on);
                ibbDefermentMethod.setImageResource(R.drawable.deferment_off);
            }
            if (MyApplication.package_name.equals("by.telsara.trade")) {
                // A bill with a client shows the spinner preselected but disabled, with the
                // checkbox hidden; a bill without client hides the whole selector.
                if (bill_client > 0) { //Используем селектор клиента если покупатель указан
                    fill_client_spinner(bill_client);
                    rlSelectClient.setVisibility(View.VISIBLE);
                    cbSelectBuyer.setEnabled(false);
                    cbSelectBuyer.setVisibility(View.GONE);
                    spSelectBuyer.setVisibility(View.VISIBLE);
                    spSelectBuyer.setEnabled(false);
                    spSelectBuyer.getChildAt(0);
                } else { //Не показываем его
                    rlSelectClient.setVisibility(View.GONE);
                }
            }
        } else {
            // Edit mode: an unchecked box clears the shared client_id, so a client picked in an
            // earlier dialog is not committed unless chosen again.
            if (!cbSelectBuyer.isChecked()) {
                client_id = 0;
            }
            // The stored method and deferment are committed unless a button is chosen.
            bill_pay_method = bill_method;
            isDeferred = bill_deferment > 0;
            sel_cash = false;
            sel_cashless = false;
            sel_deferment = false;

            // Cash and cashless are always clickable in edit mode; deferment gets its listener
            // only when deferred payments are allowed below.
            ibbCashMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnPaymethodButton(BUTTON_CASH);
                }
            });
            ibbCashlessMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnPaymethodButton(BUTTON_CASHLESS);
                }
            });

            if (MyApplication.package_name.equals("by.telsara.trade")) {
                // Checking the box shows the spinner and blanks the label; unchecking hides it,
                // restores the label and clears client_id, so the commit stores no client.
                cbSelectBuyer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cbSelectBuyer.isChecked()) {
                            cbSelectBuyer.setText("");
                            spSelectBuyer.setVisibility(View.VISIBLE);
                        } else {
                            cbSelectBuyer.setText(getResources().getString(R.string.specify_customer));
                            spSelectBuyer.setVisibility(View.GONE);
                            client_id = 0;
                        }
                    }
                });

                // Filled before the visibility rules run, so the spinner already points at the
                // bill's client when it becomes visible.
                fill_client_spinner(bill_client); //Заполняем список клиентов

                //Проверяем настройки
                db.open();
                boolean bEnabledDeffered = db.isAllowedToMakeDeferredPayments();
                boolean bSpecifyCustomer = db.isAllowedToSpecifyCustomer();
                db.close();

                // With customer selection allowed, a hidden selector is shown with the box
                // unchecked and disabled; a bill that already has a client then enables and checks
                // the box and shows an enabled spinner.
                if (bSpecifyCustomer) {
                    if (rlSelectClient.getVisibility() == View.GONE) { //Если видимость поля уже изменена
                        cbSelectBuyer.setChecked(false); //Забываем о том что покупатель выбран
                        cbSelectBuyer.setEnabled(false); //блокируем чекбокс
                        rlSelectClient.setVisibility(View.VISIBLE); //показываем поле
                    }
                    if (bill_client > 0) {
                        rlSelectClient.setVisibility(View.VISIBLE);
                        cbSelectBuyer.setEnabled(true);
                        cbSelectBuyer.setChecked(true);
                        cbSelectBuyer.setText(""); //Ничего не показываем в строке выбора
                        cbSelectBuyer.setVisibility(View.VISIBLE);
                        spSelectBuyer.setVisibility(View.VISIBLE);
                        spSelectBuyer.setEnabled(true);
                    }
                } else {                //Если спрятано
                    // With customer selection not allowed, a visible selector is hidden and the
                    // box unchecked, so the commit sends client 0.
                    if (rlSelectClient.getVisibility() == View.VISIBLE) { //И видимо то,что надо спрятать
                        cbSelectBuyer.setChecked(false);
                        cbSelectBuyer.setEnabled(true);
                        rlSelectClient.setVisibility(View.GONE); //прячем элемент
                    }
                }

                //Если отключена в настройках - кнопка тоже есть но disabled и невидима
                if (bEnabledDeffered) {
                    // Deferred payments allowed: the third button is shown and wired. The initial
                    // images mirror the bill, with deferment winning whenever bill_deferment is
                    // positive; inside that case only methods 0 and 1 change the images.
                    ibbDefermentMethod.setEnabled(true);
                    ibbDefermentMethod.setVisibility(View.VISIBLE);

                    ibbDefermentMethod.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickOnPaymethodButton(BUTTON_DEFERMENT);
                        }
                    });

                    if (bill_deferment > 0) {
                        if ((bill_method == 0 && bill_deferment > 0) || (bill_method == 1 && bill_deferment > 0)) {
                            // These images reflect the stored state, which is committed unless a
                            // button is clicked.
                            ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                            ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                            ibbDefermentMethod.setImageResource(R.drawable.deferment_but);
                        }
                    } else {
                        if (bill_method == 0) {
                            ibbCashMethod.setImageResource(R.drawable.cash_but);
                            ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                            ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                        } else if (bill_method == 1) {
                            ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                            ibbCashlessMethod.setImageResource(R.drawable.beznal_but);
                            ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                        }
                    }
                } else {
                    // Deferred payments not allowed: the button is hidden and disabled, and the
                    // images show cash or cashless from the stored method.
                    ibbDefermentMethod.setVisibility(View.GONE);
                    ibbDefermentMethod.setEnabled(false);

                    if (bill_method == 0) {
                        ibbCashMethod.setImageResource(R.drawable.cash_but);
                        ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                        ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                    } else if (bill_method == 1) {
                        ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                        ibbCashlessMethod.setImageResource(R.drawable.beznal_but);
                        ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                    }

                }
            } else {
                // Other package names: only cash and cashless are shown, matching the stored
                // method 0 or 1.
                if (bill_method == 0) {//PAID BY CASH
                    ibbCashMethod.setImageResource(R.drawable.cash_but);
                    ibbCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                    ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                } else if (bill_method == 1) {//PAID BY CARD
                    ibbCashMethod.setImageResource(R.drawable.cash_but_inversed);
                    ibbCashlessMethod.setImageResource(R.drawable.beznal_but);
                    ibbDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
                }
            }
        }

        // The bill's goods sit in the first and only group that loadDataList creates, opened here.
        billList.expandGroup(0);

        bill_alert.setView(view);
        bill_alert.setIcon(R.drawable.bill_pressed).setTitle(title).setCancelable(true).setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        // In edit mode the title changes, the positive button commits, and the negative button is
        // replaced by a cancel label.
        if (bDebt) {
            bill_alert.setPositiveButton(getResources().getString(R.string.edit_good), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // A client is committed only when the box is checked and a positive id was
                    // picked; in every other case 0 goes to commitBill.
                    long CLIENT_ID = 0;
                    if (cbSelectBuyer.isChecked()) {
                        if (client_id > 0) {
                            CLIENT_ID = client_id;
                        }
                    }

                    if (bill_id > 0) {
                        db.open();
                        //Если не выбраны кнопки
                        if (sel_cash && !sel_cashless && !sel_deferment) {
                            // Exactly one sel_ flag selects the switches: cash turns the method
                            // switch off with code 0, cashless turns it on with code 1, and
                            // deferment turns the method off and deferment on with code 0 and
                            // isDeferred true. With no single flag set, no switch is written and
                            // the stored values read when the dialog opened reach commitBill.
                            db.changeBillPayMethodSwitch(bill_id, false);
                            db.changeBillDefermentSwitch(bill_id, false);
                            isDeferred = false;
                            bill_pay_method = 0;
                        } else if (!sel_cash && sel_cashless && !sel_deferment) {
                            db.changeBillPayMethodSwitch(bill_id, true);
                            db.changeBillDefermentSwitch(bill_id, false);
                            isDeferred = false;
                            bill_pay_method = 1;
                        } else if (!sel_cash && !sel_cashless && sel_deferment) {
                            db.changeBillPayMethodSwitch(bill_id, false);
                            db.changeBillDefermentSwitch(bill_id, true);
                            isDeferred = true;
                            bill_pay_method = 0;
                        }
                        db.commitBill(bill_id, bill_pay_method, CLIENT_ID, isDeferred, true); //All good! commit!
                        // After the commit the main list is rebuilt through onResume, so the
                        // edited bill shows its new method and client.
                        db.close();
                        //update activity
                        onResume();
                    }
                }
            }).setTitle(getResources().getString(R.string.bill_edit_title)).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
        }

        AlertDialog alert = bill_alert.create();
        // The dialog asks for the soft keyboard to be shown when it opens.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
        //Обработка клика по товару в чеке
        billList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                // Goods and Trans lists of a bill group grow together, so the same child index
                // yields the good and its transaction. Group and child positions travel with the
                // intent so the returned result can address the line, and the request code routes
                // the result to onActivityResult.
                GroupsExt group = groupsBillList.get(groupPosition);
                ArrayList<Goods> goods = group.getGoodsList();
                ArrayList<Trans> transactions = group.getTransList();
                long transID = transactions.get(childPosition).getId();
                long goodID = goods.get(childPosition).getId();
                Intent intent = new Intent(getActivity(), TabGoodsAdd.class);
                intent.putExtra("view_trans_good_id", goodID);
                intent.putExtra("view_trans_id", transID);
                intent.putExtra("back_group_position", groupPosition);
                intent.putExtra("back_child_position", childPosition);
                startActivityForResult(intent, GOOD_WAS_BACKED_FROM_BILL);
                return false;
            }
        });
        //Окрашиваем кнопки
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // Buttons are styled after show, because AlertDialog creates its buttons only when the
        // dialog is created and shown.
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_but_invert));
        button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));

        return 0;
    }


    //Обновление списка чека по результату возврата товара
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Entry protection for wrong activity button call return
        if (data == null) {
            // Guards against results without data, for example when TabGoodsAdd is closed with the
            // back button.
            return;
        }
        if (resultCode == Activity.RESULT_OK && requestCode == GOOD_WAS_BACKED_FROM_BILL) {
            try {
                // Extras sent back by TabGoodsAdd: the update code, the line's group and child
                // positions, and the returned amount; positions default to 0 and the code to 0,
                // which changes nothing.
                update_back_trans = data.getIntExtra("update", 0);
                int updated_group = data.getIntExtra("group_pos", 0);
                int updated_childpos = data.getIntExtra("child_pos", 0);
                long back_amount = data.getLongExtra("amount_to_sell", 0);

                long back_sum = 0;

                if (update_back_trans == 1) {
                    //Обновляем текущий список
                    GroupsExt group = groupsBillList.get(updated_group);
                    ArrayList<Goods> goods_child = group.getGoodsList();
                    group.getTransList();

                    // The refund value back_sum is the line price multiplied by the returned
                    // amount through Money and Amount, the same way for both update codes.
                    long line_price = goods_child.get(updated_childpos).getPrice();
                    //PRICE
                    Money price = new Money(line_price,null);
                    //AMOUNT
                    Amount amount = new Amount(back_amount);
                    //SUM OF VALUES
                    back_sum = price.multiply(amount.getAmount()).getLong();

                    //Обновляем итоговую сумму группы
                    goodsBillAdapter.updateGroupSum(updated_group, back_sum);
                    //Обновляем child_sum и child_amount
                    goodsBillAdapter.updateChildSumAndAmount(updated_group, updated_childpos, back_amount);
                    // Code 1: the group total and the line's sum and amount are reduced, then the
                    // list is invalidated so it redraws from the changed adapter data.
                    goodsBillAdapter.notifyDataSetInvalidated();

                } else if (update_back_trans == 2) { //Удаляем запись (вернули все) и возвращаем сумму
                    //Удаляем текущую позицию
                    GroupsExt group = groupsBillList.get(updated_group);
                    // Code 2: the whole line went back, so the group total and position count drop
                    // by one line, the child totals are updated, and the child is removed last
                    // because the updates still address it by index.
                    ArrayList<Goods> goods_child = group.getGoodsList();
                    group.getTransList();

                    long line_price = goods_child.get(updated_childpos).getPrice();
                    //PRICE
                    Money price = new Money(line_price,null);
                    //AMOUNT
                    Amount amount = new Amount(back_amount);
                    //SUM OF VALUES
                    back_sum = price.multiply(amount.getAmount()).getLong();

                    //Обновляем итоги группы
                    goodsBillAdapter.updateGroupSumAndPos(updated_group, back_sum, 1);
                    //Обновляем child_sum и child_amount
                    goodsBillAdapter.updateChildSumAndAmount(updated_group, updated_childpos, back_amount);
                    //Delete
                    goodsBillAdapter.deleteChild(updated_group, updated_childpos);
                    goodsBillAdapter.notifyDataSetInvalidated();
                }
            } catch (Exception e) {
                // Any failure, such as positions that no longer exist, is only printed, and the
                // dialog list keeps its current state.
                e.printStackTrace();
            }
        }
    }

    //DEFERMENT
    private void loadDataList(ArrayList<Long> transactions) {
        // Rebuilds the dialog data for bill_id: reads the bill's position count and total, then
        // adds each good row of the given transactions to one group titled with a hash sign and
        // the bill id.
        groupsBill = new LinkedHashMap<String, GroupsExt>();
        groupsBillList = new ArrayList<GroupsExt>();
        //

        db.open();
        Cursor singleClosedBill = db.getClosedBillByID(bill_id);
        long bill_sum = 0;
        int bill_positions = 0;
        Cursor list_data;
        String currentGroupName = "";
        String goodName = "";
        String goodDescription = "";

        long goodID = 0;
        long transID = 0;
        long pricesum = 0;
        long amount = 0;
        int disc = 0;
        int pricemult = 0;
        String goodNativeID = "";

        // If several rows come back the last one wins; a missing bill leaves 0 positions and a
        // zero sum in the group header.
        while (singleClosedBill.moveToNext()) {
            bill_positions = singleClosedBill.getInt(singleClosedBill.getColumnIndex("Positions"));
            bill_sum = singleClosedBill.getLong(singleClosedBill.getColumnIndex("Sum"));
        }
        singleClosedBill.close();

        //Переменная Title для окна просмотра
        currentGroupName = "# " + bill_id;

        db.open();
        list_data = db.fetchAllGoodsFromListForClosedBills(transactions, bill_id);
        while (list_data.moveToNext()) {
            goodID = list_data.getLong(list_data.getColumnIndex("_ID")); //Уникальный ID товара
            transID = list_data.getLong(list_data.getColumnIndex("TransID")); //Уникальный ID транзакции
            goodName = list_data.getString(list_data.getColumnIndex("Name")); //Наименование товара
            goodNativeID = list_data.getString(list_data.getColumnIndex("NativeID"));
            //AMOUNT
            amount = list_data.getLong(list_data.getColumnIndex("Amount"));
            //DISCOUNT
            disc = list_data.getInt(list_data.getColumnIndex("Discount"));
            //PRICE TYPE SOURCE
            pricemult = list_data.getInt(list_data.getColumnIndex("AmountType"));
            //FINAL PRICE
            pricesum = list_data.getLong(list_data.getColumnIndex("Price"));
            //DESCRIPTION
            goodDescription = list_data.getString(list_data.getColumnIndex("Descr"));
            //
            //Создаем массив с данными - добавляем товар
            addGoodToBill(currentGroupName, bill_positions, bill_sum, goodName, goodDescription, pricesum, goodID, amount, pricemult, transID, disc, goodNativeID);
            // The title is reassigned to the same value each row, so every good lands in the
            // single bill group.
            currentGroupName = "# " + bill_id;
        }
        list_data.close();
        db.close();
    }

    /**
     * Adds one good and its transaction to the group named nameGoodGroup, creating that group on
     * first use with the bill total and position count; later calls reuse those totals. Goods and
     * Trans entries are appended together so their indexes match, and the group's index is returned.
     */
    private int addGoodToBill(String nameGoodGroup, int positions_count, long bill_sum, String goodName, String goodDescription, long price, long goodID, long amount, int amount_type, long transID, int discount, String native_id) {
        // создаем группу
        GroupsExt group = groupsBill.get(nameGoodGroup);
        if (group == null) {
            group = new GroupsExt();
            group.setName(nameGoodGroup);
            group.setPrice(bill_sum);
            group.setAmount(positions_count);
            groupsBill.put(nameGoodGroup, group);
            groupsBillList.add(group);
        }
        // получаем список
        ArrayList<Goods> goods = group.getGoodsList();
        ArrayList<Trans> transs = group.getTransList();
        // создаем товар
        int pos_size = goods.size() + 1;
        Goods good = new Goods();
        good.setSequence(pos_size);
        good.setName(goodName);
        good.setPrice(price);
        good.setAmount(amount);
        good.setNativeID(native_id);
        good.setAmountType(amount_type);
        good.setId(goodID);
        good.setDesc(goodDescription);
        goods.add(good);
        group.setGoodsList(goods);
        Trans trans = new Trans();
        trans.setID(transID);
        trans.setDiscount(discount);
        transs.add(trans);
        group.setTransList(transs);
        //Возвращаем позицию текущего элемента, дабы обновить его
        return groupsBillList.indexOf(group);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as the range, payment filter and mode across
        // configuration changes instead of rebuilding the fragment.
        setRetainInstance(true);

        return inflater.inflate(R.layout.tab_history_list, container, false);
    }


    @Override
    public void onClick(View v) {
        // Toolbar actions: collapse and expand act on the adapter of the current mode, search and
        // cancel work only for the checked package name, and the switch flips kind while keeping
        // the active range.
        switch (v.getId()) {
            case R.id.ibCollapse:
                collapseAll();
                break;
            case R.id.ibExpand:
                expandAll();
                break;
            case R.id.ibHistorySearch:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    searchSalesHistory();
                }
                break;
            case R.id.ibHistorySearchCancel:
                if (MyApplication.package_name.equals("by.telsara.trade")) {
                    ibHistorySearch.setVisibility(View.VISIBLE);
                    ibHistorySearchCancel.setVisibility(View.GONE);
                    // Cancel clears the range and the payment filter, so the rebuild returns to
                    // the whole-year view; the loaders still force code 7 if the deferment
                    // argument is positive.
                    date_from = "";
                    date_to = "";
                    pay_method = 0;
                    onResume();
                }
                break;
            case R.id.ibSwitchBill: //Переключение между режимом товар/чек
                if (kind == 0) {
                    makeBillsList(date_from, date_to);
                } else if (kind == 1) {
                    makeGoodsSellList(date_from, date_to);
                }
                break;
        }
    }

    /**
     * Expands every group of the main list; it needs the adapter of the current kind, which
     * makeGoodsSellList and makeBillsList create before calling it, and any failure is only
     * printed.
     */
    private void expandAll() {
        int count = 0;
        if (kind == 0) {
            count = goodsAdapter.getGroupCount();
        } else {
            count = billsAdapter.getGroupCount();
        }
        try {
            for (int i = 0; i < count; i++) {
                myList.expandGroup(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses every group with the same adapter choice and failure handling as expandAll.
     */
    private void collapseAll() {
        int count = 0;
        if (kind == 0) {
            count = goodsAdapter.getGroupCount();
        } else {
            count = billsAdapter.getGroupCount();
        }
        try {
            for (int i = 0; i < count; i++) {
                myList.collapseGroup(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //MAKE LIST OF SOLD GOODS
    private void loadData(String date_from, String date_to) {
        // Builds goods groups: without a range, one group per month plus a year total; across
        // months, one group per month plus a period total; within one month, a single group named
        // by the date or the range. Filters and the deferment rule are parsed from the arguments
        // on each call.
        groups = new LinkedHashMap<String, GroupsExt>();
        groupsList = new ArrayList<GroupsExt>();

        String[] months = getResources().getStringArray(R.array.monthes);
        int prov_year = Integer.valueOf(mParam1);
        group_id = Long.valueOf(mParam2);
        good_id = Long.valueOf(mParam3);
        client_id = Long.valueOf(mParam4);
        deferment = Integer.valueOf(mParam5);
        // A positive deferment argument forces pay_method 7, which the search mapping names
        // deferred only.
        if (deferment > 0) {
            pay_method = 7;
        }

        // db is assigned only here and in loadBillsData, so every other database use depends on a
        // load having run first.
        db = new AppSQLData(getActivity());

        // Both ends empty selects the whole year given by the first argument.
        if (date_from.isEmpty() && date_to.isEmpty()) { //get all records from one year
            int month_index = 0;
            while (month_index < months.length) {
                // Queries take months as 1-based numbers, so array index 0 is month 1, while the
                // group name comes from the monthes array at the same index.
                int real_month = month_index + 1;

                db.open();
                Cursor summaList = db.getTransactByDate(prov_year, real_month, 0, group_id, good_id, pay_method, client_id);
                String goodName = "";
                String goodDescr = "";
                //I.Получаем итоги выборки за месяц
                Cursor countList = db.getTransactAmountAndPriceSumCountByDate(prov_year, real_month, 0, group_id, good_id, pay_method, client_id);
                long price_sum = 0;
                long amount_sum = 0;
                int counter = 0;
                while (countList.moveToNext()) {
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                    price_sum = countList.getLong(countList.getColumnIndex("Sum"));
                    if (good_id > 0) {
                        amount_sum = countList.getLong(countList.getColumnIndex("AmountSum"));
                    }
                }
                countList.close();

                while (summaList.moveToNext()) {
                    long trans_id = summaList.getLong(summaList.getColumnIndex("_ID"));
                    long goodID = summaList.getLong(summaList.getColumnIndex("GoodID"));
                    // Name and description are looked up for each row; if the good is missing, the
                    // values from the previous row stay in goodName and goodDescr.
                    Cursor goodData = db.fetchGoodByID(goodID);
                    while (goodData.moveToNext()) {
                        goodName = goodData.getString(goodData.getColumnIndex("Name"));
                        goodDescr = goodData.getString(goodData.getColumnIndex("Descr"));
                    }
                    goodData.close();
                    String date = summaList.getString(summaList.getColumnIndex("Date"));
                    // The stored date splits into a date and a time part, then into year-month-day
                    // and hour:minute:second, and is rebuilt as DD.MM.YYYY hh:mm:ss; a value
                    // without a time part throws at mas[1].
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String year = dataar[0];
                    String regDate = dataar[2] + "." + dataar[1] + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    int discount = summaList.getInt(summaList.getColumnIndex("Discount"));
                    long amount = summaList.getLong(summaList.getColumnIndex("Amount"));
                    int amount_type = summaList.getInt(summaList.getColumnIndex("AmountType"));
                    long price = summaList.getLong(summaList.getColumnIndex("Price"));
                    long groupID = summaList.getLong(summaList.getColumnIndex("GroupID"));

                    // Every row of a month joins that month's group; the totals passed in count
                    // only when the group is first created.
                    addProduct(months[month_index], amount_sum, goodName, goodDescr, price, goodID, amount, amount_type, groupID, regDate, counter, price_sum, trans_id, discount);
                }
                summaList.close();
                month_index = month_index + 1;
            }

            //Итоги за год
            db.open();
            // The year total uses month 0 and is appended after all month groups.
            Cursor countList = db.getTransactAmountAndPriceSumCountByDate(prov_year, 0, 0, group_id, good_id, pay_method, client_id);
            long price_sum = 0;
            long amount_sum = 0;
            int counter = 0;
            while (countList.moveToNext()) {
                counter = countList.getInt(countList.getColumnIndex("Count"));
                price_sum = countList.getLong(countList.getColumnIndex("Sum"));
                if (good_id > 0) {
                    amount_sum = countList.getLong(countList.getColumnIndex("AmountSum"));
                }
            }
            countList.close();
            db.close();

            GroupsExt group = new GroupsExt();
            String group_name_text = getResources().getString(R.string.history_total) + " " + prov_year;
            group.setName(group_name_text);
            // The year total's sum is multiplied by 0.001 through Money, the same scaling
            // addProduct applies to month totals.
            group.setPrice(new Money(price_sum, null).multiply(0.001).getLong());
            group.setGoodAmountSum(amount_sum);
            group.setAmount(counter);
            groups.put(group_name_text, group);
            groupsList.add(group);
            db.close();
        } else { //Получаем только записи за введенную дату или между введенными датами
            // Range strings are dd.MM.yyyy, so the tokens come out as day, month and year;
            // Integer.valueOf drops leading zeros, so month 03 becomes 3.
            StringTokenizer tokens = new StringTokenizer(date_from, ".");
            int day_first = Integer.valueOf(tokens.nextToken());
            int month_first = Integer.valueOf(tokens.nextToken());
            int year_first = Integer.valueOf(tokens.nextToken());

            // The keys compare year and unpadded month only; month 3 and month 4 of the same year
            // give different keys, so the multi-month branch runs.
            String old_date_string = year_first + "." + month_first; //Сравнение по месяцу

            StringTokenizer tokens_t = new StringTokenizer(date_to, ".");
            int day_second = Integer.valueOf(tokens_t.nextToken());
            int month_second = Integer.valueOf(tokens_t.nextToken());
            int year_second = Integer.valueOf(tokens_t.nextToken());

            String new_date_string = year_second + "." + month_second;

            if (!old_date_string.equals(new_date_string)) {
                //Период за несколько месяцев - группируем по месяцам
                db.open();
                Cursor summaList = db.getTransactOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                String goodName = "";
                String goodDescr = "";
                long month_price_sum = 0;
                long amount_sum = 0;
                int month_counter = 0;
                String grpName = "";
                int strmonth = 0;
                while (summaList.moveToNext()) {
                    // This query names the id column with its table prefix, unlike the other
                    // transaction queries in this method.
                    long trans_id = summaList.getLong(summaList.getColumnIndex("Transactions._ID"));
                    long goodID = summaList.getLong(summaList.getColumnIndex("GoodID"));
                    Cursor goodData = db.fetchGoodByID(goodID);
                    while (goodData.moveToNext()) {
                        goodName = goodData.getString(goodData.getColumnIndex("Name"));
                        goodDescr = goodData.getString(goodData.getColumnIndex("Descr"));
                    }
                    goodData.close();
                    String date = summaList.getString(summaList.getColumnIndex("Date"));
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String year = dataar[0];
                    String day = dataar[2];
                    String mnt = dataar[1];
                    String regDate = day + "." + mnt + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    int month = Integer.valueOf(mnt);
                    int prov_y = Integer.valueOf(year);

                    // Month totals are queried only when the row's month differs from the previous
                    // row's, over days 1 to 31 of that month and year, cut to the chosen days in
                    // the first and last month; rows of the same month reuse the totals and the
                    // group name.
                    if (strmonth != month) {
                        //Итоги за месяц
                        int month_day_first = (prov_y == year_first && month == month_first) ? day_first : 1;
                        int month_day_second = (prov_y == year_second && month == month_second) ? day_second : 31;
                        Cursor monthList = db.getTransactAmountCountAndPriceSumOnSpecifitDate(prov_y, month, month_day_first, prov_y, month, month_day_second, group_id, good_id, pay_method, client_id);
                        while (monthList.moveToNext()) {
                            month_counter = monthList.getInt(monthList.getColumnIndex("Count"));
                            month_price_sum = monthList.getLong(monthList.getColumnIndex("Sum"));
                            if (good_id > 0) {
                                amount_sum = monthList.getLong(monthList.getColumnIndex("AmountSum"));
                            }
                        }
                        monthList.close();

                        // When the range spans years, the month name is followed by the year, so
                        // equal months of different years form separate groups.
                        if (year_first != year_second) { //Просто покажем год после месяца
                            grpName = months[month - 1] + " " + prov_y;
                        } else {
                            grpName = months[month - 1];
                        }
                    }

                    int discount = summaList.getInt(summaList.getColumnIndex("Discount"));
                    long amount = summaList.getLong(summaList.getColumnIndex("Amount"));
                    int amount_type = summaList.getInt(summaList.getColumnIndex("AmountType"));
                    long price = summaList.getLong(summaList.getColumnIndex("Price"));
                    long groupID = summaList.getLong(summaList.getColumnIndex("GroupID"));

                    addProduct(grpName, amount_sum, goodName, goodDescr, price, goodID, amount, amount_type, groupID, regDate, month_counter, month_price_sum, trans_id, discount);

                    strmonth = month;
                }
                summaList.close();

                //Итоги за весь период
                Cursor countList = db.getTransactAmountCountAndPriceSumOnSpecifitDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                long price_sum = 0;
                int counter = 0;
                while (countList.moveToNext()) {
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                    price_sum = countList.getLong(countList.getColumnIndex("Sum"));
                    if (good_id > 0) {
                        amount_sum = countList.getLong(countList.getColumnIndex("AmountSum"));
                    }
                }
                countList.close();
                db.close();

                GroupsExt group = new GroupsExt();
                String group_name_text = date_from + " - " + date_to;
                group.setName(group_name_text);
                group.setPrice(new Money(price_sum, null).multiply(0.001).getLong());
                group.setGoodAmountSum(amount_sum);
                group.setAmount(counter);
                groups.put(group_name_text, group);
                groupsList.add(group);
                db.close();
            } else {
                //Период внутри одного месяца
                db.open();
                // Within one month there is no separate total group; the single group carries the
                // totals of the whole range.
                Cursor summaList = db.getTransactOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                String grpName = "";
                String goodName = "";
                String goodDescr = "";
                Cursor countList = db.getTransactAmountCountAndPriceSumOnSpecifitDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                long price_sum = 0;
                long amount_sum = 0;
                int counter = 0;
                while (countList.moveToNext()) {
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                    price_sum = countList.getLong(countList.getColumnIndex("Sum"));
                    if (good_id > 0) {
                        amount_sum = countList.getLong(countList.getColumnIndex("AmountSum"));
                    }
                }
                countList.close();

                while (summaList.moveToNext()) {
                    long trans_id = summaList.getLong(summaList.getColumnIndex("_ID"));
                    long goodID = summaList.getLong(summaList.getColumnIndex("GoodID"));
                    Cursor goodData = db.fetchGoodByID(goodID);
                    while (goodData.moveToNext()) {
                        goodName = goodData.getString(goodData.getColumnIndex("Name"));
                        goodDescr = goodData.getString(goodData.getColumnIndex("Descr"));
                    }
                    goodData.close();
                    String date = summaList.getString(summaList.getColumnIndex("Date"));
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String year = dataar[0];
                    String regDate = dataar[2] + "." + dataar[1] + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    int discount = summaList.getInt(summaList.getColumnIndex("Discount"));
                    long amount = summaList.getLong(summaList.getColumnIndex("Amount"));
                    int amount_type = summaList.getInt(summaList.getColumnIndex("AmountType"));
                    long price = summaList.getLong(summaList.getColumnIndex("Price"));
                    long groupID = summaList.getLong(summaList.getColumnIndex("GroupID"));

                    // Equal ends name the group by that one date; otherwise by the two dates
                    // joined with a dash.
                    if (date_from.equals(date_to)) { //Если выборка за один день показываем только дату
                        grpName = date_from;
                    } else if (!date_from.equals(date_to)) { //Иначе вместо даты показываем период
                        grpName = date_from + " - " + date_to;
                    }

                    addProduct(grpName, amount_sum, goodName, goodDescr, price, goodID, amount, amount_type, groupID, regDate, counter, price_sum, trans_id, discount);
                }
                summaList.close();
            }
        }
    }

    // создать список проданных товаров
    private int addProduct(String nameGoodGroup, long good_amount_sum, String goodName, String goodDescr, long price, long goodID, long amount, int amount_type, long groupID, String dateandtime, int group_amount, long group_sum, long transID, int discount) {
        // создаем группу
        GroupsExt group = groups.get(nameGoodGroup);
        // Adds one sold-good row to the group named nameGoodGroup, creating it on first use with
        // the given totals: sum multiplied by 0.001 through Money, count, amount sum and database
        // group id. Later rows don't change these totals. Returns the group's index in groupsList.
        if (group == null) {
            group = new GroupsExt();
            group.setName(nameGoodGroup);
            group.setPrice(new Money(group_sum, null).multiply(0.001).getLong());
            group.setAmount(group_amount);
            group.setGoodAmountSum(good_amount_sum);
            group.setIdFromDB(groupID);
            groups.put(nameGoodGroup, group);
            groupsList.add(group);
        }

        // получаем список
        ArrayList<Goods> goods = group.getGoodsList();
        // создаем товар
        int pos_size = goods.size() + 1;
        // Each Goods keeps its transaction id and formatted date, so a tap in goods mode can open
        // the exact sale.
        Goods good = new Goods();
        good.setSequence(pos_size);
        good.setName(goodName);
        good.setPrice(price);
        good.setAmount(amount);
        good.setAmountType(amount_type);
        good.setId(goodID);
        good.setDesc(goodDescr);
        good.setCDate(dateandtime);
        good.setTransID(transID);
        good.setDiscount(discount);
        goods.add(good);
        group.setGoodsList(goods);

        //Возвращаем позицию текущего элемента, дабы обновить его
        return groupsList.indexOf(group);
    }

    double roundResult(double result, int arg) {
        int temp_result;
        temp_result = (int) Math.round(result * (arg ^ 10));
        return ((double) temp_result / (arg ^ 10));
    }

    /**
     * Only builds a path under the package's thumbs folder on external storage; item 15 with order
     * 2 gives the name 15_2_thumb.jpg. Nothing is created or read.
     */
    private File getTempThumbFile(Context ctx, long itemId, int orderId) {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "/android/data/" + ctx.getPackageName() + "/thumbs");
        return (new File(cacheDir, itemId + "_" + orderId + "_thumb.jpg"));
    }

    /**
     * goodID changes only through this setter and is what the copy action sends to TabGoodsAdd.
     */
    public void setGoodID(long idg) {
        goodID = idg;
    }

    public long getGoodID() {
        return goodID;
    }

    /**
     * billID is kept only through this setter and getBillID; the bill dialog works from bill_id
     * instead.
     */
    public void setBillID(long idb) {
        billID = idb;
    }

    public long getBillID() {
        return billID;
    }

    //MAKE LIST OF CLOSED BILL
    private void loadBillsData(String date_from, String date_to) {
        // Same grouping as loadData but for closed bills: month groups plus a year total, month
        // groups plus a period total, or one group within a month. Counts and sums come from
        // separate queries, and each group total is stored as read.
        groups = new LinkedHashMap<String, GroupsExt>();
        groupsList = new ArrayList<GroupsExt>();

        String[] months = getResources().getStringArray(R.array.monthes);
        int prov_year = Integer.valueOf(mParam1);
        group_id = Long.valueOf(mParam2);
        good_id = Long.valueOf(mParam3);
        client_id = Long.valueOf(mParam4);
        // A local shadows the field here, so the field deferment is set only by loadData.
        int deferment = Integer.valueOf(mParam5);
        if (deferment > 0) {
            pay_method = 7;
        }

        db = new AppSQLData(getActivity());

        if (date_from.isEmpty() && date_to.isEmpty()) { //get all records from one year
            int month_index = 0;
            while (month_index < months.length) {
                int real_month = month_index + 1;

                db.open();
                Cursor summaList = db.getBillsByDate(prov_year, real_month, 0, group_id, good_id, pay_method, client_id);
                //I.Получаем итоги выборки
                Cursor countList = db.getBillsCountByDate(prov_year, real_month, 0, group_id, good_id, pay_method, client_id);
                int counter = 0;
                long price_sum = 0;
                while (countList.moveToNext()) {
                    // Only the last row's count is kept if the query returns several.
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                }
                countList.close();
                //I.1 PRICESUM
                Cursor pricesumList = db.getBillsSumByDate(prov_year, real_month, 0, group_id, good_id, pay_method, client_id);
                while (pricesumList.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                    price_sum = pricesumList.getLong(pricesumList.getColumnIndex("Sum"));
                }
                pricesumList.close();

                String regDate = "";
                long trans_id = 0;
                while (summaList.moveToNext()) {
                    trans_id = summaList.getLong(summaList.getColumnIndex("_ID"));
                    String date = summaList.getString(summaList.getColumnIndex("C_Date"));
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String day = dataar[2];
                    String mnt = dataar[1];
                    String year = dataar[0];
                    regDate = day + "." + mnt + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    // Each bill row brings position count, sum, payment method, deferment, state
                    // and client, all stored on the Bills entry for the adapter and the dialogs.
                    int positions = summaList.getInt(summaList.getColumnIndex("Positions"));
                    long ssum = summaList.getLong(summaList.getColumnIndex("Sum"));
                    int paymethod = summaList.getInt(summaList.getColumnIndex("PayMethod"));
                    int deferments = summaList.getInt(summaList.getColumnIndex("Deferment"));
                    int bstate = summaList.getInt(summaList.getColumnIndex("State"));
                    long bclient = summaList.getLong(summaList.getColumnIndex("ClientID"));

                    // Bills are grouped under the month name; trans_id holds the bill's own id,
                    // which taps and menu actions later use to find its transactions.
                    addBillsToList(months[month_index], trans_id, ssum, positions, paymethod, deferments, bstate, regDate, counter, price_sum, bclient);
                }
                summaList.close();
                month_index = month_index + 1;
            }

            //Итоги за год
            db.open();
            //I.Получаем итоги выборки
            Cursor countList = db.getBillsCountByDate(prov_year, 0, 0, group_id, good_id, pay_method, client_id);
            int counter = 0;
            long price_sum = 0;
            while (countList.moveToNext()) {
                counter = countList.getInt(countList.getColumnIndex("Count"));
            }
            countList.close();
            //I.1 PRICESUM
            Cursor pricesumList = db.getBillsSumByDate(prov_year, 0, 0, group_id, good_id, pay_method, client_id);
            while (pricesumList.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                price_sum = pricesumList.getLong(pricesumList.getColumnIndex("Sum"));
            }
            pricesumList.close();

            db.close();
            Resources res = getResources();
            GroupsExt group = new GroupsExt();
            String group_name_text = res.getString(R.string.history_total) + " " + prov_year;
            group.setName(group_name_text);
            group.setPrice(price_sum);
            group.setAmount(counter);
            groups.put(group_name_text, group);
            groupsList.add(group);
            db.close();
        } else { //Получаем только записи за введенную дату или между введенными датами
            //Строим условия из параметров date_from date_to
            String old_date_string = "";
            String new_date_string = "";
            StringTokenizer tokens = new StringTokenizer(date_from, ".");
            int day_first = Integer.valueOf(tokens.nextToken());
            int month_first = Integer.valueOf(tokens.nextToken());
            int year_first = Integer.valueOf(tokens.nextToken());

            old_date_string = year_first + "." + month_first; //Сравнение по месяцу

            StringTokenizer tokens_t = new StringTokenizer(date_to, ".");
            int day_second = Integer.valueOf(tokens_t.nextToken());
            int month_second = Integer.valueOf(tokens_t.nextToken());
            int year_second = Integer.valueOf(tokens_t.nextToken());

            new_date_string = year_second + "." + month_second;

            if (!old_date_string.equals(new_date_string)) {
                //Период за несколько месяцев - группируем по месяцам
                db.open();
                Cursor summaList = db.getBillsOnSpecifitDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                String regDate = "";
                long trans_id = 0;
                int positions = 0;
                int amount_bills = 0;
                long bill_pricesum = 0;

                String grpName = "";
                int strmonth = 0;
                while (summaList.moveToNext()) {
                    trans_id = summaList.getLong(summaList.getColumnIndex("_ID"));
                    String date = summaList.getString(summaList.getColumnIndex("C_Date"));
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String day = dataar[2];
                    String mnt = dataar[1];
                    String year = dataar[0];
                    regDate = day + "." + mnt + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    int month = Integer.valueOf(mnt);
                    int prov_y = Integer.valueOf(year);

                    // Bill totals for a month are fetched when the month changes, over days 1 to
                    // 31 of the row's month and year, cut to the chosen days in the first and
                    // last month.
                    if (strmonth != month) {
                        int month_day_first = (prov_y == year_first && month == month_first) ? day_first : 1;
                        int month_day_second = (prov_y == year_second && month == month_second) ? day_second : 31;
                        Cursor bill_count_cursor = db.getBillsCountOnSpecificDate(prov_y, month, month_day_first, prov_y, month, month_day_second, group_id, good_id, pay_method, client_id);
                        while (bill_count_cursor.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                            amount_bills = bill_count_cursor.getInt(bill_count_cursor.getColumnIndex("Count"));
                        }
                        bill_count_cursor.close();
                        //I.1 PRICESUM
                        Cursor billpricesumList = db.getBillsSumOnSpecificDate(prov_y, month, month_day_first, prov_y, month, month_day_second, group_id, good_id, pay_method, client_id);
                        while (billpricesumList.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                            bill_pricesum = billpricesumList.getLong(billpricesumList.getColumnIndex("Sum"));
                        }
                        billpricesumList.close();

                        if (year_first != year_second) { //Просто покажем год после месяца
                            grpName = months[month - 1] + " " + prov_y;
                        } else {
                            grpName = months[month - 1];
                        }
                    }

                    strmonth = month;

                    positions = summaList.getInt(summaList.getColumnIndex("Positions"));
                    long ssum = summaList.getLong(summaList.getColumnIndex("Sum"));
                    int paymethod = summaList.getInt(summaList.getColumnIndex("PayMethod"));
                    int billdeferment = summaList.getInt(summaList.getColumnIndex("Deferment"));
                    int bstate = summaList.getInt(summaList.getColumnIndex("State"));
                    // The client id is read as int here and widened to long when passed to
                    // addBillsToList.
                    int clientid = summaList.getInt(summaList.getColumnIndex("ClientID"));

                    //ADD BILL
                    addBillsToList(grpName, trans_id, ssum, positions, paymethod, billdeferment, bstate, regDate, amount_bills, bill_pricesum, clientid);


                }
                summaList.close();

                //I.Получаем итоги выборки
                db.open();
                // Total for the whole period, queried over the exact range and appended after the
                // month groups.
                Cursor countList = db.getBillsCountOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                int counter = 0;
                long price_sum = 0;
                while (countList.moveToNext()) {
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                }
                countList.close();
                //I.1 PRICESUM
                Cursor pricesumList = db.getBillsSumOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                while (pricesumList.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                    price_sum = pricesumList.getLong(pricesumList.getColumnIndex("Sum"));
                }
                pricesumList.close();

                db.close();
                GroupsExt group = new GroupsExt();
                String group_name_text = date_from + " - " + date_to;
                group.setName(group_name_text);
                group.setPrice(price_sum);
                group.setAmount(counter);
                groups.put(group_name_text, group);
                groupsList.add(group);
            } else {
                //Период внутри одного месяца
                db.open();
                Cursor summaList = db.getBillsOnSpecifitDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                //I.Получаем итоги выборки
                Cursor countList = db.getBillsCountOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                int counter = 0;
                long price_sum = 0;
                while (countList.moveToNext()) {
                    counter = countList.getInt(countList.getColumnIndex("Count"));
                }
                countList.close();
                //I.1 PRICESUM
                Cursor pricesumList = db.getBillsSumOnSpecificDate(year_first, month_first, day_first, year_second, month_second, day_second, group_id, good_id, pay_method, client_id);
                while (pricesumList.moveToNext()) { //Каждый раз перечитываем пока не останется последняя запись
                    price_sum = pricesumList.getLong(pricesumList.getColumnIndex("Sum"));
                }
                pricesumList.close();

                String regDate = "";
                long trans_id = 0;
                int positions = 0;
                String grpName = "";
                while (summaList.moveToNext()) {
                    trans_id = summaList.getLong(summaList.getColumnIndex("_ID"));
                    String date = summaList.getString(summaList.getColumnIndex("C_Date"));
                    String[] mas = date.split(" ");
                    String[] dataar = mas[0].split("-");
                    String[] timear = mas[1].split(":");

                    String day = dataar[2];
                    String mnt = dataar[1];
                    String year = dataar[0];
                    regDate = day + "." + mnt + "." + year + " " + timear[0] + ":" + timear[1] + ":" + timear[2];

                    positions = summaList.getInt(summaList.getColumnIndex("Positions"));
                    long ssumm = summaList.getLong(summaList.getColumnIndex("Sum"));
                    int paymethod = summaList.getInt(summaList.getColumnIndex("PayMethod"));
                    int billdeferment = summaList.getInt(summaList.getColumnIndex("Deferment"));
                    int bstate = summaList.getInt(summaList.getColumnIndex("State"));
                    long clientid = summaList.getInt(summaList.getColumnIndex("ClientID"));

                    // Equal ends name the group by that one date; otherwise the group is named by
                    // the range.
                    if (date_from.equals(date_to)) { //Если выборка за один день показываем только дату
                        grpName = date_from;
                    } else if (!date_from.equals(date_to)) { //Иначе вместо даты показываем период
                        grpName = date_from + " - " + date_to;
                    }

                    addBillsToList(grpName, trans_id, ssumm, positions, paymethod, billdeferment, bstate, regDate, counter, price_sum, clientid);
                }
                summaList.close();
            }
        }
    }

    // создать список
    private int addBillsToList(String nameGoodGroup, long bill_id, long bill_sum, int bill_position, int bill_paymethod, int deferment, int closed, String dateandtimebill, int group_amount, long group_sum, long clientID) {
        // создаем группу
        GroupsExt group = groups.get(nameGoodGroup);
        // Adds one closed bill to its group, creating the group on first use with the passed count
        // and sum; later bills reuse those totals. Returns the group's index in groupsList.
        if (group == null) {
            group = new GroupsExt();
            group.setName(nameGoodGroup);
            group.setPrice(group_sum);
            group.setAmount(group_amount);
            groups.put(nameGoodGroup, group);
            groupsList.add(group);
        }

        // получаем список
        ArrayList<Bills> bills = group.getBillsList();
        // создаем чек
        int pos_size = bills.size() + 1;
        String billid = "# " + bill_id + "";

        Bills bill = new Bills();
        bill.setSequence(pos_size);
        // The sum passes through Money before it is stored on the bill; sequence is the 1-based
        // order within the group.
        bill.setSum(new Money(bill_sum, null).getLong());
        bill.setPosition(bill_position);
        bill.setState(closed);
        bill.setPayMethod(bill_paymethod);
        bill.setDeferment(deferment);
        bill.setClientID(clientID);
        bill.setId(bill_id);
        bill.setCDate(dateandtimebill);
        bills.add(bill);
        group.setBillsList(bills);

        //Возвращаем позицию текущего элемента, дабы обновить его
        return groupsList.indexOf(group);
    }

    //Поиск по истории продаж
    public void searchSalesHistory() {

        // Shows the search dialog for the checked package name only: payment toggles, a date mode
        // radio group with date pickers, and a search button that maps the toggles to pay_method,
        // confirms that matching transactions exist and only then stores the range and rebuilds.
        if (MyApplication.package_name.equals("by.telsara.trade")) {
            AlertDialog.Builder search_alert = new AlertDialog.Builder(getActivity());

            LayoutInflater factory = LayoutInflater.from(getActivity());  // Create AlertDialog from REMOTE LAYOUT

            final View view = factory.inflate(R.layout.history_search, null);

            final RadioGroup searchDateMode = (RadioGroup) view.findViewById(R.id.rgHistorySalesSearchMode);
            final RadioButton searchToday = (RadioButton) view.findViewById(R.id.rb_today);
            final RadioButton searchDate = (RadioButton) view.findViewById(R.id.rb_date);
            final RadioButton searchPeriod = (RadioButton) view.findViewById(R.id.rb_period);

            //Define buttons for payment method selection
            ibCashMethod = (ImageButton) view.findViewById(R.id.ibCashMethod);
            ibCashlessMethod = (ImageButton) view.findViewById(R.id.ibCashlessMethod);
            ibDefermentMethod = (ImageButton) view.findViewById(R.id.ibDefermentMethod);

            // Each dialog starts in the today mode it shows checked; initial images follow the
            // saved flags, and press_counter counts from 0 once for every flag that is on.
            searchMode = 0;
            press_counter = 0;
            if (bCash) {
                press_counter++;
                ibCashMethod.setImageResource(R.drawable.cash_but);      //SEARCH
            } else {
                ibCashMethod.setImageResource(R.drawable.cash_but_inversed); //SEARCH
            }

            if (bCashless) {
                press_counter++;
                ibCashlessMethod.setImageResource(R.drawable.beznal_but); //SEARCH
            } else {
                ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted); //SEARCH
            }

            if (bDeferment) {
                press_counter++;
                ibDefermentMethod.setImageResource(R.drawable.deferment_but); //SEARCH
            } else {
                ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed); //SEARCH
            }

            ibCashMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A selected toggle turns off only while press_counter is above 1; with only
                    // cash on, tapping cash changes nothing.
                    if (bCash) {
                        if (press_counter > 1) {
                            bCash = false;
                            ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
                            press_counter--;
                        }
                    } else {
                        bCash = true;
                        ibCashMethod.setImageResource(R.drawable.cash_but);
                        press_counter++;
                    }
                }
            });

            ibCashlessMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bCashless) {
                        if (press_counter > 1) {
                            bCashless = false;
                            ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
                            press_counter--;
                        }
                    } else {
                        bCashless = true;
                        ibCashlessMethod.setImageResource(R.drawable.beznal_but);
                        press_counter++;
                    }
                }
            });

            ibDefermentMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bDeferment) {
                        if (press_counter > 1) {
                            bDeferment = false;
                            ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed); //SEARCH
                            press_counter--;
                        }
                    } else {
                        bDeferment = true;
                        ibDefermentMethod.setImageResource(R.drawable.deferment_but); //SEARCH
                        press_counter++;
                    }
                }
            });

            // The today option shows today's date in brackets after its label.
            String dateManul = searchToday.getText().toString()+" ("+date +")";
            searchToday.setText(dateManul);
            searchDateMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb_today:
                            searchMode = 0;
                            break;
                        case R.id.rb_date:
                            searchMode = 1;
                            // Single date: the pick fills date_f and date_t with the same
                            // dd.MM.yyyy string, padding day and month, so day 7 and month index 0
                            // give 07 and 01.
                            dp_from = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    int month = monthOfYear + 1;
                                    String strday = (dayOfMonth < 10 && dayOfMonth >= 1) ? "0".concat(String.valueOf(dayOfMonth)) : String.valueOf(dayOfMonth);
                                    String strmonth = (month < 10 && month >= 1) ? "0".concat(String.valueOf(month)) : String.valueOf(month);

                                    date_f = strday + "." + strmonth + "." + year;
                                    date_t = date_f;

                                    searchDate.getText().toString();
                                    String clue = getResources().getString(R.string.search_mode_date);
                                    String dateManual = clue + " (" + date_f + ")";
                                    searchDate.setText(dateManual);
                                }
                            };

                            DatePickerDialog pickDate = new MyDatePickerDialog(getActivity(), dp_from,
                                    dateAndTime.get(Calendar.YEAR),
                                    dateAndTime.get(Calendar.MONTH),
                                    dateAndTime.get(Calendar.DAY_OF_MONTH),
                                    getResources().getString(R.string.date_select));

                            pickDate.show();
                            break;
                        case R.id.rb_period:
                            // Period mode shows two pickers, the to-date first and the from-date
                            // last; the from pick appends an opening bracket and the date to the
                            // label, and the to pick appends a dash, the date and a closing
                            // bracket.
                            searchMode = 2;
                            searchPeriod.setText(getResources().getString(R.string.search_mode_period));

                            dp_to = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    int month = monthOfYear + 1;
                                    String strday = (dayOfMonth < 10 && dayOfMonth >= 1) ? "0".concat(String.valueOf(dayOfMonth)) : String.valueOf(dayOfMonth);
                                    String strmonth = (month < 10 && month >= 1) ? "0".concat(String.valueOf(month)) : String.valueOf(month);

                                    date_t = strday + "." + strmonth + "." + year;
                                    // A to-date at least a whole day before the from-date resets
                                    // the label, warns, and clears both picks; compareDates
                                    // returns true when either string fails to parse.
                                    if (!compareDates(date_f, date_t)) {
                                        searchPeriod.setText(getResources().getString(R.string.search_mode_period));
                                        Toast.makeText(getContext(), getResources().getString(R.string.valid_date_1), Toast.LENGTH_LONG).show();
                                        date_f = "";
                                        date_t = "";
                                    } else {
                                        String pr = searchPeriod.getText().toString();
                                        String dateManual = pr + " - " + date_t + ")";
                                        searchPeriod.setText(dateManual);
                                    }
                                }
                            };
                            DatePickerDialog changeToDate = new MyDatePickerDialog(getActivity(),
                                    dp_to,
                                    dateAndTime.get(Calendar.YEAR),
                                    dateAndTime.get(Calendar.MONTH),
                                    dateAndTime.get(Calendar.DAY_OF_MONTH),
                                    getResources().getString(R.string.date_to_select));

                            changeToDate.show();

                            dp_from = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    int month = monthOfYear + 1;
                                    String strday = (dayOfMonth < 10 && dayOfMonth >= 1) ? "0".concat(String.valueOf(dayOfMonth)) : String.valueOf(dayOfMonth);
                                    String strmonth = (month < 10 && month >= 1) ? "0".concat(String.valueOf(month)) : String.valueOf(month);

                                    date_f = strday + "." + strmonth + "." + year;
                                    String pr = searchPeriod.getText().toString();
                                    String dateManual = pr + " (" + date_f;
                                    searchPeriod.setText(dateManual);
                                }
                            };

                            DatePickerDialog changeFromDate = new MyDatePickerDialog(getActivity(),
                                    dp_from,
                                    dateAndTime.get(Calendar.YEAR),
                                    dateAndTime.get(Calendar.MONTH),
                                    dateAndTime.get(Calendar.DAY_OF_MONTH),
                                    getResources().getString(R.string.date_from_select));

                            changeFromDate.show();
                            break;
                    }
                }
            });

            String title = getResources().getString(R.string.search_by_sales);
            search_alert.setView(view);
            search_alert.setIcon(R.drawable.history_sales_search_pressed).setTitle(title).setCancelable(true).setPositiveButton(getResources().getString(R.string.search_possitive_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Метод оплаты счета для поиска в базе
                    if (bCash && bCashless && !bDeferment) {
                        pay_method = 0;
                    } else if (bCash && !bCashless && !bDeferment) {
                        pay_method = 1; //CASH
                    } else if (!bCash && bCashless && !bDeferment) {
                        pay_method = 2; //CASHLESS
                    } else if (bCash && bCashless && bDeferment) {
                        pay_method = 4; //ALL
                    } else if (bCash && !bCashless && bDeferment) {
                        pay_method = 5; //CASH AND DEFFERED
                    } else if (!bCash && bCashless && bDeferment) {
                        pay_method = 6; //CASHLESS AND DEFFERED
                    } else if (!bCash && !bCashless && bDeferment) {
                        pay_method = 7; //DEFFERED ONLY
                    }

                    // Each mode first counts matching transactions; only a positive count stores
                    // the range, swaps the search button for cancel and rebuilds, otherwise a
                    // toast appears and nothing changes.
                    switch (searchMode) {
                        case 0:                 //ищем только за сегодняшний день
                            long tranzes_today_count = checkTransactionsOnSpecificDates(date, date, group_id, good_id, pay_method);
                            if (tranzes_today_count > 0) {
                                date_from = date;
                                date_to = date;
                                ibHistorySearch.setVisibility(View.GONE);
                                ibHistorySearchCancel.setVisibility(View.VISIBLE);
                                onResume();
                            } else {
                                //Show some error and do nothing
                                Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 1:
                            // Date mode counts over date_f alone and then stores date_f and
                            // date_t, which the single-date picker set to the same value.
                            long tranzes_fixed = checkTransactionsOnSpecificDates(date_f, date_f, group_id, good_id, pay_method);
                            if (tranzes_fixed > 0) {
                                date_from = date_f;
                                date_to = date_t;
                                ibHistorySearch.setVisibility(View.GONE);
                                ibHistorySearchCancel.setVisibility(View.VISIBLE);
                                onResume();
                            } else {
                                //Show some error and do nothing
                                Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 2:
                            // Period mode counts over the picked range with the current group,
                            // good, payment and client filters.
                            long tranzes_period = checkTransactionsOnSpecificDates(date_f, date_t, group_id, good_id, pay_method);
                            if (tranzes_period > 0) {
                                date_from = date_f;
                                date_to = date_t;

                                ibHistorySearch.setVisibility(View.GONE);
                                ibHistorySearchCancel.setVisibility(View.VISIBLE);
                                onResume();
                            } else {
                                //Show some error and do nothing
                                Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = search_alert.create();
            alert.show();
            //Окрашиваем кнопки
            Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            // Buttons are styled after show, once AlertDialog has created them.
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button_invert));
            button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
        }
    }

    private String getDate() {
        // Today in the default locale as dd.MM.yyyy, the format that the range parsers split on
        // dots.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return (sdf.format(new Date()));
    }

    //Проверка наличия транзакций за указанный период
    public int checkTransactionsOnSpecificDates(String year_month_day_first, String year_month_day_second, long GROUP_ID, long GOOD_ID, int pay_method) {
        // Counts transactions between two dd.MM.yyyy dates with the given group, good and payment
        // filters plus the screen's own client filter; either string empty returns 0, and only the
        // last row's Count is kept.
        int number_records = 0;
        if (!year_month_day_first.isEmpty() && !year_month_day_second.isEmpty()) {
            StringTokenizer tokens = new StringTokenizer(year_month_day_first, ".");
            int day_first = Integer.valueOf(tokens.nextToken());
            int month_first = Integer.valueOf(tokens.nextToken());
            int year_first = Integer.valueOf(tokens.nextToken());

            StringTokenizer tokens_second = new StringTokenizer(year_month_day_second, ".");
            int day_second = Integer.valueOf(tokens_second.nextToken());
            int month_second = Integer.valueOf(tokens_second.nextToken());
            int year_second = Integer.valueOf(tokens_second.nextToken());

            db.open();
            Cursor count_on_dates = db.getTransactAmountCountAndPriceSumOnSpecifitDate(year_first, month_first, day_first, year_second, month_second, day_second, GROUP_ID, GOOD_ID, pay_method, Long.valueOf(mParam4));
            while (count_on_dates.moveToNext()) {
                number_records = count_on_dates.getInt(count_on_dates.getColumnIndex("Count"));
            }
            count_on_dates.close();
            db.close();
        }
        return number_records;
    }

    public boolean compareDates(String old_date, String new_date) {
        // Returns false only when new_date is a whole day or more before old_date: the millisecond
        // difference is divided by 86,400,000 and truncated, so -86,400,000 gives -1 and false,
        // while -3,600,000 gives 0 and true. A parse failure leaves the difference at 0, so the
        // result is true.
        boolean result = true;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        long difference = 0;
        try {
            Date older_date = sdf.parse(old_date);
            Date newer_date = sdf.parse(new_date);
            difference = newer_date.getTime() - older_date.getTime();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        long days = difference / (24 * 60 * 60 * 1000);
        if (days < 0) {
            result = false;
        }
        return result;
    }

    //Количество дней между датами
    public long countDayBetweenDates(String old_date, String new_date) {
        // Whole days from old_date to new_date, truncated toward zero and negative when new_date
        // is earlier; a difference of 172,800,000 ms gives 2, and a parse failure gives 0.
        long days = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        long difference = 0;
        try {
            Date older_date = sdf.parse(old_date);
            Date newer_date = sdf.parse(new_date);
            difference = newer_date.getTime() - older_date.getTime();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        days = difference / (24 * 60 * 60 * 1000);
        return days;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
