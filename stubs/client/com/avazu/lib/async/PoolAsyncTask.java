// Stand-in for the outside async library's PoolAsyncTask: the SDK's tasks run through
// android.os.AsyncTask (execute, onPreExecute, doInBackground, onPostExecute).
package com.avazu.lib.async;

import android.os.AsyncTask;

@SuppressWarnings("deprecation")
public abstract class PoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
