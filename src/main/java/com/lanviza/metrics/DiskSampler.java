package com.lanviza.metrics;

import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports size and free space for a fixed set of mount paths, once per instance.
 */
public class DiskSampler extends Sampler {

    private List<String> paths = Arrays.asList("/sdcard",
                                                "/mnt/sdcard",
                                                "/",
                                                "/mnt/extSdCard/");

    /**
     * Null until the first sample. Once set it is never null again, which makes every later sample
     * return early.
     */
    private List<DiskInfo> disks = null;

    private class DiskInfo {
        String path;

        long totalBytes;
        long availableBytes;

        private DiskInfo(String path, long totalBytes, long availableBytes) {
            this.path = path;
            this.totalBytes = totalBytes;
            this.availableBytes = availableBytes;
        }
    }

    public DiskSampler(EventQueue sink) {
        super(sink);
    }

    @SuppressWarnings("deprecation")
	private long getTotalBytes(final String path) {
        // Stays 0 when the path cannot be stat'ed, e.g. it does not exist.
        long totalBytes = 0;
        try {
            StatFs stat = new StatFs(path);
            final long blockSize, blockCount;
            // The long getters exist from API 18. Older int results are widened to long before
            // multiplying, so 4096-byte blocks times 1,000,000 gives 4,096,000,000 without int
            // overflow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
            }
            totalBytes = blockCount * blockSize;
        } catch (Throwable t) {
            // ignored
        }
        return totalBytes;
    }

    // assumes underlying filesystem block size to remain the same
    @SuppressWarnings("deprecation")
	private long getAvailableBytes(final String path) {
        long availableBytes = 0;
        try {
            StatFs stat = new StatFs(path);
            final long blockSize, availCount;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availCount = stat.getAvailableBlocksLong();
            } else {
                blockSize = stat.getBlockSize();
                availCount = stat.getAvailableBlocks();
            }
            availableBytes = availCount * blockSize;
        } catch (Throwable t) {
            //ignored
        }
        return availableBytes;
    }

    private void collectDisks() {
        disks = new ArrayList<DiskInfo>();

        for (String path: paths) {
            try {
                final long availBytes = getAvailableBytes(path);
                final long totalBytes = getTotalBytes(path);

                // Paths with zero total, failed ones included, are left out. Available bytes may
                // still be 0.
                if (totalBytes > 0) {
                    DiskInfo diskInfo = new DiskInfo(path, totalBytes, availBytes);
                    disks.add(diskInfo);
                }

            } catch (Throwable t) {
                // ignored
            }
        }
    }

    // Utility function for formatting the file size according to 1024 (k)
    private String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
            }
        }

        StringBuilder formattedSize = new StringBuilder(Long.toString(size));
        int n = formattedSize.length() - 3;

        while (n > 0) {
            formattedSize.insert(n, ',');
            n -= 3;
        }
        if (suffix != null) {
            formattedSize.append(suffix);
        }
        return formattedSize.toString();
    }

    @Override
    public void sample() {
        // Disks are collected and sent only on the first call.
        if (disks != null) {
            return;
        }

        collectDisks();

        JSONArray disksList = new JSONArray();
        for (DiskInfo disk: disks) {
            JSONObject diskInfo = new JSONObject();
            // A disk whose entry fails to build is left out of the list.
            try {
                diskInfo.put("path", disk.path);
                diskInfo.put("available", disk.availableBytes);
                diskInfo.put("total", disk.totalBytes);
                disksList.put(diskInfo);
            } catch (JSONException e) {
                // ignored
            }
        }

        JSONObject extras = new JSONObject();
        try {
            extras.put("disksList", disksList);
            Log.d(LogTags.TAG, "disksList " + disksList.toString());

        } catch (Exception e) {
            // ignored
        }

        // Sent even when the list is empty.
        Event diskInfoEvent = new Event(Event.DISK_INFO, extras);
        getSink().addEvent(diskInfoEvent);
    }

}
