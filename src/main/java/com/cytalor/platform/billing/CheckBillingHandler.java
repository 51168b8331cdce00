/*
 * Retries payment records kept as files in a tbg_payment directory beside the app's files
 * directory, one file per pass. Each pass reads the first line of the first listed file. An empty
 * record is deleted and the next pass follows after 30 seconds; a non-empty one is sent with
 * RePostPaymentTask. A failed send schedules another pass after 30 seconds, while a successful one
 * cancels any pending pass and starts the next right away. The shared instance from getInstance
 * keeps the first Context it was given until onDestory clears it.
 */
package com.cytalor.platform.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.http.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheckBillingHandler {
    private static CheckBillingHandler instance;
    private Context context;
    /**
     * Created with the constructing thread's Looper, so delayed passes run on that thread.
     */
    private Handler mHandler = new Handler();

    private boolean isRuning;

    public CheckBillingHandler(Context context) {
        this.context = context;
    }

    public static CheckBillingHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CheckBillingHandler(context);
        }

        return instance;
    }

    public void checkFileDir() {
        LogHelp.i("CheckBillingHandler checkFileDir", isRuning);
        // A call while isRuning is true returns without starting a pass.
        if (isRuning) {
            return;
        }
        getFileDir();
    }


    private void getFileDir() {
        LogHelp.i("getFileDir");
        String findPath = context.getFilesDir().getParent() + File.separator + "tbg_payment";
        LogHelp.i("getFileDir dirPath", findPath);
        File fileDir = new File(findPath);

        if (fileDir.isDirectory()) {
            LogHelp.i("getFileDir isDirectory");

            File[] files = fileDir.listFiles();

            if (files == null || files.length == 0) {
                isRuning = false;
                return;
            }

            // Only files[0] is handled. listFiles gives no fixed order, so which record goes first
            // is not defined.
            String data = readFileData(files[0].getName());

            if (TextUtils.isEmpty(data)) {
                files[0].delete();

                if (files.length > 0) {
                    mHandler.postDelayed(payDataRun, 30 * 1000);
                } else {
                    isRuning = false;
                }

            } else {
                new RePostPaymentTask(context, new RePostPaymentTask.OnPostListener() {
                    @Override
                    public void onPostResult(boolean success, int errorCode) {

                        if (!success) {
                            mHandler.postDelayed(payDataRun, 30 * 1000);

                        } else {
                            mHandler.removeCallbacks(payDataRun);

                            getFileDir();
                        }

                    }
                }, data, files[0]).execute();
            }


        } else {
            isRuning = false;
        }


    }

    Runnable payDataRun = new Runnable() {

        @Override
        public void run() {
            getFileDir();
        }
    };

    public void onDestory() {
        mHandler.removeCallbacks(payDataRun);
        instance = null;
    }


    /**
     * Opens the named record in the tbg_payment directory and returns only its first line. It
     * gives null for an empty file and "" when an IOException occurs, and getFileDir treats both
     * as empty.
     */
    public String readFileData(String fileName) {
        String data = "";

        String fullPath = context.getFilesDir().getParent() + File.separator + "tbg_payment" + File.separator + fileName;
        try {
            File file = new File(fullPath);
            RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");

            data = randomFile.readLine();

            randomFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

}
