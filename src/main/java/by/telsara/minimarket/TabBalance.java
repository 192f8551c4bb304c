/*
 * Shows the account balance for the user's login and keeps the last successful result in the
 * activity's private preferences. onCreate first asks AccountManager for an auth token, which
 * arrives later through a callback. It then shows the cached values and, 500 ms later, starts a
 * RecoverBalanceFromServer task. The authToken field is shared between that callback and the task;
 * if it is still null when the task starts, the task shows a no-network toast and stops. A
 * successful reply fills the views and saves them again, and the menu's update item repeats the
 * fetch.
 */
package by.telsara.minimarket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.telsara.minimarket.authentication.AuthenticatorActivity;
import by.telsara.minimarket.syncadapter.ParseComServer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TabBalance extends Activity {


	/**
	 * Read in getLogin, and used by the token request to open the account UI.
	 */
	private AccountManager mAccountManager;
	/**
	 * Set both by the token callback and by getLogin; it holds whichever account was seen last.
	 */
	private Account mConnectedAccount;
	SharedPreferences 	sPref;
	TextView tvBalance, tvEst, tvAcc, tvCost, tvDiscount, tvBalance_title; 
	/**
	 * Keys for the SharedPreferences returned by getPreferences, so these values belong to this
	 * activity alone.
	 */
	public String ACC="ACC";
	public String BALANCE_TITLE="BALANCE_TITLE";
	public String BALANCE="BALANCE";
	public String ESTIMATION="ESTIMATION";
	public String COST="COST";
	public String DISCOUNT="DISCOUNT";
	public String DATE="DATE";
	/**
	 * Stays null until the AccountManager callback returns a token; RecoverBalanceFromServer
	 * checks it before running.
	 */
	private String authToken = null;
    public String server_url=new Servers().getNativeServer();    
    String user_alias="ABC";
	/**
	 * Resource text put in front of the fetch timestamp in the title view.
	 */
	String bal_title="";	   	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_balance);
        
    	mAccountManager = AccountManager.get(this);    	
    	bal_title=getResources().getString(R.string.balance_actual_tv);
        tvBalance=(TextView) findViewById(R.id.tvBalance);
        tvBalance_title=(TextView) findViewById(R.id.tvBalanceActual);
        tvEst=(TextView) findViewById(R.id.tvBalanceEst);
        tvCost=(TextView) findViewById(R.id.tvBalanceCosts);
        tvDiscount=(TextView) findViewById(R.id.tvBalanceDiscount);        
        tvAcc=(TextView) findViewById(R.id.tvBalanceAccount);
    	// The token request is asynchronous, so this returns before authToken is set.
    	getTokenForAccountCreateIfNeeded("by.telsara.minimarket.auth", "Full access");
        // Shows the values saved by the last successful fetch, so the screen is filled before the
        // network answers.
        initData();
        
    	// The 500 ms delay gives the token callback a head start; if the token still hasn't
    	// arrived, the task's onPreExecute reports it and stops.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new Handler().postDelayed(new Runnable()  				{

					@Override
					public void run() {
						getBalance();
					}
				}, 500);
			}
    	});        
    }   
    
    /**
     * Starts a fetch only when AuthenticatorActivity reports a connection; otherwise shows a
     * centred long toast and leaves the cached values on screen.
     */
    private void getBalance(){    	    	
		if(AuthenticatorActivity.isOnline(this)){
			String installation_id=Installation.id(this);
	        checkForBalance(getLogin(), authToken, installation_id, this);
		}else{
			Toast my_toast=Toast.makeText(this, getResources().getString(R.string.auth_error_no_network), Toast.LENGTH_LONG);
			my_toast.setGravity(Gravity.CENTER, 0, 0);
			my_toast.show();
		}    	
    	
    	
    }
    
    /**
     * A key that was never saved reads as an empty string, so a first launch shows blank views.
     */
    private void initData(){
        sPref = getPreferences(MODE_PRIVATE);
        tvBalance_title.setText(sPref.getString(BALANCE_TITLE, ""));
        tvBalance.setText(sPref.getString(BALANCE, ""));
        tvEst.setText(sPref.getString(ESTIMATION, ""));
        tvCost.setText(sPref.getString(COST, ""));
        tvAcc.setText(sPref.getString(ACC, ""));
        try{
        	// A zero discount is saved as the bare number, for example "0" with length 1, so it
        	// stays hidden. A positive discount is saved in its longer wrapped form and is shown.
        	if(sPref.getString(DISCOUNT, "").length()>5){
        		tvDiscount.setVisibility(View.VISIBLE);
            	tvDiscount.setText(sPref.getString(DISCOUNT, ""));
        	}else{
        		tvDiscount.setVisibility(View.INVISIBLE);
        	}            
        }catch(Exception ee){
        	ee.printStackTrace();
        }        
    }    
    /**
     * Copies the text currently shown in the views. It is called only after a reply with status
     * "200", so failed fetches never overwrite the cache.
     */
    private void saveData(){
        sPref = getPreferences(MODE_PRIVATE);
        Editor ed = sPref.edit();
        ed.putString(BALANCE_TITLE, tvBalance_title.getText().toString());
        ed.putString(BALANCE, tvBalance.getText().toString());
        ed.putString(COST, tvCost.getText().toString());
        ed.putString(DISCOUNT, tvDiscount.getText().toString());
        ed.putString(ESTIMATION, tvEst.getText().toString());
        // DATE gets the title text, which ends with the timestamp of the fetch.
        ed.putString(DATE, tvBalance_title.getText().toString());
        ed.putString(ACC, tvAcc.getText().toString());
        // commit writes synchronously on the UI thread.
        ed.commit();
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.balancemenu, menu);		
		return true;
	}	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        
        switch (item.getItemId()) {
        case R.id.update_balance:
        	// Manual refresh runs the same connectivity check and fetch as the delayed call in
        	// onCreate.
        	getBalance();
    	break;
    	       
        }
        return super.onOptionsItemSelected(item);
    }
       	
   /**
    * A new task is built on each call because an AsyncTask instance can be executed only once.
    */
   private void checkForBalance(String login, String au_token, String inst_id, final Context cnt){
    	try{		        
            new RecoverBalanceFromServer().execute(login, au_token, inst_id);
    	} catch (Exception e) {							
		e.printStackTrace();
		}
    } 
   
	class RecoverBalanceFromServer extends AsyncTask<String, Void, Balance> {

		/**
		 * Created along with each task, so every fetch has its own dialog.
		 */
		ProgressDialog pd=new ProgressDialog(TabBalance.this);
		
	     @Override
	     protected void onPreExecute() {
	          
	         if (authToken == null) {			 
	 			Toast.makeText(TabBalance.this, getResources().getString(R.string.auth_error_no_network), Toast.LENGTH_SHORT).show();
	 			// Cancelling here means the server call and onPostExecute are skipped, and the
	 			// dialog is never shown.
	 			cancel(true);
	         }else{
	    		pd.show();
	         } 
	     }		
		
		@Override
		protected Balance doInBackground(String... params) {
						
			ParseComServer ps=new ParseComServer();
			Balance _bal=null;
			try {
				// The token is sent as a Bearer credential. Any exception leaves _bal null, and
				// that null reaches onPostExecute.
				_bal=ps.getUserBalance(params[0], "Bearer " + params[1], params[2]);
				
			} catch (Exception e) {
					e.printStackTrace();
			}					
			return _bal;
		}
		
		@Override
        protected void onPostExecute(Balance bal) {            
                 
            // The dialog is dismissed before parsing, so a reply that fails to parse still closes
            // it.
            if(pd.isShowing()){
                pd.dismiss();
            }

			try{
				// A null result throws here and the outer catch swallows it, so views and cache
				// stay unchanged. Only status "200" updates anything.
				if(bal.getStatus().equals("200")){
					
					tvAcc.setText(bal.getAccount());										
										
					String dateSent = null;

					SimpleDateFormat formatter = new SimpleDateFormat(
							"dd.MM.yyyy HH:mm:ss");
					dateSent = formatter.format(new Date());
					tvBalance_title.setText(bal_title+" "+dateSent);
					
					// Balance and cost arrive as strings. If either fails to parse, the outer
					// catch is reached after tvAcc and the title are already changed, and saveData
					// is skipped.
					float bal1=Float.valueOf(bal.getBalance());
					float cost1=Float.valueOf(bal.getCost());					
					tvBalance.setText(getFormatedSum(bal1));
					tvCost.setText(getFormatedSum(cost1));					
					
					// Float division truncated toward zero, e.g. balance 25.5 and cost 3 give 8.5,
					// shown as 8.
					int est_days=(int) (bal1/cost1);
					String day_word="";
					// Only counts above 1 use the plural resource, so 0 and 1 both take the
					// singular word.
					if(est_days>1){
						day_word=getResources().getString(R.string.balance_days);
					}else{
						day_word=getResources().getString(R.string.balance_day);
					}	
					tvEst.setText(String.valueOf(est_days)+" "+day_word);					
					
		            // A discount that is not an integer is caught here without stopping the outer
		            // flow, so the other values are still saved.
		            try{
		            	String disc=bal.getDiscount();	
		            	int disc_int=Integer.valueOf(disc);
		            	if(disc_int>0){ 
		            		tvDiscount.setVisibility(View.VISIBLE);   
		            		// E.g. "5" becomes "(5% " plus the discount word and ")".
		            		disc=disc+"% "+getResources().getString(R.string.balance_discount);
		            		disc="("+disc+")";
		        			tvDiscount.setText(disc);
		            	}else{
		        			tvDiscount.setText(disc);
		        			tvDiscount.setVisibility(View.INVISIBLE);
		            	}
					}catch(Exception ee){
						ee.printStackTrace();
					}
					// Saves everything now shown, including the discount text as set above.
					saveData();
				}
			}catch(Exception err){
				err.printStackTrace();
			}			
        }		
	}       
    
    /**
     * Because an Activity is passed, AccountManager can show its own UI to add an account or
     * confirm access. With a null handler the callback runs on the main thread.
     */
    public void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) {
        mAccountManager.getAuthTokenByFeatures(accountType, authTokenType, null, this, null,
                null, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        Bundle bnd = null;
                        try {
                            bnd = future.getResult();                        
							// Any failure, such as a cancelled request, is printed and leaves
							// authToken unchanged.
							authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
							if(authToken != null) {
	                            String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
	                            mConnectedAccount = new Account(accountName, "by.telsara.minimarket.auth");                            
	                        }
                        } catch (Exception e) {                            
                            e.printStackTrace();
                        }                        
                    }
                }
                , null);        
    }   
    /**
     * Formats the amount as currency, e.g. for a German default locale 12.5 becomes "12,50 €".
     */
    public String getFormatedSum(float sum){
    	NumberFormat nf = NumberFormat.getCurrencyInstance();
        // The currency follows the device's default locale. java.util.Currency.getInstance throws
        // IllegalArgumentException for a locale without a country, so such a locale keeps the
        // format's own currency.
        if (Locale.getDefault().getCountry().length() > 0)
            nf.setCurrency(java.util.Currency.getInstance(Locale.getDefault()));
        return nf.format(sum);
    }
    
    /**
     * Uses the first account of the app's type. It returns an empty string when no such account
     * exists, and that empty login is still sent to the server.
     */
    public String getLogin(){
		String login = "";
		mAccountManager = AccountManager.get(this);
		Account[] accounts = mAccountManager.getAccountsByType("by.telsara.minimarket.auth");
		if(accounts.length > 0) {
			mConnectedAccount = accounts[0];
			login = accounts[0].name;
		}
		return login;    	
    }
}
