/*
 * Binds to the Play in-app billing service when the activity is created and, once the connection
 * arrives, fetches the user's owned in-app items on a worker thread. The result handler skips
 * purchases whose parsed purchaseState is not "0". It then writes two TinyDB flags:
 * "cb_is_premium" when any purchase is kept, and "cb_is_premium_upgrade" when one of them is the
 * support item. These are the same flags InAppSettings reads. The UI language comes from the
 * stored "cb_language" preference, defaulting to "en".
 */
package com.lanrorex.androideraser.screen;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.lanrorex.androideraser.settings.InAppSettings;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;
import com.protectstarproject.UserPurchaseItems;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumCheckScreen extends AppCompatActivity
{
	public TinyDB tinyDB;

	/**
	 * Null until the connection callback fires and again after a disconnect; the task below calls
	 * it without a check, so it must only be started from onServiceConnected.
	 */
	private IInAppBillingService mService;

	protected ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);
			// Started here rather than in onCreate because the binder exists only once the service
			// has connected; the query is a blocking remote call, so it runs on the thread pool.
			new GetAllUserPurchasesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// BIND_AUTO_CREATE starts the service if needed; the binder is delivered later,
		// asynchronously, to mServiceConn.
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);

		tinyDB = new TinyDB(this);
		Language.load(this, tinyDB.getString("cb_language", "en"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unbinds only when a binder was received; if the service never connected or has since
		// disconnected, mService is null and nothing is unbound.
		if(mService != null) unbindService(mServiceConn);
	}

	public class GetAllUserPurchasesAsyncTask extends AsyncTask<Void, Void, Bundle>
	{
		@Override protected Bundle doInBackground(Void... voids)
		{
			Bundle result = null;
			try
			{
				// API version 3, the inapp type and a null continuation token; no continuation is
				// followed, so only the first page of owned items is read.
				result = mService.getPurchases(3, getPackageName(), InAppSettings.BILLING_PURCHASE_TYPE_INAPP, null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override protected void onPostExecute(Bundle result)
		{
			List<UserPurchaseItems> result_array = new ArrayList<>();
			boolean hasPremium = false;
			// A null bundle (the remote call threw) or a nonzero response code leaves both stored
			// flags untouched.
			if(result != null && result.getInt("RESPONSE_CODE") == 0)
			{
				// The three lists are parallel: index i in each refers to the same purchase, so
				// the sku and signature for purchase_data_array.get(i) are read at that same
				// index.
				ArrayList<String> full_data_array = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchase_data_array = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signature_data_array = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if(purchase_data_array != null)
					for(int i = 0; i < purchase_data_array.size(); i++)
					{
						String purchase_data = purchase_data_array.get(i);
						try
						{
							JSONObject purchase_data_json = new JSONObject(purchase_data);
							String purchaseStatusString = purchase_data_json.getString("purchaseState");
							// Both branches skip, so only a state of "0" falls through to be
							// recorded; for example "1" and "2" are both skipped.
							if(purchaseStatusString.equals("2"))
								continue;
							else if(!purchaseStatusString.equals("0")) continue;
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
						String signature_data = signature_data_array.get(i);
						String sku = full_data_array.get(i);
						if(sku.equals(InAppSettings.ITEM_PREMIUM_DEV_SUPPORT)) hasPremium = true;
						result_array.add(new UserPurchaseItems(sku, purchase_data, signature_data));
					}
				// Premium is set when at least one kept purchase exists, whatever its sku; the
				// upgrade flag needs the support sku specifically.
				tinyDB.putBoolean("cb_is_premium", !result_array.isEmpty());
				tinyDB.putBoolean("cb_is_premium_upgrade", hasPremium);
			}
		}
	}
}
