/*
 * Tests ad removal through in-app billing against a billing service registered by
 * Phone.install_store, or a hand-built stub. A test picks Purchase or Restore from the Remove ad
 * menu, waits for the store's reply, then feeds the buy screen's result back through
 * onActivityResult with request code 501. Results are read from toasts, the static
 * inapp_purchase_agent and the "inapp" preferences, and they carry over to a freshly started
 * activity.
 */
package wali.bndict1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Builds a buy-screen result: RESPONSE_CODE always, plus purchase data and a signature only
     * when data is given, so null data tests a reply with no purchase.
     */
    private static Intent answer(int response_code, String purchase_data) {
        Intent data = new Intent().putExtra("RESPONSE_CODE", response_code);
        if (purchase_data != null) data.putExtra("INAPP_PURCHASE_DATA", purchase_data).putExtra("INAPP_DATA_SIGNATURE", "signature");
        return data;
    }

    /** Menu Remove ad, then the dialog's button; idles until the store has answered. */
    private static void remove_ad(DictView activity, String button) throws InterruptedException {
        ShadowToast.reset();
        Object before = shadowOf(activity).getLastIntentSenderRequest();
        Phone.menu(activity, "Remove ad");
        Phone.popup_entry(button).performClick();
        // The store is reached off the main thread, so this polls for up to 200 rounds of 10 ms,
        // about two seconds, until a toast appears or a new buy-screen request replaces the one
        // recorded before.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0 && shadowOf(activity).getLastIntentSenderRequest() == before; i++) {
            Thread.sleep(10);
            Phone.idle();
        }
    }

    /**
     * A nonzero ad_remove value in the "inapp" preferences is what survives a restart.
     */
    private static boolean saved_purchased() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("inapp", 0).getInt("ad_remove", 0) != 0;
    }

    @Test
    public void purchase_cancelled_in_the_store_toasts_the_failure() throws Exception {
        Phone.install_store();
        DictView activity = Phone.start();
        remove_ad(activity, "Purchase");
        // Digs the buy-screen intent out of the IntentSender the activity launched to check it
        // asks for the "ad.remove" sku.
        Intent buy_screen = shadowOf(((org.robolectric.fakes.RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender).getPendingIntent()).getSavedIntent();
        assertEquals("ad.remove", buy_screen.getStringExtra("sku"));
        // Response code 1 with RESULT_CANCELED must give the cancel toast and leave nothing
        // bought.
        shadowOf(activity).callOnActivityResult(501, Activity.RESULT_CANCELED, answer(1, null));
        assertEquals("Failure: \nUser cancelled !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(inapp_purchase_agent.has_purchased());
    }

    @Test
    public void a_delivered_purchase_removes_ads_for_good() throws Exception {
        Phone.install_store();
        DictView activity = Phone.start();
        remove_ad(activity, "Purchase");
        // Response 0 with data whose productId is "ad.remove" completes the purchase.
        shadowOf(activity).callOnActivityResult(501, Activity.RESULT_OK, answer(0, "{\"productId\":\"ad.remove\"}"));
        assertEquals("Congratulations !!! Purchase successful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
        assertTrue(saved_purchased());

        // A restarted activity must keep ad_layout hidden, add no ad view to it and offer no
        // Remove ad entry in the menu.
        activity = Phone.start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ad_layout)).getChildCount());
        activity.findViewById(R.id.tmenu).performClick();
        assertNull(Phone.popup_entry("Remove ad"));
    }

    @Test
    public void restore_finds_only_what_the_store_owns() throws Exception {
        InAppBillingService store = Phone.install_store();
        DictView activity = Phone.start();
        remove_ad(activity, "Restore");
        assertFalse(inapp_purchase_agent.has_purchased());
        assertFalse(saved_purchased());

        // Restore only takes what the store reports as owned: before mark_owned it finds nothing,
        // after it the purchase is saved and ads hide.
        store.mark_owned("ad.remove");
        remove_ad(activity, "Restore");
        assertTrue(inapp_purchase_agent.has_purchased());
        assertTrue(saved_purchased());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());

        // Consuming clears ownership at the store and in local state, so the purchase can be
        // tested again.
        inapp_purchase_agent.consume_purchase(activity);
        Phone.idle(); // the store connects and the consume thread starts
        // Waits up to about two seconds while the main looper has nothing queued, that is, until
        // the consume thread posts its answer.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Phone.idle(); // its answer reaches the listener
        assertFalse(store.is_owned("ad.remove"));
        assertFalse(inapp_purchase_agent.has_purchased());
        assertFalse(saved_purchased());
    }

    @Test
    public void without_a_store_billing_is_unavailable() throws Exception {
        // With no billing service installed, the bind fails and Purchase must report billing as
        // unavailable.
        DictView activity = Phone.start();
        remove_ad(activity, "Purchase");
        assertEquals("Failure: \nBilling unavailable for this device !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bad_answers_from_the_buy_screen_fail() throws Exception {
        Phone.install_store();
        DictView activity = Phone.start();
        // Each case is the expected message, a response code or null for no result data at all,
        // and purchase data; a wrong sku, an empty object or a nonzero code must all fail.
        String[][] cases = {
            {"Null data in IAB result !!!", null, null},
            {"Received invalid sku: other", "0", "{\"productId\":\"other\"}"},
            {"Failed to parse purchase data. Empty sku !!!", "0", "{}"},
            {"Problem purchasing item !!!", "6", null},
        };
        for (String[] c : cases) {
            remove_ad(activity, "Purchase");
            shadowOf(activity).callOnActivityResult(501, Activity.RESULT_OK, c[1] == null ? null : answer(Integer.parseInt(c[1]), c[2]));
            assertEquals("Failure: \n" + c[0], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(inapp_purchase_agent.has_purchased());
    }

    @Test
    public void restore_follows_the_continuation_token() throws Exception {
        // A store that splits owned items over two pages: with no token it returns "other" and the
        // token "page2", with a token it returns "ad.remove".
        IInAppBillingService.Stub paged_store = new IInAppBillingService.Stub() {
            public int isBillingSupported(int v, String p, String t) { return 0; }
            public Bundle getBuyIntent(int v, String p, String s, String t, String d) { return null; }
            public int consumePurchase(int v, String p, String t) { return 8; }
            public Bundle getPurchases(int v, String p, String t, String token) {
                Bundle b = new Bundle();
                ArrayList<String> items = new ArrayList<>(Arrays.asList(token == null ? "other" : "ad.remove"));
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", items);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", items);
                if (token == null) b.putString("INAPP_CONTINUATION_TOKEN", "page2");
                return b;
            }
        };
        Phone.install_store();
        Intent bind = new Intent(Phone.BIND).setPackage("com.android.vending");
        // Rebinds the bind intent to the paged stub, replacing the binding install_store made.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "paged"), paged_store);
        DictView activity = Phone.start();
        remove_ad(activity, "Restore");
        // "ad.remove" appears only on the second page, so a purchase is found only if restore
        // follows the continuation token.
        assertTrue(inapp_purchase_agent.has_purchased());
    }

    @Test
    public void reward_video_expiry() {
        DictView activity = Phone.start();
        long now = System.currentTimeMillis() / 1000;
        // Each pair is a stored rewardtm, in seconds, and the expected expiry value: an hour ago
        // gives 0, 25 hours ago 1, 8 days ago 2.
        long[][] cases = {{now - 3600, 0}, {now - 25 * 3600, 1}, {now - 8 * 24 * 3600, 2}};
        for (long[] c : cases) {
            RuntimeEnvironment.getApplication().getSharedPreferences("inapp", 0).edit().putLong("rewardtm", c[0]).commit();
            // init is called again for each case, after the preference is written, with 24 as its
            // last argument.
            inapp_purchase_agent.init(true, activity, null, "ad.remove", "b", "i", "r", 24);
            assertEquals(c[1], inapp_purchase_agent.has_reward_ad_expired());
        }
        // Marking the reward video as watched stores the current time, so the expiry value returns
        // to 0.
        inapp_purchase_agent.on_reward_video_consumed();
        assertEquals(0, inapp_purchase_agent.has_reward_ad_expired());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("inapp", 0).getLong("rewardtm", 0) >= now);
    }
}
