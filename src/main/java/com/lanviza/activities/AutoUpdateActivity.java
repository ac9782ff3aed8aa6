/*
 * Downloads and installs an update. onCreate reads the download URL extra and the listener held by
 * UpdateDialog, then shows a progress dialog that cannot be cancelled. A background thread copies
 * the URL's body into update.apk in the app's external files dir. Back on the main looper, the
 * dialog is closed and either the package installer is started or a failure is reported. Every
 * path ends in finish, and each failure reaches the listener as onResult(1).
 */
package com.lanviza.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.session.update.UpdateDialog;
import com.lanviza.utils.Constants;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the build offered by UpdateDialog into the app's storage and hands it to the system
 * installer.
 */
public class AutoUpdateActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UpdateDialog.Listener listener = UpdateDialog.getListener();
        final String url = getIntent().getStringExtra(Constants.DOWNLOAD_URL);
        final File file = new File(getExternalFilesDir(null), "update.apk");
        // Without permission to install packages nothing is downloaded; the listener learns of it
        // through onResult(1) and the screen closes at once.
        if (!PermissionUtils.canInstallPackages(this)) {
            listener.onResult(1);
            finish();
            return;
        }

        progressDialog = DialogUtils.createProgressDialog(this);
        // The dialog cannot be dismissed while the worker writes the file; only the runnable
        // posted back closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        listener.onDownloadStarted();
        // Dialog and listener calls must run on the main thread, so the worker's result is posted
        // back through this handler.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, because Android refuses network I/O on it.
                final boolean downloaded = download(url, file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dismissSafely(progressDialog);
                        // The dialog is gone before either outcome is reported; only a successful
                        // download goes on to the installer.
                        if (downloaded) {
                            listener.onDownloadCompleted();
                            install(file, listener);
                        } else {
                            listener.onResult(1);
                        }
                        // Called after install has fired the installer intent, so this screen does
                        // not stay behind it.
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * Streams the body 8 KiB at a time. A failure to connect, read or write is logged and turned
     * into false. An HTTP error status makes getInputStream throw, so it counts as a failed
     * download too.
     */
    private static boolean download(String url, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Runs even when reading or writing throws, after try-with-resources has already
                // closed both streams.
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Could not download the update from " + url, e);
            return false;
        }
    }

    private void install(File file, UpdateDialog.Listener listener) {
        // Flags from the listener, when it gives any, replace FLAG_ACTIVITY_NEW_TASK entirely
        // rather than adding to it.
        Integer flags = listener.getFlags();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .setFlags(flags != null ? flags : Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // No installer, or the system refuses a file Uri (targetSdk 24 and up).
            Log.e(LogTags.TAG, "Could not start the installer", e);
            listener.onResult(1);
        }
    }
}
