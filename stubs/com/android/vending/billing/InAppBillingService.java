// Stand-in for the store's billing service (the store app is a host that can't be had here).
// It answers through IInAppBillingService.Stub and never takes payment: nothing is owned
// unless a test's own call marks it, and its buy intent stands for the store's buy screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class InAppBillingService extends Service {
    static final int RESULT_OK = 0, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_NOT_OWNED = 8;

    private final Set<String> owned_skus = new LinkedHashSet<>();

    /** For tests only: the store records the item as bought. */
    public void mark_owned(String sku) {
        owned_skus.add(sku);
    }

    public boolean is_owned(String sku) {
        return owned_skus.contains(sku);
    }

    private static String purchase_token(String package_name, String sku) {
        return "inapp:" + package_name + ":" + sku;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int api_version, String package_name, String type) {
            return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int api_version, String package_name, String sku, String type, String developer_payload) {
            Intent buy_screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            Bundle b = new Bundle();
            // In this stub the response is always OK, even for an item that is already owned,
            // unlike the store, which answers that case with its item-already-owned code.
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy_screen, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        @Override
        public Bundle getPurchases(int api_version, String package_name, String type, String continuation_token) {
            ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String sku : owned_skus) {
                items.add(sku);
                data.add("{\"packageName\":\"" + package_name + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + purchase_token(package_name, sku) + "\"}");
                // Every signature is an empty string in this stub, unlike the store, which signs
                // each purchase data string.
                signatures.add("");
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int api_version, String package_name, String token) {
            for (String sku : owned_skus) {
                if (purchase_token(package_name, sku).equals(token)) {
                    owned_skus.remove(sku);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
