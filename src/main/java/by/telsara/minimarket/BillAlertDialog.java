/*
 * Builds and shows a dialog for one open bill, listing its goods in a single expandable group and
 * letting the user pick a payment method, optionally a client, return single goods, and close the
 * bill. All of this runs from the constructor: loadDataList fills the group from the database, the
 * views are wired, and the stored pay method and deferment choose the button images. Every
 * database call is bracketed by db.open and db.close, and each change is written at once whenever
 * bill_id is positive. The goods and groups listeners are notified after goods are returned or the
 * bill is committed, so that other tabs can refresh.
 */
package by.telsara.minimarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BillAlertDialog {

	private AppSQLData db;
	private Context context;
	private ArrayList<GroupsExt> groupsBillList;
	private LinkedHashMap<String, GroupsExt> groupsBill;
	private AlertDialog alertDialogN;
	private AlertDialog.Builder alertDialogBuilderN;
	private ExpandableListView billList;
	private GoodsBillAdapter goodsBillAdapter;
	private ImageButton ibCashMethod, ibCashlessMethod, ibDefermentMethod;
	/**
	 * Codes passed to clickOnPaymethodButton; they are separate from bill_pay_method, where 0
	 * means cash and 1 means cashless.
	 */
	final int BUTTON_CASH = 1;
	final int BUTTON_CASHLESS = 2;
	final int BUTTON_DEFERMENT = 3;
	private CheckBox cbSelectBuyer;
	private Spinner spSelectBuyer;
	private RelativeLayout rlSelectClient;
	/**
	 * Client chosen in the spinner or read back from the bill; 0 means no client.
	 */
	private long client_id = 0;
	private int bill_pos = 0;
	private long bill_id = 0;
	/**
	 * Bill total and position count handed to the single group when it is created in
	 * addGoodToBill.
	 */
	private long bill_sum = 0;
	/**
	 * Passed to commitBill on close; read from the stored bill when the dialog opens, then only
	 * the cash and cashless buttons change it, and the deferment button leaves it as it was.
	 */
	private int bill_pay_method = 0;
	private TabGoods.onUpdateGoodsEventListener updateGoodsEventListener;
	private TabGroups.onUpdateGroupsEventListener updateEventListener;
	private SharedPreferences sPref;
	/**
	 * Used both as the SharedPreferences file name and as the key inside it.
	 */
	private final String LAST_CLIENT_ADD = "0";
	/**
	 * Passed to commitBill on close; set from the stored bill deferment or by the payment buttons.
	 */
	private boolean isDeferred = false;

	/*
	 * переключує стан кнопок типу розрахунку Приймає
	 * BUTTON_CASH,BUTTON_CASHLESS,BUTTON_DEFERMENT
	 */
	private void clickOnPaymethodButton(int keyCode) {
		// Each case highlights one button image and shows the other two inverted; the database is
		// touched only when bill_id is positive.
		switch (keyCode) {
		case BUTTON_CASH:
			ibCashMethod.setImageResource(R.drawable.cash_but);
			ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
			ibDefermentMethod
					.setImageResource(R.drawable.deferment_but_inversed);
			bill_pay_method = 0;
			
			if (bill_id > 0) {
				db.open();
				// Cash and cashless both clear the deferment switch, so only one of the three
				// methods is ever marked in the bill.
				db.changeBillPayMethodSwitch(bill_id, false);
				db.changeBillDefermentSwitch(bill_id, false);
				isDeferred = false;
				db.close();
			}
			break;
		case BUTTON_CASHLESS:
			ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
			ibCashlessMethod.setImageResource(R.drawable.beznal_but);
			ibDefermentMethod
					.setImageResource(R.drawable.deferment_but_inversed);
			bill_pay_method = 1;
			
			if (bill_id > 0) {
				db.open();
				db.changeBillPayMethodSwitch(bill_id, true);
				db.changeBillDefermentSwitch(bill_id, false);
				isDeferred = false;
				db.close();
			}
			break;
		case BUTTON_DEFERMENT:
			// Deferment reacts only for the one package name checked here; for any other package
			// the click does nothing.
			if (MyApplication.package_name.equals("by.telsara.trade")) {
				ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
				ibCashlessMethod
						.setImageResource(R.drawable.beznal_but_inverted);
				ibDefermentMethod.setImageResource(R.drawable.deferment_but);
				
				if (bill_id > 0) {
					db.open();
					db.changeBillDefermentSwitch(bill_id, true);
					isDeferred = true;
					db.close();
				}
			}
			break;
			
		default:
			break;

		}

	}

	/**
	 * Building the object immediately shows the dialog; there is no separate show call.
	 */
	public BillAlertDialog(Context ctx, long billID,
			ArrayList<Long> goodsInBillID,
			TabGoods.onUpdateGoodsEventListener onUpdateGoodsEvent,
			TabGroups.onUpdateGroupsEventListener onUpdateEvent, int position_bill_count,
			long bill_price) {
		db = MyApplication.getInstance().db;
		context = ctx;
		bill_id = billID;
		bill_pos = position_bill_count;
		bill_sum = bill_price;
		if (onUpdateGoodsEvent != null) {
			updateGoodsEventListener = onUpdateGoodsEvent;
		}
		if (onUpdateEvent != null) {
			updateEventListener = onUpdateEvent;
		}
		// The return value of detailGoodListForBill, always 0, is discarded.
		detailGoodListForBill(goodsInBillID);
	}

	private long detailGoodListForBill(ArrayList<Long> goodsInBillID) {

		alertDialogBuilderN = new AlertDialog.Builder(context);
		View promptsView = LayoutInflater.from(context).inflate(
				R.layout.tab_goods_bill, null);
		String title_detail = context.getResources().getString(R.string.bill_current_title);
		billList = (ExpandableListView) promptsView
				.findViewById(R.id.elvGoodsBill);
		// Must run before the adapter is created, because loadDataList is what fills
		// groupsBillList.
		loadDataList(goodsInBillID);
		goodsBillAdapter = new GoodsBillAdapter(context, groupsBillList);
		billList.setSaveEnabled(true);
		billList.setFastScrollEnabled(true);
		// Returning true consumes group clicks, so the single group cannot be collapsed by tapping
		// it.
		billList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View elementView, int flatPos, long id) {
				return true;
			}
		});
		ibCashMethod = (ImageButton) promptsView
				.findViewById(R.id.ibCashMethod);
		ibCashlessMethod = (ImageButton) promptsView
				.findViewById(R.id.ibCashlessMethod);
		ibDefermentMethod = (ImageButton) promptsView
				.findViewById(R.id.ibDefermentMethod);

		cbSelectBuyer = (CheckBox) promptsView.findViewById(R.id.cbSelectBuyer);
		spSelectBuyer = (Spinner) promptsView.findViewById(R.id.spSelectBuyer);
		rlSelectClient = (RelativeLayout) promptsView
				.findViewById(R.id.rlSelectClient);

		if (MyApplication.package_name.equals("by.telsara.trade")) {
			cbSelectBuyer.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Checking the box shows the client spinner and takes its shown client, as the
					// spinner reports only a changed selection; unchecking hides it, resets
					// client_id and writes client 0 to the bill.
					if (cbSelectBuyer.isChecked()) {
						cbSelectBuyer.setText("");
						spSelectBuyer.setVisibility(View.VISIBLE);
						if (spSelectBuyer.getOnItemSelectedListener() != null && spSelectBuyer.getSelectedItemPosition() >= 0) {
							spSelectBuyer.getOnItemSelectedListener().onItemSelected(spSelectBuyer, spSelectBuyer.getSelectedView(), spSelectBuyer.getSelectedItemPosition(), spSelectBuyer.getSelectedItemId());
						}
					} else {
						cbSelectBuyer.setText(context.getResources().getString(
								R.string.specify_customer));
						spSelectBuyer.setVisibility(View.GONE);
						client_id = 0;
					
						if (bill_id > 0) {
							db.open();
							db.changeBillClient(bill_id, 0L);
							db.close();
						}
					}

				}
			});
		} else {
			// For any other package the client checkbox and the deferment button are disabled and
			// hidden.
			cbSelectBuyer.setEnabled(false);
			cbSelectBuyer.setVisibility(View.GONE);
			ibDefermentMethod.setEnabled(false);
			ibDefermentMethod.setVisibility(View.GONE);
		}

		ibCashMethod.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickOnPaymethodButton(BUTTON_CASH);

			}
		});
		ibCashlessMethod.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				clickOnPaymethodButton(BUTTON_CASHLESS);

			}
		});
		// Both permissions are read in one open and close; isAllowedDeferredPayment is reused
		// below when the stored deferment is loaded.
		db.open();
		boolean isAllowedDeferredPayment = db
				.isAllowedToMakeDeferredPayments();
		boolean isAllowed2choiceClient = db.isAllowedToSpecifyCustomer();
		db.close();
		if (MyApplication.package_name.equals("by.telsara.trade")) {
			if (isAllowedDeferredPayment) {
				ibDefermentMethod.setEnabled(true);
				ibDefermentMethod.setVisibility(View.VISIBLE);
				ibDefermentMethod.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						clickOnPaymethodButton(BUTTON_DEFERMENT);

					}
				});
			} else {
				ibDefermentMethod.setEnabled(false);
				ibDefermentMethod.setVisibility(View.GONE);
			}

			if (isAllowed2choiceClient) {
				db.open();
				// A client already stored on the bill wins over the 0 default and is then
				// preselected in the spinner.
				long client_from_bill = db.getBillClientID(bill_id);
				db.close();
                if(client_from_bill > 0) {
                	client_id = client_from_bill;
                }
			// Shows the client area unchecked and disabled when it was hidden; a known client then
			// checks the box and reveals the spinner.
			if (rlSelectClient.getVisibility() == View.GONE) {
			
				cbSelectBuyer.setChecked(false);
				cbSelectBuyer.setEnabled(false);
				rlSelectClient.setVisibility(View.VISIBLE);
			}
			if (client_id > 0){
				cbSelectBuyer.setChecked(true);
				cbSelectBuyer.setText("");
				spSelectBuyer.setVisibility(View.VISIBLE);
			}
			fill_client_spinner(client_id);
		} else {
			if (rlSelectClient.getVisibility() == View.VISIBLE) {
				
				cbSelectBuyer.setChecked(false);
				cbSelectBuyer.setEnabled(true);
				rlSelectClient.setVisibility(View.GONE);
			}
		}
		}
		// загрузка типу операції для виставленого покупцем рахунку
		db.open();
		// pay_method chooses the button images here and is what commitBill receives until a
		// button changes it.
		int pay_method = db.getAnyBillPayMethod(bill_id);
		bill_pay_method = pay_method;
		if (isAllowedDeferredPayment) {
			int deferment = db.getAnyBillDeferment(bill_id);
			// A positive deferment overrides the pay method display and sets isDeferred, so
			// closing the bill keeps it deferred.
			if (deferment > 0) { //  відкладена - йде просто в борги
				ibDefermentMethod.setEnabled(true);
				ibDefermentMethod.setVisibility(View.VISIBLE);
				ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
				ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
				ibDefermentMethod.setImageResource(R.drawable.deferment_but);
				isDeferred = true;
        		
			} else {
				if (pay_method == 0) { // готівка - або сделки покупців 
					ibCashMethod.setImageResource(R.drawable.cash_but);
					ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
					ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
				
				} else {//безнал
					ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
					ibCashlessMethod.setImageResource(R.drawable.beznal_but);
					ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
				}
			}
		}else{
			// Without deferment permission, only cash (0) versus any other value decides the
			// images.
			if (pay_method == 0) { // готівка - або сделки покупців 
			
				ibCashMethod.setImageResource(R.drawable.cash_but);
				ibCashlessMethod.setImageResource(R.drawable.beznal_but_inverted);
				ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
			
				
			} else {//безнал
				ibCashMethod.setImageResource(R.drawable.cash_but_inversed);
				ibCashlessMethod.setImageResource(R.drawable.beznal_but);
				ibDefermentMethod.setImageResource(R.drawable.deferment_but_inversed);
				
			}
		}
		
		db.close();

		billList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				// groupsBillList holds exactly one group; goods and transactions are parallel
				// lists, so the same childPosition picks matching entries from both.
				GroupsExt billGroup = groupsBillList.get(groupPosition);
				ArrayList<Goods> goods_list = billGroup.getGoodsList();
				final long trans_id = billGroup.getTransList().get(
						childPosition).getId();

				final long goods_price = goods_list.get(childPosition)
						.getPrice();

				final long goods_amount = goods_list.get(childPosition)
						.getAmount();

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.good_back_from_bill)
						.setCancelable(false)
						.setPositiveButton(
								context.getResources().getString(R.string.good_back),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										db.open();
										db.returnGoodFromOpenBill(bill_id,
												trans_id);
										db.close();
										// The stored quantity is scaled by 1000, so an amount of
										// 2500 is multiplied into the price as 2.5; the result is
										// the line sum passed on.
										long tmp_sum = new Money(goods_price, null)
												.multiply(
														new Amount(goods_amount)
																.getAmount())
												.getLong();
										// Passes this line's sum and a count of 1 to
										// updateGroupSumAndPos before the child row itself is
										// removed.
										goodsBillAdapter.updateGroupSumAndPos(
												groupPosition, tmp_sum, 1);
										goodsBillAdapter.deleteChild(groupPosition, childPosition);
										goodsBillAdapter
												.notifyDataSetInvalidated();
										if (goodsBillAdapter
												.getChildrenCount(groupPosition) == 0) {
											if (alertDialogN != null) {
												if (updateGoodsEventListener != null) {
													updateGoodsEventListener
															.updateGoodsEvent();
												}
												if (updateEventListener != null) {
													updateEventListener
															.updateGroupsEvent();
												}
												Button button_ok = alertDialogN
														.getButton(DialogInterface.BUTTON_POSITIVE);
												Button button_cancel = alertDialogN
														.getButton(DialogInterface.BUTTON_NEGATIVE);
												button_ok.setEnabled(false);
												// callOnClick runs the cancel listener, which
												// cancels the bill dialog.
												button_cancel.callOnClick();
											}

										} else {
											if (updateGoodsEventListener != null) {
												updateGoodsEventListener
														.updateGoodsEvent();
											}
											if (updateEventListener != null) {
												updateEventListener
														.updateGroupsEvent();
											}
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton(context.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

				// Styling follows show() because getButton yields the dialog buttons only once the
				// dialog has been shown.
				alert.getButton(DialogInterface.BUTTON_POSITIVE)
						.setBackgroundDrawable(
								context.getResources().getDrawable(
										R.drawable.red_button_invert));
				alert.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setBackgroundDrawable(
								context.getResources().getDrawable(
										R.drawable.base_light_gray_color));
				// Returning false leaves the click unconsumed after the confirmation has been
				// opened.
				return false;
			}
		});
		billList.setAdapter(goodsBillAdapter);
		// Expanding must follow setAdapter, since expandAllBill counts the groups through the
		// adapter.
		expandAllBill();
		alertDialogBuilderN.setView(promptsView);
		alertDialogBuilderN
				.setIcon(R.drawable.bill_pressed)
				.setTitle(title_detail)
				.setCancelable(true)
				.setPositiveButton(context.getResources().getString(R.string.bill_close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								long client = 0;
								// The client is passed only while the box is checked, so a client
								// id left in memory is ignored when the box is unchecked.
								if (cbSelectBuyer.isChecked() && client_id > 0) {
									client = client_id;
								}
								int goodsCount = goodsBillAdapter
										.getChildrenCount(0);
								if (goodsCount > 0) {
									db.open();
									// Commits with the current method, client and deferment flag;
									// the last argument is always false here.
									db.commitBill(bill_id, bill_pay_method, client,isDeferred,false);
									db.close();
									if (updateGoodsEventListener != null) {
										updateGoodsEventListener
												.updateGoodsEvent();
									}
									if (updateEventListener != null) {
										updateEventListener.updateGroupsEvent();
									}
								} else {
									// An empty bill is cancelled rather than committed.
									dialog.cancel();
								}
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.cancel();

							}
						});
		alertDialogN = alertDialogBuilderN.create();
		
		alertDialogN.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialogN.show();
		alertDialogN.getButton(DialogInterface.BUTTON_POSITIVE)
				.setBackgroundDrawable(
						context.getResources().getDrawable(
								R.drawable.green_but_invert));
		alertDialogN.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setBackgroundDrawable(
						context.getResources().getDrawable(
								R.drawable.base_light_gray_color));

		// Always returns 0; the dialog is reached only through its own listeners.
		return 0L;
	}

	private void loadDataList(ArrayList<Long> goodsInBillID) {
		groupsBill = new LinkedHashMap<String, GroupsExt>();
		groupsBillList = new ArrayList<GroupsExt>();
		String grName = "";

		// Every row goes under one group named after the bill id, which is why callers address
		// group 0.
		grName = "# " + bill_id;
		db.open();
		Cursor cursor = db.fetchAllGoodsFromListForOpenBills(goodsInBillID, bill_id);
		// Columns are looked up by name for each row; each row becomes one Goods entry plus one
		// Trans entry through addGoodToBill.
		while (cursor.moveToNext()) {
			long goodsID = cursor.getLong(cursor
					.getColumnIndex("_ID"));
			long transID = cursor.getLong(cursor
					.getColumnIndex("TransID"));
			String goodsName = cursor.getString(cursor
					.getColumnIndex("Name"));
			String goodsNativeID = cursor.getString(cursor
					.getColumnIndex("NativeID"));
			long goodsAmount = cursor.getLong(cursor
					.getColumnIndex("Amount"));
			int goodsDiscount = cursor.getInt(cursor
					.getColumnIndex("Discount"));
			int goodsAType = cursor.getInt(cursor
					.getColumnIndex("AmountType"));
			long goodsPrice = cursor.getLong(cursor
					.getColumnIndex("Price"));
			String goodsDescr = cursor.getString(cursor
					.getColumnIndex("Descr"));
			addGoodToBill(grName, goodsName, goodsDescr, goodsPrice,
					goodsID, goodsAmount, goodsAType, transID, goodsDiscount,goodsNativeID);

		}
		cursor.close();
		db.close();
	}

	private int addGoodToBill(String grName, String goodsName,
			String goodsDescr, long goodsPrice, long goodsID, long amount,
			int amountType, long transID, int discount,String goodsNativeID) {
		GroupsExt group = groupsBill.get(grName);
		// The group is created on the first row only, taking its total and position count from the
		// constructor arguments and not from the rows.
		if (group == null) {
			group = new GroupsExt();
			group.setName(grName);
			group.setPrice(bill_sum);
			group.setAmount(bill_pos);
			groupsBill.put(grName, group);
			groupsBillList.add(group);
		}
		ArrayList<Goods> goodsList = group.getGoodsList();
		ArrayList<Trans> transList = group.getTransList();

		// Sequence numbers are 1-based and follow insertion order, so the first row gets 1.
		int serialNumber = goodsList.size() + 1;
		Goods good = new Goods(); 
		good.setSequence(serialNumber);
		good.setName(goodsName);
		good.setPrice(goodsPrice);
		good.setAmount(amount);
		good.setAmountType(amountType);
		good.setId(goodsID);
		good.setNativeID(goodsNativeID);
		good.setDesc(goodsDescr);
		goodsList.add(good);
		group.setGoodsList(goodsList);
		Trans trans = new Trans();
		trans.setID(transID);
		trans.setDiscount(discount);
		// The Trans entry is appended at the same index as its Goods entry; onChildClick relies on
		// this pairing.
		transList.add(trans);
		group.setTransList(transList);
		return groupsBillList.indexOf(group);
	}

	private void fill_client_spinner(long defaultClient_id) {
		long loadClient_id = 0;
		// With no client on the bill, the last client saved in preferences is preselected.
		if (defaultClient_id == 0) {
			loadClient_id = loadLastClientID();
		}
		int arrayInitialPosition = 0;

		db.open();
		Cursor cursorClients = db.getClients();
		int clientsCount = cursorClients.getCount();

		if (clientsCount > 0) {
			spSelectBuyer.setEnabled(true);
			ArrayList<String> clientsSpinnerList = new ArrayList<String>();
			ArrayList<String> clientsColorsList = new ArrayList<String>();
			final ArrayList<Integer> clientsIDList = new ArrayList<Integer>();
			while (cursorClients.moveToNext()) {
				String client = cursorClients.getString(cursorClients
						.getColumnIndex("Name"));
				String colorID = cursorClients.getString(cursorClients
						.getColumnIndex("Color"));
				int clientIDInt = cursorClients.getInt(cursorClients
						.getColumnIndex("_ID"));
				clientsSpinnerList.add(client);
				clientsColorsList.add(colorID);
				clientsIDList.add(clientIDInt);
				// clientsIDList grows in cursor order, so the cursor position indexes the id just
				// added; a bill client match sets the position just like a saved client match.
				if (loadClient_id > 0
						&& loadClient_id == clientsIDList.get(cursorClients
								.getPosition())) {
					arrayInitialPosition = cursorClients.getPosition();
				}
				if (defaultClient_id > 0
						&& defaultClient_id == clientsIDList.get(cursorClients
								.getPosition())) {
					arrayInitialPosition = cursorClients.getPosition();
				}

			}

			cursorClients.close();
			db.close();

			try {

				SpinnerAdapter<String> adapterGroupSpinner = new SpinnerAdapter<String>(
						context, clientsSpinnerList, clientsColorsList);

				spSelectBuyer.setAdapter(adapterGroupSpinner);
				spSelectBuyer.setPrompt(context.getResources().getString(
						R.string.hint_new_group));
				spSelectBuyer.setSelection(arrayInitialPosition);
				spSelectBuyer
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View itemSelected, int selectedItemPosition,
									long selectedId) {
								// The spinner position maps back to a client id through the
								// parallel list; the choice is remembered in preferences and
								// written to the bill.
								client_id = clientsIDList
										.get(selectedItemPosition);
								saveLastClientID(client_id);
								db.open();
								db.changeBillClient(bill_id,client_id);
								db.close();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

			} catch (Exception e) {
				e.printStackTrace();

			}

		} else {
			try {
				// With no clients stored, the spinner stays disabled.
				spSelectBuyer.setEnabled(false);

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

	}

	private void expandAllBill() {
		final int numberOfEntry = goodsBillAdapter.getGroupCount();
		for (int i = 0; i < numberOfEntry; i++) {
			billList.expandGroup(i);
		}
	}
	private void saveLastClientID(long client_id){
		// apply writes asynchronously; the id is stored as a string.
		sPref = context.getSharedPreferences(LAST_CLIENT_ADD, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString(LAST_CLIENT_ADD, String.valueOf(client_id));
		           ed.apply();
	
	}
private long loadLastClientID(){
	sPref = context.getSharedPreferences(LAST_CLIENT_ADD, Context.MODE_PRIVATE);
	String savedClientID = sPref.getString(LAST_CLIENT_ADD,"");
	// A missing entry reads as an empty string and becomes 0, meaning no client; otherwise the
	// text is parsed as an int and widened to long.
	if(savedClientID.equals("")){
	return 0;
		}else{
			return Integer.valueOf(savedClientID);
		}
	
}
}
