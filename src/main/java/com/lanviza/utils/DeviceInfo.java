/*
 * Reads hardware and build facts about the running device and keeps the costly ones in instance
 * fields, so each is computed once per instance. Memory comes from the kernel's meminfo file and
 * the core count from the cpu directory listing. collect packs these together with Build and
 * display values into one JSON object, and later calls return that object unchanged.
 */
package com.lanviza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.lanviza.LogTags;

/**
 * Gets and caches information about the current device
 */
public class DeviceInfo {
    private static final String testKeysTag = "test-keys";
    private static final String meminfoPath = "/proc/meminfo";
    private static final String cpuDirPath = "/sys/devices/system/cpu/";
    private static final String superuserApkPath = "/system/app/Superuser.apk";
    private static final String osVersionProperty = "os.version";

    /**
     * -1 marks a value not yet read; getCpuCount and getMemorySize replace it on their first call.
     */
    private int cpuCount = -1;
    private int memoryKb = -1;
    /**
     * Built by the first collect call and returned as it is afterwards, even if building it
     * stopped partway.
     */
    private JSONObject infoCache;

    public int getMemorySize() {
        try {
            if (memoryKb < 0) {
                // Set before reading, so a failed read or one with no matching line leaves 0
                // cached and the file is not scanned again.
                memoryKb = 0;

                // The whole line must match; for example "MemTotal:       2048000 kB" yields
                // 2048000.
                Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
                BufferedReader reader = new BufferedReader(new FileReader(meminfoPath));

                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = p.matcher(line);
                    if (m.matches()) {
                        memoryKb = Integer.valueOf(m.group(1));
                        break;
                    }
                }

                reader.close();
            }
            return memoryKb;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "failed to get memory size");
            return 0;
        }
    }

    public int getCpuCount() {
        try {
            if (cpuCount >= 0) {
                return cpuCount;
            } else {
                File dir = new File(cpuDirPath);

                // Matches "cpu" followed by digits, such as cpu0 or cpu11, but not cpufreq.
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return Pattern.matches("cpu[0-9]+", name);
                    }
                });
                // With cpu0 through cpu3 present the count is 4. A null listing throws here, which
                // falls through to the catch.
                cpuCount = files.length;
                return cpuCount;
            }
        } catch (Exception e) {
            // Any failure is cached as one core, so later calls do not retry.
            cpuCount = 1;
            return cpuCount;
        }
    }

    public String getOsVersion() {
        return System.getProperty(osVersionProperty);
    }

    public boolean isRooted() {
        final String buildTags = android.os.Build.TAGS;
        // A build signed with test keys counts as rooted without checking the file system.
        if (buildTags != null && buildTags.contains(testKeysTag)) {
            return true;
        }

        try {
            File file = new File(superuserApkPath);
            // Otherwise the result rests only on whether the superuser package file exists at its
            // fixed path.
            return file.exists();
        } catch (Throwable e) {
        }

        return false;
    }

    public JSONObject collect(Context context) {
        if (infoCache == null) {
            try {
                infoCache = new JSONObject();
                Resources res = context.getResources();
                DisplayMetrics dm = res.getDisplayMetrics();

                infoCache.put("product", Build.PRODUCT);
                infoCache.put("deviceModel", Build.MODEL);
                infoCache.put("brand", Build.BRAND);
                infoCache.put("bootloader", Build.BOOTLOADER);
                infoCache.put("board", Build.BOARD);
                infoCache.put("deviceId", Build.ID);
                infoCache.put("device", Build.DEVICE);
                infoCache.put("display", Build.DISPLAY);
                infoCache.put("manufacturer", Build.MANUFACTURER);
                infoCache.put("osRelease", Build.VERSION.RELEASE);
                // Numbers are stored as strings, so every value put into the object is text.
                infoCache.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
                infoCache.put("screenWidth", String.valueOf(dm.widthPixels));
                infoCache.put("screenHeight", String.valueOf(dm.heightPixels));
                infoCache.put("screenDensity", String.valueOf(dm.densityDpi));
                infoCache.put("cpuCores", String.valueOf(getCpuCount()));
                infoCache.put("abi", Build.CPU_ABI);
                infoCache.put("abi2", Build.CPU_ABI2);
                infoCache.put("memorySize", String.valueOf(getMemorySize()));
                infoCache.put("osVersion", getOsVersion());
                infoCache.put("isRoot", String.valueOf(isRooted()));
                // The locale is read only at the first collect, so a later locale change is not
                // reflected.
                infoCache.put("localeCountry", Locale.getDefault().getCountry());
                infoCache.put("localeLanguage", Locale.getDefault().getLanguage());
            } catch (Exception ignored) {
            }
        }

        return infoCache;
    }
}
