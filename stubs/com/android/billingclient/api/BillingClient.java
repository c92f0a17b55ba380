// Stand-in for com.android.billingclient.api.BillingClient (billing 7.1.1) and the client its Builder builds.
// The store's billing service cannot run here: this client connects at once, answers product details from
// StoreCatalogue, starts with no purchases and ends every purchase flow unpaid (USER_CANCELED, no purchase).
// Only code among the tests can make a flow paid or give the account a purchase (paymentSheet, accountPurchases).
// The library's own model classes (ProductDetails, Purchase, BillingResult, the params) are kept and used.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** The store's payment sheet: whether the buyer pays for a product. There is none here; only tests set one. */
    interface PaymentSheet {
        boolean pay(ProductDetails productDetails);
    }

    static PaymentSheet paymentSheet;

    /** The purchases of the store account: none, until a test's paid flow or a test itself adds one. */
    static final List<Purchase> accountPurchases = new ArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return connected;
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            mainHandler.post(() -> responseListener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (Object item : params.zza()) {
            // Product.zza() is the product id, zzb() the product type (javap: the Builder's setProductId/setProductType fields)
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
            ProductDetails details = StoreCatalogue.productDetails(context.getPackageName(), product.zza(), product.zzb());
            if (details != null) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        // zzh() is the ProductDetailsParams list, ProductDetailsParams.zza() its ProductDetails
        ProductDetails productDetails = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza();
        PaymentSheet sheet = paymentSheet;
        mainHandler.post(() -> {
            if (sheet != null && sheet.pay(productDetails)) {
                Purchase purchase = newPurchase(context.getPackageName(), productDetails.getProductId());
                accountPurchases.add(purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; connected && i < accountPurchases.size(); i++) {
            Purchase purchase = accountPurchases.get(i);
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                accountPurchases.set(i, acknowledged(purchase));
                code = BillingResponseCode.OK;
            }
        }
        BillingResult billingResult = connected ? result(code, "") : disconnected();
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // every account purchase here is of type "inapp" (params.zza() is the asked product type)
        List<Purchase> purchases = new ArrayList<>();
        if (connected && ProductType.INAPP.equals(params.zza())) {
            purchases.addAll(accountPurchases);
        }
        BillingResult billingResult = connected ? result(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(billingResult, purchases));
    }

    /** A purchase of productId as the store reports it: purchased, not yet acknowledged. */
    static Purchase newPurchase(String packageName, String productId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STAND-IN." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productIds", new JSONArray().put(productId));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("quantity", 1);
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase acknowledged(Purchase purchase) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            json.put("acknowledged", true);
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The client is not connected: call startConnection.");
    }

    private static BillingResult result(int code, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(debugMessage).build();
    }
}
