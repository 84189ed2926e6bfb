/*
 * Runs on a background thread and streams a zip asset, entry by entry, into files under the target
 * folder, then calls the listener on the main thread. An IOException is only logged, and the
 * listener is called either way.
 */
package com.mitero.policesuit.pack;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip from the assets into a folder, then tells the listener on the main thread. */
public class DataUnzipTask extends AsyncTask<Void, Void, Void> {
    public interface DataUnzipListener {
        void onComplete();
    }

    private final Context context;
    private final String assetName;
    private final File folder;
    private final DataUnzipListener listener;

    public DataUnzipTask(Context context, String assetName, File folder, DataUnzipListener listener) {
        // Keeps the application context, so the task does not hold on to the caller's context
        // while it runs.
        this.context = context.getApplicationContext();
        this.assetName = assetName;
        this.folder = folder;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        byte[] buffer = new byte[8192];
        try (InputStream in = context.getAssets().open(assetName); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made first because a file entry may come before its directory
                // entry, or have none.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // read returns -1 at the end of the current entry, which ends this loop before
                    // the next entry starts.
                    for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onComplete();
    }
}
