/*
 * Declares the callbacks JNIThreadPool makes by thread index. Each worker thread calls
 * startNativeThread and then, in a finally block, cleanupNativeThread. stopThreads calls
 * stopNativeThread on the caller's thread.
 */
package com.welnomex.probe;

public interface JNIThreadCallBack
{
  public static final String COPYRIGHT =
    "Licensed Materials - Property of ExampleSoft\n\n\n" +          //$NON-NLS-1$
    "(C) Copyright ExampleSoft 2005 All Rights Reserved.\n\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
    "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." + //$NON-NLS-1$
    "\n\n@(#)40   1.5   ppe.probe/src/java/com/welnomex/probe/JNIThreadCallBa" + //$NON-NLS-1$
    "ck.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:03\n"; //$NON-NLS-1$

  /**
   * Runs on the worker thread for index threadId. The Java thread ends only after this returns or
   * throws and cleanup has run.
   */
  public void startNativeThread(int threadId);

  public void stopNativeThread(int threadId);

  public void cleanupNativeThread(int threadId);
}
