/*
 * Clears the WebView cache and history, and empties the app's "cytalor" cache folder, when a
 * fetched cache version is newer than the stored one. onCacheVersionFetched compares the new
 * number with the value kept in PreferenceHelper, clears everything, and only then stores the new
 * number, so the same version never triggers a second clear.
 */
package com.cytalor.platform.cache;

import android.content.Context;
import android.webkit.WebView;

import com.cytalor.platform.comm.PreferenceHelper;

import java.io.File;

/**
 * Clear webview cache and history
 */
public class WebViewCacheManager {
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private WebViewCacheManager() {

    }

    public static void clearCache(Context context) {
        // A temporary WebView is built only to reach the shared WebView cache and history, and is
        // destroyed at once.
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();
        String cachePath = context.getCacheDir().getAbsolutePath() + "/cytalor/";
        File cache = new File(cachePath);
        deleteFiles(cache);
    }

    public static void updateCacheVersion(Context context, int versionCode) {
        PreferenceHelper.setWebViewCacheVersionCode(context, versionCode);
    }

    public static boolean checkVersionUpdate(Context context,
                                             int cacheVersionCode) {
        int oldVersionCode = PreferenceHelper
                .getWebViewCacheVersionCode(context);
        // The comparison is strictly greater: with 3 stored, a fetched 3 returns false and a
        // fetched 4 returns true. An older number never clears anything.
        return cacheVersionCode > oldVersionCode;
    }

    public static void onCacheVersionFetched(Context context,
                                             int cacheVersionCode) {
        if (checkVersionUpdate(context, cacheVersionCode)) {
            clearCache(context);
            updateCacheVersion(context, cacheVersionCode);
        }
    }

    /**
     * Deletes a file, or recursively deletes a directory's contents. The directory passed in from
     * clearCache is emptied but not removed itself. Null or missing paths are ignored.
     */
    private static void deleteFiles(File file) {
        if (file == null){
            return;
        }
        if (!file.exists()){
            return;
        }
        if (!file.isDirectory()){
        	file.delete();
        	return;
        }
        File[] childF = file.listFiles();
        for (File f : childF) {
            if (f.isDirectory()) {
                // Children are emptied first because File.delete fails on a directory that is not
                // empty.
                deleteFiles(f);
            }
            f.delete();
        }
    }
}
