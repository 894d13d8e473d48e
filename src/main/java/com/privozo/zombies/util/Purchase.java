/*
 * Parses the purchase JSON once in the constructor into final fields, keeping the raw JSON for
 * toString and the signature as given; only malformed JSON throws. Missing keys become empty
 * strings through optString, and the item type comes from the caller, not the JSON.
 */
package com.privozo.zombies.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app item ("inapp") or subscription ("subs") purchase, read from the purchase's JSON as the
 * Play Store gives it, with its signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // A "token" key wins and "purchaseToken" is the fallback; with neither, the token is
        // empty. Example: {"purchaseToken":"t-1"} gives t-1.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
