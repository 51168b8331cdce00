/*
 * Singleton entry point that a game calls to start the SDK, log players in, take payments, show or
 * hide the floating overlay icon and report events. initialize stores the app id and orientation,
 * reports the daily-active event while a preference says it has not been reported yet, and fetches
 * a hashed advertising id in the background. Several methods share the stored context mCtx, which
 * initialize, login and showNavigationbar set, and which reportEvent and
 * requestSystemAlertPermisssion then use. setEnableDebug and setDebugHost must come before login
 * or regularLogin, because those methods copy the values into preferences. Game server, server id
 * and role id are read from fields first and fall back to preferences, so they survive onDestory
 * and a process restart.
 */
package com.cytalor.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.AdvertisingIdClient;
import com.cytalor.platform.comm.AutoLoginTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.GuestLoginTask;
import com.cytalor.platform.comm.InfoBoardTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.SilenceLoginTask;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;
import com.cytalor.platform.manager.MyWindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CytalorGameSDK {
    /**
     * Built into the string that getSDKVerSion returns.
     */
    public static final String SDK_VERSION = "3.1.5.0";

    /**
     * Held only in memory; login and regularLogin copy it into preferences each time they run.
     */
    private String debugHost;
    /**
     * Cleared back to false by onDestory, then copied to preferences on the next login call.
     */
    private boolean enableDebug;
    /**
     * Holds the URL-encoded form made by setGameServer, not the raw name.
     */
    private String gameServer;
    private String gameServerId;
    private String roleId;
    /**
     * Volatile so that the double-checked locking in getInstance never exposes a half-built object
     * to another thread.
     */
    private static volatile CytalorGameSDK instance;
    /**
     * Last context passed to initialize, login or showNavigationbar; the permission dialog casts
     * it to Activity, so it should be one.
     */
    private Context mCtx;
    private Dialog guestDialog = null;
    /**
     * Only set and read through setPaymentFinishCloseView and isClosePaymentView.
     */
    private boolean isCloseView;

    /**
     * MD5 hash of the advertising id, cached in preferences after the first successful fetch.
     */
    private String gaID;

    /**
     * Returns null or empty until a cached value is found or the background fetch started in
     * initialize has finished.
     */
    public String getGaID() {
        return gaID;
    }

    private CytalorGameSDK() {

    }

    /**
     * Checks once without the lock and again inside it, so after the first call no caller takes
     * the lock.
     */
    public static CytalorGameSDK getInstance() {
        if (instance == null) {
            synchronized (CytalorGameSDK.class){
                if (instance == null)
                    instance = new CytalorGameSDK();
            }
        }
        return instance;
    }

    public void initialize(Context context,String appId,int screenOrientation) {
        // Set before reportEvent below, which sends events with mCtx.
        mCtx = context;
        LogHelp.i("initialize","appId: " + appId);
        LogHelp.i("initialize","screenOrientation: " + screenOrientation);
        PreferenceHelper.setAppId(context,appId);
        // Runs when the report-active preference is false; the flag is set straight after, so this
        // branch reports once until something clears the flag.
        if(!PreferenceHelper.isReportActive(context)){
            reportEvent(AppflyerEvent.DAILY_ACTIVE,null);
            PreferenceHelper.setReportActive(context);
        }
        PreferenceHelper.setScreenOrientation(context,screenOrientation);
        // A cached id skips the network fetch entirely.
        gaID = PreferenceHelper.getGaId(context);
        if (TextUtils.isEmpty(gaID))
        {
            // Fetch the advertising id off the main thread and cache its MD5 hash
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(gaID) || null == gaID)
                    {
                        // Any failure, such as a missing Play Services client, is logged and
                        // swallowed, leaving gaID empty, so the next initialize tries again.
                        try {
                            AdvertisingIdClient.AdInfo info;
                            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            gaID = Tools.getMD5Str(info.getId());
                            PreferenceHelper.setGaId(context,gaID);
                            LogHelp.i("AdvertisingId","Success");
                        } catch (Exception e) {
                            LogHelp.i("AdvertisingId","Exception");
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Below Android O this always returns true without asking the system.
     */
    public boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Settings.canDrawOverlays(context.getApplicationContext());
        } else {
            return true;
        }
    }

    /**
     * Replaces the stored context and copies the debug settings into preferences before the
     * auto-login task starts.
     */
    public void login(Context mCtx) {
        LogHelp.i("login");
        this.mCtx = mCtx;
        PreferenceHelper.setEnableDebug(mCtx, enableDebug);
        PreferenceHelper.setDebugHost(mCtx, debugHost);
        AutoLoginTask task = new AutoLoginTask(mCtx);
        task.execute();
    }

    public void showInfoBoard(Context context) {
        InfoBoardTask task = new InfoBoardTask(context);
        task.execute();
    }


    /**
     * Takes the silent path only when both a uid and a token are stored; otherwise it opens the
     * platform login screen.
     */
    public void regularLogin(Context context) {
        PreferenceHelper.setEnableDebug(context, enableDebug);
        PreferenceHelper.setDebugHost(context, debugHost);
        if (canSilentLogin(context)) {
            LogHelp.i("regularLogin canSilentLogin");
            SilenceLoginTask silenceLoginTask = new SilenceLoginTask(context);
            silenceLoginTask.execute();
        } else {
            LogHelp.i("regularLogin PlatformMainActivity");
            Tools.intentActivity(context, PlatformMainActivity.class);
        }
    }

    /**
     * Without a device id no guest login is attempted and a failure toast is shown.
     */
    public void guestLogin(final Context context) {
        LogHelp.i("guestLogin");
        if (TextUtils.isEmpty(Tools.getDeviceID(context))) {
            Toast.makeText(context, LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_login_fail), Toast.LENGTH_SHORT).show();
        } else {
            // On the first call only the warning dialog appears and no login task runs; the flag
            // set after it makes the next call go straight to GuestLoginTask.
            if (PreferenceHelper.hasShowGuestDialog(context)) {
                GuestLoginTask loginTask = new GuestLoginTask(context);
                loginTask.execute();
            } else {
                showGuestLoginDialog(context);
                PreferenceHelper.setShowGuestDialog(context,true);
            }

        }
    }

    protected void showGuestLoginDialog(Context context){
        // The confirm listener is empty, so the button only dismisses the dialog.
        guestDialog = new AlertDialog.Builder(context).setTitle("Warning Notice").setMessage("Dear player, if you use the mode guest, you will lose your account in such circumstances :\n1. Uninstall and Reinstall\n2. Factory reset your phone\n3. Change your phone\nNote : If you plan to do such actions, make sure to link your account to our gamelink system through Gamelink Floating Icon.").setPositiveButton("confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        guestDialog.show();
    }

    /**
     * Needs both values; a uid with an empty token still counts as unable to log in silently.
     */
    public boolean canSilentLogin(Context context) {
        return !TextUtils.isEmpty(PreferenceHelper.getUid(context)) && !TextUtils
                .isEmpty(PreferenceHelper.getToken(context));
    }

    /**
     * A game server must be set first, either through setGameServer or from preferences; without
     * one only the GAME_SERVER_NOT_EXIST broadcast is sent.
     */
    public void pay(final Context context, final BillingUtils billingUtils, final String productId) {
        LogHelp.i("pay productId", productId);
        if (!TextUtils.isEmpty(getGameServer(context))) {
            // Pay type "0" takes the Google wallet path, which needs an order id from the server
            // before billing starts; any other value hands the product id to BillingActivity.
            if(LoginUtil.getInstance().getPayType().equals("0"))
            {

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ProgressDialog loading = ProgressDialog.show(context, "",
                                LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_dialog_message), true);
                        loading.setCanceledOnTouchOutside(false);
                        GetGooglePayOrderIdTask.OnGooglePayOrderIdGet onGooglePayOrderIdGet = new GetGooglePayOrderIdTask.OnGooglePayOrderIdGet() {
                            @Override
                            public void onGetOrderId(boolean isSuccess, String orderId) {
                                // Dismissed before either branch, so the spinner never stays up
                                // after the order-id callback.
                                loading.dismiss();
                                if (isSuccess){
                                    new GoogleWalletPay(context,billingUtils,productId,orderId);
                                }else{
                                    // The retry dialog calls pay again from the top, so the
                                    // game-server and pay-type checks run again on each retry.
                                    showGetGooglePayOrderIdFailure(context,billingUtils,productId);
                                }
                            }
                        };

                        Tools.getGooglePayOrderId(productId, getGameServer(context), context, onGooglePayOrderIdGet);
                    }
                });
            }else{
                Intent payIntent = new Intent(context, BillingActivity.class);
                // The product id goes under the "pay_id" extra, which BillingActivity reads.
                context.startActivity(payIntent.putExtra("pay_id", productId));
            }
        } else {
            Tools.sendStatusBroadcast(context, Constants.GAME_SERVER_NOT_EXIST);
        }

    }

    private void showGetGooglePayOrderIdFailure(final Context context, final BillingUtils billingUtils, final String productId) {
        new AlertDialog.Builder(context)
                .setTitle("Alert")
                .setMessage(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_failed_to_init_order))
                .setPositiveButton(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       pay(context, billingUtils, productId);
                    }
                })
                .setNegativeButton(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_cancel),null)
                .show();
    }

    /**
     * Its try-again listener is empty, so both buttons only close the dialog.
     */
    private void showGetAmazonOrderIdFailure(final Context context,final String skuId){
        new AlertDialog.Builder(context)
                .setTitle("Alert")
                .setMessage(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_failed_to_init_order))
                .setPositiveButton(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_try_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(LanguageUtil.getString(context,LanguageUtil.STRING_ID.tb_cancel),null)
                .show();
    }

    public void setPaymentFinishCloseView(boolean isCloseView) {
        this.isCloseView = isCloseView;
    }

    public boolean isClosePaymentView() {
        return isCloseView;
    }

    private Dialog permissionDialog;
    /**
     * Does nothing until initialize or login has stored a context, and does nothing below Android
     * O.
     */
    public void requestSystemAlertPermisssion() {
        LogHelp.i("requestSystemAlertPermisssion");
        if(null == mCtx){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once the user presses either button this preference turns false, so later calls show
            // nothing.
            if(PreferenceHelper.getAlertPermissionShow(mCtx))
            {
                LogHelp.i("requestSystemAlertPermisssion in");
                // Builds the dialog once and reuses it; a second call while it is visible does not
                // stack another one.
                if(permissionDialog == null)
                {
                    permissionDialog = new AlertDialog.Builder(mCtx)
                            .setTitle("Open Permission")
                            .setMessage("Please authorize [SYSTEM_ALERT_WINDOW] permission to ensure your game goes smoothly.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    LogHelp.i("requestSystemAlertPermisssion go to setting");
                                    String packageName = mCtx.getPackageName();
                                    // The settings screen result comes back to the activity's
                                    // onActivityResult with request code ALERT_PERMISSION_REQUEST.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
                                    ((Activity) mCtx).startActivityForResult(intent, Constants.ALERT_PERMISSION_REQUEST);
                                    // Cleared even before the user decides in settings;
                                    // showNavigationbar checks the real permission on its next
                                    // call.
                                    PreferenceHelper.setAlertPermissionShow(mCtx, false);
                                }
                            })
                            .setNegativeButton("Don't Show", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try{
                                        LogHelp.i("requestSystemAlertPermisssion Don't Show");
                                        PreferenceHelper.setAlertPermissionShow(mCtx, false);
                                    }catch (Exception e){}
                                }
                            })
                            .create();
                    permissionDialog.show();
                }else if(!permissionDialog.isShowing())
                {
                    permissionDialog.show();
                }
            }
        }
    }

    /**
     * While this flag is true, showNavigationbar, invisibleNavigationbar and
     * onDestoryNavigationbar all return at once.
     */
    public void closeNavigationbar(Context context,boolean isclose) {
        PreferenceHelper.setCloseNavigationBar(context,isclose);
    }

    /**
     * The checks run in this order: closed flag, then filling mCtx, then login state, then overlay
     * permission. Filling mCtx before the permission request gives requestSystemAlertPermisssion a
     * context to use.
     */
    public void showNavigationbar(Context mCtx) {
        LogHelp.i("showNavigationbar mCtx",this.mCtx);
        if (PreferenceHelper.isCloseNavigationBar(mCtx)){
            return;
        }
        if (null == this.mCtx) {
            this.mCtx = mCtx;
        }
        LogHelp.i("showNavigationbar isLogin = " + LoginUtil.getInstance().isLogin());
        if (!LoginUtil.getInstance().isLogin()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogHelp.i("showNavigationbar os > 26" + Settings.canDrawOverlays(mCtx));
            // With permission granted it records that, shows the icon and turns off any future
            // permission prompt.
            if (Settings.canDrawOverlays(mCtx)) {
                 LogHelp.i("showNavigationbar setVisibleTBIcon");
                 PreferenceHelper.setIsPermissionGranted(mCtx, true);
                 MyWindowManager.getInstance(mCtx).setVisibleTBIcon();
                 PreferenceHelper.setAlertPermissionShow(mCtx, false);
             } else {
                LogHelp.i("showNavigationbar requestSystemAlertPermisssion");
                 requestSystemAlertPermisssion();
            }
        } else {
            LogHelp.i("showNavigationbar setVisibleTBIcon");
            PreferenceHelper.setIsPermissionGranted(mCtx, true);
            MyWindowManager.getInstance(mCtx).setVisibleTBIcon();
        }

    }

    public void invisibleNavigationbar(Context context) {
        LogHelp.i("invisibleNavigationbar");
        if (PreferenceHelper.isCloseNavigationBar(context)){
            return;
        }
        // On Android O and later without overlay permission nothing is dismissed, since nothing
        // could have been drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Settings.canDrawOverlays(context)) {
                MyWindowManager.getInstance(context).dismisTbButton();
                MyWindowManager.getInstance(context).dismissNavigationBar();
            }
        } else {
            MyWindowManager.getInstance(context).dismisTbButton();
            MyWindowManager.getInstance(context).dismissNavigationBar();
        }
    }

    @Deprecated
    public void removeNavigationbar(Context context) {
        LogHelp.i("removeNavigationbar");
        invisibleNavigationbar(context);
    }

    /**
     * Skips the permission check that invisibleNavigationbar makes and tears down both the bar and
     * the button.
     */
    public void onDestoryNavigationbar(Context context) {
        LogHelp.i("onDestoryNavigationbar");
        if (PreferenceHelper.isCloseNavigationBar(context)){
            return;
        }
        MyWindowManager.getInstance(context).destoryNavigationBar();
        MyWindowManager.getInstance(context).destoryTbButton();
    }

    /**
     * Looks only at the top task and matches when its top activity's component string contains
     * this package name, for example "ComponentInfo{com.x.game/com.x.game.Main}" for package
     * "com.x.game".
     */
    public boolean isInMyApp(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
        if (taskInfos != null && taskInfos.size() > 0) {
            String topActivity = taskInfos.get(0).topActivity.toString();
            if (topActivity.contains(packageName)) {
                return true;
            }

        }
        return false;

    }

    public boolean isEnableDebug() {
        return enableDebug;
    }


    public void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }


    public String getDebugHost() {
        return debugHost;
    }


    /**
     * Returns the same field as getDebugHost.
     */
    public String getHost() {
        return this.debugHost;
    }

    public void setDebugHost(String debugHost) {
        Log.d("AndroidTest","debughost is " + debugHost);
        this.debugHost = debugHost;

    }

    /**
     * Dropping the singleton means the next getInstance builds a fresh object with empty fields;
     * the game-server and role getters then read from preferences.
     */
    public void onDestory(Context context) {
        onDestoryNavigationbar(context);
        enableDebug = false;
        instance = null;
    }
    /**
     * Returns the in-memory value when it is set, otherwise the copy saved in preferences.
     */
    public String getGameServer(Context context) {
        if (!TextUtils.isEmpty(gameServer)) {
            return gameServer;
        } else {
            return PreferenceHelper.getGameServer(context);
        }
    }

    /**
     * Same lookup order as getGameServer: field first, then preference.
     */
    public String getGameServerId(Context context) {

        if (!TextUtils.isEmpty(gameServerId)) {
            return gameServerId;
        } else {
            return PreferenceHelper.getGameServerId(context);
        }

    }

    /**
     * Same lookup order: field first, then preference.
     */
    public String getRoleId(Context context) {
        if (!TextUtils.isEmpty(roleId)) {
            return roleId;
        } else {
            return PreferenceHelper.getRoleId(context);
        }
    }

    public void setGameServer(Context context, String gameServer) {
        try {
            // Encodes as a form value, so "S1 Asia" becomes "S1+Asia", and getGameServer later
            // returns that encoded text.
            String gameServerUrl = URLEncoder.encode(gameServer,"UTF-8");
            LogHelp.i("setGameServer","gameServerUrl");
            this.gameServer = gameServerUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Runs even if encoding failed, and then saves the field's previous value.
        PreferenceHelper.setGameServer(context, this.gameServer);
    }

    public void reportGamePlay(Context context, final String gameServerId,
                               final String roleId) {
        // Kept both in memory and in preferences so that the getters can still answer after
        // onDestory.
        this.gameServerId = gameServerId;
        this.roleId = roleId;
        PreferenceHelper.setGameServerId(context, gameServerId);
        PreferenceHelper.setRoleId(context, roleId);
        CytalorSDKHelper.playInit(context, gameServerId, roleId);

    }

    /**
     * Passes all five arguments unchanged to CytalorSDKHelper.uploadEvent.
     */
    public void eventUpload(Context context, String eventType, String state,
                            String productId, String specialVar) {
        CytalorSDKHelper.uploadEvent(context, eventType, state, productId,
                specialVar);
    }

    /**
     * Each entry becomes "&key=value" with a leading ampersand, so {"a":"x y"} gives "&a=x+y".
     * Entry order follows HashMap iteration, and the one-argument encode uses the platform default
     * charset.
     */
    private String appendParam(HashMap<String, String> parammap) {
        Iterator<String> iter = parammap.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (iter.hasNext()) {
            String key = iter.next();
            sb.append("&");
            sb.append(key);
            sb.append("=");
            sb.append(URLEncoder.encode(parammap.get(key)));
        }
        return sb.toString();
    }
    /**
     * For CONSUME_EVENT, eventValue must be non-null and every value a String, since each is cast.
     * The same map goes both to CytalorSDKHelper and to AppsFlyer. Other events may pass null, as
     * initialize does. mCtx is set by initialize or login.
     */
    public void reportEvent(AppflyerEvent event, Map<String, Object> eventValue) {
        LogHelp.i("reportEvent","reportEvent ---- event is :"+event.getEventString());
        // When AppsFlyer has no instance the event is dropped, so CytalorSDKHelper does not get
        // the consume event either.
        if(AppsFlyerLib.getInstance() != null)
        {
            // Only consume events also go to CytalorSDKHelper, as a copied map of strings; every
            // event type goes to AppsFlyer with the original map.
            if(event.equals(AppflyerEvent.CONSUME_EVENT)){
                HashMap<String,String> parammap = new HashMap<String,String>();
                for (Map.Entry<String, Object> pair : eventValue.entrySet()) {
                    parammap.put(pair.getKey(), (String) pair.getValue());
                }
                CytalorSDKHelper.uploadConsumeEvent(mCtx,parammap);
                AppsFlyerLib.getInstance().trackEvent(mCtx,event.getEventString(),eventValue);
            }else{
                LogHelp.i("reportEvent","reportEvent 22---- event is :"+event.getEventString());
                AppsFlyerLib.getInstance().trackEvent(mCtx,event.getEventString(),eventValue);
            }
        }

    }
    /**
     * Writes static UrlManager fields, so the change affects every request built afterwards and
     * not only this instance; each choice sets a scheme and its matching host together.
     */
    public void setUseHttps(boolean bIsUseHttps)
    {
        if(bIsUseHttps)
        {
            UrlManager.HTTP = "https://";
            UrlManager.MOBILE_HOST = "hk-mobile.gamelink.example";
        }
        else
        {
            UrlManager.HTTP = "http://";
            UrlManager.MOBILE_HOST = "hk.mobile.gamelink.example";
        }
    }

    /**
     * Sets a static flag in Constants that is read outside this class.
     */
    public void setPaymengTest(boolean bIsPayTest)
    {
        Constants.bIsPayTest = bIsPayTest;
    }

    public String getSDKVerSion()
    {
        return "GamelinkSdkVersion_V"+SDK_VERSION;
    }
}
