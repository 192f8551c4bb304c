/*
 * Runs a two-way, stamp-driven sync between the app's content provider and a remote server for
 * seven tables, in a fixed order: Clients, Groups, Goods, Bills, Trans, Settings and Photos.
 * onPerformSync first compares the server's Root stamp with the local one and stops when they
 * match. Otherwise each table pass compares that table's stamps and reads per-row stamps from both
 * sides. getStampsShowToRemote and getStampsShowFromRemote then pick rows to upload and rows to
 * refresh. getRemoteStamp reads user_login and forced_by_button_indicator, which are set at the
 * start of each run, and it sets rootStampStatus200, which must be true before any per-table stamp
 * is requested.
 */
package by.telsara.minimarket.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import by.telsara.minimarket.Bills;
import by.telsara.minimarket.Clients;
import by.telsara.minimarket.Goods;
import by.telsara.minimarket.Groups;
import by.telsara.minimarket.MyApplication;
import by.telsara.minimarket.MyProvider;
import by.telsara.minimarket.Photos;
import by.telsara.minimarket.Settings;
import by.telsara.minimarket.Stamps;
import by.telsara.minimarket.Trans;
import by.telsara.minimarket.network.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter's fields are instance state. rootStampStatus200 and last_update therefore carry over
 * between onPerformSync calls made on the same instance, while user_login and
 * forced_by_button_indicator are overwritten at the start of each call.
 */
public class MySyncAdapter extends AbstractThreadedSyncAdapter {

    ContentResolver mContentResolver;
    /**
     * Used in the shown code only to obtain the bearer token at the start of each run.
     */
    public final AccountManager mAccountManager;
    /**
     * Set by getRemoteStamp from the message of a 200 reply whenever that message is not "OK". An
     * "OK" message leaves the previous value in place.
     */
    private String last_update = "";
    /**
     * Broadcast action sent when a button-forced sync finds this device deactivated on the server.
     * The intent carries no extras, only the action and the stopped-packages flag.
     */
    public final static String REPLY_POINT_DEACTIVATED = "by.telsara.minimarket.action.POINT_DEACTIVATED";

    /**
     * Account name copied at the start of every onPerformSync. getRemoteStamp reads this field
     * rather than taking the login as an argument, so it must be set before any stamp is
     * requested.
     */
    private String user_login = "";
    private final static String TAG = "MySyncAdapter";
    /**
     * Inside onPerformSync the parameter of the same name hides this field.
     */
    String authority = "MyProvider";
    /**
     * Read from the ForcedByButton extra on every run, and 0 when that extra is absent. Only the
     * value 123 lets getRemoteStamp turn a 301 reply into "deactivated" and lets onPerformSync
     * send REPLY_POINT_DEACTIVATED.
     */
    private int forced_by_button_indicator = 0;
    /**
     * Gate for per-table stamp requests. getRemoteStamp sets it true on replies 200, 301 and 404
     * and false on 401, and other statuses leave it as it was. While it is false, every table
     * other than Root yields a null stamp. Root is requested first in each run, so its reply
     * decides the gate for the table passes that follow.
     */
    public boolean rootStampStatus200 = false;
    /**
     * Assigned only by the two-argument constructor; the three-argument constructor leaves it
     * null.
     */
    private SharedPreferences sPref;

    /**
     * Framework constructor. Besides the account manager used for tokens, it opens the private
     * TabInfoLocation preferences.
     */
    public MySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.mAccountManager = AccountManager.get(context);
        sPref = context.getSharedPreferences("TabInfoLocation", Context.MODE_PRIVATE);
    }

    /**
     * Passes allowParallelSyncs on to the framework and sets only the account manager.
     */
    public MySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        this.mAccountManager = AccountManager.get(context);
    }

    /**
     * Called by the sync framework with the account and the request extras. Failures inside the
     * try that begins with the token request are recorded in syncResult and not thrown.
     * RemoteException marks a database error and AuthenticatorException raises numAuthExceptions.
     * Inside a pass, OperationCanceledException is only logged, and other exceptions raise
     * numIoExceptions. Each table pass has its own try blocks, so a failure in one pass does not
     * stop the passes after it.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        StringBuilder sb = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(key + "[" + extras.get(key) + "] ");
            }
        }
        // Must come before every server call below, because getRemoteStamp takes the login from
        // this field.
        user_login = account.name;

        // extras is required to be non-null from here: these reads sit outside the try, so a null
        // bundle would throw out of onPerformSync. getInt returns 0 when ForcedByButton is absent.
        String deviceid = extras.getString("DeviceID");
        forced_by_button_indicator = extras.getInt("ForcedByButton");

        try {
            // Blocks until the account manager returns a token of type "Full access"; true asks it
            // to notify the user if authentication fails. Exceptions here fall to the outermost
            // catch, which counts AuthenticatorException as an auth error and anything else,
            // cancellation included, as an I/O error.
            String authToken = mAccountManager.blockingGetAuthToken(account, "Full access", true);
            // Every server call in this run receives the token in this prefixed form.
            authToken = "Bearer " + authToken;
            // One client instance serves all table passes; getRemoteStamp creates its own for each
            // stamp request.
            ParseComServer server = new ParseComServer();

            // Must run before any table stamp because its reply sets rootStampStatus200, which
            // getRemoteStamp checks before asking for Clients, Groups and the rest. The result is
            // a real stamp, "nothing" for a non-200 reply, "deactivated" for a 301 on a forced
            // run, or null if the request threw.
            String remoteRootStamp = getRemoteStamp("Root", authToken, deviceid);
            String localRootStamp = getLocalStamp("Root");
            // A missing local Root stamp becomes "nothing" so the comparisons below never see
            // null.
            if (localRootStamp == null) localRootStamp = "nothing";

            Log.d("SyncStamp", "RemoteRootStamp = " + remoteRootStamp);
            Log.d("SyncStamp", "LocalRootStamp = " + localRootStamp);

            // "deactivated" never equals "nothing", so the left part is true for any real remote
            // stamp. The run ends early only when the server returned a stamp equal to the local
            // Root stamp, and "nothing" on both sides does not count as a match. A null remote
            // stamp makes this equals call throw, and the outermost catch counts it as an I/O
            // error.
            if ((!remoteRootStamp.equals("nothing") || remoteRootStamp.equals("deactivated")) && remoteRootStamp.equals(localRootStamp)) {
                Log.d("SyncStamp", "Root Stamps equal");
                return;
            }
            // getRemoteStamp returns "deactivated" only for a 301 reply when the indicator is 123,
            // so this branch is reached only on button-forced runs. No table is synced after it.
            if (remoteRootStamp.equals("deactivated") && forced_by_button_indicator == 123) {
                Log.d("SyncStamp", "THIS POINT DEACTIVATED ON SERVER");
                Intent reply_intent = new Intent(REPLY_POINT_DEACTIVATED);
                // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped applications get the
                // broadcast as well.
                reply_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                getContext().sendBroadcast(reply_intent);
                return;
            }

            // These four lists are declared outside the passes and are assigned only by the Bills
            // pass; every other pass declares its own locals.
            List<Stamps> billsStamp = null; // List from server
            ArrayList<Stamps> billsLocalStamp = null;
            ArrayList<Stamps> billsStampShowToRemote = null;
            ArrayList<Stamps> billsStampShowFromRemote = null;

            //////////// Clients

            try {
                // The Root stamp variables are reused for each table. A null return here makes the
                // equals call below throw, so the enclosing catch counts an I/O error and the
                // whole Clients pass is skipped.
                remoteRootStamp = getRemoteStamp("Clients", authToken, deviceid);
                localRootStamp = getLocalStamp("Clients");
                // Only null is mapped to "nothing" here. An empty local stamp stays empty, never
                // equals a real remote stamp, and still lets uploads be considered. Groups and
                // Goods also map an empty stamp to "nothing".
                if (localRootStamp == null) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteClientsStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalClientsStamp = " + localRootStamp);

                // A pass runs when the server has no stamp for the table or when the two stamps
                // differ. With remote "nothing" and local "nothing" the pass still runs but
                // selects nothing, because there is neither a remote list nor an upload list. With
                // remote "nothing" and a real local stamp, every local row is uploaded.
                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Clients stamps not equal ->");
                    List<Stamps> clientsStamp = null; // List from server
                    ArrayList<Stamps> clientsLocalStamp = null;
                    ArrayList<Stamps> clientsStampShowToRemote = null;
                    ArrayList<Stamps> clientsStampShowFromRemote = null;

                    try {

                        // The per-row list is requested only when the server reported a stamp;
                        // otherwise clientsStamp stays null, which both selection helpers treat as
                        // an empty remote list.
                        if (!remoteRootStamp.equals("nothing")) {
                            clientsStamp = server.getClientsStampList(user_login, authToken, deviceid);

                        }
                        // Reads _ID, SyncStamp, OldSyncStamp and UpCounter for every local client
                        // row.
                        clientsLocalStamp = getLocalStampList("Clients", provider);

                        // Uploads are considered only when a local Clients stamp exists, but
                        // downloads are considered in either case.
                        if (!localRootStamp.equals("nothing")) {
                            clientsStampShowToRemote = getStampsShowToRemote(clientsStamp, clientsLocalStamp);
                        }
                        // The download list is built before any upload, so stamps written back by
                        // the upload loop do not change which rows are refreshed. The two helpers
                        // never pick the same row. Uploading needs a stamp that differs from the
                        // remote old stamp and a higher UpCounter. Refreshing needs an equal old
                        // stamp or a lower UpCounter.
                        clientsStampShowFromRemote = getStampsShowFromRemote(clientsStamp, clientsLocalStamp);
                        // The null check covers the case where no local Clients stamp exists and
                        // no upload list was built.
                        if (clientsStampShowToRemote != null && (!clientsStampShowToRemote.isEmpty())) {
                            if (clientsStampShowToRemote.size() == 0)
                                Log.d("SyncClients", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncClients", "MySyncAdapter> Sending to server = " + clientsStampShowToRemote.size() + " Clients");
                            for (Stamps stamp : clientsStampShowToRemote) {
                                // Re-reads the full row by id so the post carries all columns, not
                                // just the stamp fields. If the row is gone this returns null, the
                                // getId call below throws, and the rest of the Clients pass is
                                // abandoned through the inner catch.
                                Clients localClient = getLocalClient(provider, stamp.getId());
                                // Only 201 and 202 count as accepted; any other status leaves the
                                // row's SyncStamp unchanged.
                                Status status = server.postClient(user_login, authToken, deviceid, localClient);
                                if (status.getStatus() == 201 || status.getStatus() == 202) {
                                    ContentValues values = new ContentValues();
                                    // The stamp returned in the reply becomes the row's SyncStamp.
                                    values.put("SyncStamp", status.getStamp());
                                    // The id is concatenated into the selection text and no
                                    // selection arguments are passed.
                                    String selection = "_ID = " + localClient.getId();
                                    provider.update(MyProvider.CLIENTS_CONTENT_URI, values, selection, null);
                                }
                            }
                        }
                        // getStampsShowFromRemote never returns null, so unlike the upload list
                        // this needs no null check.
                        if (!clientsStampShowFromRemote.isEmpty()) {
                            if (clientsStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + clientsStampShowFromRemote.size() + " Clients");
                            // Each changed row is fetched with its own request carrying a
                            // one-element id list, so N changed rows cost N round trips.
                            for (Stamps stamp : clientsStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                // Candidates come from the local stamp list, so ids that exist
                                // only on the server are never requested here. Each returned item
                                // is written over the local row with the matching _ID.
                                List<Clients> items = server.getClientsItem(user_login, stampID, authToken, deviceid);
                                for (Clients item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.CLIENTS_CONTENT_URI, cv, selection, null);
                                }
                            }
                            // Local stamps are regenerated only after at least one download;
                            // uploads alone do not regenerate them. The database is opened first,
                            // then the per-row Clients stamps are regenerated, then
                            // generateRootStamp is called for Clients.
                            if (clientsStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                MyApplication.getInstance().db.generateClientsStamp();
                                MyApplication.getInstance().db.generateRootStamp("Clients");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncGoods", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Clients Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }


            /////////// Groups

            try {
                // Groups follows the same steps as Clients, with its own stamp, stamp list and
                // content URI.
                remoteRootStamp = getRemoteStamp("Groups", authToken, deviceid);
                localRootStamp = getLocalStamp("Groups");
                // A null or empty local stamp counts as "nothing", as in the other passes.
                if (localRootStamp == null || localRootStamp.length() == 0) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteGroupStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalGroupStamp = " + localRootStamp);

                // Equal real stamps skip the pass; the else branch only logs.
                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Groups stamps not equal ->");
                    List<Stamps> groupsStamp = null; // List from server
                    ArrayList<Stamps> groupsLocalStamp = null;
                    ArrayList<Stamps> groupsStampShowToRemote = null;
                    ArrayList<Stamps> groupsStampShowFromRemote = null;

                    try {

                        if (!remoteRootStamp.equals("nothing")) {
                            // Without a remote Groups stamp this stays null, and both helpers then
                            // treat the remote side as empty.
                            groupsStamp = server.getGroupsStampList(user_login, authToken, deviceid);
                        }

                        groupsLocalStamp = getLocalStampList("Groups", provider);

                        // As in Clients: local rows are always read, but they are uploaded only
                        // when a local Groups stamp exists.
                        if (!localRootStamp.equals("nothing")) {
                            groupsStampShowToRemote = getStampsShowToRemote(groupsStamp, groupsLocalStamp);
                        }
                        groupsStampShowFromRemote = getStampsShowFromRemote(groupsStamp, groupsLocalStamp);

                        if (groupsStampShowToRemote != null && (!groupsStampShowToRemote.isEmpty())) {
                            if (groupsStampShowToRemote.size() == 0)
                                Log.d("SyncGroups", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncGroups", "MySyncAdapter> Sending to server = " + groupsStampShowToRemote.size() + " Groups");
                            for (Stamps stamp : groupsStampShowToRemote) {
                                // A group missing locally makes localGroup null, and the getId
                                // call below then ends the Groups pass through the inner catch.
                                Groups localGroup = getLocalGroup(provider, stamp.getId());
                                // Accepted statuses are 201 and 202, as for clients; the returned
                                // stamp is stored in the group's SyncStamp.
                                Status status = server.postGroup(user_login, authToken, deviceid, localGroup);
                                if (status.getStatus() == 201 || status.getStatus() == 202) {
                                    ContentValues values = new ContentValues();
                                    values.put("SyncStamp", status.getStamp());
                                    String selection = "_ID = " + localGroup.getId();
                                    provider.update(MyProvider.GROUPS_CONTENT_URI, values, selection, null);
                                }
                            }
                        }
                        if (!groupsStampShowFromRemote.isEmpty()) {
                            // Load changes from remote to Groups table
                            if (groupsStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + groupsStampShowFromRemote.size() + " Group");
                            // One request per changed group, each with a single id.
                            for (Stamps stamp : groupsStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                List<Groups> items = server.getGroupsItem(user_login, stampID, authToken, deviceid);
                                for (Groups item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.GROUPS_CONTENT_URI, cv, selection, null);
                                    Log.e("zzz", "groups updated!");
                                }
                            }
                            // generateGroupsStamp runs before generateRootStamp with "Groups", the
                            // same order used for every table that has per-row stamps.
                            if (groupsStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                MyApplication.getInstance().db.generateGroupsStamp();
                                MyApplication.getInstance().db.generateRootStamp("Groups");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                } else {
                    Log.d("SyncStamp", "Groups Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

            ////////// Goods

            try {
                // Goods pass, run after Groups and before Bills.
                remoteRootStamp = getRemoteStamp("Goods", authToken, deviceid);
                localRootStamp = getLocalStamp("Goods");
                // A null or empty local Goods stamp is treated as "nothing".
                if (localRootStamp == null || localRootStamp.length() == 0) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteGoodsStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalGoodsStamp = " + localRootStamp);

                // Equal real stamps skip the pass; otherwise the same selection rules as Clients
                // apply.
                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Goods stamps not equal ->");
                    List<Stamps> goodsStamp = null; // List from server
                    ArrayList<Stamps> goodsLocalStamp = null;
                    ArrayList<Stamps> goodsStampShowToRemote = null;
                    ArrayList<Stamps> goodsStampShowFromRemote = null;

                    try {

                        if (!remoteRootStamp.equals("nothing")) {
                            // The remote list must provide id, current stamp, old stamp and
                            // UpCounter for each good, since the selection helpers read all four.
                            goodsStamp = server.getGoodsStampList(user_login, authToken, deviceid);
                        }

                        goodsLocalStamp = getLocalStampList("Goods", provider);

                        if (!localRootStamp.equals("nothing")) {
                            // With a local Goods stamp and no remote list, every local good is
                            // uploaded.
                            goodsStampShowToRemote = getStampsShowToRemote(goodsStamp, goodsLocalStamp);
                        }
                        goodsStampShowFromRemote = getStampsShowFromRemote(goodsStamp, goodsLocalStamp);

                        if (goodsStampShowToRemote != null && (!goodsStampShowToRemote.isEmpty())) {
                            if (goodsStampShowToRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Sending to server = " + goodsStampShowToRemote.size() + " Goods");

                            for (Stamps stamp : goodsStampShowToRemote) {
                                // Re-reads the whole good by id just before posting, so the upload
                                // carries the row's current columns rather than the stamp
                                // snapshot.
                                Goods localGood = getLocalGood(provider, stamp.getId());
                                Status status = server.postGood(user_login, authToken, deviceid, localGood);
                                if (status.getStatus() == 201 || status.getStatus() == 202) {
                                    ContentValues values = new ContentValues();
                                    values.put("SyncStamp", status.getStamp());
                                    // On 201 or 202 the reply's stamp is written back to this
                                    // good's SyncStamp.
                                    String selection = "_ID = " + localGood.getId();
                                    provider.update(MyProvider.GOODS_CONTENT_URI, values, selection, null);
                                }
                            }

                        }
                        if (!goodsStampShowFromRemote.isEmpty()) {
                            // Load changes from remote to Goods table
                            if (goodsStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + goodsStampShowFromRemote.size() + " Goods");
                            Log.e("zzz", "FROM REMOTE = " + goodsStampShowFromRemote.size());
                            // Requests are made one id at a time, as in the other passes.
                            for (Stamps stamp : goodsStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                List<Goods> items = server.getGoodsItem(user_login, stampID, authToken, deviceid);
                                for (Goods item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.GOODS_CONTENT_URI, cv, selection, null);
                                }
                            }
                            // Per-row Goods stamps are regenerated first, then generateRootStamp
                            // is called for Goods.
                            if (goodsStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                MyApplication.getInstance().db.generateGoodsStamp();
                                MyApplication.getInstance().db.generateRootStamp("Goods");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncGoods", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Goods Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

            ////////////// Bills

            try {
                // Bills pass: only a null local stamp becomes "nothing". An empty stamp is
                // compared as it is, so it never equals a real remote stamp and the pass runs.
                remoteRootStamp = getRemoteStamp("Bills", authToken, deviceid);
                localRootStamp = getLocalStamp("Bills");
                if (localRootStamp == null) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteBillsStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalBillsStamp = " + localRootStamp);

                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Bills stamps not equal ->");
                    // Resets the lists declared before the passes so Bills starts from null.
                    billsStamp = null; // List from server
                    billsLocalStamp = null;
                    billsStampShowToRemote = null;
                    billsStampShowFromRemote = null;

                    try {

                        if (!remoteRootStamp.equals("nothing")) {
                            billsStamp = server.getBillsStampList(user_login, authToken, deviceid);

                        }
                        // All local bill rows are read whether or not a local Bills stamp exists.
                        billsLocalStamp = getLocalStampList("Bills", provider);

                        if (!localRootStamp.equals("nothing")) {
                            billsStampShowToRemote = getStampsShowToRemote(billsStamp, billsLocalStamp);
                        }
                        // As in Clients, the download list is built even without a local Bills
                        // stamp.
                        billsStampShowFromRemote = getStampsShowFromRemote(billsStamp, billsLocalStamp);
                        if (billsStampShowToRemote != null && (!billsStampShowToRemote.isEmpty())) {
                            if (billsStampShowToRemote.size() == 0)
                                Log.d("SyncBills", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncBills", "MySyncAdapter> Sending to server = " + billsStampShowToRemote.size() + " Bills");
                            for (Stamps stamp : billsStampShowToRemote) {
                                // A bill missing locally yields null and ends the Bills pass
                                // through the catch below.
                                Bills localBill = getLocalBill(provider, stamp.getId());
                                Status status = server.postBill(user_login, authToken, deviceid, localBill);
                                if (status.getStatus() == 201 || status.getStatus() == 202) {
                                    ContentValues values = new ContentValues();
                                    values.put("SyncStamp", status.getStamp());
                                    // On 201 or 202 the returned stamp overwrites the bill's
                                    // SyncStamp.
                                    String selection = "_ID = " + localBill.getId();
                                    provider.update(MyProvider.BILLS_CONTENT_URI, values, selection, null);
                                }
                            }
                        }
                        if (!billsStampShowFromRemote.isEmpty()) {
                            if (billsStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + billsStampShowFromRemote.size() + " Bills");
                            for (Stamps stamp : billsStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                // Each changed bill is fetched alone and written over the row with
                                // its _ID.
                                List<Bills> items = server.getBillsItem(user_login, stampID, authToken, deviceid);
                                for (Bills item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.BILLS_CONTENT_URI, cv, selection, null);
                                }
                            }
                            // Per-row Bills stamps are regenerated, then generateRootStamp is
                            // called for Bills.
                            if (billsStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                MyApplication.getInstance().db.generateBillsStamp();
                                MyApplication.getInstance().db.generateRootStamp("Bills");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncGoods", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Bills Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

            /////////// Trans

            try {
                // Trans pass, run after Bills; only a null local stamp is mapped to "nothing".
                remoteRootStamp = getRemoteStamp("Trans", authToken, deviceid);
                localRootStamp = getLocalStamp("Trans");
                if (localRootStamp == null) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteTransStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalTransStamp = " + localRootStamp);

                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Trans stamps not equal ->");
                    List<Stamps> transStamp = null; // List from server
                    ArrayList<Stamps> transLocalStamp = null;
                    ArrayList<Stamps> transStampShowToRemote = null;
                    ArrayList<Stamps> transStampShowFromRemote = null;

                    try {

                        if (!remoteRootStamp.equals("nothing")) {
                            // Without a remote Trans stamp this list stays null, and the helpers
                            // then treat the remote side as empty.
                            transStamp = server.getTransStampList(user_login, authToken, deviceid);

                        }
                        transLocalStamp = getLocalStampList("Trans", provider);

                        if (!localRootStamp.equals("nothing")) {
                            transStampShowToRemote = getStampsShowToRemote(transStamp, transLocalStamp);
                        }
                        transStampShowFromRemote = getStampsShowFromRemote(transStamp, transLocalStamp);
                        // Trans follows the Clients rules: uploads need a local Trans stamp, while
                        // refreshes only need matching ids.
                        if (transStampShowToRemote != null && (!transStampShowToRemote.isEmpty())) {
                            if (transStampShowToRemote.size() == 0)
                                Log.d("SyncTrans", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncTrans", "MySyncAdapter> Sending to server = " + transStampShowToRemote.size() + " Trans");
                            for (Stamps stamp : transStampShowToRemote) {
                                // A missing Trans row yields null and ends this pass through the
                                // inner catch.
                                Trans localTrans = getLocalTrans(provider, stamp.getId());
                                Status status = server.postTrans(user_login, authToken, deviceid, localTrans);
                                if (status.getStatus() == 201 || status.getStatus() == 202) {
                                    ContentValues values = new ContentValues();
                                    values.put("SyncStamp", status.getStamp());
                                    // Trans exposes its id through getID for this selection, while
                                    // downloaded items are matched through getId.
                                    String selection = "_ID = " + localTrans.getID();
                                    provider.update(MyProvider.TRANS_CONTENT_URI, values, selection, null);
                                }
                            }
                        }
                        if (!transStampShowFromRemote.isEmpty()) {
                            if (transStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + transStampShowFromRemote.size() + " Bills");
                            for (Stamps stamp : transStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                // One request per changed transaction, each with a single id.
                                List<Trans> items = server.getTransItem(user_login, stampID, authToken, deviceid);
                                for (Trans item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.TRANS_CONTENT_URI, cv, selection, null);
                                }
                            }
                            if (transStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                // Per-row Trans stamps are regenerated, then generateRootStamp is
                                // called for Trans.
                                MyApplication.getInstance().db.generateTransStamp();
                                MyApplication.getInstance().db.generateRootStamp("Trans");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncTrans", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Trans Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

            /////////// Settings

            try {
                // Settings pass. It has no upload step: local settings are only refreshed from the
                // server.
                remoteRootStamp = getRemoteStamp("Settings", authToken, deviceid);
                localRootStamp = getLocalStamp("Settings");
                if (localRootStamp == null) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemoteSettingsStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalSettingsStamp = " + localRootStamp);

                if (remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Settings stamps not equal ->");
                    List<Stamps> settingsStamp = null; // List from server
                    ArrayList<Stamps> settingsLocalStamp = null;
                    ArrayList<Stamps> settingsStampShowFromRemote = null;

                    try {

                        // The per-row list is requested only when the server has a Settings stamp;
                        // with "nothing" the download list comes out empty.
                        if (!remoteRootStamp.equals("nothing")) {
                            settingsStamp = server.getSettingsStampList(user_login, authToken, deviceid);
                        }
                        settingsLocalStamp = getLocalStampList("Settings", provider);

                        // Unlike the other passes, the download list is built only when a local
                        // Settings stamp exists. Without one it stays null and nothing is loaded.
                        if (!localRootStamp.equals("nothing")) {
                            settingsStampShowFromRemote = getStampsShowFromRemote(settingsStamp, settingsLocalStamp);
                        }

                        // The null check covers the missing local stamp case above.
                        if (settingsStampShowFromRemote != null && (!settingsStampShowFromRemote.isEmpty())) {
                            if (settingsStampShowFromRemote.size() == 0)
                                Log.d("SyncSettings", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncSettings", "MySyncAdapter> Loading from Server = " + settingsStampShowFromRemote.size() + " Settings");

                            for (Stamps stamp : settingsStampShowFromRemote) {
                                Log.e("zzz", "Remote Stamp = " + stamp.getStamp());
                                // getSettingsItem takes no id, so each selected stamp fetches and
                                // applies the full settings list. With two changed rows, the whole
                                // list is fetched and written twice.
                                List<Settings> items = server.getSettingsItem(user_login, authToken, deviceid);
                                for (Settings item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.SETTINGS_CONTENT_URI, cv, selection, null);
                                    Log.e("zzz", "Settings updated!");
                                }
                            }
                            // generateRootStamp is called for Settings, but no per-row generate
                            // method is called for it. This runs whenever the download list is
                            // non-empty.
                            MyApplication.getInstance().db.open();
                            MyApplication.getInstance().db.generateRootStamp("Settings");
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncSettings", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Settings Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

            ////////// Photos

            try {
                // Photos pass, the last one in the run.
                remoteRootStamp = getRemoteStamp("Photos", authToken, deviceid);
                localRootStamp = getLocalStamp("Photos");
                if (localRootStamp == null) localRootStamp = "nothing";
                Log.d("SyncStamp", "RemotePhotosStamp = " + remoteRootStamp);
                Log.d("SyncStamp", "LocalPhotosStamp = " + localRootStamp);

                // Photos is the only pass that checks for a null remote stamp. A null stamp comes
                // back when rootStampStatus200 is false or the request fails, and it runs the pass
                // with no remote list. In that case, if a local Photos stamp exists, every local
                // photo is uploaded.
                if (remoteRootStamp == null || remoteRootStamp.equals("nothing") || !remoteRootStamp.equals(localRootStamp)) {
                    Log.d("SyncStamp", "Photo stamps not equal ->");
                    List<Stamps> photoStamp = null; // List from server
                    ArrayList<Stamps> photoLocalStamp = null;
                    ArrayList<Stamps> photoStampShowToRemote = null;
                    ArrayList<Stamps> photoStampShowFromRemote = null;

                    try {

                        // The null check keeps a null remote stamp from throwing here as well.
                        if (remoteRootStamp != null && (!remoteRootStamp.equals("nothing"))) {
                            photoStamp = server.getPhotosStampList(user_login, authToken, deviceid);
                        }

                        photoLocalStamp = getLocalStampList("Photos", provider);

                        if (!localRootStamp.equals("nothing")) {
                            photoStampShowToRemote = getStampsShowToRemote(photoStamp, photoLocalStamp);
                        }
                        photoStampShowFromRemote = getStampsShowFromRemote(photoStamp, photoLocalStamp);

                        if (photoStampShowToRemote != null && (!photoStampShowToRemote.isEmpty())) {
                            if (photoStampShowToRemote.size() < 1)
                                Log.d("SyncPhotos", "MySyncAdapter> No local changes to update server");
                            else
                                Log.d("SyncPhotos", "MySyncAdapter> Sending to server = " + photoStampShowToRemote.size() + " Photos");

                            for (Stamps stamp : photoStampShowToRemote) {
                                // One ContentValues serves both writes below, so the second put
                                // replaces the SyncStamp set by the first.
                                ContentValues values = new ContentValues();
                                Photos localPhoto = getLocalPhotos(provider, stamp.getId());
                                // a failure on one photo does not stop the others
                                try {
                                    // Posts the row's data; the file itself is sent separately
                                    // afterwards. A null status skips the photo without changing
                                    // its row.
                                    Status status = server.postPhoto(user_login, authToken, deviceid, localPhoto);
                                    if (status != null) {
                                        // Besides 201 and 202, status 203 also leads to a file
                                        // upload. For 203, though, the returned stamp is not
                                        // written to the row before sending.
                                        if (status.getStatus() == 201 || status.getStatus() == 202 || status.getStatus() == 203) {
                                            values.put("SyncStamp", status.getStamp());
                                            String selection = "_ID = " + localPhoto.getId();
                                            if (status.getStatus() != 203)
                                                provider.update(MyProvider.PHOTOS_CONTENT_URI, values, selection, null);
                                            // Sends the file using the adapter's context; any
                                            // status other than 200 marks the row as shown below.
                                            Status statusPhoto = server.sendPhoto(user_login, authToken, deviceid, localPhoto, getContext());
                                            if (statusPhoto.getStatus() == 200)
                                                Log.d("SyncPhotoFile", "Photo uploaded - " + localPhoto.getName());
                                            else {
                                                // On a failed file upload the row's SyncStamp is
                                                // overwritten with this fixed value, replacing any
                                                // stamp stored just above. For a 203 reply this is
                                                // the only write to the row.
                                                values.put("SyncStamp", "111111111");
                                                String sel = "_ID = " + localPhoto.getId();
                                                provider.update(MyProvider.PHOTOS_CONTENT_URI, values, sel, null);
                                                Log.d("SyncPhotoFile", "Error " + statusPhoto.getStatus() + " Message = " + statusPhoto.getMessage());
                                            }

                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The failure is counted, and the loop moves on to the next
                                    // photo.
                                    syncResult.stats.numIoExceptions++;
                                }
                            }
                        }
                        if (!photoStampShowFromRemote.isEmpty()) {
                            if (photoStampShowFromRemote.size() == 0)
                                Log.d("SyncGoods", "MySyncAdapter> No local changes from server");
                            else
                                Log.d("SyncGoods", "MySyncAdapter> Loading from Server = " + photoStampShowFromRemote.size() + " Bills");
                            // As in the other passes, one request per changed photo id.
                            for (Stamps stamp : photoStampShowFromRemote) {
                                ArrayList<Long> stampID = new ArrayList<>();
                                stampID.add(stamp.getId());
                                List<Photos> items = server.getPhotosItem(user_login, stampID, authToken, deviceid);
                                for (Photos item : items) {
                                    ContentValues cv = item.getContentValues();
                                    String selection = "_ID = " + item.getId();
                                    provider.update(MyProvider.PHOTOS_CONTENT_URI, cv, selection, null);
                                    Log.e("zzz", "photo updated!");
                                }
                            }
                            // Per-row Photos stamps are regenerated, then generateRootStamp is
                            // called for Photos.
                            if (photoStampShowFromRemote.size() > 0) {
                                MyApplication.getInstance().db.open();
                                MyApplication.getInstance().db.generatePhotosStamp();
                                MyApplication.getInstance().db.generateRootStamp("Photos");
                            }
                        }

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        syncResult.databaseError = true;
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                        syncResult.stats.numAuthExceptions++;
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        syncResult.stats.numIoExceptions++;
                    }
                    Log.d("SyncPhotos", "MySyncAdapter> Finished.");
                } else {
                    Log.d("SyncStamp", "Photos Stamps equal");
                }
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.stats.numIoExceptions++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AuthenticatorException) syncResult.stats.numAuthExceptions++;
            else syncResult.stats.numIoExceptions++;
        }

    }

    /**
     * Returns one of four results for one table: the server's stamp, "nothing" for any status
     * other than 200, "deactivated" for a 301 during a run whose indicator is 123, or null when
     * the request throws. For any table but Root the server is asked only while rootStampStatus200
     * is true. Otherwise statStamp stays null, getStatus throws, and the method returns null. An
     * unknown table name behaves the same way.
     */
    private String getRemoteStamp(String table, String authToken, String devID) {
        String stamp = null;
        ParseComServer server = new ParseComServer();
        try {
            Status statStamp = null;
            // At most one of these checks matches, since the table names differ.
            if (table.equals("Root"))
                statStamp = server.getRootStamp(user_login, authToken, devID);
            if (table.equals("Groups") && rootStampStatus200)
                statStamp = server.getGroupsStamp(user_login, authToken, devID);
            if (table.equals("Goods") && rootStampStatus200)
                statStamp = server.getGoodsStamp(user_login, authToken, devID);
            if (table.equals("Photos") && rootStampStatus200)
                statStamp = server.getPhotosStamp(user_login, authToken, devID);
            if (table.equals("Trans") && rootStampStatus200)
                statStamp = server.getTransStamp(user_login, authToken, devID);
            if (table.equals("Bills") && rootStampStatus200)
                statStamp = server.getBillsStamp(user_login, authToken, devID);
            if (table.equals("Clients") && rootStampStatus200)
                statStamp = server.getClientsStamp(user_login, authToken, devID);
            if (table.equals("Settings") && rootStampStatus200)
                statStamp = server.getSettingsStamp(user_login, authToken, devID);
            // A 200 reply also opens the gate, so a successful Root request enables the table
            // requests later in the same run.
            if (statStamp.getStatus() == 200) {
                rootStampStatus200 = true;
                stamp = statStamp.getStamp();
                String last = statStamp.getMessage();
                // A null message would make this throw after stamp is already assigned, so the
                // stamp is still returned. A message of "OK" leaves last_update unchanged.
                if (!last.equals("OK")) last_update = last;
            } else {
                // 401 closes the gate so later table requests return null, and 404 opens it.
                // Statuses other than 200, 301, 401 and 404 leave the gate as it was. Every
                // non-200 status yields "nothing" unless the 301 case below applies.
                if (statStamp.getStatus() == 401) rootStampStatus200 = false;
                if (statStamp.getStatus() == 404) rootStampStatus200 = true;
                stamp = "nothing";
                if (statStamp.getStatus() == 301) {
                    rootStampStatus200 = true;
                    stamp = "nothing";
                    // Only a button-forced run turns a 301 into "deactivated"; otherwise it is
                    // treated like any other missing stamp.
                    if (forced_by_button_indicator == 123) stamp = "deactivated";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stamp;
    }

    /**
     * Reads the stored stamp for one table, or the overall Root stamp, through the application's
     * database helper after opening it. An unknown table name returns the empty string. Callers
     * map a null result to "nothing".
     */
    private String getLocalStamp(String table) {
        String stamp = "";
        MyApplication.getInstance().db.open();
        switch (table) {
            case "Root":
                stamp = MyApplication.getInstance().db.getRootStamp();
                break;
            case "Goods":
                stamp = MyApplication.getInstance().db.getGoodsRootStamp();
                break;
            case "Groups":
                stamp = MyApplication.getInstance().db.getGroupsRootStamp();
                break;
            case "Clients":
                stamp = MyApplication.getInstance().db.getClientsRootStamp();
                break;
            case "Trans":
                stamp = MyApplication.getInstance().db.getTransRootStamp();
                break;
            case "Photos":
                stamp = MyApplication.getInstance().db.getPhotosRootStamp();
                break;
            case "Bills":
                stamp = MyApplication.getInstance().db.getBillsRootStamp();
                break;
            case "Settings":
                stamp = MyApplication.getInstance().db.getSettingsStamp();
                break;
        }
        return stamp;
    }

    /**
     * Loads every row's _ID, SyncStamp, OldSyncStamp and UpCounter from the table's provider URI
     * and wraps each row in a Stamps object. The table name must be one of the seven synced
     * tables, since Root has no URI here. A null cursor yields an empty list, never null, so the
     * selection helpers can call size on the result.
     */
    private ArrayList<Stamps> getLocalStampList(String table, ContentProviderClient provider) throws RemoteException {
        Uri[] urls = new Uri[]{MyProvider.GOODS_CONTENT_URI, MyProvider.GROUPS_CONTENT_URI, MyProvider.CLIENTS_CONTENT_URI,
                MyProvider.TRANS_CONTENT_URI, MyProvider.PHOTOS_CONTENT_URI, MyProvider.BILLS_CONTENT_URI, MyProvider.SETTINGS_CONTENT_URI};
        String[] projection = new String[]{"_ID", "SyncStamp", "OldSyncStamp", "UpCounter"};
        ArrayList<Stamps> list = new ArrayList<>();
        Uri uri = null;

        // Each name maps to one array slot, and the checks are independent, so their order does
        // not matter.
        if (table.equals("Settings")) uri = urls[6];
        if (table.equals("Bills")) uri = urls[5];
        if (table.equals("Photos")) uri = urls[4];
        if (table.equals("Trans")) uri = urls[3];
        if (table.equals("Clients")) uri = urls[2];
        if (table.equals("Groups")) uri = urls[1];
        if (table.equals("Goods")) uri = urls[0];

        // No selection or sort order is given, so every row is read.
        Cursor c = provider.query(uri, projection, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                Stamps item = Stamps.fromCursor(c);
                list.add(item);
            }
        }
        if (c != null) {
            c.close();
        }

        return list;
    }

    /**
     * Reads the full group row with the given _ID, all columns, and builds a Groups from it.
     * Returns null when the cursor is null or no row matches. If several rows matched, the last
     * one read would be returned.
     */
    public static Groups getLocalGroup(ContentProviderClient provider, long ID) throws RemoteException {
        Groups item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.GROUPS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Groups.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup as getLocalGroup for the clients table. The Clients upload loop calls getId on
     * the result directly, so a null return ends that pass.
     */
    public static Clients getLocalClient(ContentProviderClient provider, long ID) throws RemoteException {
        Clients item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.CLIENTS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Clients.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup for the bills table; null means no bill has this _ID.
     */
    public static Bills getLocalBill(ContentProviderClient provider, long ID) throws RemoteException {
        Bills item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.BILLS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Bills.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup for the goods table, returning the last matching row or null.
     */
    public static Goods getLocalGood(ContentProviderClient provider, long ID) throws RemoteException {
        Goods item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.GOODS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Goods.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup for the transactions table; the Trans upload loop reads the id back through
     * getID.
     */
    public static Trans getLocalTrans(ContentProviderClient provider, long ID) throws RemoteException {
        Trans item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.TRANS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Trans.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup for the settings table, returning the last matching row or null.
     */
    public static Settings getLocalSettings(ContentProviderClient provider, long ID) throws RemoteException {
        Settings item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.SETTINGS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Settings.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Same lookup for the photos table. The Photos upload loop calls it outside its per-photo try,
     * so a provider failure here ends the whole Photos pass.
     */
    public static Photos getLocalPhotos(ContentProviderClient provider, long ID) throws RemoteException {
        Photos item = null;
        String selection = "_ID = " + ID;
        Cursor c = provider.query(MyProvider.PHOTOS_CONTENT_URI, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                item = Photos.fromCursor(c);
            }
        }
        if (c != null) {
            c.close();
        }
        return item;
    }

    /**
     * Picks local rows to upload. If the remote list is null or empty, every local row is sent.
     * Otherwise a row is sent when the remote list does not contain it (by Stamps.equals) and no
     * remote entry has its id. If a remote entry has its id, the row is sent only when its stamp
     * differs from that entry's old stamp and its UpCounter is higher. For example, local
     * UpCounter 5 against remote 3 is sent.
     */
    private ArrayList<Stamps> getStampsShowToRemote(List<Stamps> remoteStamps, ArrayList<Stamps> localStamps) {
        ArrayList<Stamps> result = new ArrayList<>();
        int sizeRemote = 0;
        // A null remote list counts as size 0, which selects every local row in the else-if
        // branch.
        if (remoteStamps != null) {
            try {
                sizeRemote = remoteStamps.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (localStamps.size() > 0 && sizeRemote > 0) {
            for (Stamps stamp : localStamps) {
                if (!remoteStamps.contains(stamp)) {
                    // The remote entry with the same id, as in getStampsShowFromRemote.
                    int same = -1;
                    for (int i = 0; i < remoteStamps.size() && same < 0; i++) {
                        if (remoteStamps.get(i).getId() == stamp.getId()) same = i;
                    }
                    if (remoteStamps.size() > 0) {
                        if (same >= 0) {

                            // Worked case: local id 9 with stamp "B" and UpCounter 4, against a
                            // remote id 9 whose old stamp is "A" and whose UpCounter is 3, is
                            // sent. If that remote old stamp were "B", the row would not be sent
                            // whatever the counters.
                            if (!stamp.getStamp().equals(remoteStamps.get(same).getOldStamp())) {
                                // With equal counters and a stamp different from the remote old
                                // stamp, neither this helper nor getStampsShowFromRemote selects
                                // the row.
                                if (stamp.getUpCounter() > remoteStamps.get(same).getUpCounter()) {
                                    result.add(stamp);
                                }
                            }
                        } else result.add(stamp);
                    }
                }
            }
        } else if (localStamps.size() > 0 && sizeRemote == 0) {
            for (Stamps stamp : localStamps) {
                result.add(stamp);
            }
        }
        return result;
    }

    /**
     * Picks local rows to refresh from the server and returns the local Stamps objects, so callers
     * request them by id. A row qualifies when three things hold: the remote list does not contain
     * it by Stamps.equals, a remote entry has the same id, and either the local stamp equals that
     * entry's old stamp or the local UpCounter is lower. An empty or null list on either side
     * gives an empty result, so ids present only on the server are never returned.
     */
    private ArrayList<Stamps> getStampsShowFromRemote(List<Stamps> remoteStamps, ArrayList<Stamps> localStamps) {
        ArrayList<Stamps> result = new ArrayList<>();
        int sizeRemote = 0;
        if (remoteStamps != null) {
            try {
                sizeRemote = remoteStamps.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (localStamps.size() > 0 && sizeRemote > 0) {
            for (Stamps localStamp : localStamps) {
                if (!remoteStamps.contains(localStamp)) {
                    for (int i = 0; i < remoteStamps.size(); i++) {
                        if (remoteStamps.get(i).getId() == localStamp.getId()) {
                            // Worked case: local id 7 with stamp "S1" and UpCounter 2 is refreshed
                            // against a remote id 7 whose old stamp is "S1", even if the remote
                            // counter is also 2. Against an old stamp of "S0", it is refreshed
                            // only when the remote counter is above 2, say 4.
                            if (localStamp.getStamp().equals(remoteStamps.get(i).getOldStamp())
                                    || localStamp.getUpCounter() < remoteStamps.get(i).getUpCounter())
                                result.add(localStamp);
                            // Only the first remote entry with a matching id is checked, as in
                            // getStampsShowToRemote.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

}
