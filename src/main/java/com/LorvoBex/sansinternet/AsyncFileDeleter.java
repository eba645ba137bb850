/*
 * Deletes the file at the first path on AsyncTask's background thread, then passes File.delete's
 * boolean result to the optional callback from onPostExecute on the main thread.
 */
package com.LorvoBex.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further arguments are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
