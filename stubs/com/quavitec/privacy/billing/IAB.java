/*
 * Stand-in for the app's Google Play in-app billing helper (com.quavitec.privacy.billing.IAB),
 * which binds Play's billing service and reads purchases, subscriptions and prices from it.
 * Google Play is not here, so this stand-in answers unpaid: no purchases, no active
 * subscriptions, no prices, and no purchase can be started (getBuyIntent throws).
 * Only the members the app calls; the checked exceptions are the ones its callers catch.
 */
package com.quavitec.privacy.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;

public class IAB {

    // called on the main thread once the billing helper is bound
    public interface Delegate {
        void onReady(IAB iab);
    }

    public final Delegate delegate;
    public final Context context;

    public IAB(Delegate delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
    }

    // the real helper binds Play's billing service and reports when connected
    public void bind() {
        new Handler(Looper.getMainLooper()).post(() -> delegate.onReady(this));
    }

    // whether the product was bought: never
    public boolean isPurchased(String sku) throws RemoteException {
        return false;
    }

    // whether the store offers the product: no store here
    public boolean isAvailable(String sku) throws RemoteException, JSONException {
        return false;
    }

    // purchase data (JSON) of each active subscription: none
    public ArrayList<String> getActiveSubscriptionDetails() throws RemoteException {
        return new ArrayList<>();
    }

    // SKU details (JSON with productId and price) of the subscriptions on sale: none
    public ArrayList<String> getActiveSubscriptions() {
        return new ArrayList<>();
    }

    // the store's purchase screen for the product: there is no store to buy from
    public PendingIntent getBuyIntent(String sku, boolean subscription) throws RemoteException {
        throw new RemoteException("Google Play billing is not available");
    }
}
