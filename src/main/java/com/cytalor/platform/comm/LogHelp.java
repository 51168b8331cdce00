package com.cytalor.platform.comm;

import android.util.Log;

import com.cytalor.platform.CytalorGameSDK;

/**
 * Every overload logs only while the SDK debug switch is on, under the tag "cytalorGameSDK".
 */
public class LogHelp {
	
    /**
     * 
     * 打印信息
     * 
     * @param key
     * @param value
     */
    public static void i(String key,String value) {
    	if (CytalorGameSDK.getInstance().isEnableDebug())
    	Log.i("cytalorGameSDK", "--------------"+key + " = " + value);
    	
    }
    
    /**
     * 
     * 打印信息
     * 
     * @param key
     * @param value
     */
    public static void i(String key, Object value) {
    	if (CytalorGameSDK.getInstance().isEnableDebug())
    	Log.i("cytalorGameSDK", "--------------"+key + " = " + value);
    }
    
    /**
     * 
     * 打印信息
     * 
     * @param value
     */
    public static void i(String value) {
    	if (CytalorGameSDK.getInstance().isEnableDebug())
    	Log.i("cytalorGameSDK", "--------------"+value);
    }
    
}
