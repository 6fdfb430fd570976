/*
 * Copies the bytes at one URL into a file on a background thread, then calls the listener back on
 * the UI thread. The listener is called whether or not the copy succeeded, because an IOException
 * is only logged. A caller must therefore check the file itself.
 */
package com.ixtanix.android.vdarsdk.audio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the URL given to execute into directory + fileName, then tells the listener.
 */
public class DownloadResource extends AsyncTask<String, Void, Void> {
    private static final String TAG = DownloadResource.class.getName();

    private final AsyncTaskListener mListener;
    private final File mFile;

    public DownloadResource(AsyncTaskListener listener, String directory, String fileName) {
        mListener = listener;
        mFile = new File(directory, fileName);
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only the first argument passed to execute is used. Both streams are closed on leaving
        // the block, also after an error.
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(mFile)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + urls[0], e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onTaskCompleted();
    }
}
