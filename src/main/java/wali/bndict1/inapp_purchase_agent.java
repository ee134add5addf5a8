/*
 * Runs one in-app purchase session at a time against the device billing service, keeping all
 * session data in static fields. init must run first: it sets the product id, purchase token and
 * ad ids, and loads the cached purchase flag and reward-ad timer from the "inapp" preferences.
 * Each public request calls setup, which binds the service; onServiceConnected checks billing
 * support, then starts a buy flow, a consume or an ownership query by request type. Results go to
 * the listener and are cached in preferences, and destroy unbinds and resets state so the next
 * request can start.
 */
package wali.bndict1;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

//// NOTES:
////   1. sku = "android.test.purchased" for testing inapp purchases
////   2. developers should set it to their respective product id
////

public class inapp_purchase_agent {

	/**
	 * Receives every outcome; success and finished are both true only for a verified buy, while
	 * query and consume results always arrive with finished true and success carrying the result.
	 */
	public interface inapp_purchase_listener {
		void on_inapp_purchase_result(int request_type, boolean success, boolean finished, String msg);
	}

	/**
	 * Request codes tag listener callbacks; the purchase code 501 also serves as the activity
	 * request code for the buy intent, so handleActivityResult matches results against it.
	 */
	public static final int __request_type_none__ = 0;
	public static final int __request_type_purchase__ = 501;
	public static final int __request_type_restore__ = 502;
	public static final int __request_type_consume__ = 503;
	public static final int __request_type_purchase_state_query__ = 504;

	/**
	 * Session state; anything other than uninitialized makes setup ignore new requests until
	 * destroy resets it.
	 */
	private static final int __state_uninitialized__ = 0;
	private static final int __state_purchasing__ = 1;
	private static final int __state_restoring_purchase__ = 2;
	private static final int __state_consuming_purchase__ = 3;
	private static final int __state_checking_purchase__ = 4;

	/**
	 * Set by init: both are true for non-release builds and false for release builds.
	 */
	private static boolean inapp_in_debug_mode;
	private static boolean inapp_consume_enabled;
	private static final long __purchase_recheck_interval_s__ = 2592000; // 30 days

	private static ServiceConnection conn;
	private static IInAppBillingService srv;

	private static inapp_purchase_listener listener = null;

	private static int state = __state_uninitialized__;
	private static int request_type = __request_type_none__;

	/**
	 * Used for preferences and to launch the buy intent; destroy clears it, so save_settings needs
	 * a later init or setup to set it again.
	 */
	private static Activity actv = null;

	private static String package_name = "";
	private static String purchase_id = "";
	/**
	 * Built in init as "inapp:<package>:<product id>" and sent both as the buy payload and as the
	 * token to consume.
	 */
	private static String purchase_token = "";
	private static boolean consume_result = false;
	private static String consume_msg = "";
	private static boolean purchase_state_query_result = false;
	/**
	 * Starts true so a query that hits no error lets its result overwrite the cached purchase
	 * flag.
	 */
	private static boolean purchase_state_query_completed = true;
	private static String purchase_state_query_msg = "";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static boolean is_purchased = false;
	/**
	 * 0 means the reward ad is still valid, 1 means expired, 2 means expired for seven or more
	 * periods; see init.
	 */
	private static int reward_video_expired = 0;

	private static String admob_banner_id = "";
	private static String admob_interstitital_id = "";
	private static String admob_reward_ad_id = "";

	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The preference key is the product id with dots turned into underscores, e.g.
	 * "android.test.purchased" becomes "android_test_purchased"; "updatetm" gets the save time in
	 * milliseconds.
	 */
	private static void save_settings()
	{
		actv.getApplicationContext().getSharedPreferences("inapp", 0).edit().putInt(purchase_id.replace('.', '_'), is_purchased ? 1 : 0).commit();
		actv.getApplicationContext().getSharedPreferences("inapp", 0).edit().putLong("updatetm", System.currentTimeMillis()).commit();
	}

	public static boolean is_inapp_debug_mode()
	{
		return inapp_in_debug_mode;
	}

	public static boolean is_inapp_consume_enabled()
	{
		return inapp_consume_enabled;
	}

	public static int has_reward_ad_expired()
	{
		return reward_video_expired;
	}

	public static String get_banner_ad_id()
	{
		return admob_banner_id;
	}

	public static String get_interstital_ad_id()
	{
		return admob_interstitital_id;
	}

	public static String get_reward_ad_id()
	{
		return admob_reward_ad_id;
	}

	/**
	 * Restarts the reward timer: stores the current time in seconds under "rewardtm" and marks the
	 * reward as valid.
	 */
	public static void on_reward_video_consumed()
	{
		reward_video_expired = 0;
		long val = System.currentTimeMillis() / 1000;
		actv.getApplicationContext().getSharedPreferences("inapp", 0).edit().putLong("rewardtm", val).commit();
	}

	public static boolean has_purchased()
	{
		return is_purchased;
	}

	/**
	 * A null activity returns at once and leaves any earlier settings in place. Release builds use
	 * the given product and ad ids; other builds use fixed test ids and a 120-second reward
	 * period.
	 */
	public static void init(boolean is_release, Activity activity, inapp_purchase_listener l, String prod_id, String ban_ad_id, String int_ad_id, String rew_ad_id, int rew_expiry_hrs)
	{
		if (activity == null)
			return;

		inapp_in_debug_mode = !is_release;
		inapp_consume_enabled = inapp_in_debug_mode;

		listener = l;
		actv = activity;

		package_name = actv.getApplicationContext().getPackageName();
		purchase_id = is_release ? prod_id : "android.test.purchased";
		purchase_token = ITEM_TYPE_INAPP + ":" + package_name + ":" + purchase_id;

		admob_banner_id = is_release ? ban_ad_id : "ca-app-pub-3940256099942544/6300978111";
		admob_interstitital_id = is_release ? int_ad_id : "ca-app-pub-3940256099942544/1033173712";
		admob_reward_ad_id = is_release ? rew_ad_id : "ca-app-pub-3940256099942544/5224354917";

		// Reads the purchase flag cached by save_settings; it is false if the key has never been
		// stored.
		is_purchased = actv.getApplicationContext().getSharedPreferences("inapp", 0).getInt(purchase_id.replace('.', '_'), 0) != 0;

		// A purchased app clears all three ad ids, so their getters return empty strings.
		if (is_purchased) {
			// ads not required
			admob_reward_ad_id = admob_interstitital_id = admob_banner_id = "";
		} // if

		reward_video_expired = 0;
		if (!is_purchased) {
			long rt = actv.getApplicationContext().getSharedPreferences("inapp", 0).getLong("rewardtm", 0);
			// On first run there is no "rewardtm" yet, so the timer starts now and the reward
			// counts as valid.
			if (rt <= 0) on_reward_video_consumed();

			rt = actv.getApplicationContext().getSharedPreferences("inapp", 0).getLong("rewardtm", 0);
			long t = System.currentTimeMillis() / 1000;
			// Math.abs treats a stored time later than the current clock as elapsed time too.
			long rt_diff_s = Math.abs(t - rt);
			long rt_expiry_s = is_release ? rew_expiry_hrs * 3600 : 120;
			// Example with rew_expiry_hrs = 24: the period is 86400 s, so 604800 s or more elapsed
			// gives 2, 86400 to 604799 s gives 1, and less gives 0.
			if (rt_diff_s >= (rt_expiry_s * 7)) reward_video_expired = 2;
			else if (rt_diff_s >= rt_expiry_s) reward_video_expired = 1;
		} // if
	}

	/**
	 * Unbind errors are swallowed so that the fields below are always reset.
	 */
	private static void destroy()
	{
		try {
			if (conn != null && actv != null)
				actv.getApplicationContext().unbindService(conn);
		}
		catch (Exception e) {}
		actv = null;
		conn = null;
		srv = null;
		state = __state_uninitialized__;
	}

	/**
	 * Only the request type and activity are stored here; state changes only once the service
	 * connects, so a request counts as in progress from onServiceConnected until destroy.
	 */
	private static void setup(Activity activity, int req_type)
	{
		if (state != __state_uninitialized__)
			return;

		request_type = req_type;
		actv = activity;

		conn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// A drop after destroy or after a setup failure is not reported again.
				if (state == __state_uninitialized__)
					return;

				state = __state_uninitialized__;
				listener.on_inapp_purchase_result(request_type, false, false, "Service disconnected !!!");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				try {
					srv = IInAppBillingService.Stub.asInterface(service);

					// check billing availability
					int responseCode = srv.isBillingSupported(3, package_name, "inapp");
					if (responseCode != 0) {
						state = __state_uninitialized__;						
						listener.on_inapp_purchase_result(request_type, false, false, "Billing not supported for this device !!!");
						return;
					}
				} catch (Exception e) {
					state = __state_uninitialized__;
					listener.on_inapp_purchase_result(request_type, false, false, "Billing setup error: " + e.getMessage());
					return;
				} // try

				// The chosen state matches the request type; restore falls through to the same buy
				// flow as purchase.
				if (request_type == __request_type_purchase__) {
					 state = __state_purchasing__;
				    start_purchase();
				}
				else if (request_type == __request_type_restore__) {
					state = __state_restoring_purchase__;
					start_purchase();
				}
				else if (request_type == __request_type_consume__) {
					 state = __state_consuming_purchase__;

                // forget current purchase status
					is_purchased = false;
					save_settings();

					start_consume();
				}
				else if (request_type == __request_type_purchase_state_query__) {
					state = __state_checking_purchase__;
					start_purchase_state_query();
				}

			} // ServiceConnection.onServiceConnected()
		}; // ServiceConnection

		try {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			// Binds only if some service answers the billing intent in that package; otherwise the
			// listener is told at once and nothing is bound.
			if (!actv.getApplicationContext().getPackageManager().queryIntentServices(intent, 0).isEmpty())
			{
				actv.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
			} // if
			else {
				listener.on_inapp_purchase_result(request_type, false, false, "Billing unavailable for this device !!!");
			} // if
		}
		catch (Exception e) {
			listener.on_inapp_purchase_result(request_type, false, false, "Billing setup error: " + e.getMessage());
		} // try
	}

	public static void purchase(Activity activity)
	{
		setup(activity, __request_type_purchase__);
	}

	public static void restore_purchase(Activity activity)
	{
		// Runs the same ownership query as check_purchase, not the restore branch.
		setup(activity, __request_type_purchase_state_query__);
	}

	public static void consume_purchase(Activity activity)
	{
		setup(activity, __request_type_consume__);
	}

	public static void check_purchase(Activity activity)
	{
		setup(activity, __request_type_purchase_state_query__);
	}

	/**
	 * Returns the "productId" field of the purchase JSON, or "" if parsing fails or the field is
	 * missing.
	 */
	private static String purchase_data_to_sku(String purchase_data)
	{
		String sku = "";
		try {
			JSONObject o = new JSONObject(purchase_data);
			sku = o.optString("productId");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sku;
	}

	/**
	 * A missing code counts as 0 (OK); Integer and Long values are accepted, and any other type
	 * gives -1.
	 */
	private static int response_code_from_bundle(Bundle params)
	{
		Object o = params.get("RESPONSE_CODE");
		if (o == null) return 0;
		else if (o instanceof Integer) return ((Integer)o).intValue();
		else if (o instanceof Long) return (int)((Long)o).longValue();
		else return -1;
	}

	private static int response_code_from_intent(Intent intent)
	{
		Object o = intent.getExtras().get("RESPONSE_CODE");
		if (o == null) return 0;
		else if (o instanceof Integer) return ((Integer)o).intValue();
		else if (o instanceof Long) return (int)((Long)o).longValue();
		else return -1;
	}

	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * On success the buy screen opens and the result comes back through handleActivityResult,
	 * which then calls destroy; the error branches call destroy themselves.
	 */
	private static void start_purchase() // buy intent
	{
		try
		{
			Bundle buyIntentBundle = srv.getBuyIntent(3, package_name, purchase_id, "inapp", purchase_token);
			int response_code = response_code_from_bundle(buyIntentBundle);

			if (response_code != BILLING_RESPONSE_RESULT_OK) {
				listener.on_inapp_purchase_result(request_type, false, false, "Unable to buy item. Unknown bundle response code !!!");
				destroy();
			}
			else
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Request code 501 equals the purchase request type, which handleActivityResult
				// compares with requestCode.
				actv.startIntentSenderForResult(pendingIntent.getIntentSender(),
						501,
						new Intent(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue());
			} // if
		}
		catch (IntentSender.SendIntentException e)
		{
			listener.on_inapp_purchase_result(request_type, false, false, "Failed to send intent !!!");
			destroy();
		}
		catch (RemoteException e)
		{
			listener.on_inapp_purchase_result(request_type, false, false, "Remote exception while starting purchase flow !!!");
			destroy();
		}
		catch (Exception e)
		{
			// This generic branch only reports the error and does not call destroy, so state stays
			// set.
			listener.on_inapp_purchase_result(request_type, false, false, e.getMessage());
		} // try
	}

	/**
	 * Returns false when there is no session or the code belongs to another request, so the caller
	 * can handle it elsewhere; otherwise it reports the outcome, calls destroy and returns true.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (state == __state_uninitialized__) return false;
		if (requestCode != request_type) return false;

		if (data == null)
		{
			listener.on_inapp_purchase_result(request_type, false, false, "Null data in IAB result !!!");
			destroy();
			return true;
		} // if

		int responseCode = response_code_from_intent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == android.app.Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
		{
			if (purchaseData == null || dataSignature == null) {
				listener.on_inapp_purchase_result(request_type, false, false, "IAB returned null purchase data or signature !!!");
			} // if
			else
			{
				String sku = purchase_data_to_sku(purchaseData);

				if (sku != null && sku.length() > 0) {

					// The SKU is compared without regard to case; only a match sets and saves the
					// purchase flag.
					if (!sku.equalsIgnoreCase(purchase_id)) {
						listener.on_inapp_purchase_result(request_type, false, false, "Received invalid sku: " + sku);
					}
					else {
						is_purchased = true;
						save_settings();
						listener.on_inapp_purchase_result(request_type, true, true, "Purchase successful !!!");
					} // if
				}
				else {
					listener.on_inapp_purchase_result(request_type, false, false, "Failed to parse purchase data. Empty sku !!!");
				} // if
			} // if
		}
		else if (resultCode == -1)
		{
			// result code was OK, but in-app billing response was not OK.
			listener.on_inapp_purchase_result(request_type, false, false, "Problem purchasing item !!!");
		}
		else if (resultCode == android.app.Activity.RESULT_CANCELED)
		{
			listener.on_inapp_purchase_result(request_type, false, false, "User cancelled !!!");
		}
		else
		{
			listener.on_inapp_purchase_result(request_type, false, false, "Unknown purchase response !!!");
		}

		destroy();

		return true;
	}

	private static void start_purchase_state_query()
	{
		// The Handler binds to the calling thread's looper, so the final callback runs on the
		// thread that delivered onServiceConnected.
		final Handler h = new Handler();

		purchase_state_query_result = false;
		purchase_state_query_completed = true;
		purchase_state_query_msg = "";

		new Thread(new Runnable() { public void run()
		{
			String token = null;
			// Pages through owned items: each loop asks for the next page with the continuation
			// token and stops once the product is found or no token is returned.
			do
			{
				try
				{
					Bundle bun = srv.getPurchases(3, package_name, "inapp", token);

					int response_code = response_code_from_bundle(bun);
					if (response_code != BILLING_RESPONSE_RESULT_OK) {
						// Any error sets completed to false, so the cached purchase flag is left
						// as it was, but the listener is still called.
						purchase_state_query_completed = false;
						purchase_state_query_msg = "Invalid response code: " + String.valueOf(response_code);
					} // if
					else
					{
						if (bun.containsKey(RESPONSE_INAPP_ITEM_LIST)
								&& bun.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
								&& bun.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
						{
							ArrayList<String> ownedSkus = bun.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
							for (int i = 0; i < ownedSkus.size(); ++i)
							{
								String sku = (String) ownedSkus.get(i);
								if (sku.equalsIgnoreCase(purchase_id)) {
									purchase_state_query_result = true;
									 purchase_state_query_msg = "Item already has been purchased !!!";
                             purchase_state_query_completed = true;
									break;
								} // if
							} // for

							if (purchase_state_query_result) break;

							token = null;
							if (bun.containsKey(INAPP_CONTINUATION_TOKEN)) {
								token = bun.getString(INAPP_CONTINUATION_TOKEN);
							} // if
						} // if
						else {
							purchase_state_query_completed = false;
							purchase_state_query_msg = "Bad response !!!";
						} // if
					} // if
				} // try
				catch (Exception e) {
					purchase_state_query_completed = false;
					purchase_state_query_msg = e.getMessage();
				} // try
			} while (!TextUtils.isEmpty(token));

			h.post(new Runnable() { public void run() {
				// Only a query with no errors overwrites the cached flag, which can set it to
				// false when the item is absent.
				if (purchase_state_query_completed) {
					is_purchased = purchase_state_query_result;
					save_settings();
				} // if
				listener.on_inapp_purchase_result(request_type, purchase_state_query_result, true, purchase_state_query_msg);
				destroy();
			} } );
		} } ).start();
	}

	private static void start_consume()
	{
		final Handler h = new Handler();

		consume_result = false;
		consume_msg = "";

		new Thread(new Runnable() { public void run() {
			try
			{
				String token = purchase_token; // purchase token

				// Consumes with the token built in init; a return of 0 counts as success, and any
				// other code or exception gives failure with a message.
				int result = srv.consumePurchase(3, package_name, token);

				if (result == 0) {
					consume_result = true;
					consume_msg = token + " consumed successfully !!!";
				} // if
				else {
					consume_result = false;
					consume_msg = "Error consuming item : " + token;
				} // if
			} // try
			catch (Exception e) {
				consume_result = false;
				consume_msg = e.getMessage();
			} // try

			// The result goes to the listener on the handler's thread, then destroy ends the
			// session.
			h.post(new Runnable() { public void run() {
				listener.on_inapp_purchase_result(request_type, consume_result, true, consume_msg);
				destroy();
			} } );
		} } ).start();
	}

} // class inapp_purchase_agent {
