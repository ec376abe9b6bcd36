/*
 * Deletes one file on AsyncTask's background thread and passes whether it was deleted to an
 * optional listener on the main thread.
 */
package com.dalravik.djalokfullbassremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; execute() with no path throws here, and a missing file
        // gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleteResult(deleted);
        }
    }
}
