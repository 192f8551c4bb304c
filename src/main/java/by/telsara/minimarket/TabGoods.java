/*
 * Shows goods as an expandable list of groups, where each group header carries a goods count and a
 * price total. From the list the user can open, edit, copy, delete, move or multi-select goods and
 * view their sales history. onStart reads every good from AppSQLData into groupsList through
 * loadData and addProduct, and GoodsAdapter renders that list. onResume then applies permissions,
 * wires the list listeners, picks which groups are expanded and checks for an open deferred bill.
 * While the fragment is resumed, a broadcast receiver passes pushed goods, groups and settings
 * changes to updateLiveData, which patches groupsList in place, re-sorts it and rebroadcasts the
 * ids of the groups it touched.
 */
package by.telsara.minimarket;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Back presses reach this fragment through OnBackPressedListener, and ActionBar navigation
 * callbacks are declined by onNavigationItemSelected.
 */
public class TabGoods extends Fragment implements View.OnClickListener, ActionBar.OnNavigationListener, OnBackPressedListener, Serializable {
    /** Goods marked in selection mode: good id to the background colour its row had before. */
    public static Map<Long, Integer> selectedGoods = new HashMap();
    /**
     * Action bar of the host activity, captured when selection mode starts or ends. Because it is
     * static, the title updates in onChildClick and in the option menu reach it from any instance.
     * It must be set before a child click happens in selection mode, and the CM_SELECT_GOOD case
     * does that when it turns the mode on.
     */
    static ActionBar actionBar = null;
    /**
     * Target group for moving the selected goods. The spinner listener in the move dialog writes
     * it and the dialog's positive button reads it. Because it is static, it keeps its value from
     * one dialog to the next.
     */
    private static int group_id = 0;
    /**
     * True while multi-select mode is on. It decides what a child click does, which menu
     * onCreateOptionsMenu builds and what Back does.
     */
    public static boolean bSelect = false;
    /**
     * Built over groupsList in onStart. updateLiveData edits groupsList and then calls
     * notifyDataSetChanged on this adapter.
     */
    public GoodsAdapter goodsAdapter;
    /**
     * Holds the options menu, but only in selection mode. Its items at positions 1 and 2 are shown
     * or hidden as the selection grows or empties. Those calls sit in try blocks, which catch the
     * failure when this is still null.
     */
    private Menu mMenu = null;
    private ExpandableListView myList;
    AppSQLData db;
    /**
     * Groups in display order, each holding its goods list. onChildClick and onContextItemSelected
     * index it by the list's group and child positions, so it must stay in the order the adapter
     * shows.
     */
    private ArrayList<GroupsExt> groupsList;
    /**
     * Keeps the receiver from being registered twice or unregistered when it is not registered.
     * onResume is also called directly after a delete or a move, and this flag stops those extra
     * calls from registering again.
     */
    private boolean broadcastRegistered;
    private ActionBar actionBarOriginal;
    /**
     * Index from group name to header, used only while loadData builds the list. Because the key
     * is the name, goods whose rows carry the same group name end up under one header, which takes
     * the group id of the first such row.
     */
    private LinkedHashMap<String, GroupsExt> groups;
    ImageButton ibCollapse;
    ImageButton ibExpand;
    ImageButton ibGoodsBill;

    /**
     * Item ids for the goods context menu. onCreateContextMenu adds the ones the permissions
     * allow, and onContextItemSelected dispatches on them.
     */
    final int CM_DELETE_GOOD = 3;
    final int CM_EDIT_GOOD = 4;
    final int CM_COPY_GOOD = 5;
    final int CM_SELECT_GOOD = 6;
    final int CM_GOOD_RETURN_FROM_BILL = 7;
    final int CM_HISTORY_SALES = 8;
    final int CM_HISTORY_DEFERMENT = 9;

    /**
     * Good targeted by the last context-menu action. It starts at -1 and is set to 0 when the menu
     * was opened on a group row. Dialog callbacks read it later through getGoodId.
     */
    long goodId = -1;
    ImageButton btnAddGoods;

    /**
     * Toggle for select all: it is true after every good was marked, so the next press clears the
     * selection.
     */
    public boolean bFullMarker = false;
    /**
     * Open deferred bill data loaded in onResume: the number of positions, the bill id (0 when no
     * bill is open) and the total. All three are passed to BillAlertDialog when the bill button is
     * pressed.
     */
    int bill_pos = 0;
    long bill_id = 0;
    long bill_sum = 0;

    /**
     * Callback the host activity must implement, which onAttach checks. It is called after goods
     * are deleted or moved so the host can react.
     */
    public interface onUpdateGoodsEventListener {
        public void updateGoodsEvent();
    }
    onUpdateGoodsEventListener updateGoodsEventListener;

    /**
     * Registers one receiver for four actions, and the single unregisterReceiver call in
     * unregisterBroadcastReceiver removes all four filters.
     */
    public void registerBroadcastReceiver(View v) {
        if (!broadcastRegistered) {
            getContext().registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.GOODS_UPDATED"));
            getContext().registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.GROUPS_UPDATED"));
            getContext().registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.CLIENTS_UPDATED"));
            getContext().registerReceiver(rec, new IntentFilter("by.telsara.minimarket.action.SETTINGS_UPDATED"));
            broadcastRegistered = true;
        }
    }

    /**
     * Receives pushed changes. Each extra is a list of ids or setting keys, and either list may be
     * null when the broadcast carries only the other. Goods and settings lists raise a toast, and
     * settings keys toggle the add button. The goods and groups lists are then applied to the
     * on-screen data by updateLiveData.
     */
    BroadcastReceiver rec = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> goods_list = intent.getStringArrayListExtra("by.telsara.minimarket.action.GOODS_UPDATED_MESSAGE");
            if(goods_list != null)
                Toast.makeText(getActivity(), getResources().getString(R.string.notify_goods_updated_from_server), Toast.LENGTH_SHORT).show();

            ArrayList<String> groups_list = intent.getStringArrayListExtra("by.telsara.minimarket.action.GROUPS_UPDATED_MESSAGE");

            intent.getStringArrayListExtra("by.telsara.minimarket.action.CLIENTS_UPDATED_MESSAGE");

            ArrayList<String> settings_list = intent.getStringArrayListExtra("by.telsara.minimarket.action.SETTINGS_UPDATED_MESSAGE");
            if(settings_list != null) {
                Toast.makeText(getActivity(), getResources().getString(R.string.notify_settings_updated_from_server), Toast.LENGTH_SHORT).show();

                // Keys are applied in order, so when both ADD_GOODS and NO_ADD_GOODS appear the
                // later one sets the button state. Any other key is ignored.
                for(int i=0;i<settings_list.size();i++) {
                    String val = settings_list.get(i);
                    switch(val) {
                        case "ADD_GOODS":
                            if(btnAddGoods.getVisibility() == ImageButton.GONE) {
                                btnAddGoods.setClickable(true);
                                btnAddGoods.setVisibility(ImageButton.VISIBLE);
                            }
                            break;
                        case "NO_ADD_GOODS":
                            if(btnAddGoods.getVisibility() == ImageButton.VISIBLE) {
                                btnAddGoods.setClickable(false);
                                btnAddGoods.setVisibility(ImageButton.GONE);
                            }
                            break;
                    }
                }
            }
            // Runs for every broadcast, including this fragment's own GROUPS_UPDATED broadcast. In
            // that case goods_list is null and only the headers are refreshed.
            updateLiveData(groups_list, goods_list);
        }
    };
    /**
     * Called from onPause, so changes pushed while the fragment is not resumed are not applied to
     * the list.
     */
    public void unregisterBroadcastReceiver(View v) {
        if (broadcastRegistered) {
            getContext().unregisterReceiver(rec);
            broadcastRegistered = false;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. View lookups and listeners are set up in onStart, once the
        // view exists.
        View v = inflater.inflate(R.layout.tab_goods, container,false);
        return v;
    }

    /**
     * In selection mode Back only leaves that mode; otherwise it finishes the host activity.
     */
    @Override
    public void onBackPressed() {
        if(bSelect)
            UndoActionbar();
        else
            getActivity().finish();
    }

    @Override
    public boolean onNavigationItemSelected(int i, long l) {
        return false;
    }

    /**
     * Runs on every start: loadData re-reads all goods and creates db, and a new adapter replaces
     * the old one. onResume relies on this running first, since it uses db, myList, btnAddGoods
     * and goodsAdapter, which are assigned here.
     */
    @Override
    public void onStart() {
        super.onStart();

        setHasOptionsMenu(true);

        // Button
        btnAddGoods = (ImageButton) getView().findViewById(R.id.btnAddGood);

        ibCollapse = (ImageButton) getView().findViewById(R.id.ibCollapse);
        ibExpand = (ImageButton) getView().findViewById(R.id.ibExpand);

        ibGoodsBill = (ImageButton) getView().findViewById(R.id.ibGoodsAddBill);

        btnAddGoods.setOnClickListener(this);
        ibCollapse.setOnClickListener(this);
        ibExpand.setOnClickListener(this);

        ibGoodsBill.setOnClickListener(this);

        myList = (ExpandableListView) getView().findViewById(R.id.elvGoods);

        // loadData must run before the adapter is built, because it creates the new groupsList
        // that the adapter receives.
        loadData();

        goodsAdapter = new GoodsAdapter(getActivity(), groupsList);

        myList.setSaveEnabled(true);
        myList.setFastScrollEnabled(true);
        myList.setAdapter(goodsAdapter);

        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(myList);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the callback fails here at attach time, with a message.
        // Without this check the failure would come later, when a delete or move tries to notify
        // the host.
        try {
            updateGoodsEventListener = (onUpdateGoodsEventListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onUpdateEventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the detached host.
        updateGoodsEventListener = null;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnAddGood:
                // Starts TabGoodsAdd with no good id extra, unlike the view, edit and copy paths,
                // which pass view_good_id, edit_good_id or copy_good_id.
                intent = new Intent(getActivity(), TabGoodsAdd.class);
                startActivity(intent);
                break;
            case R.id.ibCollapse:
                collapseAll();
                break;
            case R.id.ibExpand:
                expandAll();
                break;
            // The bill button is visible only when onResume found an open bill with positions.
            // bill_id, bill_pos and bill_sum all come from that same check.
            case R.id.ibGoodsAddBill:

                if(bill_id > 0) {
                    ArrayList<Long> lDeferment = new ArrayList<Long>();
                    db.open();
                    lDeferment = db.getGoodsIDByTransOpenBillID(bill_id);
                    db.close();
                    // An empty list means no goods rows belong to the bill. That case gets the
                    // nothing-found toast instead of a dialog.
                    if(lDeferment.size() > 0) {
                        // Выводим информационное диалоговое окно со списком
                        // товаров по отложенному чеку
                        new BillAlertDialog(getContext(), bill_id, lDeferment, updateGoodsEventListener, null, bill_pos, bill_sum);
                    }

                    else
                        Toast.makeText(getContext(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retained instance: the fragment object and its fields, such as the selection state and
        // groupsList, survive configuration changes of the host activity.
        setRetainInstance(true);
    }

    /* Setter and Getter */
    public void setGoodId(long goodId) {
        // Stored in a field so that confirmation dialogs, which run later, act on the good chosen
        // when the context menu item was picked.
        this.goodId = goodId;
    }

    public long getGoodId() {
        return goodId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so the receiver is active only
        // while the fragment is resumed.
        unregisterBroadcastReceiver(getView());
    }

    /**
     * Refreshes everything that can change while the fragment is away: the receiver, the add-goods
     * permission, the list listeners, the expanded groups and the open bill. It is also called
     * directly after deletes and moves to redo this work.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver(getView());

        db.open();
        // The permission is read from the database on each resume. The receiver can later flip the
        // same button through the ADD_GOODS and NO_ADD_GOODS keys.
        if(db.isAllowedToAddGoods()) {
            btnAddGoods.setOnClickListener(this);
            btnAddGoods.setVisibility(ImageButton.VISIBLE);
        } else {
            btnAddGoods.setClickable(false);
            btnAddGoods.setVisibility(ImageButton.GONE);
        }
        db.close();

        // A new child listener is set on every resume. It reads groupsList and bSelect when a
        // click happens, not when the listener was set.
        myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // The positions come straight from the ExpandableListView, so groupsList must be
                // in the order the adapter shows.
                Goods good = groupsList.get(groupPosition).getGoodsList().get(childPosition);

                long goodID = good.getId();

                if(bSelect) {

                    // Toggle: a good that is already selected gets its saved colour back and
                    // leaves the map. Otherwise its current background colour is saved and the row
                    // turns red. The title shows the new count: selecting three goods and then
                    // unselecting one shows 2.
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll);
                    if (selectedGoods.containsKey(goodID)) {
                        int color = selectedGoods.get(goodID);
                        ll.setBackgroundColor(color);
                        selectedGoods.remove(goodID);

                        int size = selectedGoods.size();
                        actionBar.setTitle(getResources().getString(R.string.good_select_multiple) + ": " + size);

                        // When the last good is unselected, the move and delete items (menu
                        // positions 1 and 2) are hidden.
                        if(size == 0) {
                            try {
                                mMenu.getItem(1).setVisible(false);
                                mMenu.getItem(2).setVisible(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    } else {
                        // Casts the row background to ColorDrawable to read its colour. That
                        // colour is what the row gets back when it is unselected.
                        ColorDrawable viewColor = (ColorDrawable) ll.getBackground();
                        selectedGoods.put(goodID, viewColor.getColor());
                        ll.setBackgroundColor(Color.RED);

                        int size = selectedGoods.size();
                        actionBar.setTitle(getResources().getString(R.string.good_select_multiple) + ": " + size);

                        // The move and delete items appear only when the database allows those
                        // actions, so a user without delete rights sees only move.
                        if(size > 0) {
                            try {
                                db.open();
                                if(db.isAllowedToMoveGoods())
                                    mMenu.getItem(1).setVisible(true);
                                if(db.isAllowedToDeleteGoods())
                                    mMenu.getItem(2).setVisible(true);
                                db.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                    }

                } else { // bSelect

                    // Outside selection mode, a tap opens the good through TabGoodsAdd with
                    // view_good_id.
                    Intent intent = new Intent(getActivity(), TabGoodsAdd.class);
                    intent.putExtra("view_good_id", goodID);
                    startActivity(intent);

                }
                return false; // For onContextItemSelected, return false.
            }
        });

        // Returning false leaves the list's own expand and collapse toggling in place when a
        // header is tapped.
        myList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                return false; // For onContextItemSelected, return false.
            }
        });

        myList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        myList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        // Set again on every resume so the list is bound to the current goodsAdapter, which
        // onStart may have replaced.
        myList.setAdapter(goodsAdapter);

        // A positive group id from HostTab asks to focus one group. All groups are collapsed, the
        // matching group is expanded and selected, and the id is reset to 0 so the next resume
        // expands everything. When no group matches, all groups stay collapsed.
        HostTab ht = new HostTab();
        long position_id = ht.getGroupID(); // GroupID

        if(position_id > 0) {

            collapseAll();

            for(int i = 0; i < goodsAdapter.getGroupCount(); i++) {
                if(goodsAdapter.getGroupId(i) == position_id) {
                    myList.expandGroup(i);
                    myList.setSelectedGroup(i);
                    break;
                }
            }

            // Обнуляем LIVE DATA GroupID
            ht.setGroupID(0);
        } else
            expandAll();

        // Есть ли открытые отложеннные чеки ?
        db.open();
        // bill_id is 0 when no bill is open. The bill button is then hidden, and bill_pos and
        // bill_sum keep their previous values.
        bill_id = db.getOpenBillID();
        if(bill_id > 0) {
            bill_pos = db.getOpenBillPositions(bill_id);
            // A bill with no positions also hides the button, so onClick only acts on bills that
            // have positions.
            if(bill_pos > 0) {
                ibGoodsBill.setVisibility(ImageButton.VISIBLE);
                bill_sum = db.getOpenBillSum(bill_id);
            } else {
                ibGoodsBill.setVisibility(ImageButton.GONE);
            }
        } else
            ibGoodsBill.setVisibility(ImageButton.GONE);

        db.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)  {

        // Only child rows (goods) get menu items; a long press on a group header adds none.
        ExpandableListView.ExpandableListContextMenuInfo info = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo);

        if(ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

            db.open();
            if(db.isAllowedToViewHistory())
                menu.add(0, CM_HISTORY_SALES, 0, R.string.history_group);

            // The deferred-payment history item is offered only for one package name, and only
            // when both history and deferred-payment rights are granted.
            if(MyApplication.package_name.equals("by.telsara.trade")) {

                if (db.isAllowedToViewHistory() && db.isAllowedToMakeDeferredPayments())
                    menu.add(0, CM_HISTORY_DEFERMENT, 0, R.string.history_deferment_group);

            }

            // Multi-select is offered when the user may move or delete goods, which are the
            // actions the selection bar carries.
            if(db.isAllowedToMoveGoods() || db.isAllowedToDeleteGoods())
                menu.add(0, CM_SELECT_GOOD, 0, R.string.goods_select_few);

            if(db.isAllowedToCopyGoods())
                menu.add(0, CM_COPY_GOOD, 0, R.string.copy_good);

            if(db.isAllowedToEditGoods())
                menu.add(0, CM_EDIT_GOOD, 0, R.string.edit_good);

            if(db.isAllowedToDeleteGoods())
                menu.add(0, CM_DELETE_GOOD, 0, R.string.delete_good);
            db.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Also runs after supportInvalidateOptionsMenu. In selection mode the normal items are
        // removed, the selection bar is inflated, and the menu is kept in mMenu so its items can
        // be toggled later.
        if(bSelect) {
            menu.removeGroup(R.id.main_group);
            getActivity().getMenuInflater().inflate(R.menu.selectbar, menu);

            this.mMenu = menu;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Select all is a toggle. The first press replaces the map with every good in every
            // group, and the second press empties it. Only the map changes here; the rows are
            // redrawn through notifyDataSetChanged.
            case (R.id.menu_select_all):

                if (bFullMarker) {
                    selectedGoods = new HashMap<Long, Integer>();
                    bFullMarker = false;
                } else {
                    selectedGoods = new HashMap<Long, Integer>();
                    int bg_color = getResources().getColor(R.color.color_select);
                    // The value stored for each good is the colour to restore on unselect. It is
                    // -1 for children at even positions in a group and the color_select resource
                    // for odd ones, so children 0, 1 and 2 get -1, the select colour and -1.
                    for (int i = 0; i < groupsList.size(); i++) {
                        for (int j = 0; j < goodsAdapter.getChildrenCount(i); j++) {
                            Goods goods = (Goods) goodsAdapter.getChild(i, j);
                            Long good_id = goods.getId();
                            if (j % 2 == 0)
                                selectedGoods.put(good_id, -1);
                            else
                                selectedGoods.put(good_id, bg_color);
                        }
                    }
                    bFullMarker = true;
                }
                // Follows the same rule as a child click: the move and delete items appear for a
                // non-empty selection if permitted, and both are hidden when it is empty.
                int size = selectedGoods.size();
                if (size > 0) {
                    try {
                        db.open();
                        if (db.isAllowedToMoveGoods())
                            mMenu.getItem(1).setVisible(true);
                        if (db.isAllowedToDeleteGoods())
                            mMenu.getItem(2).setVisible(true);
                        db.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        mMenu.getItem(1).setVisible(false);
                        mMenu.getItem(2).setVisible(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                // The title is a fixed prefix followed by the selection count.
                actionBar.setTitle("\u0412\u044b\u0431\u0440\u0430\u043d\u043e: " + size);
                goodsAdapter.notifyDataSetChanged();

                break;
            case (R.id.menu_move_selected): {

                // Nothing happens when no goods are selected.
                if (selectedGoods.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    View customView = layoutInflater.inflate(R.layout.selected_move_spinner, null);

                    Spinner spinner = (Spinner) customView.findViewById(R.id.spMove);

                    // ArrayAdapter для Spinner
                    db.open();
                    // Three parallel lists are filled from one cursor, so spinner position i maps
                    // to the name, colour and database id at index i.
                    Cursor cursor = db.getGroups();
                    final ArrayList<String> spin_name = new ArrayList<>();
                    final ArrayList<String> spin_color = new ArrayList<>();
                    final ArrayList<Integer> spin_sql_id = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        spin_name.add(cursor.getString(cursor.getColumnIndex("Name")));
                        spin_color.add(cursor.getString(cursor.getColumnIndex("Color")));
                        spin_sql_id.add(cursor.getInt(cursor.getColumnIndex("_ID")));
                    }
                    cursor.close();
                    db.close();

                    SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getContext(), spin_name, spin_color);
                    spinner.setAdapter(spinnerAdapter);

                    spinner.setPrompt(getResources().getString(R.string.hint_new_group));
                    spinner.setSelection(0);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {

                            // The position indexes spin_sql_id directly. This works because the
                            // spinner adapter was built from spin_name in the same order.
                            group_id = spin_sql_id.get(position);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });

                    builder.setMessage(R.string.goods_selected_move_to_group)
                            .setView(customView)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.selectbar_move),
                                    new DialogInterface.OnClickListener() {

                                        // Moves each selected good to the group last reported by
                                        // the spinner. It then re-runs onResume to refresh the add
                                        // button, the expanded groups and the bill state, leaves
                                        // selection mode and notifies the host.
                                        public void onClick(DialogInterface dialog, int id) {
                                            // move good to another group
                                            db.open();
                                            Iterator<Map.Entry<Long, Integer>> itr = selectedGoods.entrySet().iterator();
                                            while (itr.hasNext()) {
                                                Map.Entry<Long, Integer> entry = itr.next();
                                                db.MoveGoodToGroup(group_id, entry.getKey());
                                            }
                                            db.close();
                                            // onResume is called directly here, outside the
                                            // lifecycle, to redo its refresh. The
                                            // broadcastRegistered flag keeps it from registering
                                            // the receiver again.
                                            onResume();
                                            UndoActionbar();
                                            updateGoodsEventListener.updateGoodsEvent();

                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {

                                            dialog.cancel();

                                        }
                                    });

                    // getButton is called after show(), when the dialog's buttons exist, to
                    // restyle the positive and negative buttons.
                    AlertDialog alert = builder.create();
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_button_invert));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                }

                break;
            }
            case (R.id.menu_delete_selected): {

                if (selectedGoods.size() > 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.delete_goods_selected_request)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.delete_good),
                                    new DialogInterface.OnClickListener() {

                                        // Deletes every selected good within one open database
                                        // session. It then refreshes through onResume, clears
                                        // selection mode and notifies the host, in that order.
                                        public void onClick(DialogInterface dialog, int id) {

                                            db.open();
                                            Iterator<Map.Entry<Long, Integer>> itr = selectedGoods.entrySet().iterator();
                                            while (itr.hasNext()) {
                                                Map.Entry<Long, Integer> entry = itr.next();
                                                db.deleteGood(entry.getKey());
                                            }
                                            db.close();
                                            onResume();
                                            UndoActionbar();
                                            updateGoodsEventListener.updateGoodsEvent();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                    alert.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_invert));
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                }

                break;
            }
            // Settings is reported as handled with no further action.
            case (R.id.action_settings):
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves selection mode. It resets the action bar title and background, clears bSelect and the
     * selection map, and redraws the rows. Invalidating the options menu makes onCreateOptionsMenu
     * rebuild it without the selection bar. The action bar is read again from the activity, so
     * this works even if actionBar was never set.
     */
    public void UndoActionbar() {

        actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.label);
        actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TabGoods.bSelect = false;

        // An empty map replaces the selection before the adapter is asked to redraw.
        selectedGoods = new HashMap<Long, Integer>();
        goodsAdapter.notifyDataSetChanged();

        getActivity().supportInvalidateOptionsMenu();

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to every fragment. A fragment that is not the
        // visible tab returns false so the event reaches the one that built the menu.
        if (!getUserVisibleHint()) {
            return false;
        }

        // Resolved good id. It stays 0 for a group row, and that 0 is then stored as goodId.
        long goodId = 0;
        ExpandableListView.ExpandableListContextMenuInfo acmi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        long id = acmi.id;
        Boolean isChild = ExpandableListView.getPackedPositionType(acmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
        if (isChild) {
            int groupPosition = 0, childPosition = 0;
            if(ExpandableListView.getPackedPositionType(acmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // get expanded group position
                groupPosition = ExpandableListView.getPackedPositionGroup(acmi.packedPosition);
                // get expanded child position
                childPosition = ExpandableListView.getPackedPositionChild(acmi.packedPosition);
            }

            // The lookup goes by list positions, so it is only right while groupsList matches the
            // displayed order.
            Goods good = groupsList.get(groupPosition).getGoodsList().get(childPosition);
            goodId = good.getId();
        }

        // Stored before the switch, so each case and any dialog it opens reads the good through
        // getGoodId.
        setGoodId(goodId);

        Intent intent;
        int count = 0;
        switch (item.getItemId()) {
            case CM_DELETE_GOOD:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.delete_good_request)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.delete_good),
                                new DialogInterface.OnClickListener() {

                                    // Deletes the good stored by setGoodId, then re-runs onResume
                                    // and notifies the host.
                                    public void onClick(DialogInterface dialog, int id) {
                                        db.open();
                                        db.deleteGood(getGoodId());
                                        db.close();
                                        onResume();
                                        updateGoodsEventListener.updateGoodsEvent();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {

                                        dialog.cancel();

                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_invert));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
                break;
            case CM_EDIT_GOOD:
                intent = new Intent(getActivity(), TabGoodsAdd.class);
                intent.putExtra("edit_good_id", getGoodId());
                startActivity(intent);
                break;
            case CM_COPY_GOOD:
                intent = new Intent(getActivity(), TabGoodsAdd.class);
                intent.putExtra("copy_good_id", getGoodId());
                startActivity(intent);
                break;
            // Turns on selection mode. The flag is set, the action bar is recoloured and switched
            // to standard navigation with a zero count, and invalidating the menu makes
            // onCreateOptionsMenu inflate the selection bar. The good whose menu was opened is not
            // pre-selected.
            case CM_SELECT_GOOD:

                try {

                    bSelect = true;

                    // A fresh action bar reference is read from the activity and kept in the
                    // static field for child clicks and the option menu.
                    actionBar = getActivity().getActionBar();
                    actionBarOriginal = actionBar;
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.light_yellow));
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                    actionBar.setTitle("\u0412\u044b\u0431\u0440\u0430\u043d\u043e: 0");
                    bSelect = true;

                    getActivity().supportInvalidateOptionsMenu();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case CM_HISTORY_SALES:

                        // Counter is taken from the last cursor row. History opens only when it is
                        // above zero; a good with no transactions gets a toast instead.
                        db.open();
                        Cursor cursor = db.countTransactByGoodID(getGoodId());
                        while (cursor.moveToNext()) {
                            count = cursor.getInt(cursor.getColumnIndex("Counter"));
                        }

                        db.close();
                        if(count > 0) {
                            intent = new Intent(getActivity(), TabHistory.class);
                            intent.putExtra("good_id", getGoodId());
                            startActivity(intent);
                        } else
                            Toast.makeText(getActivity(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();

                        break;
            // Works like sales history, but counts only transactions with deferment flag 1 and
            // passes that flag on to TabHistory.
            case CM_HISTORY_DEFERMENT:

                db.open();
                cursor = db.countTransactByGoodIDAndDeferment(getGoodId(), 1);
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("Counter"));
                }

                db.close();
                if(count > 0) {
                    intent = new Intent(getActivity(), TabHistory.class);
                    intent.putExtra("good_id", getGoodId());
                    intent.putExtra("deferment", 1);
                    startActivity(intent);
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.search_nothing_found), Toast.LENGTH_LONG).show();

                break;
        }


        return super.onContextItemSelected(item);
    }

    /**
     * Expands groups by index, up to the adapter's current group count.
     */
    private void expandAll() {
        int count = goodsAdapter.getGroupCount();
        for (int i = 0; i < count; i++)
        {
            myList.expandGroup(i);
        }
    }

    /**
     * Collapses groups by index, up to the adapter's current group count.
     */
    private void collapseAll() {
        int count = goodsAdapter.getGroupCount();
        for (int i = 0; i < count; i++)
        {
            myList.collapseGroup(i);
        }
    }

    /**
     * Rebuilds groupsList and the name index from scratch, and creates the db handle that all
     * later methods use. Groups appear in the order their names first occur in the fetchAll rows,
     * and goods keep the row order within each group.
     */
    private void loadData() {
        groups = new LinkedHashMap<String, GroupsExt>();
        groupsList = new ArrayList<GroupsExt>();

        db = new AppSQLData(getActivity());
        db.open();
        // Each fetchAll row carries the good together with its group's id and name, so one pass
        // builds both the headers and the children.
        Cursor cursor = db.fetchAll();

        while (cursor.moveToNext()) {

            String product_name = cursor.getString(cursor.getColumnIndex("Name"));

            long price = cursor.getLong(cursor.getColumnIndex("Price"));
            long good_id = cursor.getLong(cursor.getColumnIndex("_ID"));
            long amount = cursor.getLong(cursor.getColumnIndex("Amount"));
            int amount_type = cursor.getInt(cursor.getColumnIndex("AmountType"));
            long group_id = cursor.getLong(cursor.getColumnIndex("To_Group_ID"));
            String native_id = cursor.getString(cursor.getColumnIndex("NativeID"));
            String group_name = cursor.getString(cursor.getColumnIndex("GName"));
            String descr = cursor.getString(cursor.getColumnIndex("Descr"));

            // addProduct runs while db is open, because it queries the colour, count and total of
            // each new group.
            addProduct(group_name, product_name, descr, price, good_id, amount, amount_type, group_id, native_id);

        }
        cursor.close();

        db.close();
    }

    /**
     * Adds one good to its group, creating the header the first time a group name is seen, and
     * returns the group's index in groupsList. The header count is the Counter value from
     * getGoodsCountByGroupId. The header price is the sum, over the fetchGood rows, of each price
     * multiplied by its amount through Money and Amount. db must be open.
     */
    private int addProduct(String group, String product, String descr, long price, long id, long amount, int amount_type , long group_id, String native_id) {

        int groupPosition = 0;

        //check the hash map if the group already exists
        GroupsExt headerInfo = groups.get(group);
        //add the group if doesn't exists
        if (headerInfo == null) {

            int counter = 0;
            long sum_price = 0;

            // Colour, count and total are queried once per group, on its first good; later goods
            // of the same group reuse the header.
            String color = db.getGroupColorByID(group_id);
            Cursor cursor = db.getGoodsCountByGroupId(group_id);
            while (cursor.moveToNext()) {
                counter = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
            cursor.close();

            cursor = db.fetchGood(group_id);
            while (cursor.moveToNext()) {
                long p = cursor.getLong(cursor.getColumnIndex("Price"));
                long a = cursor.getLong(cursor.getColumnIndex("Amount"));
                Money mprice = new Money(p, null);
                Amount camount = new Amount(a);
                mprice = mprice.multiply(camount.getAmount());
                sum_price += mprice.getLong();
            }
            cursor.close();

            headerInfo = new GroupsExt();
            headerInfo.setName(group);
            headerInfo.setColor(color);
            headerInfo.setPrice(sum_price);
            headerInfo.setAmount(counter);
            headerInfo.setIdFromDB(group_id);

            groups.put(group, headerInfo);
            groupsList.add(headerInfo);

        }

        // Sequence numbers are 1-based positions in load order: the first good of a group gets 1
        // and the third gets 3.
        ArrayList<Goods> productList = headerInfo.getGoodsList();
        int listSize = productList.size();
        listSize++;

        //create a new child and add that to the group
        Goods detailInfo = new Goods();
        detailInfo.setSequence(listSize);
        detailInfo.setName(product);
        detailInfo.setPrice(price);
        detailInfo.setAmount(amount);
        detailInfo.setAmountType(amount_type);
        detailInfo.setId(id);
        detailInfo.setDesc(descr);
        detailInfo.setNativeID(native_id);

        productList.add(detailInfo);
        headerInfo.setGoodsList(productList);

        groupPosition = groupsList.indexOf(headerInfo);


        return groupPosition;
    }

    /**
     * Applies pushed ids to groupsList without a full reload. Each good is matched against the
     * on-screen group that holds its database group id: an entry already there is rewritten or
     * removed by its Marker, and a missing one is appended there and removed from any other group.
     * When no group with that id has goods on screen, a new header is built. Group ids then
     * refresh header totals or drop emptied groups, and the ids of touched groups are rebroadcast.
     */
    void updateLiveData(ArrayList<String> groups_list, ArrayList<String> goods_list) {

        // This snapshot of the group count bounds the header loops. It is updated only when a new
        // header is added below, so a loop that captured an older value does not scan headers
        // added after it.
        int iGroupsCount = groupsList.size();
        ArrayList<String> groups_update = new ArrayList<String>();

        try {
            if(goods_list != null) {

                for (String val : goods_list) {
                    db.open();
                    // Ids arrive as decimal strings. A non-numeric one throws
                    // NumberFormatException, which the outer catch handles; that stops the
                    // remaining ids and skips the adapter refresh and the rebroadcast.
                    long good_id = Long.valueOf(val);
                    // The good's group is read from the database, so a good moved elsewhere is
                    // matched against its new group.
                    long current_group_id = db.getGroupIDByGoodID(good_id);

                    boolean bCurrent = false;

                    for (int gp = 0 ; gp < iGroupsCount; gp++) {
                        long group_id = groupsList.get(gp).getIdFromDB();

                        if (group_id == current_group_id) {

                            int iGoodCount = groupsList.get(gp).getGoodsList().size();
                            // A matching group with no goods skips both branches. bCurrent then
                            // stays false and the good goes to the new-header path further down.
                            if (iGoodCount > 0) {
                                // The pushed good's entry in its group, looked up by id; the last
                                // entry when none has that id, which then goes to the append branch.
                                int idx = 0;
                                while (idx < iGoodCount - 1 && groupsList.get(gp).getGoodsList().get(idx).getId() != good_id) idx++;
                                // When no entry had the id, idx points at the last entry and its
                                // id differs, which selects the branch that adds the good.
                                long old_good_id = groupsList.get(gp).getGoodsList().get(idx).getId();

                                if (old_good_id == good_id) {

                                    // Перезаписываем старый товар
                                    Cursor cursor = db.fetchGoodByID(good_id);
                                    while (cursor.moveToNext()) {
                                        long g_id = cursor.getLong(cursor.getColumnIndex("_ID"));
                                        String name = cursor.getString(cursor.getColumnIndex("Name"));
                                        String nativeID = cursor.getString(cursor.getColumnIndex("NativeID"));
                                        long amount = cursor.getLong(cursor.getColumnIndex("Amount"));
                                        int amountType = cursor.getInt(cursor.getColumnIndex("AmountType"));
                                        int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
                                        long price = cursor.getLong(cursor.getColumnIndex("Price"));
                                        String description = cursor.getString(cursor.getColumnIndex("Descr"));

                                        // Marker 0 rows are copied over the existing entry, with
                                        // amount and price written only when either differs.
                                        // Marker 1 rows are removed, and the rest of the group is
                                        // renumbered.
                                        if (marker == 0) {

                                            groupsList.get(gp).getGoodsList().get(idx).setId(g_id);
                                            groupsList.get(gp).getGoodsList().get(idx).setName(name);
                                            groupsList.get(gp).getGoodsList().get(idx).setNativeID(nativeID);
                                            groupsList.get(gp).getGoodsList().get(idx).setDesc(description);
                                            groupsList.get(gp).getGoodsList().get(idx).setAmountType(amountType);

                                            if (groupsList.get(gp).getGoodsList().get(idx).getAmount() != amount || groupsList.get(gp).getGoodsList().get(idx).getPrice() != price) {
                                                groupsList.get(gp).getGoodsList().get(idx).setAmount(amount);
                                                groupsList.get(gp).getGoodsList().get(idx).setPrice(price);
                                            }

                                        } else if (marker == 1) { // Delete from

                                            groupsList.get(gp).getGoodsList().remove(idx);
                                            // Sorting list
                                            Collections.sort(groupsList.get(gp).getGoodsList(), new Comparator<Goods>() {
                                                @Override
                                                public int compare(Goods one, Goods other) {
                                                    return one.getName().compareTo(other.getName());
                                                }
                                            });

                                            int ip = 1;
                                            for (int i = 0; i < groupsList.get(gp).getGoodsList().size(); i++) {
                                                groupsList.get(gp).getGoodsList().get(i).setSequence(ip);
                                                ip ++;
                                            }
                                        }

                                        // groups_update collects distinct group ids as strings,
                                        // and the same pattern recurs below. An id that is already
                                        // present is not added again.
                                        if(groups_update.size() < 1) {
                                            groups_update = new ArrayList<String>();
                                            groups_update.add(String.valueOf(current_group_id));
                                        } else {
                                            if (!groups_update.contains(String.valueOf(current_group_id)))
                                                groups_update.add(String.valueOf(current_group_id));
                                        }
                                    }
                                    bCurrent = true;
                                    cursor.close();

                                } else {

                                    // The good is not yet in its current group. A Marker 0 row is
                                    // added there and the list re-sorted; for a Marker 1 row
                                    // nothing is added. In both cases any copy in another group is
                                    // removed afterwards.
                                    Cursor cursor = db.fetchGoodByID(good_id);
                                    while (cursor.moveToNext()) {
                                        long g_id = cursor.getLong(cursor.getColumnIndex("_ID"));
                                        String name = cursor.getString(cursor.getColumnIndex("Name"));
                                        String nativeID = cursor.getString(cursor.getColumnIndex("NativeID"));
                                        long amount = cursor.getLong(cursor.getColumnIndex("Amount"));
                                        int amountType = cursor.getInt(cursor.getColumnIndex("AmountType"));
                                        int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
                                        long price = cursor.getLong(cursor.getColumnIndex("Price"));
                                        String description = cursor.getString(cursor.getColumnIndex("Descr"));

                                        if (marker == 0) { // Write in

                                            Goods goods_temp = new Goods();
                                            goods_temp.setId(g_id);
                                            goods_temp.setName(name);
                                            goods_temp.setNativeID(nativeID);
                                            goods_temp.setAmount(amount);
                                            goods_temp.setAmountType(amountType);
                                            goods_temp.setPrice(price);
                                            goods_temp.setDesc(description);
                                            // The good is appended, then the whole list is sorted
                                            // by name and renumbered: adding B to A and C gives
                                            // A=1, B=2 and C=3.
                                            groupsList.get(gp).getGoodsList().add(goods_temp);
                                            // Sorting list
                                            Collections.sort(groupsList.get(gp).getGoodsList(), new Comparator<Goods>() {
                                                @Override
                                                public int compare(Goods one, Goods other) {
                                                    return one.getName().compareTo(other.getName());
                                                }
                                            });

                                            int ip = 1;
                                            for (int i = 0; i < groupsList.get(gp).getGoodsList().size(); i++) {
                                                groupsList.get(gp).getGoodsList().get(i).setSequence(ip);
                                                ip ++;
                                            }

                                            if(groups_update.size() < 1) {
                                                groups_update = new ArrayList<String>();
                                                groups_update.add(String.valueOf(current_group_id));
                                            } else {
                                                if (!groups_update.contains(String.valueOf(current_group_id)))
                                                    groups_update.add(String.valueOf(current_group_id));
                                            }
                                        }
                                        cursor.close();

                                        // убрать из
                                        for (int gp2 = 0; gp2 < iGroupsCount; gp2++) {
                                            // Removes at most one copy from each other group,
                                            // because the loop breaks after the first match. That
                                            // group is then re-sorted and renumbered and its id
                                            // recorded.
                                            if (gp2 != gp) {
                                                int count = groupsList.get(gp2).getGoodsList().size();
                                                for (int i = 0; i < count; i++) {
                                                    long good_id_local = groupsList.get(gp2).getGoodsList().get(i).getId();
                                                    if (good_id_local == good_id) {
                                                        groupsList.get(gp2).getGoodsList().remove(i);
                                                        // Sorting list
                                                        Collections.sort(groupsList.get(gp2).getGoodsList(), new Comparator<Goods>() {
                                                            @Override
                                                            public int compare(Goods one, Goods other) {
                                                                return one.getName().compareTo(other.getName());
                                                            }
                                                        });

                                                        int ip = 1;
                                                        for (int ii = 0; ii < groupsList.get(gp2).getGoodsList().size(); ii++) {
                                                            groupsList.get(gp2).getGoodsList().get(ii).setSequence(ip);
                                                            ip ++;
                                                        }
                                                        long valid_group_id = groupsList.get(gp2).getIdFromDB();

                                                        if(groups_update.size() < 1) {
                                                            groups_update = new ArrayList<String>();
                                                            groups_update.add(String.valueOf(valid_group_id));
                                                        } else {
                                                            if (!groups_update.contains(String.valueOf(valid_group_id)))
                                                                groups_update.add(String.valueOf(valid_group_id));
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                    // Set once a group with this id and goods has been found, so
                                    // the new-header path below is skipped.
                                    bCurrent = true;
                                }
                            }
                        }

                    }

                    // No on-screen group with goods matched. For a Marker 0 row, a header is built
                    // from the database group, with its count and total computed as in addProduct.
                    // The groups are then sorted by name, and the first header with this id
                    // receives a list holding only this good.
                    if(!bCurrent) {

                        // Создаем новые элемент

                        db.open();
                        Cursor cursor = db.fetchGoodByID(good_id);

                        while (cursor.moveToNext()) {
                            long g_id = cursor.getLong(cursor.getColumnIndex("_ID"));
                            String name = cursor.getString(cursor.getColumnIndex("Name"));
                            String nativeID = cursor.getString(cursor.getColumnIndex("NativeID"));
                            long amount = cursor.getLong(cursor.getColumnIndex("Amount"));
                            int amountType = cursor.getInt(cursor.getColumnIndex("AmountType"));
                            int marker = cursor.getInt(cursor.getColumnIndex("Marker"));
                            long price = cursor.getLong(cursor.getColumnIndex("Price"));
                            String description = cursor.getString(cursor.getColumnIndex("Descr"));

                            if (marker == 0) {

                                // The header name and colour come from getGroupToPost; the count
                                // and total are recomputed here and copied onto that object.
                                Groups group = db.getGroupToPost(current_group_id);

                                int counter = 0;
                                long sum_price = 0;

                                Cursor counterCursor = db.getGoodsCountByGroupId(current_group_id);
                                while (counterCursor.moveToNext()) {
                                    counter = counterCursor.getInt(counterCursor.getColumnIndex("Counter"));
                                }
                                counterCursor.close();

                                Cursor sumCursor = db.fetchGood(current_group_id);
                                while (sumCursor.moveToNext()) {
                                    long p = sumCursor.getLong(sumCursor.getColumnIndex("Price"));
                                    long a = sumCursor.getLong(sumCursor.getColumnIndex("Amount"));
                                    Money mprice = new Money(p, null);
                                    Amount camount = new Amount(a);
                                    mprice = mprice.multiply(camount.getAmount());
                                    sum_price += mprice.getLong();
                                }
                                sumCursor.close();

                                db.close();

                                group.setPrice(sum_price);
                                group.setAmount(counter);

                                // Write in

                                GroupsExt headerInfo = new GroupsExt();
                                headerInfo.setName(group.getName());
                                headerInfo.setAmount(group.getAmount());
                                headerInfo.setColor(group.getColor());
                                headerInfo.setPrice(group.getPrice());
                                headerInfo.setIdFromDB(current_group_id);

                                groupsList.add(headerInfo);
                                // Updated so the removal loop below also scans the header just
                                // added.
                                iGroupsCount = groupsList.size();
                                // Sorting list
                                Collections.sort(groupsList, new Comparator<GroupsExt>() {
                                    @Override
                                    public int compare(GroupsExt one, GroupsExt other) {
                                        return one.getName().compareTo(other.getName());

                                    }
                                });

                                // After sorting, the new header's index is found by id, and the
                                // first header with that id is the one given the good.
                                for (int iGr = 0; iGr < groupsList.size(); iGr++) {
                                    if (groupsList.get(iGr).getIdFromDB() == current_group_id) {

                                        Goods goods_temp = new Goods();
                                        goods_temp.setId(g_id);
                                        goods_temp.setName(name);
                                        goods_temp.setNativeID(nativeID);
                                        goods_temp.setAmount(amount);
                                        goods_temp.setAmountType(amountType);
                                        goods_temp.setPrice(price);
                                        goods_temp.setDesc(description);
                                        ArrayList<Goods> list = new ArrayList<Goods>();
                                        list.add(goods_temp);
                                        // The header's goods list is replaced by a one-element
                                        // list, so the good gets sequence 1.
                                        groupsList.get(iGr).setGoodsList(list);
                                        // Sorting list
                                        Collections.sort(groupsList.get(iGr).getGoodsList(), new Comparator<Goods>() {
                                            @Override
                                            public int compare(Goods one, Goods other) {
                                                return one.getName().compareTo(other.getName());
                                            }
                                        });

                                        int ip = 1;
                                        for (int ig = 0; ig < groupsList.get(iGr).getGoodsList().size(); ig++) {
                                            groupsList.get(iGr).getGoodsList().get(ig).setSequence(ip);
                                            ip ++;
                                        }

                                        if(groups_update.size() < 1) {
                                            groups_update = new ArrayList<String>();
                                            groups_update.add(String.valueOf(current_group_id));
                                        } else {
                                            if (!groups_update.contains(String.valueOf(current_group_id)))
                                                groups_update.add(String.valueOf(current_group_id));
                                        }

                                        // убрать из
                                        for (int gp2 = 0; gp2 < iGroupsCount; gp2++) {
                                            if (gp2 != iGr) {
                                                int count = groupsList.get(gp2).getGoodsList().size();
                                                for (int i = 0; i < count; i++) {
                                                    long good_id_local = groupsList.get(gp2).getGoodsList().get(i).getId();
                                                    if (good_id_local == good_id) {
                                                        groupsList.get(gp2).getGoodsList().remove(i);

                                                        // Sorting list
                                                        Collections.sort(groupsList.get(gp2).getGoodsList(), new Comparator<Goods>() {
                                                            @Override
                                                            public int compare(Goods one, Goods other) {
                                                                return one.getName().compareTo(other.getName());
                                                            }
                                                        });

                                                        int ip2 = 1;
                                                        for (int ii = 0; ii < groupsList.get(gp2).getGoodsList().size(); ii++) {
                                                            groupsList.get(gp2).getGoodsList().get(ii).setSequence(ip2);
                                                            ip2 ++;
                                                        }
                                                        long valid_group_id = groupsList.get(gp2).getIdFromDB();

                                                        if(groups_update.size() < 1) {
                                                            groups_update = new ArrayList<String>();
                                                            groups_update.add(String.valueOf(valid_group_id));
                                                        } else {
                                                            if (!groups_update.contains(String.valueOf(valid_group_id)))
                                                                groups_update.add(String.valueOf(valid_group_id));
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                        db.close();
                    }
                }
            }

            // Each group id refreshes a header. The first header with that id is rebuilt from the
            // database name and colour plus a recomputed count and total, keeping its goods list.
            // A group whose count is below 1 is removed from groupsList.
            if(groups_list != null) {

                for (String val : groups_list) {
                    long group_id = Long.valueOf(val);

                    db.open();
                    // The name and colour come from getGroupToPost; counter and sum_price are
                    // recomputed from the goods the same way addProduct does.
                    Groups group = db.getGroupToPost(group_id);
                    int counter = 0;
                    long sum_price = 0;
                    Cursor cursor = db.getGoodsCountByGroupId(group_id);
                    while (cursor.moveToNext()) {
                        counter = cursor.getInt(cursor.getColumnIndex("Counter"));
                    }
                    cursor.close();

                    cursor = db.fetchGood(group_id);
                    while (cursor.moveToNext()) {
                        long p = cursor.getLong(cursor.getColumnIndex("Price"));
                        long a = cursor.getLong(cursor.getColumnIndex("Amount"));
                        Money mprice = new Money(p, null);
                        Amount camount = new Amount(a);
                        mprice = mprice.multiply(camount.getAmount());
                        sum_price += mprice.getLong();
                    }
                    cursor.close();

                    db.close();
                    group.setPrice(sum_price);
                    group.setAmount(counter);

                    for (int i = 0; i < iGroupsCount; i++) {
                        long local_group_id = groupsList.get(i).getIdFromDB();

                        if (local_group_id == group_id) {
                            if (counter >= 1) {
                                GroupsExt headerInfo = new GroupsExt();
                                headerInfo.setName(group.getName());
                                headerInfo.setAmount(group.getAmount());
                                headerInfo.setColor(group.getColor());
                                headerInfo.setPrice(group.getPrice());
                                headerInfo.setIdFromDB(group_id);
                                headerInfo.setGoodsList(groupsList.get(i).getGoodsList());

                                // Expansion is adjusted before the header is swapped. An expanded
                                // group is expanded again, and a collapsed group is expanded when
                                // it now holds exactly one good.
                                for (int gpos = 0; gpos < goodsAdapter.getGroupCount(); gpos++) {

                                    if (goodsAdapter.getGroupId(gpos) == group_id) {
                                        if (myList.isGroupExpanded(gpos)) {
                                            myList.expandGroup(gpos);
                                            break;
                                        } else if (counter == 1) {
                                            myList.expandGroup(gpos);
                                        }
                                    }
                                }
                                // The rebuilt header replaces the old one at the same index, so
                                // the group order does not change.
                                groupsList.set(i, headerInfo);
                            } else
                                groupsList.remove(i);

                            break;
                        }
                    }
                }
            }

            // The adapter is notified on every pass, whether or not anything changed.
            goodsAdapter.notifyDataSetChanged();

            // Rebroadcasting the touched group ids lets other receivers refresh those headers,
            // including this fragment's own receiver while it is registered. That second pass
            // carries no goods list, so groups_update stays empty and no further broadcast
            // follows.
            if(groups_update.size() > 0) {

                // Write to all other tabs from this
                Intent intent = new Intent("by.telsara.minimarket.action.GROUPS_UPDATED");
                // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach receivers in
                // packages that are in the stopped state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("by.telsara.minimarket.action.GROUPS_UPDATED_MESSAGE", groups_update);
                getContext().sendBroadcast(intent);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same grouping logic as addProduct, except that the good's native id is not set. It
     * also reads from db, so db must be open.
     */
    private int updateProduct(String group, String product, String descr, long price, long id, long amount, int amount_type , long group_id) {

        int groupPosition = 0;

        //check the hash map if the group already exists
        GroupsExt headerInfo = groups.get(group);
        //add the group if doesn't exists
        if (headerInfo == null) {

            int counter = 0;
            long sum_price = 0;

            String color = db.getGroupColorByID(group_id);
            Cursor cursor = db.getGoodsCountByGroupId(group_id);
            while (cursor.moveToNext()) {
                counter = cursor.getInt(cursor.getColumnIndex("Counter"));
            }
            cursor.close();

            cursor = db.fetchGood(group_id);
            while (cursor.moveToNext()) {
                long p = cursor.getLong(cursor.getColumnIndex("Price"));
                long a = cursor.getLong(cursor.getColumnIndex("Amount"));
                Money mprice = new Money(p, null);
                Amount camount = new Amount(a);
                mprice = mprice.multiply(camount.getAmount());
                sum_price += mprice.getLong();
            }
            cursor.close();


            headerInfo = new GroupsExt();
            headerInfo.setName(group);
            headerInfo.setColor(color);
            headerInfo.setPrice(sum_price);
            headerInfo.setAmount(counter);
            headerInfo.setIdFromDB(group_id);

            groups.put(group, headerInfo);
            groupsList.add(headerInfo);

        }

        ArrayList<Goods> productList = headerInfo.getGoodsList();
        int listSize = productList.size();
        listSize++;

        //create a new child and add that to the group
        Goods detailInfo = new Goods();
        detailInfo.setSequence(listSize);
        detailInfo.setName(product);
        detailInfo.setPrice(price);
        detailInfo.setAmount(amount);
        detailInfo.setAmountType(amount_type);
        detailInfo.setId(id);
        detailInfo.setDesc(descr);

        productList.add(detailInfo);
        headerInfo.setGoodsList(productList);

        //find the group position inside the list
        groupPosition = groupsList.indexOf(headerInfo);
        return groupPosition;
    }

    /**
     * Rounds to dec decimal places by scaling up, rounding to an int and scaling back. For 3.14159
     * with dec 2, factor is 100, 314.159 rounds to 314, and the result is 3.14. The scaled value
     * has to fit in an int.
     */
    public double roundResult(double l, int dec) {
        double factor = Math.pow(10, dec);
        int temp = (int) Math.round(l * factor);
        double result = ((double) temp) / factor;
        return result;
    }

    /**
     * Formats a price held in hundredths as text with two decimals: 1234 gives "12.34", 105 gives
     * "1.05", 10 gives "0.10" and 7 gives "0.07". Zero and negative prices give "0.00".
     */
    public static String getStringFromPrice(long price) {
        String result = "0.00";

        if(price >= 10)
            result = String.valueOf(price / 100) + "." + (price % 100 < 10 ? "0" : "") + String.valueOf(price%100);
        else if(price > 0 && price < 10)
            result = "0." + "0" + String.valueOf(price%100);

        return result;
    }

}
