/*
 * Runs the network agent as a pool of native-backed threads, sized by native code and named by its
 * own thread group. startNetworkAgent replaces any previous pool, and stopNetworkAgent discards
 * the pool. isAlive is false until a start and again after a stop. The JNIThreadCallBack methods
 * forward thread indexes directly to the native start and stop routines.
 */
package com.welnomex.probe.event;

import com.welnomex.probe.JNIThreadCallBack;
import com.welnomex.probe.JNIThreadPool;
import com.welnomex.probe.log.ProbeLogger;

public class NetworkAgent  implements  JNIThreadCallBack {
	
    public static final String COPYRIGHT = 
		"Licensed Materials - Property of Acme Holdings\n\n" +
		"\n" +
		"(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
		"@(#)30   1.4   ppe.probe/src/java/com/welnomex/probe/event/NetworkAgent.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:46\n";
	
    private JNIThreadPool pool_;
	
    public void startNetworkAgent( )  {

        // A pool that is no longer alive is simply replaced without being stopped; only a live one
        // is logged and shut down first.
        if( pool_ != null && pool_.isAlive( ) )  {
            String logKey = "PROBE_MAIN_NETWORKAGENT_MESSAGE";
            ProbeLogger.getInstance( ).writeLog( 0, logKey,
                new Object[] { "." } );

            pool_.stopThreads( );
        }
        int cnt = getNetAgentCount( );
        pool_ = new JNIThreadPool( cnt, this, "NetworkAgentThreadGrp" );
        pool_.startThreads( );
    }
	
    public void stopNetworkAgent( )  {

        // Assumes startNetworkAgent has already run, since pool_ is not checked for null here.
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
	
    private native int getNetAgentCount( );
    private native void startThread( int index );
    private native void stopThread( int index );
}
