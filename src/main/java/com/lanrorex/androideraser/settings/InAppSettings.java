/*
 * Settings screen that sells and restores the premium in-app items through the Play billing
 * service, and holds the user's erase preferences and the daily erase quota for non-premium users.
 * On bind, AvailablePurchaseAsyncTask loads the sku details into availablePurchases. purchaseItem
 * requires that list to contain the sku, stores a random payload per sku, and launches the buy
 * flow; its result comes back in onActivityResult, where validatePurchase consumes the stored
 * payload entry. GetAllUserPurchasesAsyncTask rewrites the "cb_is_premium" and
 * "cb_is_premium_upgrade" TinyDB flags from the owned items. The static helpers read the same
 * TinyDB store from any Context.
 */
package com.lanrorex.androideraser.settings;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;
import com.lanrorex.androideraser.Limit;
import com.lanrorex.androideraser.MethodsAdapter;
import com.lanrorex.androideraser.R;
import com.lanrorex.androideraser.screen.MethodScreen;
import com.lanrorex.androideraser.shredder.Storage;
import com.lanrorex.androideraser.shredder.search.adapter.ListItem;
import com.lanrorex.androideraser.shredder.shred.methods.EraseMethods;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;
import com.lanrorex.androideraser.utils.Utility;
import com.protectstarproject.AvailablePurchase;
import com.protectstarproject.UserPurchaseItems;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class InAppSettings extends AppCompatActivity
{
	//Billing response codes
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Passed to startIntentSenderForResult and matched in onActivityResult to recognise the
	 * purchase result.
	 */
	public final static int BILLING_REQUEST_CODE = 1001; // can be anything.

	public final static String BILLING_PURCHASE_TYPE_INAPP = "inapp";
	public final static String BILLING_PURCHASE_TYPE_SUBS = "subs";

	public TinyDB tinyDB;

	/**
	 * The in-app product ids offered by the app
	 */
	public static final String ITEM_PREMIUM = "com.lanrorex.androideraser.premium";
	public static final String ITEM_PREMIUM_DEV_SUPPORT = "com.lanrorex.androideraser.premium.support";

	/**
	 * The daily limit for the number of bytes that can be deleted if not premium
	 */
	public static final long NON_PREMIUM_BYTES = 104587600L;

	/**
	 * TinyDB keys of the settings: the index into MethodScreen.mMethods of the default erase method
	 * (int, -1 = none, ask each time) and whether the explorer lists hidden files (boolean)
	 */
	public static final String KEY_DEFAULT_METHOD = "cb_default_method";
	public static final String KEY_HIDDEN_FILES = "cb_hidden_files";

	/**
	 * Null until the connection arrives; purchaseItem checks it before use, while the async tasks
	 * assume it is already set.
	 */
	public IInAppBillingService mService;
	public boolean mServiceBound = false;

	public AvailablePurchaseAsyncTask mAvailablePurchaseAsyncTask;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		bindService();

		tinyDB = new TinyDB(this);
		Language.load(this, tinyDB.getString("cb_language", "en"));

		// The buy section is hidden for premium users; the version label and heart icon reflect
		// the flags last written by a purchase or restore.
		if(tinyDB.getBoolean("cb_is_premium", false)) findViewById(R.id.mPremium).setVisibility(View.GONE);
		((TextView) findViewById(R.id.mCurrentVersion)).setText(getString(tinyDB.getBoolean("cb_is_premium", false) ? R.string.premium : R.string.basic));
		findViewById(R.id.mHeart).setVisibility(tinyDB.getBoolean("cb_is_premium_upgrade", false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.mBuyPremium).setOnClickListener(v -> purchaseItem(ITEM_PREMIUM));
		findViewById(R.id.mBuyPremiumSupport).setOnClickListener(v -> purchaseItem(ITEM_PREMIUM_DEV_SUPPORT));
		// Restore passes true so the task shows a progress bar and a toast with the outcome.
		findViewById(R.id.mRestore).setOnClickListener(v -> new GetAllUserPurchasesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));

		List<String> methods = new ArrayList<>();
		methods.add(getString(R.string.ask_each_time));
		// The dropdown holds one "ask each time" entry followed by one name per
		// MethodScreen.mMethods entry, in the same order, so spinner position p maps to method
		// index p - 1.
		for(ListItem item : MethodScreen.mMethods) methods.add(((MethodsAdapter.MethodItem) item).getEraseMethod().mValue.getName(this));
		Spinner defaultMethod = findViewById(R.id.mDefaultMethod);
		defaultMethod.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, methods));
		// Position 0 is "ask each time", stored as -1
		defaultMethod.setSelection(tinyDB.getInt(KEY_DEFAULT_METHOD, -1) + 1);
		defaultMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Example: choosing the third entry (position 2) stores index 1; choosing "ask
				// each time" stores -1, which getDefaultMethod turns into null.
				tinyDB.putInt(KEY_DEFAULT_METHOD, position - 1);
			}

			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		Switch hiddenFiles = findViewById(R.id.mHiddenFiles);
		hiddenFiles.setChecked(getHiddenFiles(this));
		// Each toggle is written immediately; getHiddenFiles reads it back with a default of
		// false.
		hiddenFiles.setOnCheckedChangeListener((button, isChecked) -> tinyDB.putBoolean(KEY_HIDDEN_FILES, isChecked));
	}

	/**
	 * Bind to the InAppPurchase Service
	 */
	public void bindService()
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Same Play billing bind as in PremiumCheckScreen; the binder arrives later in
		// mServiceConn.
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}

	protected ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag keeps onDestroy from unbinding after the service has gone away.
			mServiceBound = false;
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = IInAppBillingService.Stub.asInterface(service);

			/**
			 * We need to call this in another thread so that it won't cause perfomance issues
			 */
			mAvailablePurchaseAsyncTask = new AvailablePurchaseAsyncTask();
			// availablePurchases starts empty, so purchaseItem returns ITEM_UNAVAILABLE until this
			// task's onPostExecute fills it.
			mAvailablePurchaseAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			mServiceBound = true;
		}
	};

	@Override public void onPause()
	{
		super.onPause();
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		// Unbinds only after a successful connection that has not since been lost, as tracked by
		// mServiceBound.
		if(mServiceBound) unbindService(mServiceConn);
	}

	/**
	 * This is our response if smth worked or not.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == BILLING_REQUEST_CODE)
		{
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// Any result other than RESULT_OK, such as a cancelled dialog, changes nothing.
			if(resultCode == RESULT_OK)
				try
				{
					JSONObject jo = new JSONObject(purchaseData);
					// Accepted only if this activity instance issued a payload for the productId
					// and the package name matches ours; on success both premium flags and the
					// visible state are updated in place.
					if(validatePurchase(jo))
					{
						tinyDB.putBoolean("cb_is_premium", true);
						// The upgrade flag is set only for the support sku; buying the plain
						// premium item writes false.
						tinyDB.putBoolean("cb_is_premium_upgrade", jo.getString("productId").equals(ITEM_PREMIUM_DEV_SUPPORT));
						Utility.collapse(findViewById(R.id.mPremium));
						((TextView) findViewById(R.id.mCurrentVersion)).setText(getString(tinyDB.getBoolean("cb_is_premium", false) ? R.string.premium : R.string.basic));
						findViewById(R.id.mHeart).setVisibility(tinyDB.getBoolean("cb_is_premium_upgrade", false) ? View.VISIBLE : View.GONE);
						new AlertDialog.Builder(this).setTitle(R.string.thank_you).setMessage(R.string.purchase_successfull).setPositiveButton(R.string.close, null).show();
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
		}
	}

	/**
	 * @param itemId this is the Item you want to buy
	 * @return the current result from the server of Google Play
	 */
	public int purchaseItem(String itemId)
	{
		// Returns BILLING_UNAVAILABLE when the service is not connected or billing is unsupported,
		// ITEM_UNAVAILABLE when the sku was not in the sku-details result, ERROR on any remote
		// exception, and otherwise the code from getBuyIntent.
		if(mService != null && isBillingSupported())
		{
			if(!checkIfPurchaseIsAvailable(itemId)) return BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
			try
			{
				// A fresh payload is generated for every attempt and replaces any earlier one for
				// the same sku in currentRequest.
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), itemId, BILLING_PURCHASE_TYPE_INAPP, getPayLoad(itemId));
				int code = buyIntentBundle.getInt("RESPONSE_CODE");
				// OK launches the Play purchase dialog under BILLING_REQUEST_CODE; ALREADY_OWNED
				// instead runs a restore query so the stored flags catch up with what the account
				// owns.
				if(code == BILLING_RESPONSE_RESULT_OK)
				{
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
				else if(code == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) new GetAllUserPurchasesAsyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return buyIntentBundle.getInt("RESPONSE_CODE");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	private boolean isBillingSupported()
	{
		try
		{
			// Version 3 with the inapp type; any exception counts as unsupported.
			return mService.isBillingSupported(3, getPackageName(), BILLING_PURCHASE_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaced wholesale by AvailablePurchaseAsyncTask and empty until that task finishes.
	 */
	public List<AvailablePurchase> availablePurchases = new ArrayList<>();

	private boolean checkIfPurchaseIsAvailable(String sku)
	{
		for(AvailablePurchase a : availablePurchases)
			if(a.getSku().equals(sku)) return true;
		return false;
	}

	/**
	 * Maps each sku to the last payload issued for it; an entry is removed once a result for that
	 * sku is checked, whether or not it is accepted.
	 */
	private HashMap<String, String> currentRequest = new HashMap<>();

	private String getPayLoad(String sku)
	{
		// Produces a 36-character string drawn from digits and lowercase letters.
		String payload = new RandomString(36).nextString();
		currentRequest.put(sku, payload);
		return payload;
	}

	private boolean validatePurchase(JSONObject jo)
	{
		try
		{
			String productId = jo.getString("productId");
			String packageName = jo.getString("packageName");
			if(currentRequest.containsKey(productId))
			{
				currentRequest.remove(productId);
				// Because the entry is removed first, a second result for the same sku fails
				// unless a new payload has been issued.
				return packageName.equals(getPackageName());
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// Missing keys, malformed JSON or an sku with no pending payload all give false.
		return false;
	}

	/**
	 * Collects actually all available Purchases
	 */
	public class AvailablePurchaseAsyncTask extends AsyncTask<Void, Void, Bundle>
	{
		@Override protected Bundle doInBackground(Void... voids)
		{
			// Exactly the two products sold here are queried.
			ArrayList<String> skuList = new ArrayList<>();
			skuList.add(ITEM_PREMIUM);
			skuList.add(ITEM_PREMIUM_DEV_SUPPORT);

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle result = null;
			try
			{
				result = mService.getSkuDetails(3, getPackageName(), BILLING_PURCHASE_TYPE_INAPP, querySkus);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override protected void onPostExecute(Bundle result)
		{
			List<AvailablePurchase> result_array = new ArrayList<>();
			if(result != null && result.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> skuDetails = result.getStringArrayList("DETAILS_LIST");
				if(skuDetails != null)
					for(String thisResponse : skuDetails)
						try
						{
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							// Any sku other than ITEM_PREMIUM gets the support title and
							// description.
							result_array.add(new AvailablePurchase(getString(sku.equals(ITEM_PREMIUM) ? R.string.premium_upgrade : R.string.premium_upgrade_support), getString(sku.equals(ITEM_PREMIUM) ? R.string.premium_upgrade_desc : R.string.premium_upgrade_support_desc), sku, price));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
			}
			// Assigned even when the query failed; the list is then empty and purchases are
			// refused until the next bind.
			availablePurchases = result_array;
		}
	}

	/**
	 * Checks if user has premium or not
	 */
	public class GetAllUserPurchasesAsyncTask extends AsyncTask<Void, Void, Bundle>
	{
		private ProgressBar progressBar;
		/**
		 * True for the restore button and for purchaseItem's ALREADY_OWNED path; only then are the
		 * progress bar and toast shown.
		 */
		private boolean restore = false;

		public GetAllUserPurchasesAsyncTask(boolean restore)
		{
			this.restore = restore;
		}

		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			if(restore)
			{
				progressBar = new ProgressBar(InAppSettings.this, null, android.R.attr.progressBarStyleHorizontal);
				progressBar.setIndeterminate(true);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				((LinearLayout) findViewById(R.id.main)).addView(progressBar, 0, layoutParams);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override protected Bundle doInBackground(Void... voids)
		{
			Bundle result = null;
			try
			{
				result = mService.getPurchases(3, getPackageName(), BILLING_PURCHASE_TYPE_INAPP, null);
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
			if(result != null && result.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> full_data_array = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchase_data_array = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signature_data_array = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if(purchase_data_array != null)
					for(int i = 0; i < purchase_data_array.size(); i++)
					{
						// The three parallel lists are read at the same index; purchaseState is
						// not checked here, so every returned item counts.
						String purchase_data = purchase_data_array.get(i);
						String signature_data = signature_data_array.get(i);
						String sku = full_data_array.get(i);
						if(sku.equals(ITEM_PREMIUM_DEV_SUPPORT)) hasPremium = true;
						result_array.add(new UserPurchaseItems(sku, purchase_data, signature_data));
					}
				// Premium when any owned item exists; a failed query leaves both flags as they
				// were.
				tinyDB.putBoolean("cb_is_premium", !result_array.isEmpty());
				tinyDB.putBoolean("cb_is_premium_upgrade", hasPremium);
			}
			if(progressBar != null) progressBar.setVisibility(View.GONE);
			// result_array stays empty when the query failed, so the toast then says nothing was
			// bought.
			if(restore) Toast.makeText(InAppSettings.this, getString(result_array.isEmpty() ? R.string.no_items_bought : R.string.items_restored), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Characters used to generate a random payload id
	 */
	private static final char[] symbols;

	/**
	 * Fills symbols with the 10 digits and then the 26 lowercase letters, 36 characters in all.
	 */
	static
	{
		StringBuilder tmp = new StringBuilder();
		for(char ch = '0'; ch <= '9'; ++ch) tmp.append(ch);
		for(char ch = 'a'; ch <= 'z'; ++ch) tmp.append(ch);
		symbols = tmp.toString().toCharArray();
	}

	private class RandomString
	{
		private final char[] buf;
		private final SecureRandom random;

		/**
		 * A length below 1 throws, after the SecureRandom has been created.
		 */
		private RandomString(int length)
		{
			random = new SecureRandom();
			if(length < 1) throw new IllegalArgumentException("Length < 1: " + length);
			this.buf = new char[length];
		}

		private String nextString()
		{
			// buf is overwritten on each call, with each character picked uniformly from symbols;
			// new String copies it, so earlier results are unaffected.
			for(int idx = 0; idx < buf.length; ++idx)
			{
				buf[idx] = symbols[random.nextInt(symbols.length)];
			}
			return new String(buf);
		}
	}

	/**
	 * @return the erase method chosen as default, or null when none is chosen (ask each time)
	 */
	public static EraseMethods.EraseMethod getDefaultMethod(Context context)
	{
		int index = new TinyDB(context).getInt(KEY_DEFAULT_METHOD, -1);
		// Out-of-range values, including -1 and an index left over after the method list shrinks,
		// return null.
		if(index < 0 || index >= MethodScreen.mMethods.length) return null;
		return ((MethodsAdapter.MethodItem) MethodScreen.mMethods[index]).getEraseMethod();
	}

	public static boolean getHiddenFiles(Context context)
	{
		return new TinyDB(context).getBoolean(KEY_HIDDEN_FILES, false);
	}

	/**
	 * Returns the bytes already counted today in pair.current and the verdict in pair.canDelete.
	 * For non-premium users an allowed call also adds size_to_delete to today's stored total, so
	 * the call both checks and records the quota.
	 */
	public static Limit.Pair canDelete(Context c, long size_to_delete)
	{
		TinyDB tinyDB = new TinyDB(c);
		Limit.Pair pair = new Limit.Pair();
		if(tinyDB.getBoolean("cb_is_premium", false))
		{
			pair.current = 0;
			pair.canDelete = true;
			return pair;
		}
		try
		{
			// If getObject yields null, the getDate call throws NullPointerException, which the
			// catch below treats as the first erase of a day.
			Limit limit = (Limit) tinyDB.getObject("cb_limit_object", Limit.class);
			// Dates are compared as strings formatted by Limit.dateFormat(); a stored date from an
			// earlier day starts a new total.
			if(limit.getDate().equals(Limit.dateFormat().format(new Date())))
			{
				if(limit.getAmount() > InAppSettings.NON_PREMIUM_BYTES)
				{
					pair.current = limit.getAmount();
					pair.canDelete = false;
					return pair;
				}
				// Example with L = NON_PREMIUM_BYTES: if today's total is L - 10 and 20 bytes are
				// requested, the sum exceeds L and the request is refused with the total
				// unchanged; a 10-byte request reaches exactly L and is allowed.
				if(limit.getAmount() + size_to_delete > InAppSettings.NON_PREMIUM_BYTES)
				{
					pair.current = limit.getAmount();
					pair.canDelete = false;
					System.out.println(Storage.humanReadableByteCount(limit.getAmount() + size_to_delete) + " to much");
					return pair;
				}
				pair.current = limit.getAmount();
				pair.canDelete = true;
				// Only an allowed request is added, and it is saved back immediately.
				limit.increase(size_to_delete);
				tinyDB.putObject("cb_limit_object", limit);
				System.out.println("New Amount " + Storage.humanReadableByteCount(limit.getAmount()));
				return pair;
			}
			else
			{
				// A new day: the old total is discarded and replaced by a Limit holding just this
				// request.
				if(size_to_delete > InAppSettings.NON_PREMIUM_BYTES)
				{
					pair.current = 0;
					pair.canDelete = false;
					System.out.println(Storage.humanReadableByteCount(size_to_delete) + " to much");
					return pair;
				}
				pair.current = 0;
				pair.canDelete = true;
				System.out.println("Created with " + Storage.humanReadableByteCount(size_to_delete));
				tinyDB.putObject("cb_limit_object", new Limit(new Date(), size_to_delete));
				return pair;
			}
		}
		catch(NullPointerException e)
		{
			// Handled the same as the new-day branch: a single request larger than the limit is
			// refused, and otherwise a fresh Limit is stored.
			if(size_to_delete > InAppSettings.NON_PREMIUM_BYTES)
			{
				pair.current = 0;
				pair.canDelete = false;
				System.out.println(Storage.humanReadableByteCount(size_to_delete) + " to much");
				return pair;
			}
			pair.current = 0;
			pair.canDelete = true;
			System.out.println("Created with " + Storage.humanReadableByteCount(size_to_delete));
			tinyDB.putObject("cb_limit_object", new Limit(new Date(), size_to_delete));
			return pair;
		}
	}
}
