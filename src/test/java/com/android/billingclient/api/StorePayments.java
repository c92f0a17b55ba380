package com.android.billingclient.api;

import java.util.List;

/**
 * Test-only hold on the billing stand-in (stubs/): the stand-in alone ends every purchase flow unpaid and its
 * store account owns nothing; these reach its package-private hooks to make a flow paid or give the account a purchase.
 */
public final class StorePayments {

    private StorePayments() {
    }

    /** Every purchase flow from now on is paid. */
    public static void payEveryFlow() {
        BillingClient.paymentSheet = productDetails -> true;
    }

    /** The store account owns productId (bought before, not yet acknowledged). */
    public static void own(String packageName, String productId) {
        BillingClient.accountPurchases.add(BillingClient.newPurchase(packageName, productId));
    }

    public static List<Purchase> accountPurchases() {
        return BillingClient.accountPurchases;
    }

    /** Back to the stand-in's own state: flows end unpaid, the account owns nothing. */
    public static void reset() {
        BillingClient.paymentSheet = null;
        BillingClient.accountPurchases.clear();
    }
}
