/*
 * Deletes each given path on an AsyncTask worker, then reports on the main thread, through a
 * callback that may be null, whether every deletion worked.
 */
package com.evretec.baby.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback whether that worked.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is false. The &= does not short-circuit, so every file is tried
        // even after one fails, and a single failure makes the result false.
        boolean success = paths.length > 0;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
