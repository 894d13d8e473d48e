/*
 * Checks MainActivity's Google-service bridges on a Robolectric activity. The advertising id is
 * looked up off the main thread and must reach the game as exactly one Unity message. The sign-in
 * flow is driven through private methods as the game would drive it, and must send the chosen
 * account as JSON or, when cancelled, only write a log line. What reached Unity is read back
 * through Harness.sent from the "Unity" log tag, which the UnityPlayer in stubs writes.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so each test starts from a
        // running activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The game calls the private sign-in methods through Unity's Java bridge, by reflection. */
    private void gameCalls(String name) throws Exception {
        // getDeclaredMethod sees only parameterless methods that MainActivity declares itself;
        // setAccessible is needed because they are private, and anything they throw comes out
        // wrapped in InvocationTargetException and fails the test.
        Method method = MainActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(activity);
    }

    @Test
    public void advertisingIdReachesAppsFlyerFromWorkerThread() throws Exception {
        // The call answers with this fixed text at once; the id itself arrives later from a worker
        // thread.
        assertEquals("Java retutrn", activity.GetAdvertisingId());
        // Without settling, the answer posted back to the main looper would not have been
        // delivered yet and the list would be empty.
        Harness.settle();
        List<String> sent = Harness.sent("AppsFlyerManager.MessageFromAndroid");
        assertEquals(1, sent.size());
        // The id is 36 characters of hex and hyphens, the length of the UUID the stub returns, and
        // the part after the bar is the limit-ad-tracking flag, which the stub keeps false.
        assertTrue(sent.get(0).matches("[0-9a-f-]{36}\\|false"));
    }

    @Test
    public void signInSendsAccountToGameAndCancelIsOnlyLogged() throws Exception {
        // loginInit runs before the first signIn, in the order the game calls them.
        gameCalls("loginInit");
        gameCalls("signIn");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20000, screen.requestCode);
        // The first screen was taken off the shadow's queue, so null here means that the second
        // signIn, made while a screen was still open, started nothing.
        gameCalls("signIn");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Intent chosen = new Intent().putExtra("id", "g-101").putExtra("email", "ann@example.org")
                .putExtra("idToken", "tok-1").putExtra("accountName", "ann@example.org");
        // Delivers the result to onActivityResult under the request code the screen was started
        // with.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, chosen);
        List<String> sent = Harness.sent("GameManager.GoogleLoginBack");
        assertEquals(1, sent.size());
        // The account fields map as id to playerId, email to email, idToken to idToken and the
        // account name to userName.
        JSONObject account = new JSONObject(sent.get(0));
        assertEquals("g-101", account.getString("playerId"));
        assertEquals("ann@example.org", account.getString("email"));
        assertEquals("tok-1", account.getString("idToken"));
        assertEquals("ann@example.org", account.getString("userName"));

        gameCalls("signIn");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        // A null result intent has no "id" extra, so the sign-in stub fails the task as cancelled.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // Still one message: a cancel sends nothing new to the game.
        assertEquals(1, Harness.sent("GameManager.GoogleLoginBack").size());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.startsWith("si异常")));
    }
}
