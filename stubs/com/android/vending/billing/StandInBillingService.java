package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service. Billing is supported; the store owns nothing, so
 * it answers unpaid. Any sku gets a buy intent for the store's purchase screen, and no purchase
 * completes by itself. Only a test's own call to own() makes it own an item; it holds no key of
 * the app's, so what it owns carries no signature.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private final Context context;
    // purchase token -> {item type, purchase data}
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    public synchronized void own(String type, String sku, String token, String developerPayload) throws JSONException {
        JSONObject data = new JSONObject().put("orderId", "order." + token).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseToken", token).put("developerPayload", developerPayload);
        owned.put(token, new String[]{type, data.toString()});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
            String sku, String type, String developerPayload) {
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("type", type)
                .putExtra("developerPayload", developerPayload);
        if (oldSkus != null) {
            screen.putStringArrayListExtra("oldSkus", new ArrayList<>(oldSkus));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] item : owned.values()) {
            if (item[0].equals(type)) {
                data.add(item[1]);
                signatures.add("");
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] item = owned.get(purchaseToken);
        if (item == null || !item[0].equals("inapp")) {
            return 8; // item not owned
        }
        owned.remove(purchaseToken);
        return 0;
    }
}
