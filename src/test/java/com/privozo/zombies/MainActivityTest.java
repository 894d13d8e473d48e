/*
 * Exercises the bridge methods MainActivity offers the game, each on a freshly launched
 * Robolectric activity: views, dialogs, toast, clipboard, intents, an APK download from a local
 * HTTP server, and device helpers. Android effects are read through Robolectric shadows. Messages
 * to the game are read through Harness.sent, which filters the log the UnityPlayer in stubs
 * writes. The static messageToken is cleared before every launch, so each launch begins without a
 * token left by an earlier test.
 */
package com.privozo.zombies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.dalsaria.lastwar.BuildConfig;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void launch() {
        MainActivity.messageToken = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchShowsUnityPlayerFetchesTokenAndReadsMetaData() {
        // The activity runs under the application id from BuildConfig, which differs from the
        // com.privozo.zombies package the classes live in.
        assertEquals(BuildConfig.APPLICATION_ID, activity.getPackageName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);

        // Idling runs whatever the launch posted to the main looper, such as the token callback,
        // before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = activity.GetMessageToken();
        assertFalse(token.isEmpty());
        // The exact match has no dot before SetMessageToken, so this line was not written by
        // UnitySendMessage, which always joins object and method with a dot; other code logs it
        // under the "Unity" tag.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("SetMessageToken: " + token)));

        // The metadata is changed after launch and is still read, so getMetaString looks it up at
        // each call; a key that is not there gives null.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("bugly_app_id", "app-7");
        assertEquals("app-7", activity.getMetaString("bugly_app_id"));
        assertNull(activity.getMetaString("absent"));
    }

    @Test
    public void showDialogTellsTranslateManager() {
        // The call returns this fixed text; the dialog shows the title and message as passed, with
        // a button labelled Down.
        assertEquals("Java return", activity.ShowDialog("Title", "Content"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Content", shadowOf(dialog).getMessage());
        assertEquals("Down", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Showing the dialog sends the game the text "step1" behind the same "Come from:" prefix
        // that callUnityFunc adds.
        assertEquals(List.of("Come from:step1"), Harness.sent("TranslateManager.TransBack"));
    }

    @Test
    public void showDownDialog() {
        // Only the dialog is checked; its button is not pressed, so no download starts.
        assertEquals("Java return", activity.ShowDownDialog("New version", "Please update", "http://127.0.0.1/a.apk", "md5"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle());
        assertEquals("Please update", shadowOf(dialog).getMessage());
        assertEquals("Down", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void googleIabAlertFromGameThreadKeepsTextAndFollowsLatestLink() throws Throwable {
        // Both calls come from a thread without a looper, as the engine's calls do.
        Harness.onGameThread(() -> activity.GoogleIabAlert("Billing", "Unavailable", "Learn", "OK", "https://example.org/a"));
        Harness.onGameThread(() -> activity.GoogleIabAlert("Other", "Other", "Learn", "OK", "https://example.org/b"));
        // The latest dialog still has the first call's title, so the second call built no new
        // dialog; yet the click below opens the second link, so the link is kept apart from the
        // dialog and replaced on every call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Billing", shadowOf(dialog).getTitle());
        // The fourth argument labels the negative button.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://example.org/b"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void toastClipboardUrlAndUnityCall() {
        activity.ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        activity.CopyTextToClipboard("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text lands as the first item of the primary clip.
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.OpenUrl("https://example.org/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The URL opens through an ACTION_VIEW intent that carries the URL as its data.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());

        activity.callUnityFunc("Shop", "Refresh", "all");
        // callUnityFunc sends to the given object and method, putting "Come from:" in front of the
        // message.
        assertEquals(List.of("Come from:all"), Harness.sent("Shop.Refresh"));
    }

    @Test
    public void googleTranslateGivesKeyHashOfThePackage() {
        // The lookup is of the package com.privozo.zombies, not of the app's own application id,
        // so until that package is installed the call answers with this text.
        assertEquals("no key find", activity.googleTranslate("k", "t", "a", "n"));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.privozo.zombies";
        // A package with one fixed three-byte signature gives a fixed key hash, so the expected
        // values can be written out.
        game.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(activity.getPackageManager()).installPackage(game);
        // The return value is the hash as colon-separated uppercase hex; the dialog shows the same
        // bytes in Base64 with a trailing newline.
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF",
                activity.googleTranslate("k", "t", "a", "n"));
        assertEquals("cDeAcZjCKn0rCAc3HXY3eahP388=\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void downloadArrivesWholeAndOpensInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // Casting i to byte wraps every 256 values, so the 50000 bytes repeat one pattern, and a
        // dropped or shifted stretch changes the file.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // Giving the length announces a fixed-size body of exactly these bytes.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        try {
            File file = new File(folder.getRoot(), "game.apk.tmp");
            // The download must return true, and the temporary file must hold the whole body byte
            // for byte.
            assertTrue(activity.downLoadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", file.getPath()));
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        } finally {
            // stop(0) shuts the server without waiting; it sits in finally so that a failed
            // assertion still frees the port.
            server.stop(0);
        }

        // The path need not exist; openFile only builds an install intent with a file URI and the
        // APK MIME type.
        activity.openFile(new File("/sdcard/update/game.apk"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/update/game.apk")), install.getData());
    }

    @Test
    public void malformedDownloadUrlReportsToGame() {
        // "not a url" has no scheme, so java.net.URL rejects it with the message "no protocol: not
        // a url"; downLoadApk returns false and forwards that message to the game behind "Come
        // from:".
        assertFalse(activity.downLoadApk("not a url", new File(folder.getRoot(), "x.tmp").getPath()));
        assertTrue(Harness.sent("GameManager.AndroidMessage").contains("Come from:no protocol: not a url"));
    }

    @Test
    public void deviceIdDigestPermissionsAndFirebaseCheck() {
        // The id has the lowercase UUID layout and is the same on a second call.
        String id = activity.getUniquePsuedoId();
        assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, activity.getUniquePsuedoId());

        // The MD5 digest of "abc", written as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", activity.md5("abc"));

        // A grant result of 0 is PERMISSION_GRANTED; the test only requires that handling it does
        // not throw.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"}, new int[]{0});

        try {
            // fail() catches the case where test() returns; it must instead throw
            // IllegalStateException with a message naming the application id.
            activity.test();
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("in this process " + BuildConfig.APPLICATION_ID));
        }
    }
}
