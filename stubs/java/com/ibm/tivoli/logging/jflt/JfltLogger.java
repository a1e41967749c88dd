// Stand-in for the jflt logger (IBM Tivoli), which can't be had: writes the records at or under
// its level to standard error; a message record is its key and its arguments.
package com.ibm.tivoli.logging.jflt;

import java.util.Arrays;

public class JfltLogger {

    private final String name;
    private volatile int level;

    public JfltLogger( String name, LogLevel level ) {
        this.name = name;
        this.level = level.intValue( );
    }

    /** Sets the level: 0 logs nothing, 1 (ERROR) to 6 (DEBUG_MAX) log that level and under. */
    public void setLevel( int level ) {
        this.level = level;
    }

    public boolean isLogging( LogLevel l ) {
        return l.intValue( ) <= level;
    }

    public void log( LogLevel l, Object cls, String method, String text ) {
        write( l, cls, method, text );
    }

    public void exception( LogLevel l, Object cls, String method, Throwable t ) {
        write( l, cls, method, "exception " + t );
    }

    public void entry( LogLevel l, Object cls, String method, Object... args ) {
        write( l, cls, method, "entry " + Arrays.deepToString( args ) );
    }

    public void exit( LogLevel l, Object cls, String method, Object... result ) {
        write( l, cls, method, "exit " + Arrays.deepToString( result ) );
    }

    public void message( LogLevel l, Object cls, String method, String key, Object... args ) {
        write( l, cls, method, key + ( args.length == 0 ? "" : " " + Arrays.deepToString( args ) ) );
    }

    private void write( LogLevel l, Object cls, String method, String text ) {
        if ( !isLogging( l ) )
            return;
        String clsName = cls instanceof Class ? ( (Class<?>) cls ).getName( ) : String.valueOf( cls );
        System.err.println( "[" + name + "] " + l + " " + clsName + "." + method + ": " + text );
    }
}
