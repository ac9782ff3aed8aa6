package com.lanviza.metrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

/**
 * Reports CPU time used since the previous sample and the current thread count, read from this
 * process's /proc stat line.
 */
public class CpuSampler extends Sampler {

    private static final int BUFFER_SIZE = 1024;

    /**
     * These start at 0, so the first sample reports totals since process start.
     */
    private long lastUserTime = 0;
    private long lastSystemTime = 0;
    private String statPath;

    public CpuSampler(EventQueue sink) {
        super(sink);

        final int pid = android.os.Process.myPid();
        statPath = "/proc/" + pid + "/stat";
    }

    @Override
    public void sample() {
        // Any read or parse failure drops this sample and keeps the previous totals as the
        // baseline.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(statPath), BUFFER_SIZE);
            String load = reader.readLine();
            reader.close();

            // Indexes are zero-based: 13 and 14 are user and system time.
            String[] toks = load.split(" ");
            long utime = Long.parseLong(toks[13]);
            long stime = Long.parseLong(toks[14]);

            // token 19 is the thread count
            long threads = Long.parseLong(toks[13 + 6]);

            Map<String, Long> extras = new HashMap<String, Long>(4);
            extras.put("utime", utime - lastUserTime);
            extras.put("stime", stime - lastSystemTime);
            extras.put("threads", threads);

            lastUserTime = utime;
            lastSystemTime = stime;

            Event cpuEvent = new Event(Event.CPU_INFO_TYPE, extras);

            getSink().addEvent(cpuEvent);
        } catch (Exception e) {
            // ignored
        }

    }

}
