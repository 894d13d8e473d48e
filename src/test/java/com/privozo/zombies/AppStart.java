/*
 * start binds the billing intent to StandInBillingService, builds MainActivity through its full
 * setup, and then, for each non-blank line of the calls file, turns the array into string
 * arguments, invokes the matching method reflectively and reports. report keeps counts of the
 * Unity log entries, dialogs and toasts already printed, so each call prints only what is new. It
 * also drains started activities; for one started for a result it delivers RESULT_CANCELED and
 * recurses, so the effects of the cancel are printed as well. Exceptions thrown by a game method
 * are printed and the run goes on; any other failure ends the run.
 */
package com.privozo.zombies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The app's start, doing the host's part under Robolectric: binds the stand-in store as the
 * device's billing service, launches MainActivity as Android does, then makes the game's calls
 * from the file that -Dcalls names, one a line as a JSON array (the method's name, then its string
 * arguments), finding each method by name and argument count as Unity's Java bridge does. After
 * each call it prints the return value, what reached Unity, and each dialog, toast and started
 * intent; a screen started for a result is cancelled by the user.
 * Run: mvn -q test -Dtest=AppStart -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Counts of Unity log entries, dialogs and toasts already printed; report prints only entries
     * past them.
     */
    private int messages;
    private int dialogs;
    private int toasts;

    @Test
    public void start() throws Exception {
        // Action and package match the intent IabHelper binds with, so the shadow hands
        // StandInBillingService to the helper's connection.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
        // setup() runs create, start and resume, so the activity is in the state Android leaves it
        // after launch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString());
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Every non-blank line must be a JSON array whose first element is the method name.
            if (line.isBlank()) continue;
            JSONArray call = new JSONArray(line);
            Object[] args = new Object[call.length() - 1];
            // getString turns every argument into text, so numbers in the file arrive as strings,
            // and only methods whose parameters take strings can be called.
            for (int i = 0; i < args.length; i++) args[i] = call.getString(i + 1);
            System.out.println("> " + line);
            try {
                // InvocationTargetException wraps what the method itself threw; other reflection
                // errors, such as no matching method, end the run.
                System.out.println("  returns: " + find(call.getString(0), args.length).invoke(activity, args));
            } catch (InvocationTargetException e) {
                System.out.println("  throws: " + e.getCause());
            }
            report();
        }
    }

    /**
     * Walks from MainActivity up through its superclasses and returns the first declared method
     * with that name and parameter count, private ones included. Parameter types are not compared,
     * so among overloads of equal count, whichever getDeclaredMethods lists first wins.
     */
    private static Method find(String name, int argumentCount) throws NoSuchMethodException {
        for (Class<?> c = MainActivity.class; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + argumentCount + " arguments");
    }

    /** Prints what the last call led to; a screen started for a result is then cancelled, and that reported too. */
    private void report() throws InterruptedException {
        Harness.settle();
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        // The counter carries over between calls, so earlier messages are not printed again.
        for (; messages < unity.size(); messages++) {
            System.out.println("  to Unity: " + unity.get(messages).msg);
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            // Only AlertDialogs are printed, but the counter moves past other dialogs too.
            if (shown.get(dialogs) instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) shown.get(dialogs);
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            }
        }
        // Only the latest toast's text is printed, so several toasts from one call show as one
        // line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Every started activity is queued here too, with request code -1 when no result is asked for.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Also takes one intent off the application's queue of started activities, so that
            // queue does not build up across calls.
            shadowOf(app).getNextStartedActivity();
            System.out.println("  started: " + started.intent + " " + started.intent.getExtras());
            // -1 marks a plain startActivity. Codes of 0 and above were started for a result and
            // get RESULT_CANCELED with no data, as when the user backs out.
            if (started.requestCode >= 0) {
                System.out.println("  screen for result " + started.requestCode + " cancelled by the user");
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                // The recursion prints what the cancel caused before the loop looks for more
                // started screens.
                report();
            }
        }
    }
}
