/*
 * Reads the JVM's heap settings from an argument vector. Each -Xms or -Xmx argument has its
 * four-character prefix cut off and the rest turned into bytes, and a later argument overwrites an
 * earlier one.
 */
package com.welnomex.command.runtime;

import java.util.Properties;

/**
 * What the JVM was started with: the heap sizes from -Xms and -Xmx
 * of its argument vector, in bytes, 0 where not given.
 */
public class JREInfoImpl {

    private long minimumHeapSize;
    private long maximumHeapSize;

    public JREInfoImpl(Properties props, String[] argv) {
        if (argv == null)
            return;
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].startsWith("-Xms"))
                minimumHeapSize = toBytes(argv[i].substring(4));
            else if (argv[i].startsWith("-Xmx"))
                maximumHeapSize = toBytes(argv[i].substring(4));
        }
    }

    private static long toBytes(String size) {
        long unit = 1;
        // The last character picks the unit, with case ignored. With no k, m or g suffix, the
        // whole text is the byte count. For example, "512m" gives 512 * 2^20 = 536870912.
        switch (Character.toLowerCase(size.charAt(size.length() - 1))) {
            case 'k': unit = 1L << 10; break;
            case 'm': unit = 1L << 20; break;
            case 'g': unit = 1L << 30; break;
            default: return Long.parseLong(size);
        }
        return Long.parseLong(size.substring(0, size.length() - 1)) * unit;
    }

    public long getMinimumHeapSize() {
        return minimumHeapSize;
    }

    public long getMaximumHeapSize() {
        return maximumHeapSize;
    }
}
