/*
 * Helpers for tests that talk to MainActivity as the game does. The UnityPlayer in stubs logs
 * every UnitySendMessage, so sent() is a filter over the "Unity" log. settle() and onGameThread()
 * make sure that answers from other threads are posted to the main looper and run before a test
 * reads that log.
 */
package com.privozo.zombies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the tests and the start share: waiting for worker threads, and reading what reached Unity. */
final class Harness {

    /** Idles the main looper for a while, so that answers posted by worker threads are delivered. */
    static void settle() throws InterruptedException {
        // Idling runs only what is queued now, so each round sleeps 40 ms to let workers post
        // more; 25 rounds give them about one second, and an answer posted later is missed.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** Makes a call as the game does, from the engine's own thread, and fails with what it throws. */
    static void onGameThread(Runnable call) throws Throwable {
        // A one-slot array carries the error out, since the lambda may only capture effectively
        // final locals.
        Throwable[] thrown = new Throwable[1];
        Thread engine = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        engine.start();
        // join also makes the thread's write to thrown[0] visible on this thread.
        engine.join();
        // A failure is rethrown on the test thread so the test fails with the engine thread's
        // error; settle is then skipped.
        if (thrown[0] != null) throw thrown[0];
        settle();
    }

    /** The messages sent to one game object's method, such as "GameManager.AndroidToLua". */
    static List<String> sent(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The ": " keeps a target from matching a longer method name that starts with it; for
            // "Shop.Refresh: Come from:all" the substring drops 14 characters and keeps "Come
            // from:all".
            if (item.msg.startsWith(target + ": ")) {
                messages.add(item.msg.substring(target.length() + 2));
            }
        }
        return messages;
    }
}
