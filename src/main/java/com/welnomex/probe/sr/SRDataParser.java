/*
 * Collects CTG call timings from any thread into a shared list. A daemon thread, started with the
 * singleton, drains the list each interval and sends one summary per gateway, server and program
 * through ProbeUtils.sendCTGRecord. The interval is the internal.probe.publishing.frequency system
 * property in milliseconds, 2000 if unset, and an interrupt during the wait ends the thread.
 */
package com.welnomex.probe.sr;

import com.welnomex.probe.ProbeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers the CTG calls of an interval and, at the end of each, sends one
 * record per gateway, server and program with their count and average time.
 */
public class SRDataParser extends Thread {

    private static SRDataParser instance;

    private final List<RawCTGData> ctgData = new ArrayList<RawCTGData>();
    private final long frequency;

    private SRDataParser() {
        super("SRDataParser");
        setDaemon(true);
        frequency = Long.getLong("internal.probe.publishing.frequency", 2000);
    }

    public static synchronized SRDataParser getInstance() {
        if (instance == null) {
            instance = new SRDataParser();
            instance.start();
        }
        return instance;
    }

    public void addCTGData(String gatewayName, String serverName, String progName, long timeTaken) {
        synchronized (ctgData) {
            ctgData.add(new RawCTGData(gatewayName, serverName, progName, timeTaken));
        }
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(frequency);
            } catch (InterruptedException e) {
                return;
            }
            publish();
        }
    }

    private void publish() {
        List<RawCTGData> interval;
        synchronized (ctgData) {
            // Copying and clearing under the lock lets callers keep adding while the interval is
            // summed. Calls added afterward fall into the next interval.
            interval = new ArrayList<RawCTGData>(ctgData);
            ctgData.clear();
        }
        Map<List<String>, long[]> totals = new LinkedHashMap<List<String>, long[]>();
        for (RawCTGData data : interval) {
            // The three names, as a list, form the group key. Calls of 10, 20 and 25 ms in one
            // group give count 3 and average 55 / 3 = 18 by integer division. The count is never
            // 0, since a group exists only once a call is added.
            long[] total = totals.computeIfAbsent(
                Arrays.asList(data.gatewayName, data.serverName, data.progName), k -> new long[2]);
            total[0]++;
            total[1] += data.respTime;
        }
        long snapShotTime = System.currentTimeMillis();
        for (Map.Entry<List<String>, long[]> e : totals.entrySet()) {
            List<String> key = e.getKey();
            long[] total = e.getValue();
            ProbeUtils.sendCTGRecord(key.get(0), key.get(1), key.get(2), snapShotTime,
                (int) total[0], total[1] / total[0]);
        }
    }
}
