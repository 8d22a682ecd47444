/*
 * Takes the path as the first execute argument, deletes it off the UI thread in doInBackground,
 * and hands the Boolean result to the optional callback in onPostExecute.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports the result on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    /** Told on the UI thread whether the file was deleted. */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Gives false without touching the disk when no path or a null path is passed; otherwise
        // it returns File.delete's result, which is also false for a missing file.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
