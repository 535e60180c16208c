/*
 * Connects one Play Billing client for the lifetime of a screen and turns its asynchronous
 * callbacks into calls on a BillingUpdatesListener. Setup starts in the constructor. Only when
 * setup succeeds does the listener hear onBillingClientSetupFinished, followed by the purchases
 * already owned, queried once for in-app items and once for subscriptions. New purchases from
 * initiatePurchaseFlow come back through the same onPurchasesUpdated path. Every listener call is
 * posted to one main-thread Handler, and destroy() clears that Handler before ending the
 * connection.
 */
package net.myoji_yurai.util.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Connects a Play Billing client for one screen and hands its results to a BillingUpdatesListener
// on the main thread. Purchases already owned are reported once the client is set up.
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks of the manager; each one is invoked on the main thread through the handler.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        /**
         * result is the BillingResponseCode of the consume call, passed on whether it succeeded or
         * not.
         */
        void onConsumeFinished(String token, int result);
        /**
         * Receives a non-empty list that belongs to the listener; an empty or failed result never
         * reaches it.
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Main-looper handler: listener calls run on the main thread whatever thread the billing
     * callback arrived on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Passing this as the listener makes purchases finished in a launched billing flow arrive
        // at onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup ends here, so the listener gets no setup callback and owned
                // purchases are never queried.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // Posted before the queries are issued, so it is queued ahead of any purchase list
                // posted later and the listener sees setup finished first.
                handler.post(new Runnable() {
                    public void run() {
                        BillingManager.this.listener.onBillingClientSetupFinished();
                    }
                });
                // Two separate queries, so the listener can receive up to two onPurchasesUpdated
                // calls after setup, one per type, and only for non-empty results.
                queryPurchases(BillingClient.SkuType.INAPP);
                queryPurchases(BillingClient.SkuType.SUBS);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryPurchases(String skuType) {
        billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Feeding query results into the same method gives owned purchases the same
                // filtering and main-thread delivery as new ones.
                onPurchasesUpdated(billingResult, purchases);
            }
        });
    }

    // Reports purchases (those bought now and those found at setup); nothing when none were made.
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK code, a null list or an empty list is dropped without any callback.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                || purchases == null || purchases.isEmpty()) {
            return;
        }
        // Copied before posting, so the listener works on its own list rather than the one handed
        // in by the billing library.
        final List<Purchase> list = new ArrayList<Purchase>(purchases);
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(list);
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        // Looks up details for exactly one SKU of the given type (INAPP or SUBS), which the flow
        // needs before it can be launched.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(skuId)).setType(billingType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                // On a failed query or an unknown SKU nothing is launched and the caller is not
                // told.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    return;
                }
                // Launching needs the activity, so it is posted to the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0)).build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
            }
        });
    }

    /**
     * Acknowledges the purchase with this token; the response is not passed to the listener.
     */
    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        });
    }

    /**
     * Consumes the purchase with this token; the outcome arrives later as onConsumeFinished.
     */
    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(final BillingResult billingResult, final String token) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(token, billingResult.getResponseCode());
                    }
                });
            }
        });
    }

    public void destroy() {
        // Drops every posted callback still waiting, so none of them reaches the listener after
        // this call.
        handler.removeCallbacksAndMessages(null);
        billingClient.endConnection();
    }
}
