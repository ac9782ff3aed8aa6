package com.lanviza.metrics;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.utils.BitmapUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports when the package of the top running task changes, with its label, package and
 * application class name.
 */
public class TaskSampler extends Sampler {

    private ActivityManager activityManager;
    private PackageManager packageManager;
    private String lastTask = null;

    public TaskSampler(EventQueue sink, ActivityManager activityManager, PackageManager packageManager) {
        super(sink);
        this.activityManager = activityManager;
        this.packageManager = packageManager;
    }

    private byte[] loadIconBytes(PackageInfo info) {
        byte[] iconBytes = null;

        try {
            Drawable icon = info.applicationInfo.loadIcon(packageManager);
            Bitmap iconBitmap = BitmapUtils.drawableToBitmap(icon);
            if (iconBitmap != null) {
                Log.d(LogTags.TAG, "App icon is " + iconBitmap.getWidth() + "x" + iconBitmap.getHeight() + " pixels");
                if (iconBitmap.getWidth() <= 128 && iconBitmap.getHeight() <= 128) {
                    iconBytes = BitmapUtils.toPngBytes(iconBitmap);
                } else {
                    Log.d(LogTags.TAG, "Icon is too big, not sending to server");
                }
            }
        } catch(Throwable t) {
            // not failing because of an icon
        }

        return iconBytes;
    }

    @SuppressWarnings("deprecation")
	private String getForegroundPackage() {
        String packageName = null;

        if (activityManager == null) {
            return packageName;
        }

        try {
            // An empty task list throws here and is treated as unknown, giving null.
            packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        } catch (Exception e) {
            // ignored
        }

        return packageName;
    }

    @SuppressWarnings("deprecation")
	private Map<String, String> getTaskInfo() {
        Map<String, String> taskInfo = null;

        if (activityManager == null || packageManager == null) {
            return taskInfo;
        }

        try {
            String packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();

            PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);

            taskInfo = new HashMap<String, String>(4);
            taskInfo.put("taskName", pinfo.applicationInfo.loadLabel(packageManager).toString());
            taskInfo.put("packageName", pinfo.applicationInfo.packageName);
            // className may be null when the application declares none.
            taskInfo.put("className", pinfo.applicationInfo.className);

        } catch (Exception e) {
            // Any failure, an unknown package included, gives null, so sample() skips this round.
            taskInfo = null;
        }

        return taskInfo;
    }

    @Override
    public void sample() {
        String packageName = getForegroundPackage();
        if (packageName == null) {
            return;
        }

        if (lastTask != null && lastTask.equals(packageName)) {
            // still on the same app
            return;
        }

        // lastTask is updated only after info is found, so a failed lookup is tried again on the
        // next sample.
        Map<String, String> taskInfo = getTaskInfo();
        if (taskInfo == null) {
            return;
        }

        // saving latest known task name
        lastTask = packageName;

        Event taskChangeEvent = new Event(Event.FOREGROUND_PROCESS_TYPE, taskInfo);
        getSink().addEvent(taskChangeEvent);
    }

}
