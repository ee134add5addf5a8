// Stand-in for the store's in-app billing interface (version 3), with the calls the app makes.
// It is not marshalled across processes: Stub.asInterface hands back the local service object.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int api_version, String package_name, String type) throws RemoteException;

    Bundle getBuyIntent(int api_version, String package_name, String sku, String type, String developer_payload) throws RemoteException;

    Bundle getPurchases(int api_version, String package_name, String type, String continuation_token) throws RemoteException;

    int consumePurchase(int api_version, String package_name, String purchase_token) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) return null;
            return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
