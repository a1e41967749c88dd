package com.welnomex.probe.log;

import com.welnomex.probe.ProbeSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * The probe's own log: a record is written when its level is at or under
 * the logger's, to standard error, or to the core log file once initialized.
 */
public class ProbeLogger {

    private static final ProbeLogger instance = new ProbeLogger();

    private volatile int level = 1;
    private PrintStream out = System.err;

    private ProbeLogger() {
    }

    public static ProbeLogger getInstance() {
        return instance;
    }

    /**
     * Points the log at the core log file, where one is set.
     */
    public synchronized void initialize() {
        String file = ProbeSystem.getCorelogfile();
        if (file == null)
            return;
        try {
            out = new PrintStream(new FileOutputStream(file, true), true);
        } catch (IOException e) {
            writeLog(0, "PROBE_MAIN_LOGGER_FILE", new Object[] { file, e });
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public synchronized void writeLog(int recordLevel, String key, Object[] args) {
        if (recordLevel <= level)
            out.println("[PROBE] " + key + " " + Arrays.deepToString(args));
    }
}
