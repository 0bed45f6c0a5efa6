// Stand-in for Google Play Billing's class of this name (the library is not served here), written for this app.
// The store it stands for answers unpaid: see BillingClient.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
