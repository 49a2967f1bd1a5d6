// Stand-in for the Play billing library (anjlab iab v3): no store is reached here, so it answers unpaid.
// Nothing is owned or subscribed; a product asked for is listed plainly, and every purchase or subscription
// ends, after the caller returns, in the handler's onBillingError.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingProcessor {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        // The handler hears onBillingInitialized inside this constructor. The anjlab library
        // reports it only after binding to the Play billing service.
        if (handler != null) handler.onBillingInitialized();
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>();
    }

    public List<String> listOwnedSubscriptions() {
        return new ArrayList<String>();
    }

    public boolean isPurchased(String productId) {
        return false;
    }

    public boolean isSubscribed(String productId) {
        return false;
    }

    public TransactionDetails getPurchaseTransactionDetails(String productId) {
        return null;
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        return listing(productId);
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        return listing(productId);
    }

    private static SkuDetails listing(String productId) {
        SkuDetails details = new SkuDetails();
        details.productId = productId;
        details.title = productId;
        details.description = "Not available to buy here.";
        details.priceText = "-";
        return details;
    }

    public boolean purchase(Activity activity, String productId) {
        // The library starts Play's purchase flow here. This stub starts nothing, returns false
        // and later reports an error through refuse.
        return refuse();
    }

    public boolean subscribe(Activity activity, String productId) {
        return refuse();
    }

    public boolean consumePurchase(String productId) {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }

    private boolean refuse() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            }
        });
        return false;
    }
}
