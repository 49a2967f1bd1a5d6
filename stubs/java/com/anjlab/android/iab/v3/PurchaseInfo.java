// Stand-in for the billing library's signed purchase data (see BillingProcessor).
package com.anjlab.android.iab.v3;

public class PurchaseInfo {
    public enum PurchaseState {
        PurchasedSuccessfully, Canceled, Refunded, SubscriptionExpired
    }

    public static class ResponseData {
        public String productId;
        public PurchaseState purchaseState;
    }

    private final ResponseData data;

    public PurchaseInfo(ResponseData data) {
        this.data = data;
    }

    /**
     * Returns the given object, where the library parses JSON.
     */
    public ResponseData parseResponseData() {
        return data;
    }
}
