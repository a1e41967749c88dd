/*
 * Changes the log level of one registered probe from the command line. main folds an optional log
 * type into the level as an offset, setUp lists the probes and stores the user's pick in cao, and
 * changeLogLevel sends the level to it, so setUp must run first.
 */
package com.welnomex.probe.log;

import com.welnomex.command.cai;
import com.welnomex.kernel.common.LookupAgent;
import com.welnomex.kernel.common.ServiceProxy;
import com.welnomex.kernel.common.ServiceProxyList;

public class ChangeLogLevel {

    public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)55   1.9   ppe.probe/src/java/com/welnomex/probe/log/ChangeLogLevel.java, am_ppe.probe, itcam6, 20060328161513 8/23/05 14:27:51\n";

    private static int logLevel;
    private static String logType;
    /**
     * Chosen probe service; null until setUp assigns it.
     */
    private static cai cao = null;

    /**
     * Reads the log level and optional log type from the arguments, lets the
     * user pick a probe and changes its log level.
     *
     * @param argv either the level alone, or the log type followed by the level
     * @throws Exception
     */
    public static void main( String[] argv )
            throws Exception {

        if ( argv.length == 0 ) {
            System.out.println( "Error: logLevel and trace type is not specified" );
            return;
        } else if ( argv.length == 1 ) {
            // A lone argument is the level with no type offset; non-numeric input makes parseInt
            // throw out of main.
            logLevel = Integer.parseInt( argv[0] );
        } else if ( argv.length == 2 ) {
            logType = argv[0];
            // For example "JMSG_LOGGER 3" yields 3 + 20 = 23.
            logLevel = Integer.parseInt( argv[1] );

            // the log type is encoded as an offset added to the level
            if ( logType.equals( "JTRC_LOGGER" ) )
                logLevel += 10;
            else if ( logType.equals( "JMSG_LOGGER" ) )
                logLevel += 20;
            else if ( logType.equals( "CTRC_LOGGER" ) )
                logLevel += 30;
            else if ( logType.equals( "CMSG_LOGGER" ) )
                logLevel += 40;
            else {
                System.out.println( "Error: Invalid log type specified - " +
                        logType );

                return;
            }
        } else {
            System.out.println( "Error: Invalid number of arguments specified" );
            return;
        }

        setUp( );
        changeLogLevel();
    }

    /**
     * Lists the registered probes and lets the user choose one by its
     * single-digit index.
     */
    private static void setUp( ) {

        int i = 0;

        try {
            LookupAgent lookupagent = new LookupAgent( );
            ServiceProxyList proxies =
                    lookupagent.getAllProxies( "PPEPROBE" );
            // The arrays are filled in list order, so each printed index selects the same entry in
            // caa.
            ServiceProxy[] proxya = new ServiceProxy[proxies.size()];
            cai[] caa = new cai[proxies.size()];
            proxies.first();
            for ( i = 0; proxies.hasNext(); i++ ) {
                proxya[i] = proxies.next();

                caa[i] = (cai) proxya[i].getService();
                System.out.println( i + " " + caa[i].getAdminServerName() + ":" + caa[i].getAppServerName() + " " + proxya[i].getServiceAttribute().getComponentID() );

            }
            System.out.print( "--> " );
            // read returns one byte; subtracting 48, the code of '0', turns a typed digit into its
            // index, so "3" gives 51 - 48 = 3 and only indexes 0 to 9 can be chosen.
            int index = System.in.read();
            index -= 48;
            // Any other input, a non-digit included, exits with status 1 before cao is set.
            if ( ( index < 0 ) || ( index >= proxies.size() ) ) {
                System.err.println( "invalid input" );
                System.exit( 1 );
            }
            cao = caa[index];
        } catch ( Exception e ) {
            // Lookup or service failures also exit with status 1, so changeLogLevel is reached
            // only after a choice is made.
            e.printStackTrace();
            System.exit( 1 );
        }
    }

    private static void changeLogLevel( ) {

       try {

            // Remote-call failures are printed, not rethrown, so main still returns normally.
            cao.changeLogLevel( logLevel );

        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }
}
