/*
 * Hosts the Unity game on Android and exposes public methods that the game calls into. Replies go
 * back through UnityPlayer.UnitySendMessage to named game objects, mostly "GameManager" with its
 * "AndroidMessage" and "AndroidToLua" handlers. The largest part drives Google Play in-app billing
 * through IabHelper. GoogleIabSetup must run first, then InitProductList, InitSubsList and
 * InitUseData; the user JSON from InitUseData, with its "uid" and "ucid", goes into each purchase
 * payload launched here and is compared against when inventory comes back. Owned or newly bought
 * items are kept in waitConsume or subsBoughtList and sent to the game for verification, and the
 * game then calls PaySuccessfulForItem to consume a one-time item. Other helpers cover the
 * Firebase token, Google sign-in, dialogs, toasts, the clipboard, opening URLs or the store page,
 * downloading and installing an APK, and device-id and MD5 strings.
 */
package com.privozo.zombies;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.privozo.zombies.util.IabBroadcastReceiver;
import com.privozo.zombies.util.IabHelper;
import com.privozo.zombies.util.IabResult;
import com.privozo.zombies.util.Inventory;
import com.privozo.zombies.util.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.ProcessUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing broadcast listener so that receivedBroadcast can query inventory again
 * whenever the store reports changed purchases.
 */
public class MainActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {
    File file;
    /**
     * Builder cached by GoogleIabAlert. Once it is set, later calls reuse it, so the title,
     * message and buttons from the first call are kept.
     */
    AlertDialog.Builder dialog;

    private int sequence = 0;

    // google play iap 相关变量 
    static final String ANDROID_MESSAGE_VERIFY = "ANDROID_MESSAGE_VERIFY";
    /**
     * Command strings placed in the "cmd" field of JSON sent to the game by SendResultTolua or
     * verifyPurchasePaid.
     */
    static final String ANDROID_MESSAGE_CONSUME_SUCCESFUL = "ANDROID_MESSAGE_CONSUME_SUCCESFUL";
    static final String ANDROID_MESSAGE_PAY_CANCELLED = "ANDROID_MESSAGE_PAY_CANCELLED";
    static final String ANDROID_MESSAGE_CONSUME_ERROR = "ANDROID_MESSAGE_CONSUME_ERROR";
    static final String ANDROID_MESSAGE_PAY_ERROR = "ANDROID_MESSAGE_PAY_ERROR";
    static final String ANDROID_MESSAGE_RESTORE_SUBSCRIPTION = "ANDROID_MESSAGE_RESTORE_SUBSCRIPTION";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    // The helper object
    private IabHelper mHelper;
    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * JSON set by InitUseData. Its "uid" and "ucid" are read by the payload check and the purchase
     * calls, and SendResultTolua copies the whole object into each result, so InitUseData must run
     * before any of them.
     */
    private JSONObject UserData ;
    /**
     * De-duplicated SKU lists from the game. The inventory listener only looks at the SKUs named
     * here.
     */
    private ArrayList<String> productList;
    private ArrayList<String> subsList;
    /**
     * Owned subscription SKU that PayForSubscription chose to replace. It is reset to "" at each
     * PayForSubscription call and removed from subsBoughtList when the purchase succeeds.
     */
    private String oldSubsSku;// 上一档订阅
    /**
     * Owned subscriptions keyed by SKU. The map is rebuilt on each successful inventory query, and
     * a subscription passing through verifyPurchasePaid is added to it.
     */
    private Hashtable<String,Purchase> subsBoughtList;
    /**
     * One-time purchases sent to the game for verification and not yet consumed, keyed by SKU. An
     * entry is removed only when its consumption succeeds.
     */
    private Hashtable<String,Purchase> waitConsume;
    // public key used by the billing helper to verify purchase signatures
    static final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnFXaQQNlRP4zy64dfkVf7/r871jzGOjxy+iQVoWgDqD3Q0vjresSFCg/WQ2USr5ryLZB1ltJYVj1Xax2V72ARaNAIebGemFVNsdjpjcJP2/uE4QFn8j3s7IQs4pLcwSaayklaW7464jRLY3Du8rIVoW6WVIQtAkeIkCT8QekV0oFFoxJ5QglGVVcXmHn/uD76iK24W++hJEEr9kUd3rx2P1+h+tMgqRLlNcR+v71d1H2zQPgMIm8Z3AR5Vt2hpcm+ryWkXnQmP5J8Y1kmx9lbyEWcI9/u6cQxAvoHPGh9c253sv2TdABCRmg01rvdV1SSCFP488A7GZjWT9SNeAhCQIDAQAB";
    /**
     * Set false when GoogleIabSetup starts and true only after billing setup reports success.
     */
    public boolean IabSetupSuccess;

    /**
     * Static so that the static SetMessageToken can store it from the Firebase callback. It stays
     * null until a token request succeeds.
     */
    static String messageToken;

    // apk下载地址
    private static String apkUrl;

    /*
     * 登陆相关：google等
     */
    GoogleSignInOptions gso;
    /**
     * Created by loginInit; signIn needs it.
     */
    GoogleSignInClient googleSignInClient;
    /**
     * Guards signIn against repeated launches. loginInit sets it true, signIn clears it, and only
     * a successful sign-in result in UpdateAccount sets it back.
     */
    boolean canSignIn = false;

    /**
     * Starts the asynchronous Firebase instance-id request, and any exception it throws is
     * swallowed so startup continues. The meta-data value read afterwards is discarded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try{
            GetFirebaseInstanceId();
        }catch (Exception e){

        }

        this.getMetaString("bugly_app_id");

    }

    /**
     * Reads a value from the application's manifest meta-data. It returns "" when the bundle is
     * absent or the lookup fails, and null when a present bundle lacks the key. A value that is
     * not a String makes the cast throw; that is caught, and the result is "" again.
     */
    public String getMetaString(String key) {
        String value = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (null != metaData) {
                value = (String) metaData.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Builds sign-in options requesting email, id token, id and profile. It then signs out any
     * cached account so the next sign-in does not reuse it silently.
     */
    private void loginInit() {
        canSignIn = true;
        Log.d("MainActivity", "loginInit");
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestId()
                .requestProfile()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        googleSignInClient.signOut();
    }

    /**
     * Launches the Google sign-in screen under request code 20000, which
     * onActivityResultByGoogleSign matches. It returns at once if loginInit never ran or a sign-in
     * is still pending.
     */
    private void signIn() {
        if (!canSignIn)
            return;
        Log.d("MainActivity", "signIn");
        canSignIn = false;
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 20000);
    }

    /**
     * Always throws IllegalStateException, with the current process name in its message.
     */
    public void test()
    {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process " + ProcessUtils.getMyProcessName() + ". Make sure to call FirebaseApp.initializeApp(Context) first.");
    }

    /**
     * Requests the Firebase instance token asynchronously. On success the token goes to
     * messageToken; on failure only a warning is logged, so GetMessageToken keeps returning the
     * earlier value or null.
     */
    public void GetFirebaseInstanceId()
    {
        
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        SetMessageToken(token);

                    }
                });
    }

    public static void SetMessageToken(String _token)
    {
        Log.d("Unity", "SetMessageToken: "+_token);
        messageToken = _token;
    }

    public  String GetMessageToken()
    {
        return messageToken;
    }

    //显示对话框
    public String ShowDialog(final String _title, final String _content) {
        // The dialog is posted to the UI thread because the game calls in from its own thread, so
        // this returns before the dialog appears. The "Down" button has no listener and only
        // closes the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Arrives at the game as "Come from:step1", because callUnityFunc adds that
                // prefix.
                callUnityFunc("TranslateManager","TransBack","step1");
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(_title).setMessage(_content).setPositiveButton("Down", null);
                dialog.show();
            }
        });
        return "Java return";
    }

    /**
     * Shows a dialog whose "Down" button opens this app's store page, or _apkUrl if the store
     * cannot be opened, and then ends the process. md5File is not used.
     */
    public String ShowDownDialog(final String _title, final String _content,final String _apkUrl, final String md5File) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(_title).setMessage(_content).setPositiveButton("Down", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openApplicationMarket(_apkUrl);
                        // Runs right after the store or link activity is started, so the process
                        // ends while that activity comes to the front.
                        System.exit(0);
                    }
                }
                );

                dialog.show();
            }
        });
        return "Java return";
    }

    /**
     * Shows a long toast on the UI thread using the application context, so it can be called from
     * any thread.
     */
    public void ShowToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes the SHA-1 of this package's first signing certificate, shows it Base64-encoded in a
     * dialog, and returns it as colon-separated upper-case hex. If the package or the algorithm is
     * unavailable, or there are no signatures, it returns "no key find".
     */
    private String getKeyHash()
    {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.privozo.zombies",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(signature.toByteArray());
                byte[] digest = md.digest();
                ShowDownDialog("title",Base64.encodeToString(digest,Base64.DEFAULT),"","");
                return byte2HexFormatted(digest);
            }
        } catch (PackageManager.NameNotFoundException e) {

            Log.e("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {

            Log.e("KeyHash:", e.toString());
        }
        return "no key find";
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so only the last two hex digits are kept:
     * byte -1 gives "ffffffff", which is trimmed to "ff" and becomes "FF". One-digit values get a
     * leading zero, so 10 gives "a" and then "0A". The input {10, -1} becomes "0A:FF".
     */
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * Looks up the advertising id on a background thread, because the Play services call blocks.
     * It sends "id|limitAdTracking", such as "abc|false", to the game object's MessageFromAndroid.
     * Nothing is sent on any of the caught failures, and the returned string is fixed and carries
     * no id.
     */
    public String GetAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services.
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                }

                if (adInfo == null) {
                    return;
                }

                String id = adInfo.getId();
                boolean isLAT = adInfo.isLimitAdTrackingEnabled();

                UnityPlayer.UnitySendMessage("AppsFlyerManager", "MessageFromAndroid", id+"|"+isLAT);
            }
        }).start();

        return "Java retutrn";
    }

    /**
     * Ignores its arguments and returns getKeyHash's result, which also shows the hash dialog.
     */
    public String googleTranslate(String key, String text, String audio, String name) {

        return getKeyHash();
    }

    /**
     * Adds the "Come from:" prefix before sending, so a parameter "x" arrives as "Come from:x".
     */
    public void callUnityFunc(String gameObjName, String func, String param)
    {
        param = "Come from:" + param;
        UnityPlayer.UnitySendMessage(gameObjName, func, param);
    }

    /**
     * 下载安装apk的流程
     */
    private void downloadInstallApk(String downloadUrl, String md5File) {
        // Downloads into the fixed folder "/sdcard/update" and creates it if needed. mkdir creates
        // only that last level.
        File fileDir = new File("/sdcard/update");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        // The file is named after md5File. The download first goes to a ".tmp" sibling and is
        // renamed only after a complete download, so a partial file never carries the final name.
        String apkFilePath = "/sdcard/update/" + md5File;
        File apkFile = new File(apkFilePath + ".tmp");
        boolean ret = downLoadApk(downloadUrl, apkFile.getAbsolutePath());
        if (ret) {
            File apkFormal = new File(apkFilePath);
            apkFile.renameTo(apkFormal);
            // Hands the downloaded file to the system package installer through openFile.
            openFile(apkFormal);
        }
    }

    /**
     * Streams the URL's body to path and returns true only for a 200 or 206 response that is read
     * to the end. Any other status returns false with no file created. Exceptions send their
     * message to the game and also give false.
     */
    protected boolean downLoadApk(String url, String path) {
        File outputFile = new File(path);
        boolean isOk = false;
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        try {
            conn = initConnection(url);
            conn.connect();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                // The file is written afresh, so bytes left in a ".tmp" file by an earlier failed
                // download are dropped. A 206 response is handled the same way as 200.
                fos = new FileOutputStream(outputFile, false);
                is = conn.getInputStream();

                    /*
                     * 写入到文件中
                     */
                int size = 0;
                // Copies in 20480-byte chunks until read returns -1 at the end of the stream.
                byte[] buf = new byte[20480];
                while ((size = is.read(buf)) != -1) {
                    fos.write(buf, 0, size);
                }
                fos.flush();
                isOk = true;
            }
        } catch (Exception e) {
            isOk = false;
            callUnityFunc("GameManager","AndroidMessage",e.getMessage());
            e.printStackTrace();
        } finally {
            // The connection and both streams are released on every path. closeStream skips nulls,
            // so a failure before a stream opened is handled.
            if (conn != null)
                conn.disconnect();
            closeStream(fos);
            closeStream(is);
        }
        return isOk;
    }

    /**
     * Opens a GET connection with a 30-second connect timeout and a 60-second read timeout. On a
     * malformed URL or any other failure, it sends the message to the game and returns null.
     */
    private HttpURLConnection initConnection(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn != null) {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                // setFollowRedirects is static, so it sets the default for every HttpURLConnection
                // in the process, not only this one.
                HttpURLConnection.setFollowRedirects(true);
                return conn;
            }
        } catch (Exception e) {
            callUnityFunc("GameManager","AndroidMessage",e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes quietly: null is skipped and close failures are only printed.
     */
    protected void closeStream(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开文件
     */
    public void openFile(File file) {
        // Asks the system to view the file with the APK MIME type, which opens the package
        // installer. NEW_TASK lets that activity start in its own task.
        Log.e("OpenFile", file.getName());
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.intent.action.VIEW");
        // 执行的数据类型
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Gives the calling thread a Looper if it has none, then puts the text on the clipboard under
     * the label "data".
     */
    public void CopyTextToClipboard(String text) {
        if (Looper.myLooper() == null)
            Looper.prepare();
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("data", text));
    }

    /**
     * Maps a URL to a file in the external storage root, named after the URL's last path segment.
     */
    private File getFile(String fileUrl) {
        //创建文件名
        String fileName = getFilePath(fileUrl);
        //根据Sd卡的应用目录。得到文件的全名
        File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), fileName);
        return file;
    }

    private String getFilePath(String fileCacheUrl) {
        return fileCacheUrl.substring(fileCacheUrl.lastIndexOf("/"), fileCacheUrl.length());
    }

    /**
     * Opens any URL with ACTION_VIEW. If nothing can handle it, the exception from startActivity
     * reaches the caller.
     */
    public void OpenUrl(String url){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri u = Uri.parse(url);
        intent.setData(u);
        startActivity(intent);
    }

    private void openApplicationMarket(String fileDownUrl) {
        try {
            String str = "market://details?id=" + "com.privozo.zombies";//id为包名
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(str));
            startActivity(intent);
        } catch (Exception e) {
            // 否则用系统打开链接
            openLinkBySystem(fileDownUrl);
        }

    }

    private void openLinkBySystem(String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(linkUrl));
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Forwards permission results by reflection to a static onRequestPermissionsResult(int,
     * String[], int[]) on an optional tracker class. This lets the app run without that class, and
     * every reflection failure is ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        try {
            Class cls = Class.forName("com.xindong.tyrantdb.TyrantdbGameTracker");
            cls.getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class)
                    .invoke(null, requestCode, permissions, grantResults);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException e) {
            // tracker not available
        }
    }

    // google iap 相关方法
    public void GoogleIabSetup(){
        
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        // The helper verifies purchase signatures against the embedded Base64 public key.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Initially, I'm not ready for anything.
        IabSetupSuccess = false;

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");

        SendMessageToUnity("Starting setup.");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                Log.d(TAG, "Setup finished.");

                // On failure nothing is sent to the game: IabSetupSuccess stays false and no
                // purchase receiver is registered.
                if (!result.isSuccess()) {
                    return;
                }

                IabSetupSuccess = true;
                Log.d(TAG, "Setup successful. Querying inventory.");
                
                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                // Registered only after a successful setup. finshGame unregisters it, and each
                // broadcast leads to receivedBroadcast querying inventory again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

            }
        });
    }

    /**
     * Splits a "|"-separated SKU list and drops repeats while keeping first-seen order, so "a|b|a"
     * gives [a, b]. Each call replaces the list. An empty input gives one empty SKU, because split
     * returns [""].
     */
    public void InitProductList(String productForSale){
        String[] skusSplit = productForSale.split("\\|");
        productList = new ArrayList<String>();
        for(int i=0; i< skusSplit.length;i++) {
            String skuStr = skusSplit[i];
            if(!productList.contains(skuStr)){
                productList.add(skuStr);
            }
        }
    }

    /**
     * Same parsing as InitProductList, for subscription SKUs.
     */
    public void InitSubsList(String productForSale){
        String[] skusSplit = productForSale.split("\\|");
        subsList = new ArrayList<String>();
        for(int i=0; i< skusSplit.length;i++) {
            String skuStr = skusSplit[i];
            if(!subsList.contains(skuStr)){
                subsList.add(skuStr);
            }
        }
    }

    /**
     * Parses the user JSON and then queries inventory. On bad JSON it complains but still queries,
     * keeping the earlier UserData, which is null on a first call.
     */
    public void InitUseData(String userDataJson){
        try {
            UserData = new JSONObject(userDataJson);

        } catch (JSONException e) {
            complain("JSONException: Parse userData" + e);
        }
        queryInventory();
    }

    /**
     * Does nothing until GoogleIabSetup has created the helper. The helper runs one operation at a
     * time, so a call made while another is running is refused with IabAsyncInProgressException
     * and reported, not retried.
     */
    private void queryInventory(){
        if (mHelper == null) return;
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }catch (Exception e){
             SendMessageToUnity("Error : other" + e);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Each owned one-time SKU from productList is handled by its payload: if it names the
        // current uid and ucid, it is queued for verification; otherwise it is consumed at once.
        // Owned subscriptions always go into a rebuilt subsBoughtList and are also queued when the
        // payload matches. Queued purchases are sent to the game, and if there are none a notice
        // is sent instead.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Collects this user's purchases that the game must verify.
            ArrayList<Purchase> waitConsumer = new ArrayList<Purchase>();

            if(productList!= null && productList.size() >0){
                for(int i=0;i<productList.size();i++) {
                    String sku = productList.get(i);
                    if(inventory.hasPurchase(sku)) {
                        Purchase purchaseHistory = inventory.getPurchase(sku);
                        if(purchaseHistory == null) {
                            continue;
                        }
                        String purchaseHistoryPayload = purchaseHistory.getDeveloperPayload();
                        // A payload that is not JSON with matching uid and ucid, including one
                        // made for another account, leads to consumption without any verify
                        // message. A parse failure also shows an error dialog through complain.
                        if (equalsDeveloperPayload(purchaseHistoryPayload)){
                            waitConsumer.add(purchaseHistory);
                        }else {
                            consumePurchase(purchaseHistory);
                        }
                    }

                }
            }
            // Rebuilt on each successful query, so subscriptions that are no longer owned drop
            // out.
            subsBoughtList = new Hashtable<String,Purchase>();
            if(subsList!= null && subsList.size() >0){
                for(int i=0;i<subsList.size();i++){
                    String sku = subsList.get(i);
                    if(inventory.hasPurchase(sku)) {
                        Purchase purchaseHistory = inventory.getPurchase(sku);
                        if(purchaseHistory == null) {
                            continue;
                        }
                        String purchaseHistoryPayload = purchaseHistory.getDeveloperPayload();
                        if (equalsDeveloperPayload(purchaseHistoryPayload)){
                            waitConsumer.add(purchaseHistory);
                        }
                        // Stored even when the payload names another user, so PayForSubscription
                        // and RestoreSubscription see every owned subscription from the listed
                        // SKUs.
                        subsBoughtList.put(sku,purchaseHistory);
                    }
                }
            }

            if(waitConsumer.size()>0) {
                verifyPurchasePaid(waitConsumer);
            }else {
                // The message reads: no purchased items, or all purchased items have been
                // consumed.
                SendMessageToUnity("当前没有购买商品或者所购买的商品都已消耗");
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    /**
     * 判断购物记录中的 uid/ucid 和当前用户数据是否一致
     */
    private boolean equalsDeveloperPayload(String purchaseHistoryPayload){
        // True only when the payload JSON has "uid" and "ucid" equal to those in UserData; for
        // example, {"uid":"7","ucid":"9"} matches UserData with uid "7" and ucid "9". A missing
        // key or a non-JSON payload throws JSONException, which is reported through complain and
        // gives false.
        try {
            JSONObject purchaseHistoryPayloadJson = new JSONObject(purchaseHistoryPayload);

            String purchaseHistoryPayloadOM_uid = purchaseHistoryPayloadJson.getString("uid");
            String purchaseHistoryPayloadOM_ucid = purchaseHistoryPayloadJson.getString("ucid");

            String om_uid = UserData.getString("uid");
            String om_ucid = UserData.getString("ucid");
            if(om_uid.equals(purchaseHistoryPayloadOM_uid) && om_ucid.equals(purchaseHistoryPayloadOM_ucid)){
                return true;
            }

        } catch (JSONException e) {
            complain("JSONException: Parse userData" + e);
        }

        return false;
    }

    /**
     * With an empty order id, the payload becomes the whole UserData JSON.
     */
    public void PayForProduct(String sku){
        PayForProduct(sku, "");
    }

    /**
     * Builds the developer payload, launches the billing flow with RC_REQUEST, and leaves the
     * outcome to mPurchaseFinishedListener. With an order id, the payload holds only uid, ucid and
     * cp_order_id, such as {"uid":"7","ucid":"9","cp_order_id":"A1"}. If uid or ucid is missing,
     * the error is reported and the flow still launches with an empty payload.
     */
    public void PayForProduct(String sku,String cpOrderId) {

        Log.d(TAG, "StartPayFor"+sku);
        SendMessageToUnity("StartPayFor"+sku);
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        String extraData = "";
        if(cpOrderId != null && !cpOrderId.isEmpty()){
            try {
                    JSONObject userDataJson = new JSONObject();
                    String om_uid = UserData.getString("uid");
                    String om_ucid = UserData.getString("ucid");
                    userDataJson.put("uid",om_uid);
                    userDataJson.put("ucid",om_ucid);
                    userDataJson.put("cp_order_id",cpOrderId);

                    extraData = userDataJson.toString();
            } catch (JSONException e) {
                complain("JSONException: Parse userData" + e);
            }

        }else {
            extraData = UserData.toString();
        }

        try {
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                    mPurchaseFinishedListener, extraData);
        } catch (IabHelper.IabAsyncInProgressException e) {
            //转lua
            SendResultTolua(ANDROID_MESSAGE_PAY_ERROR,sku);
        }
    }

    /**
     * The subscription JSON must contain "oldSkus", or getString throws and no flow is launched.
     * The first SKU in that "|"-list found in subsBoughtList becomes the one the store is asked to
     * replace. subsBoughtList exists only after an inventory query or a purchase, so one of these
     * must have completed. The payload is the game's JSON without oldSkus, plus oldSku, sku, uid
     * and ucid.
     */
    public void PayForSubscription(String sku,String subscription) {

        // launch the subscription purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener

        Log.d(TAG, "StartSubscriptionFor"+sku);
        SendMessageToUnity("StartSubscriptionFor"+sku);
        try {
            // Reset so that a SKU chosen by an earlier call does not carry over, because the
            // purchase listener reads this to drop the replaced subscription.
            oldSubsSku = "";
            JSONObject subJson = new JSONObject(subscription);

            String om_uid = UserData.getString("uid");
            String om_ucid = UserData.getString("ucid");
            String oldSkus = subJson.getString("oldSkus");

            Log.d(TAG, "oldSkus"+oldSkus);
            if(oldSkus != null && !oldSkus.isEmpty()){
                subJson.remove("oldSkus");
                // For oldSkus "s1|s2" with only s2 owned, the loop settles on s2 and the payload
                // gets "oldSku":"s2".
                String[] oldSkusSplit = oldSkus.split("\\|");
                if(oldSkusSplit.length>0){
                    for(String os : oldSkusSplit){
                        if(subsBoughtList.containsKey(os)) {
                            oldSubsSku=os; //如果包含的话就获取这一次
                            break;
                        }
                    }
                }
            }
            if(!oldSubsSku.isEmpty()){
                subJson.put("oldSku",oldSubsSku);
            }

            subJson.put("sku",sku);
            subJson.put("uid",om_uid);
            subJson.put("ucid",om_ucid);

            // Null launches a plain new subscription, while a one-item list asks the store to
            // replace that SKU.
            ArrayList<String> oldSku = null;
            if(oldSubsSku != null && !oldSubsSku.isEmpty()){
                Log.d(TAG, "oldSubsSku"+oldSubsSku);
                oldSku = new ArrayList<>();
                oldSku.add(oldSubsSku);
            }

            String subJsonString = subJson.toString();

            mHelper.launchPurchaseFlow(this, sku, IabHelper.ITEM_TYPE_SUBS,
                    oldSku, RC_REQUEST,
                    mPurchaseFinishedListener, subJsonString);
        } catch (IabHelper.IabAsyncInProgressException e) {
            //转lua
            SendResultTolua(ANDROID_MESSAGE_PAY_ERROR,sku);
        } catch (JSONException e) {
            complain("JSONException: Parse userData" + e);
        }
    }

    /**
     * For the first SKU in the "|"-list that the user owns, it returns that subscription's payload
     * JSON with "sku" and "token" added. It returns "" when none is owned or the payload is not
     * JSON. It needs subsBoughtList, so an inventory query must have completed first.
     */
    public String RestoreSubscription(String subs_group) {

        Log.d(TAG, "subs_group"+subs_group);

        Purchase sub = null;

        if(subs_group != null && !subs_group.isEmpty()){
            String[] subGroup = subs_group.split("\\|");
            if(subGroup.length>0){
                for(String os : subGroup){
                    if(subsBoughtList.containsKey(os)) {
                        sub = subsBoughtList.get(os);
                        break;
                    }
                }
            }
        }

        String rsub = "";
        if(sub != null){
            String sku = sub.getSku();
            String token = sub.getToken();
            String developerPayload = sub.getDeveloperPayload();

            try {
                JSONObject rsubJson = new JSONObject(developerPayload);
                rsubJson.put("sku", sku);
                rsubJson.put("token", token);
                rsub = rsubJson.toString();
                Log.d("RestoreSubscription", rsub);
            } catch (JSONException e) {
                complain("JSONException: " + e);
            }
        }
        return rsub;
    }

    /**
     * 开始验证订单是否支付成功
     */
    private void verifyPurchasePaid(ArrayList<Purchase> purchases) {
        // Sends each queued purchase to the game, one at a time.
        for(int i = 0; i < purchases.size(); i++){
            verifyPurchasePaid(purchases.get(i));
        }
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports the consume outcome only for this user's purchases. Success removes the SKU from
        // waitConsume and sends ANDROID_MESSAGE_CONSUME_SUCCESFUL; failure sends
        // ANDROID_MESSAGE_CONSUME_ERROR and complains. A purchase with any other payload only has
        // its payload sent as a plain message.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            String purchasePayload = purchase.getDeveloperPayload();

            if (equalsDeveloperPayload(purchasePayload)){
                String txt;
                if (result.isSuccess()) {
                    String consumedSku = purchase.getSku();
                    if(waitConsume != null && waitConsume.containsKey(consumedSku))
                        waitConsume.remove(consumedSku);

                    txt = ANDROID_MESSAGE_CONSUME_SUCCESFUL;

                    Log.d(TAG, "Consumption successful. Provisioning.");
                } else {
                    txt = ANDROID_MESSAGE_CONSUME_ERROR;
                    complain("Error while consuming: " + result);
                }
                Log.d(TAG, "End consumption flow.");
                SendResultTolua(txt,purchase.getSku());
            }else {
                SendMessageToUnity(purchasePayload);
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Failures go to the game with an empty SKU and the store's response code: user
        // cancellation as PAY_CANCELLED and anything else as PAY_ERROR. On success, any replaced
        // subscription leaves subsBoughtList, and the new purchase is recorded and sent for
        // verification.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null){
                return;
            }

            if (result.isFailure()) {
                int resp = result.getResponse();
                switch(resp){
                    case IabHelper.IABHELPER_USER_CANCELLED :
                        SendResultTolua(ANDROID_MESSAGE_PAY_CANCELLED,"",resp);
                        break;
                    default:
                        SendResultTolua(ANDROID_MESSAGE_PAY_ERROR,"",resp);
                }
                return;
            }

            // Drops the subscription that PayForSubscription chose to replace, if there was one.
            if(oldSubsSku != null && !oldSubsSku.isEmpty()){
                if(subsBoughtList != null && subsBoughtList.containsKey(oldSubsSku)){
                    subsBoughtList.remove(oldSubsSku);
                }
            }
            verifyPurchasePaid(purchase);

            Log.d(TAG, "Purchase successful.");
        }
    };

    /**
     * Records the purchase by type, one-time items in waitConsume and subscriptions in
     * subsBoughtList, keeping an existing entry for the same SKU. It then sends the payload JSON
     * with sku, token, orderId and cmd ANDROID_MESSAGE_VERIFY added to AndroidToLua. For example,
     * {"uid":"7","ucid":"9"} for sku "gem" goes out with sku "gem", the token, the order id and
     * that cmd. A non-JSON payload is reported through complain, and nothing is sent.
     */
    private void verifyPurchasePaid(Purchase purchase) {
        String sku = purchase.getSku();
        if(purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)){
            if(waitConsume == null)
                waitConsume = new Hashtable<String,Purchase>();
            if(!waitConsume.containsKey(sku))
                waitConsume.put(sku,purchase);
        }else {
            if(subsBoughtList == null)
                subsBoughtList = new Hashtable<String,Purchase>();

            if(!subsBoughtList.containsKey(sku))
                subsBoughtList.put(sku,purchase);
        }

        String orderId = purchase.getOrderId();
        String token = purchase.getToken();
        String developerPayload = purchase.getDeveloperPayload();

        try {
            JSONObject obj = new JSONObject(developerPayload);
            obj.put("sku", sku);
            obj.put("token", token);
            obj.put("orderId",orderId);
            obj.put("cmd", ANDROID_MESSAGE_VERIFY);
            developerPayload = obj.toString();
            Log.d(TAG, developerPayload);
            SendMessageToLua(developerPayload);
        } catch (JSONException e) {
            complain("JSONException: " + e);
        }
    }

    /**
     * Called by the game after it has verified a one-time purchase. It consumes the matching
     * waitConsume entry and does nothing for an unknown SKU. The entry stays until consumption
     * succeeds.
     */
    public void PaySuccessfulForItem(String sku){
        Purchase purchase = null;
        if(waitConsume != null && waitConsume.containsKey(sku))
            purchase = waitConsume.get(sku);
        if (purchase != null && purchase.getItemType().equals(IabHelper.ITEM_TYPE_INAPP)) {
            consumePurchase(purchase);
        }
    }

    /**
     * Sends the payload to the game as a plain message, then consumes asynchronously, with the
     * result going to mConsumeFinishedListener. If another helper operation is running, only this
     * user's purchases get a CONSUME_ERROR result, and other purchases get no reply.
     */
    private void consumePurchase (Purchase purchase)
    {
        if (mHelper != null && purchase != null) {
            String payload = purchase.getDeveloperPayload();
            SendMessageToUnity(payload);

            try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e){
                if(equalsDeveloperPayload(payload)){
                    SendResultTolua(ANDROID_MESSAGE_CONSUME_ERROR,purchase.getSku());
                }

            }
        }

    }


    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        finshGame();
        Log.d(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Sign-in results for request code 20000 are checked first. Billing then sees every
        // result, and only results the helper does not claim reach the superclass. With no helper,
        // the superclass is not called at all.
        onActivityResultByGoogleSign(requestCode,resultCode,data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }


    static final String TAG = "ContentValues";

    /**
     * Plain text goes to AndroidMessage, while JSON results use AndroidToLua through
     * SendMessageToLua.
     */
    void SendMessageToUnity(String str) {
        UnityPlayer.UnitySendMessage("GameManager", "AndroidMessage", str);

    }
    /**
     * Response code 0 marks results that did not come from a store response.
     */
    void SendResultTolua(String resultCmd,String sku) {
        SendResultTolua(resultCmd,sku,0);
    }
    /**
     * Copies UserData and adds cmd, the SKU unless it is empty, and response_code. For example,
     * (CONSUME_SUCCESFUL, "gem") gives the user's fields plus cmd, "sku":"gem" and
     * "response_code":0. The sku must not be null, and UserData must be set.
     */
    void SendResultTolua(String resultCmd,String sku,int responseCode) {
        try {
            JSONObject purchasesJson = new JSONObject(UserData.toString());
            purchasesJson.put("cmd", resultCmd);
            if(!sku.isEmpty())
                purchasesJson.put("sku", sku);
            purchasesJson.put("response_code", responseCode);
            String result = purchasesJson.toString();

            if(result.isEmpty())
                complain("Error purchasesJson");
            else
                SendMessageToLua(result);

        } catch (JSONException e) {
            complain("JSONException: " + e);
        }
    }

    void SendMessageToLua(String message) {
        UnityPlayer.UnitySendMessage("GameManager", "AndroidToLua", message);
    }

    // We're being notified that data in the PlayStore has been updated.
    @Override
    public void receivedBroadcast() {
        // Runs the same owned-purchase handling as InitUseData. The receiver is registered only
        // after setup and unregistered before the helper is cleared, so mHelper is set whenever
        // this runs.
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }



    /**
     * alert builds and shows the dialog on the UI thread, so the game may call this from its own.
     */
    void complain(String message) {
        // Reports the error in three places: the log, an on-screen dialog, and a plain message to
        // the game.
        Log.e(TAG, "**** Zombies Error: " + message);
        alert("Error: " + message);
        SendMessageToUnity(message);
    }

    void alert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                Log.d(TAG, "Showing alert dialog: " + message);
                bld.create().show();
            }
        });
    }

    /**
     * Read when the learn button is clicked, so the URL from the latest GoogleIabAlert call opens
     * even though the cached dialog keeps its first title and buttons.
     */
    String learnUrl="";
    public void GoogleIabAlert(final String title,final String message,final String learnButton,final String okButton,String learnMore)
    {
        this.learnUrl=learnMore;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder is created once; later calls only show it again.
                if (dialog == null) {
                    dialog = new AlertDialog.Builder(MainActivity.this);
                    dialog.setTitle(title);
                    dialog.setMessage(message);

                    dialog.setPositiveButton(learnButton,new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            Uri uri = Uri.parse(learnUrl);
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }
                    });
                    dialog.setNegativeButton(okButton,null);

                }

                dialog.show();
            }
        });
    }

    // google login 相关方法

    private void onActivityResultByGoogleSign(int requestCode, int resultCode, Intent data) {
        // Only request code 20000, the code signIn uses, is handled; other codes fall through.
        switch (requestCode) {
            case 20000:
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
        }
    }

    /**
     * getResult throws ApiException on a failed or cancelled sign-in, and that is only logged.
     * canSignIn stays false, so signIn remains blocked until loginInit runs again.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                // Signed in successfully
                UpdateAccount(account);
            } else {
                Log.e("MainActivity", "si为空:" + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MainActivity", "si异常" + "\n");
        }
    }

    /**
     * Sends playerId, email, idToken and userName as JSON to the game's GoogleLoginBack and
     * re-enables signIn. A field that comes back null is left out, because JSONObject.put with a
     * null value removes the key.
     */
    private void UpdateAccount(GoogleSignInAccount account) {
        try {
            JSONObject signJson = new JSONObject();

            String email = account.getEmail();
            String idToken = account.getIdToken();
            String accountId = account.getId();
            String userName = account.getAccount().name;

            signJson.put("playerId", accountId);
            signJson.put("email", email);
            signJson.put("idToken", idToken);
            signJson.put("userName", userName);
            String signStr = signJson.toString();
            Log.d("MainActivity", signStr);

            canSignIn = true;
            UnityPlayer.UnitySendMessage("GameManager", "GoogleLoginBack", signStr);
        } catch (JSONException e) {
                complain("JSONException: " + e);
        }
    }


    /**
     * Unregisters the purchase receiver and disposes the billing helper, nulling both. A second
     * call then does nothing, and later billing callbacks see mHelper null and return. An
     * exception is logged, and the remaining steps are skipped.
     */
    public void finshGame()
    {
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }

            Log.d(TAG, "Destroying helper.");
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
        }catch (Exception ex){
            Log.d(TAG, ex.getMessage());
        }

    }



    /**
     * Builds a UUID from two hashes. The first comes from "35" followed by the last digit of each
     * of thirteen Build field lengths; a BOARD of length 12 contributes "2". The second comes from
     * the serial. If reading the serial throws or it is null, the literal "serial" is hashed
     * instead, so the id then depends only on the Build fields.
     */
    public String getUniquePsuedoId() {
        // Device id built from Build field lengths, combined with the serial number
        String devIdShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }

            Log.d("I/Unity", "serial: " + serial);
            return new UUID(devIdShort.hashCode(), serial.hashCode()).toString();

        } catch (Exception e) {
            return new UUID(devIdShort.hashCode(), "serial".hashCode()).toString();
        }

    }

     /**
      * Returns the 32-character lower-case hex MD5 of the UTF-8 bytes. b & 0xff maps a negative
      * byte to 0–255, and values under 16 get a leading zero, so byte 10 gives "0a". Both checked
      * exceptions are rethrown as RuntimeException.
      */
     public String md5(String s) {
        try {
            byte[] btInput = s.getBytes("UTF-8");
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            StringBuilder sb = new StringBuilder(32);
            for (byte b : md) {
                int val=b & 0xff;
                if (val < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(val));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }
}
