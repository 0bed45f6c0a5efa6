// Stand-in for Google Play Billing's class of this name (the library is not served here), written for this app.
// The store it stands for answers unpaid: see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
