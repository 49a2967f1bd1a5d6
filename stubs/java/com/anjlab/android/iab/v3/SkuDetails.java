// Stand-in for the billing library's store listing (see BillingProcessor).
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public String productId;
    public String title;
    public String description;
    public String priceText;
}
