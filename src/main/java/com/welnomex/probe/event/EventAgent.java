/*
 * Runs the event agent as a pool of native-backed threads. startEventAgent asks native code for a
 * thread count, then builds and starts a JNIThreadPool with this object as its callback. The pool_
 * field is the only state: start replaces it, stop clears it and isAlive reads it. Each callback
 * method passes its thread index unchanged to the matching native routine.
 */
package com.welnomex.probe.event;

import com.welnomex.probe.JNIThreadCallBack;
import com.welnomex.probe.JNIThreadPool;
import com.welnomex.probe.log.ProbeLogger;

public class EventAgent  implements  JNIThreadCallBack {
	
    public static final String COPYRIGHT = 
		"Licensed Materials - Property of Acme Holdings\n\n" +
		"\n" +
		"(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
		"@(#)29   1.4   ppe.probe/src/java/com/welnomex/probe/event/EventAgent.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:45\n";
	
    private JNIThreadPool pool_;
	
    public void startEventAgent( )  {

        // A pool that is still alive is logged and stopped before it is replaced, so a second
        // start does not stack a new pool on top of running threads.
        if( pool_ != null && pool_.isAlive( ) )  {
            String logKey = "PROBE_MAIN_EVENTAGENT_MESSAGE";
            ProbeLogger.getInstance( ).writeLog( 0, logKey,
                new Object[] { "." } );

            pool_.stopThreads( );
        }
				
        int cnt = getEvtAgentCount( );
        pool_ = new JNIThreadPool( cnt, this, "EventAgentThreadGrp" );
        pool_.startThreads( );
    }
	
    public void stopEventAgent( )  {

        // Needs an earlier start, because pool_ is used without a null check; clearing it
        // afterwards makes isAlive return false.
        pool_.stopThreads( );
        pool_ = null;
    }
	
    //Method of JNIThreadCallBack
    public void startNativeThread( int threadIndex )  {

        startThread( threadIndex );
    }
	
    //Method of JNIThreadCallBack
    public void stopNativeThread( int threadIndex )  {

        stopThread( threadIndex );
    }
	
    //Method of JNIThreadCallBack
    public void cleanupNativeThread( int threadIndex )  {
    }

    public boolean isAlive( )  {

        if( pool_ != null )
            return pool_.isAlive( );

        return false;
    }
	
    private native int getEvtAgentCount( );
    private native void startThread( int index );
    private native void stopThread( int index );
}
