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
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /** The messages sent to one game object's method, such as "GameManager.AndroidToLua". */
    static List<String> sent(String target) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(target + ": ")) {
                messages.add(item.msg.substring(target.length() + 2));
            }
        }
        return messages;
    }
}
