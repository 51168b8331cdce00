/*
 * Localized UI strings are kept in the app's default SharedPreferences. setLanguageJson copies a
 * server JSON object into those keys and puts English text in place of absent or null fields.
 * getString reads them back and falls back to its own English default when a key was never
 * written. The two methods share only the preference file, so anything read before setLanguageJson
 * commits comes from getString's defaults.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageUtil {
    /**
     * Each constant's name, via toString(), is also its preference key. Renaming a constant leaves
     * values stored under the old name unreachable.
     */
    public static enum STRING_ID
    {
    	tb_login_success, tb_login_fail,tb_network_error, tb_pay_success, tb_pay_fail,  tb_pull_refresh,  tb_pull_loading, 
    	tb_release_refresh, tb_dialog_message, tb_refresh, tb_close, tb_wait, tb_billing_unavailable, tb_item_unavailable, 
    	tb_web_error, tb_network_invalid, tb_try_again, tb_cancel,tb_failed_to_init_order,tb_open_web_err_info,tb_open_web_err_title,
    	tb_failed_share,tb_ok,tb_do_not_support_sms, tb_do_not_support_email;    	
    }  
    

	/**
	 * The second argument is used only when the key is absent. Some defaults here differ from
	 * those setLanguageJson writes ("Login failed" vs "Login fail", "Close" vs "close"), so the
	 * text shown depends on whether setLanguageJson has run.
	 */
	public static String getString(Context ctx,STRING_ID id){
		switch(id){
		case tb_login_success:
			return getLanguageValue(ctx,STRING_ID.tb_login_success.toString(),"Login success");
		case tb_login_fail:
			return getLanguageValue(ctx,STRING_ID.tb_login_fail.toString(),"Login failed");
		case tb_network_error:
			return getLanguageValue(ctx,STRING_ID.tb_network_error.toString(),"Network error.Please try again.");
		case tb_pay_success:
			return getLanguageValue(ctx,STRING_ID.tb_pay_success.toString(),"Pay success");
		case tb_pay_fail:
			return getLanguageValue(ctx,STRING_ID.tb_pay_fail.toString(),"Pay fail,Please try again.");
		case tb_pull_refresh:
			return getLanguageValue(ctx,STRING_ID.tb_pull_refresh.toString(),"Pull to refresh");
		case tb_pull_loading:
			return getLanguageValue(ctx,STRING_ID.tb_pull_loading.toString(),"Loading...");
		case tb_release_refresh:
			return getLanguageValue(ctx,STRING_ID.tb_release_refresh.toString(),"Release to refresh");
		case tb_dialog_message:
			return getLanguageValue(ctx,STRING_ID.tb_dialog_message.toString(),"Please wait...");
		case tb_refresh:
			return getLanguageValue(ctx,STRING_ID.tb_refresh.toString(),"Refresh");
		case tb_close:
			return getLanguageValue(ctx,STRING_ID.tb_close.toString(),"Close");
		case tb_billing_unavailable:
			return getLanguageValue(ctx,STRING_ID.tb_billing_unavailable.toString(),"Billing unavailable");
		case tb_item_unavailable:
			return getLanguageValue(ctx,STRING_ID.tb_item_unavailable.toString(),"Item unavailable");
		case tb_web_error:
			return getLanguageValue(ctx,STRING_ID.tb_web_error.toString(),"Error, Pull down to refresh...");
		case tb_network_invalid:
			return getLanguageValue(ctx,STRING_ID.tb_network_invalid.toString(),"network is invalid");
		case tb_try_again:
			return getLanguageValue(ctx,STRING_ID.tb_try_again.toString(),"Try Again");
		case tb_cancel:
			return getLanguageValue(ctx,STRING_ID.tb_cancel.toString(),"Cancel");
		case tb_failed_to_init_order:
			return getLanguageValue(ctx,STRING_ID.tb_failed_to_init_order.toString(),"Failed to initiate the order, do you want to try again?");
		case tb_open_web_err_info:
			return getLanguageValue(ctx,STRING_ID.tb_open_web_err_info.toString(),"Please check your Internet connection and refresh");
		case tb_open_web_err_title:
			return getLanguageValue(ctx,STRING_ID.tb_open_web_err_title.toString(),"Cannot Open Web Page");
		case tb_failed_share:
			return getLanguageValue(ctx,STRING_ID.tb_failed_share.toString(),"Failed to share");
		case tb_ok:
			return getLanguageValue(ctx,STRING_ID.tb_ok.toString(),"OK");
		case tb_do_not_support_sms:
			return getLanguageValue(ctx,STRING_ID.tb_do_not_support_sms.toString(),"Do not support SMS");
		case tb_do_not_support_email:
			return getLanguageValue(ctx,STRING_ID.tb_do_not_support_email.toString(),"Do not support Email");


		}
		// Every current constant has a case, so this is reached only by a constant added to
		// STRING_ID without a matching case. A null id throws NullPointerException at the switch
		// instead.
		return "";
		
	}
	
	/**
	 * The JSON keys do not match the preference keys one to one; for example "loading" fills
	 * tb_pull_loading and "sys_check_internet" fills tb_open_web_err_info. Returns commit()'s
	 * result.
	 */
	public static boolean setLanguageJson(Context ctx,JSONObject result){
		// 初始化pref
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        try {
        	// A missing or null field stores the default. Otherwise getString turns non-string
        	// values into text, so a number 5 is stored as "5".
        	editor.putString(STRING_ID.tb_login_success.toString(), result.isNull("login_success")?"Login success":result.getString("login_success"));
        	editor.putString(STRING_ID.tb_login_fail.toString(), result.isNull("login_fail")?"Login fail":result.getString("login_fail"));
        	editor.putString(STRING_ID.tb_network_error.toString(), result.isNull("network_error")?"Network error.Please try again.":result.getString("network_error"));
        	editor.putString(STRING_ID.tb_pay_success.toString(), result.isNull("pay_success")?"Pay success":result.getString("pay_success"));
        	editor.putString(STRING_ID.tb_pay_fail.toString(), result.isNull("pay_fail")?"Pay fail,Please try again":result.getString("pay_fail"));	
        	editor.putString(STRING_ID.tb_pull_refresh.toString(), result.isNull("pull_refresh")?"Pull to refresh":result.getString("pull_refresh"));
        	editor.putString(STRING_ID.tb_pull_loading.toString(), result.isNull("loading")?"Loading...":result.getString("loading"));
        	editor.putString(STRING_ID.tb_release_refresh.toString(), result.isNull("release_refresh")?"Release to refresh":result.getString("release_refresh"));
        	editor.putString(STRING_ID.tb_dialog_message.toString(), result.isNull("dialog_message")?"Please wait...":result.getString("dialog_message"));
        	// No STRING_ID constant has this key, so getString cannot return it. It can be read
        	// only by passing the literal key to getLanguageValue.
        	editor.putString("tb_processing_order", result.isNull("processing_order")?"Please wait a monment, we are processing your order.":result.getString("processing_order"));
        	editor.putString(STRING_ID.tb_billing_unavailable.toString(), result.isNull("billing_unavailable")?"Billing unavailable":result.getString("billing_unavailable"));
        	editor.putString(STRING_ID.tb_refresh.toString(), result.isNull("refresh")?"Refresh":result.getString("refresh"));
        	editor.putString(STRING_ID.tb_close.toString(), result.isNull("close")?"close":result.getString("close"));
        	editor.putString(STRING_ID.tb_item_unavailable.toString(), result.isNull("item_unavailable")?"Item unavailable":result.getString("item_unavailable"));
        	editor.putString(STRING_ID.tb_network_invalid.toString(), result.isNull("network_invalid")?"network is invalid":result.getString("network_invalid"));
        	editor.putString(STRING_ID.tb_web_error.toString(), result.isNull("web_error")?"Error, Pull down to refresh...":result.getString("web_error"));
        	editor.putString(STRING_ID.tb_try_again.toString(), result.isNull("sys_try_again")?"Try Again":result.getString("sys_try_again"));
        	editor.putString(STRING_ID.tb_cancel.toString(), result.isNull("sys_cancel")?"Cancel":result.getString("sys_cancel"));       
        	editor.putString(STRING_ID.tb_failed_to_init_order.toString(), result.isNull("sys_failed_to_init_order")?"Failed to initiate the order, do you want to try again?":result.getString("sys_failed_to_init_order"));
        	editor.putString(STRING_ID.tb_open_web_err_info.toString(), result.isNull("sys_check_internet")?"Please check your Internet connection and refresh":result.getString("sys_check_internet"));
        	editor.putString(STRING_ID.tb_open_web_err_title.toString(), result.isNull("sys_cannot_open_web")?"Cannot Open Web Page":result.getString("sys_cannot_open_web"));
        	editor.putString(STRING_ID.tb_failed_share.toString(), result.isNull("sys_filed_share")?"Failed to share":result.getString("sys_filed_share"));
        	editor.putString(STRING_ID.tb_ok.toString(), result.isNull("sys_ok")?"OK":result.getString("sys_ok"));
        	editor.putString(STRING_ID.tb_do_not_support_sms.toString(), result.isNull("sys_do_not_support_sms")?"Do not support SMS":result.getString("sys_do_not_support_sms"));
        	editor.putString(STRING_ID.tb_do_not_support_email.toString(), result.isNull("sys_do_not_support_email")?"Do not support Email":result.getString("sys_do_not_support_email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit writes to disk synchronously and returns false if the write fails.
        return editor.commit();
	}
	

	/**
	 * Reads any key, not only STRING_ID names, and returns defaultValue when the key is absent.
	 * Like any SharedPreferences getString, it throws ClassCastException if the key holds a
	 * non-string value.
	 */
	public static String getLanguageValue(Context ctx,String name,String defaultValue){
		 return  PreferenceManager.getDefaultSharedPreferences(ctx).getString(name, defaultValue);
	}
	
}
