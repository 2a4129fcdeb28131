/*
 * Every public request is wrapped in a Runnable and passed to executeRequest. It runs the request
 * at once when connected. Otherwise it queues the request and starts a connection if none is
 * already pending. When setup finishes, the callback updates both flags. On success it tells the
 * listener and then replays the queue in order; on any outcome it empties the queue. Setup,
 * consume and purchase results reach the BillingUpdatesListener given at construction, while each
 * SKU query answers its own SkuDetailsListener.
 */
package com.melleria.and.helpers;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for one resumed activity. The connection starts when it is built;
 * requests made before it is ready wait for it, and are dropped when billing is unavailable.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult billingResult);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * The list is never null: a failed query gives an empty one.
     */
    public interface SkuDetailsListener {
        void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    /**
     * Requests waiting for a connection, run in the order they were added and emptied whenever a
     * setup attempt finishes.
     */
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    /**
     * True only between a successful setup and a disconnect or destroy; it alone decides whether a
     * request runs now or waits.
     */
    private boolean mConnected;
    /**
     * Set while a connection attempt is pending, so requests made meanwhile join the queue instead
     * of starting a second attempt.
     */
    private boolean mConnecting;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startConnection();
    }

    private void startConnection() {
        mConnecting = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Cleared on every outcome, so the next request after a failed setup starts a
                // fresh connection.
                mConnecting = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mConnected = true;
                    // The listener hears of the setup before any queued request runs, so it is
                    // told first even when a queued query answers quickly.
                    mListener.onBillingClientSetupFinished();
                    for (Runnable request : mPendingRequests) {
                        request.run();
                    }
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode());
                }
                // Runs after the replay on success, and on failure discards the waiting requests
                // without running them.
                mPendingRequests.clear();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag changes here; no reconnection starts until the next request
                // reaches executeRequest.
                mConnected = false;
            }
        });
    }

    /**
     * Runs the request now when connected; otherwise after the next successful connection.
     */
    private void executeRequest(Runnable request) {
        if (mConnected) {
            request.run();
        } else {
            mPendingRequests.add(request);
            // Example: two queries made right after construction both land in the queue and share
            // the connection started by the constructor; once setup succeeds, both run in that
            // order.
            if (!mConnecting) {
                startConnection();
            }
        }
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsListener listener) {
        executeRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(itemType)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) ->
                    listener.onSkuDetailsResponse(billingResult,
                            skuDetailsList != null ? skuDetailsList : new ArrayList<>()));
        });
    }

    /**
     * The account id comes back on the purchase (getAccountIdentifiers), which ties the purchase
     * to what was stored under that id before the flow.
     */
    public void initiatePurchaseFlow(SkuDetails skuDetails, String obfuscatedAccountId) {
        executeRequest(() -> {
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(obfuscatedAccountId)
                    .build();
            mBillingClient.launchBillingFlow(mActivity, params);
        });
    }

    public void consumeAsync(String purchaseToken) {
        // Consumption goes through the same queue, so a token consumed before setup is sent once
        // the client is connected.
        executeRequest(() -> {
            ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            mBillingClient.consumeAsync(params, (billingResult, token) ->
                    mListener.onConsumeFinished(token, billingResult));
        });
    }

    /**
     * Only a successful update with purchases is handed on; a cancelled or failed flow is logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases);
        } else {
            Log.i(TAG, "Purchases not updated: " + billingResult.getResponseCode());
        }
    }

    public void destroy() {
        // The queue and both flags are reset before the client connection ends.
        mPendingRequests.clear();
        mConnected = false;
        mConnecting = false;
        mBillingClient.endConnection();
    }
}
