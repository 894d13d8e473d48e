/*
 * Wraps the bound billing service: startSetup binds and checks support, and after that
 * launchPurchaseFlow (ended by handleActivityResult), queryInventoryAsync and consumeAsync may
 * run, each throwing IllegalStateException while mService is null. mAsyncOperation admits one
 * operation at a time: flagStartAsync claims it and flagEndAsync frees it, either on a failed
 * launch, in handleActivityResult, or on the main thread once finishAsync posts a worker thread's
 * result. Purchase data from the store screen and from getPurchases passes through verifyPurchase
 * before it becomes a Purchase. mDisposed, set by disposeWhenFinished, silences listener calls
 * that arrive later.
 */
package com.privozo.zombies.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (in-app billing API 3, 5 to replace subscriptions):
 * setup, inventory query, purchase flow and consumption. A purchase is handed on only when its
 * signature verifies (RSA with SHA-1) against the app's Base64 public key. One asynchronous
 * operation runs at a time; listeners are called on the main thread, and never after dispose.
 */
public class IabHelper {
    /**
     * 0 and 3 are codes passed straight through from the service; the IABHELPER_ codes are the
     * helper's own, kept negative, and travel in the same IabResult field as the service's codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings sent to the service and stored in each Purchase; setup and the inventory
     * query use both of them.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";

    /**
     * getApplicationContext in the constructor means binding, unbinding and package lookups go
     * through the application, not the context passed in.
     */
    private final Context mContext;
    /**
     * Base64 X.509-encoded RSA public key; while it is empty, verifyPurchase rejects every
     * purchase.
     */
    private final String mSignatureBase64;
    /**
     * Worker threads post their results through this handler, so listeners of the asynchronous
     * queries run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    /**
     * Set when the service connects and cleared on disconnect or dispose; checkSetupDone treats
     * null as not set up.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running asynchronous operation, or null when none; it is read and written only
     * inside the two synchronized flag methods.
     */
    private String mAsyncOperation;
    /**
     * Request code of the last launched purchase; handleActivityResult ignores results that carry
     * any other code.
     */
    private int mRequestCode;
    /**
     * Item type of the pending purchase, used to build the Purchase from the screen's result
     * because the result does not supply it.
     */
    private String mPurchasingItemType;
    /**
     * Listener of the pending purchase; handleActivityResult takes it and clears it, so it fires
     * at most once per launch.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Checked exception thrown by flagStartAsync while an operation is running; the message names
     * both the running and the refused operation.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service. Succeeds only when it supports in-app items and subscriptions.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection is kept in mServiceConn so disposeWhenFinished can unbind it. Its
        // onServiceConnected is what ends a successful setup, and a connection arriving after
        // dispose is ignored without calling the listener.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                // The setup result comes from checkBillingSupported, so a connected service
                // without subscription support still fails setup.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // After a disconnect, checkSetupDone throws for new operations until a new
                // connection sets mService again.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, nothing will answer, so the listener is told at once
        // with code 3; otherwise the listener waits for onServiceConnected.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Asks about in-app items at API 3 first and returns the service's own code if that fails.
     * Subscriptions are asked about only afterwards, and failing them maps to -1009 instead of the
     * service's code. Example: in-app 0 and subs 3 gives -1009.
     */
    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            String packageName = mContext.getPackageName();
            int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            if (mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions not available.");
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /**
     * Unbinds from the billing service; no listener is called after this.
     */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        // mDisposed is set first, so a connection callback or posted result that arrives later
        // finds it and stays silent.
        mDisposed = true;
        if (mServiceConn != null) {
            // Unbinding happens only when startSetup has created a connection.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the pending listener cleared, a later handleActivityResult still frees the async
        // slot but reports to no one.
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Shortcut for a one-off in-app item with no SKUs to replace.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Starts the store's purchase screen for a result; handleActivityResult ends the flow. A
     * subscription with oldSkus replaces them.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // checkSetupDone runs before flagStartAsync, so an unset helper throws without claiming
        // the async slot.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            String packageName = mContext.getPackageName();
            // A null or empty oldSkus uses getBuyIntent at API 3; otherwise
            // getBuyIntentToReplaceSkus is called, which needs API 5.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty()
                    ? mService.getBuyIntent(3, packageName, sku, itemType, extraData)
                    : mService.getBuyIntentToReplaceSkus(5, packageName, oldSkus, sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // The state that handleActivityResult needs is stored only once the buy intent is
                // known good, just before the screen starts.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here leaves the operation claimed; on this path only
                // handleActivityResult ends it.
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path frees the slot and reports synchronously on the caller's thread with
        // a null Purchase. Example: a buy intent answer of RESPONSE_CODE 3 for gem gives
        // IabResult(3, "Unable to buy item gem").
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow with the store screen's result. Returns false for another request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller and do not touch the async slot.
        if (requestCode != mRequestCode) return false;
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // Missing data counts as response 0 here, so with RESULT_OK it falls through to the
        // missing-purchase-data check and ends as -1002.
        int responseCode = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Checks go from the activity's result code to the service's code, then the data, then the
        // signature, and the first failure decides. Example: RESULT_OK, RESPONSE_CODE 0 and a
        // signature that does not verify give -1003 and no Purchase.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchasing item.");
        } else if (purchaseData == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned no purchase data.");
        } else if (!verifyPurchase(purchaseData, dataSignature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                // The item type remembered at launch is used because the returned JSON is not read
                // for it.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // The listener is taken and cleared before the call, so a second result with the same code
        // reports nothing. After dispose nothing is reported.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null && !mDisposed) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Queries the owned in-app items and subscriptions off the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The setup and slot checks run on the caller's thread, so their exceptions reach the
        // caller. The blocking service calls run on a new thread.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    // Subscriptions are queried only after in-app items succeed. The first
                    // non-zero code is reported together with whatever the inventory holds by
                    // then.
                    response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                // Posted to the main thread, where the slot is freed before the listener runs, so
                // the listener may start another operation.
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases with the continuation token, adding each verified purchase to inv
     * under its SKU. A failed page returns the service's code, and missing lists return -1002.
     * Unverified entries are logged and skipped, not treated as an error.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) return IABHELPER_BAD_RESPONSE;
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED. Not adding item: " + purchaseDataList.get(i));
                }
            }
            // The first request passes a null token to get the first page; a null or empty token
            // in the answer ends the loop.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes the purchase by its token off the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Same order as the inventory query: setup check, slot claim, then the blocking
        // consumePurchase on a worker thread, with the result posted back.
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // Consumption goes by the purchase token alone; the SKU is used only in the
                    // message.
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Rejects empty data, key or signature at once. Otherwise it parses the key as X.509 RSA and
     * checks the Base64 signature over the data's bytes with SHA1withRSA. Bad key material or bad
     * Base64 ends as false rather than as an exception.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every call; nothing is cached between
            // purchases.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    /**
     * Throws the unchecked IllegalStateException, unlike the checked IabAsyncInProgressException
     * from flagStartAsync.
     */
    private void checkSetupDone(String operation) {
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * synchronized because callers' threads claim the slot while the main thread frees it; the
     * check and the set share one lock, so two callers cannot both claim it.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the slot without checking which operation is ending.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /**
     * Called on the worker thread. The posted runnable frees the slot even after dispose, so the
     * slot is not left claimed, but then it skips the callback.
     */
    private void finishAsync(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!mDisposed) callback.run();
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
