/*
 * HTTP callback that deletes the local files named at construction once a request succeeds. The
 * response must be a JSON object. Unless ignoreStatus is set, its "status" must also equal "ok",
 * or nothing is deleted.
 */
package com.lanviza.transport.api;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanviza.library.http.HttpCallback;
import com.lanviza.transport.events.SafeJsonObject;

public class FileCleanupCallback extends HttpCallback {

    private final boolean ignoreStatus;
    private String[] filePaths;

    public FileCleanupCallback(boolean ignoreStatus, String... filePaths) {
        this.filePaths = filePaths;
        this.ignoreStatus = ignoreStatus;
    }

    @Override
    public void onSuccess(String result) {
        // Runs the base callback first, so its work happens even when no file ends up deleted.
        super.onSuccess(result);

        // With no paths there is nothing to delete, and the body is not even parsed.
        if (filePaths == null || filePaths.length == 0) {
            return;
        }

        try {
            // A body that is not JSON throws here and is swallowed below, so no file is deleted
            // even when ignoreStatus is true.
            JSONObject json = new SafeJsonObject(result);
            if (!ignoreStatus) {
                // A missing status defaults to "fail", so only an explicit "ok" lets deletion
                // proceed.
                String status = json.optString("status", "fail");
                if (!status.equals("ok")) {
                    return;
                }
            }
            for (String filePath : filePaths) {
                try {
                    File file = new File(filePath);
                    // The boolean result of delete is ignored, and each path is tried on its own,
                    // so one failure does not stop the rest.
                    file.delete();
                } catch (Exception ex) { }
            }
        } catch (JSONException e) {
        }
    }
}
