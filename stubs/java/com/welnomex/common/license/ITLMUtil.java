// Stand-in for the licence manager client (IBM Tivoli License Manager), which can't be had: it asks
// for the licence and is always refused, and logs that. Nothing passes it.
package com.welnomex.common.license;

public class ITLMUtil extends Thread {

    public ITLMUtil( ) {
        super( "ITLMUtil" );
        setDaemon( true );
    }

    public void run( ) {
        System.err.println( "[ITLM] licence request for the probe refused: no licence manager grants it" );
    }
}
