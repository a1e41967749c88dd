// Stand-in for the jflt logging package (IBM Tivoli), which can't be had: the levels the probe logs at.
package com.ibm.tivoli.logging.jflt;

public final class LogLevel {

    public static final LogLevel ERROR = new LogLevel( "ERROR", 1 );
    public static final LogLevel WARN = new LogLevel( "WARN", 2 );
    public static final LogLevel INFO = new LogLevel( "INFO", 3 );
    public static final LogLevel DEBUG_MIN = new LogLevel( "DEBUG_MIN", 4 );
    public static final LogLevel DEBUG_MID = new LogLevel( "DEBUG_MID", 5 );
    public static final LogLevel DEBUG_MAX = new LogLevel( "DEBUG_MAX", 6 );

    private final String name;
    private final int value;

    private LogLevel( String name, int value ) {
        this.name = name;
        this.value = value;
    }

    /** The lower the value, the more severe the record. */
    public int intValue( ) {
        return value;
    }

    public String toString( ) {
        return name;
    }
}
