/*
 * Drives MainActivity with StandInBillingService bound as the billing service. Through the
 * messages Harness records, the tests check setup and receiver registration, duplicate-free
 * product lists, inventory queries after user data, purchase-screen intents and payloads,
 * verification, consumption, restore and teardown. Tests that need the store call launchWithStore
 * first, which sets up billing and user u1/c1 in a fixed order. Some tests call the activity's
 * listeners directly with Purchases built here, which skips IabHelper's signature check, while the
 * forged store result goes through that check and fails.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.privozo.zombies.util.IabBroadcastReceiver;
import com.privozo.zombies.util.IabResult;
import com.privozo.zombies.util.Inventory;
import com.privozo.zombies.util.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The AndroidMessage text the tests expect after launch and after the purchases-updated
     * broadcast; counting it shows how many inventory queries ran.
     */
    static final String NOTHING_OWNED = "当前没有购买商品或者所购买的商品都已消耗";
    /**
     * User data in the shape InitUseData takes; uid u1 and ucid c1 reappear in payloads and Lua
     * messages.
     */
    static final String USER = "{\"uid\":\"u1\",\"ucid\":\"c1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One store per test, so purchases added with own() and the consumptions are seen by the
     * activity and by the assertions alike.
     */
    private final StandInBillingService store = new StandInBillingService(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Launches the game with the stand-in store bound as the device's billing service, as a user u1/c1. */
    private void launchWithStore() throws Exception {
        // The store is registered for binding by component rather than for one given intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInBillingService"), store);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Order matters: setup, then the product and subscription lists, then a settle so setup's
        // results arrive, then the user data, which starts an inventory query, settled in turn.
        activity.GoogleIabSetup();
        activity.InitProductList("gem|gem2");
        activity.InitSubsList("vip1|vip2");
        Harness.settle();
        activity.InitUseData(USER);
        Harness.settle();
    }

    /**
     * Builds a Purchase whose orderId is "o-" plus the token, with a fixed signature string that
     * is not checked when the Purchase goes straight to a listener.
     */
    private static Purchase purchase(String type, String sku, String token, String payload) throws Exception {
        return new Purchase(type, new JSONObject().put("orderId", "o-" + token).put("productId", sku)
                .put("purchaseToken", token).put("developerPayload", payload).toString(), "signature");
    }

    /**
     * Parses the last message sent to GameManager.AndroidToLua; it throws when none was sent.
     */
    private JSONObject lastToLua() throws Exception {
        List<String> sent = Harness.sent("GameManager.AndroidToLua");
        return new JSONObject(sent.get(sent.size() - 1));
    }

    /**
     * True when an IabBroadcastReceiver is registered with the application for the
     * purchases-updated action.
     */
    private boolean receiverRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof IabBroadcastReceiver
                        && r.intentFilter.hasAction("com.android.vending.billing.PURCHASES_UPDATED"));
    }

    @Test
    public void setupSucceedsOnlyWithBillingService() throws Exception {
        // With no billing service registered in the shadow, setup must fail and register no
        // receiver.
        MainActivity without = Robolectric.buildActivity(MainActivity.class).setup().get();
        without.GoogleIabSetup();
        Harness.settle();
        assertFalse(without.IabSetupSuccess);
        assertFalse(receiverRegistered());

        // Launching with the store afterwards, in the same test, shows that the bound service
        // alone makes the difference.
        launchWithStore();
        assertTrue(activity.IabSetupSuccess);
        assertTrue(receiverRegistered());
    }

    @Test
    public void productListsDropDuplicates() throws Exception {
        launchWithStore();
        // Lists are split on | and repeats are dropped, keeping first order: "a|b|a" becomes [a,
        // b]. The fields are private, so reflection reads them.
        activity.InitProductList("a|b|a");
        activity.InitSubsList("s|s");
        Field products = MainActivity.class.getDeclaredField("productList");
        Field subs = MainActivity.class.getDeclaredField("subsList");
        products.setAccessible(true);
        subs.setAccessible(true);
        assertEquals(List.of("a", "b"), products.get(activity));
        assertEquals(List.of("s"), subs.get(activity));
    }

    @Test
    public void userDataQueriesInventoryEvenWhenBad() throws Throwable {
        launchWithStore();
        // After launch, setup's message and one empty-inventory message are the only
        // AndroidMessages, in that order.
        assertEquals(List.of("Starting setup.", NOTHING_OWNED), Harness.sent("GameManager.AndroidMessage"));

        // Unparsable user data is reported as a JSONException message, and the inventory query
        // still runs and gives the fourth message.
        activity.InitUseData("{not json");
        Harness.settle();
        List<String> sent = Harness.sent("GameManager.AndroidMessage");
        assertTrue(sent.get(2).startsWith("JSONException: Parse userData"));
        assertEquals(NOTHING_OWNED, sent.get(3));

        // Valid JSON of the wrong shape, run through Harness.onGameThread, ends in an alert dialog
        // whose message contains the data.
        Harness.onGameThread(() -> activity.InitUseData("[]"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("[]"));
    }

    @Test
    public void purchaseFlowsStartStoreScreenAndReportCancelAndBadSignature() throws Exception {
        launchWithStore();
        // With no order id, the store screen starts with RC_REQUEST, the SKU, and the user data
        // itself as the developer payload.
        activity.PayForProduct("gem");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_REQUEST, screen.requestCode);
        assertEquals("gem", screen.intent.getStringExtra("sku"));
        assertEquals(USER, screen.intent.getStringExtra("developerPayload"));
        // Cancelling maps to -1005 and a PAY_CANCELLED message that still names the user.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = lastToLua();
        assertEquals("ANDROID_MESSAGE_PAY_CANCELLED", cancelled.getString("cmd"));
        assertEquals(-1005, cancelled.getInt("response_code"));
        assertEquals("u1", cancelled.getString("uid"));

        // With an order id, the payload becomes JSON holding cp_order_id alongside the user's
        // ucid.
        activity.PayForProduct("gem2", "cp-9");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        JSONObject payload = new JSONObject(screen.intent.getStringExtra("developerPayload"));
        assertEquals("cp-9", payload.getString("cp_order_id"));
        assertEquals("c1", payload.getString("ucid"));
        // A result that claims success but whose signature does not verify must end as PAY_ERROR
        // with -1003.
        Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
                .putExtra("INAPP_PURCHASE_DATA", purchase("inapp", "gem2", "t-2", payload.toString()).toString());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, forged);
        assertEquals("ANDROID_MESSAGE_PAY_ERROR", lastToLua().getString("cmd"));
        assertEquals(-1003, lastToLua().getInt("response_code"));

        // Feeding an inventory that owns vip1 first lets the subscription purchase choose its
        // replacements from what is owned.
        Inventory owned = new Inventory();
        owned.addPurchase(purchase("subs", "vip1", "t-s", USER));
        activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owned);
        // Of the requested oldSkus vip0|vip1, only the owned vip1 is sent for replacement. The
        // payload carries it as oldSku with sku and the extra level, and leaves out the oldSkus
        // key.
        activity.PayForSubscription("vip2", "{\"oldSkus\":\"vip0|vip1\",\"level\":2}");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("subs", screen.intent.getStringExtra("type"));
        assertEquals(List.of("vip1"), screen.intent.getStringArrayListExtra("oldSkus"));
        payload = new JSONObject(screen.intent.getStringExtra("developerPayload"));
        assertEquals("vip1", payload.getString("oldSku"));
        assertEquals("vip2", payload.getString("sku"));
        assertEquals(2, payload.getInt("level"));
        assertFalse(payload.has("oldSkus"));
    }

    @Test
    public void verifiedPurchasesAreReportedRestoredAndConsumed() throws Exception {
        launchWithStore();
        // A successful purchase passed straight to the listener is reported as VERIFY with its
        // sku, token and orderId.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase("inapp", "gem", "t-1", USER));
        JSONObject verify = lastToLua();
        assertEquals("ANDROID_MESSAGE_VERIFY", verify.getString("cmd"));
        assertEquals("gem", verify.getString("sku"));
        assertEquals("t-1", verify.getString("token"));
        assertEquals("o-t-1", verify.getString("orderId"));

        // The store must own t-1 for PaySuccessfulForItem to consume it; afterwards getPurchases
        // lists nothing.
        store.own("inapp", "gem", "t-1", USER);
        activity.PaySuccessfulForItem("gem");
        Harness.settle();
        assertEquals("ANDROID_MESSAGE_CONSUME_SUCCESFUL", lastToLua().getString("cmd"));
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());

        // gem2 was reported but never owned by the store, so consuming it fails with
        // CONSUME_ERROR.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "ok"), purchase("inapp", "gem2", "t-2", USER));
        activity.PaySuccessfulForItem("gem2");
        Harness.settle();
        assertEquals("ANDROID_MESSAGE_CONSUME_ERROR", lastToLua().getString("cmd"));

        // The inventory holds another user's in-app item and this user's subscription. The other
        // user's item is consumed from the store with no Lua message, and only vip2 is reported,
        // in exactly one message.
        String otherUser = "{\"uid\":\"u2\",\"ucid\":\"c1\"}";
        store.own("inapp", "gem", "t-3", otherUser);
        Inventory owned = new Inventory();
        owned.addPurchase(purchase("inapp", "gem", "t-3", otherUser));
        owned.addPurchase(purchase("subs", "vip2", "t-4", USER));
        int toLua = Harness.sent("GameManager.AndroidToLua").size();
        activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owned);
        Harness.settle();
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        List<String> sent = Harness.sent("GameManager.AndroidToLua");
        assertEquals(toLua + 1, sent.size());
        assertEquals("vip2", new JSONObject(sent.get(toLua)).getString("sku"));

        // RestoreSubscription returns the owned subscription among the listed SKUs as JSON with
        // its token and the uid, or an empty string when none of them is owned.
        JSONObject restored = new JSONObject(activity.RestoreSubscription("vip1|vip2"));
        assertEquals("vip2", restored.getString("sku"));
        assertEquals("t-4", restored.getString("token"));
        assertEquals("u1", restored.getString("uid"));
        assertEquals("", activity.RestoreSubscription("vip1"));
    }

    @Test
    public void broadcastQueriesAgainAndDestroyUnregisters() throws Exception {
        launchWithStore();
        // The purchases-updated broadcast triggers a second inventory query, so the
        // empty-inventory message is now counted twice.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Harness.settle();
        assertEquals(2, Harness.sent("GameManager.AndroidMessage").stream().filter(NOTHING_OWNED::equals).count());

        // Destroying the activity unregisters the receiver and unbinds exactly one service
        // connection. User data sent after that starts no query, so the count stays at two.
        controller.destroy();
        assertFalse(receiverRegistered());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        activity.InitUseData(USER);
        Harness.settle();
        assertEquals(2, Harness.sent("GameManager.AndroidMessage").stream().filter(NOTHING_OWNED::equals).count());
    }
}
