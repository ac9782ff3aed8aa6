package com.lanviza.buildinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.PackageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session listener that, when the server JSON asks for it, sends the app's activities, permissions
 * and launcher icon together with the session token.
 */
public class BuildInfoHandler extends SessionListener {
    private final SessionInfo session;

    public BuildInfoHandler(SessionInfo session) {
        this.session = session;
    }

    /**
     * Renders the app icon into PNG bytes. Returns null when there is no icon or when any step
     * throws, so callers must check for null.
     */
    private byte[] getAppIconBytes(Context context) {
        try {
            Drawable drawable = PackageUtils.getAppIconDrawable(context);
            if (drawable != null) {
                // The bitmap takes the drawable's intrinsic size. A drawable without one reports
                // -1, createBitmap then throws, and the catch returns null.
                Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);

                ByteArrayOutputStream dest = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 80 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, dest);
                return dest.toByteArray();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    @Override
    public void onSessionData(Context context, JSONObject json) {
        // Only the presence of the keys counts, not their values. Either key alone is enough to
        // send.
        if (json.has("requestBuildInfo") || json.has("requestAppIcon")) {
            sendBuildInfo(context, json.has("requestBuildInfo"), json.has("requestAppIcon"));
        }
    }

    private void sendBuildInfo(Context context, boolean shouldSendBuildInfo, boolean shouldSendAppIcon) {
        HttpParams params = new HttpParams();
        params.put("sessionToken", session.getSession().getSessionToken());

        if (shouldSendBuildInfo) {
            List<String> activities = PackageUtils.getActivityNames(context);
            List<String> permissions = PackageUtils.getRequestedPermissions(context);

            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());
        }

        if (shouldSendAppIcon) {
            byte[] appIcon = getAppIconBytes(context);
            // If the icon could not be rendered, the icon part is left out and the rest is still
            // sent.
            if (appIcon != null) {
                params.put("icon", new ByteArrayInputStream(appIcon), "icon.jpeg", "image/png");
            }
        }

        session.getServerClient().sendBuildInfo(params, new HttpCallback());
    }
}
