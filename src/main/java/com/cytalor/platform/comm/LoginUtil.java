/*
 * Keeps the logged-in account in a lazily created singleton. Its uid, token and username fields
 * cache values also written to preferences, so getters fall back to the stored copies once the
 * singleton is dropped. A login reply enters through clientLogin or onUserInfoIn: they reset the
 * floating windows and navigation data, store the account through setJson, then start the language
 * update and a background report. clientLogout clears the stored account, removes the windows,
 * broadcasts the exit and discards the singleton.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.http.UpdateLanguageTask;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtil {
	/**
	 * Set to null by onDestory; the next getInstance builds a fresh object with empty caches,
	 * loginType -1 and payType "0".
	 */
	private static LoginUtil instance;
	private String uid;
	private String token;
	private String username;
	private boolean isLogin = false;
	/**
	 * -1 means no type; cleanAccount also stores -1 in preferences.
	 */
	private int loginType = -1;
	private String payType = "0";//支付类型
	private LoginUtil(){}
	
	public static LoginUtil getInstance() { 
        if (instance == null) {  
            synchronized(LoginUtil.class) {  
                if (instance == null) {  
                    instance = new LoginUtil();  
                }  
            }  
        }  
        return instance;
    }
	/**
	 * 
	  * Description: 得到登录的类型
	  * @return  
	  *int
	 */
	public int getLoginType(){
		return loginType;
	}
	/**
	 * 
	 	* Description: 设置登录类型
	 	* @param loginType
	 */
	public void setLoginType(int loginType){
		this.loginType = loginType;
	}
	/**
	 * 
	 	* Description: 设置密码
	 * @param password 
	 *void
	 */
	public void setPassWord(Context ctx,String password){
		PreferenceHelper.setPassword(ctx, password);
	}
	
	public void setUserName(Context ctx,String username){
		this.username = username;
		PreferenceHelper.setUsername(ctx, username);
	}
	
    /**
     *
     * 得到uid
     * @return uid
     *
     */
    public String getUid(Context ctx) {
        // An empty cache, including the "" that setJson stores for a missing uid, falls through to
        // the stored value.
        if (!TextUtils.isEmpty(uid)) {
            return uid;
        } else {
            return PreferenceHelper.getUid(ctx);
        }
    }
    
    /**
     *
     * 设置uid
     *
     * @param uid
     *
     */
    private void setUid(String uid,Context ctx) {
    	this.uid = uid;
    	PreferenceHelper.setUid(ctx, uid);
    }
    
    /**
     * 
     	* Description: 得到用户名
     	* @return  
     	*String
     */
    public String getUserName(Context ctx){
    	// Reads the stored login type rather than the loginType field. Type 2 returns the device
    	// ID whatever username is cached.
    	if(PreferenceHelper.getLoginType(ctx) == 2){
    		//游客模式下面，返回设备ID
    		return Tools.getDeviceID(ctx);
    	}
    	else if (!TextUtils.isEmpty(username)) {
            return username;
        } else {
            return PreferenceHelper.getUsername(ctx);
        }
    }
    
    /**
     * 
     * 得到token值
     * 
     * @return
     */
    public String getToken(Context ctx) {
        if (!TextUtils.isEmpty(token)) {
            return token;
        } else {
            return PreferenceHelper.getToken(ctx);
        }
    }
    
    /**
     * 
     * 设置token
     * 
     * @param token
     */
    private void setToken(String token,Context ctx) {
    	this.token = token;
    	PreferenceHelper.setToken(ctx, token);
    }
	
    public void setJson(JSONObject result,Context ctx){
		LogHelp.i("LoginUtil setJson");
		try {
			// A missing or null uid or token is stored as "", overwriting the previous account's
			// value in preferences as well.
			setUid(result.isNull("uid") ? "" : result.getString("uid"),ctx);
			setToken(result.isNull("token") ? "" : result.getString("token"),ctx);
			setPayType(result.isNull("use_3rd")?"0":result.getString("use_3rd"));// set user pay type, default is 0
			
			// If both username and device_id are present, device_id is handled second and wins.
			// For example username "a" with device_id "d" leaves username "d" and password "".
			if (!result.isNull("username")) {
				setUserName(ctx,result.getString("username"));
				setPassWord(ctx, result.isNull("password") ? "" : result.getString("password"));
			}
			if (!result.isNull("device_id")) {
				setUserName(ctx,result.getString("device_id"));
				setPassWord(ctx, "");
			}
			// Without "type" the login type stored earlier is kept and copied into the field.
			if (!result.isNull("type")) {
				PreferenceHelper.setLoginType(ctx, result.getInt("type"));
			}
			setLoginType(PreferenceHelper.getLoginType(ctx));
			setLogin(true);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    /**
     * 
     * 是否是登陆
     * 
     * @return
     */
    public boolean isLogin() {
        return isLogin;
    }
    /**
     * 
     * 登陆
     * 
     * @param isLogin
     */
    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }
    
    public void onDestory() {
        isLogin = false; 
        // Holders of the old reference keep a stale object, while getInstance returns a new one.
        instance = null;
    }
    
    
    public void clientLogin(Context ctx, JSONObject result){
    	LogHelp.i("LoginUtil clientLogin",result);
    	onUserInfoIn(ctx,result);
    	// The uid is read after onUserInfoIn stored it, so AppsFlyer receives the new account's
    	// uid before the success broadcast.
    	AppsFlyerLib.getInstance().setCustomerUserId(getUid(ctx));
    	LogHelp.i("LoginUtil uid",getUid(ctx));
        Tools.sendStatusBroadcast(ctx, Constants.LOGIN_SUCCESS);
    }
    
    public void onUserInfoIn(Context ctx,JSONObject result){
    	LogHelp.i("LoginUtil onUserInfoIn",result);
    	// 清除数据
	   PreferenceHelper.setNavJson(ctx, "");
	   
        // 先释放之前的页面资源
	   MyWindowManager.getInstance(ctx).release();
        // 判断是否打开了功能栏
        if (!PreferenceHelper.isCloseNavigationBar(ctx)) {
            FloatViewUtils floatViewUtils = FloatViewUtils.get(ctx);
            // 更换配置
            floatViewUtils.getConfig();
        }
        getInstance().setJson(result,ctx);
		getInstance().setLogin(true);
		CheckBillingHandler.getInstance(ctx).checkFileDir();
		UpdateLanguageTask language = new UpdateLanguageTask(ctx);
		// execute runs asynchronously, so the language update may not have finished when
		// onUserInfoIn returns.
		language.execute();
	    // report login info
	    reportInfo(ctx);
        
    }
    
    /**
     * Sends only the parameters from Tools.appendParams on a plain thread; the reply is discarded
     * and there is no retry.
     */
    private void reportInfo(final Context ctx) {
        HashMap<String, String> httpParams = new HashMap<String, String>();
        final HashMap<String, String> finalMap = Tools.appendParams(httpParams, ctx);
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpTools.httpPost(ctx, UrlManager.reportInfo(), finalMap);
            }
        }).start();
    }
    
    /**
     * 
     	* Description: 执行登出操作 
    * @param ctx 
    *void
     */
    public void clientLogout(Context ctx){
    	cleanAccount(ctx);
    	// 移除所有懸浮框
		MyWindowManager.getInstance(ctx).release();
        // 游戏主动触发登出操作
		Tools.sendStatusBroadcast(ctx, Constants.EXIT_ACCOUNT);
		// Runs last, after the broadcast, so the next getInstance starts with empty caches.
		onDestory();
    }
    
    /**
     * 
    	* Description: 登出后清理数据
    	* @param ctx  
    	*void
     */
    private void cleanAccount(Context ctx){
    	// Only preferences are cleared here; the in-memory fields go away when onDestory drops the
    	// instance.
    	PreferenceHelper.setUsername(ctx, "");
		PreferenceHelper.setPassword(ctx, "");
		PreferenceHelper.setLoginType(ctx,-1);
		PreferenceHelper.setUid(ctx, "");
		PreferenceHelper.setToken(ctx, "");
		//清除数据
		PreferenceHelper.setNavJson(ctx, "");
    }
    
    /**
     * 
      * Description: 得到支付类型
      * @return  
      *String
     */
    public String getPayType() {
		return payType;
	}
    
    public void setPayType(String payType) {
		this.payType = payType;
	}
	/**
	 * 
	 	* Description: 登出
	 * @param ctx 
	 *void
	 */
	public  void logout(Context ctx){
		// Clears nothing itself; it only opens TabActivity on the logout URL. Clearing is done by
		// clientLogout.
		Intent intent = new Intent(ctx,TabActivity.class);
		intent.putExtra("url", UrlManager.getNewLogout());
		ctx.startActivity(intent);
	}
}
