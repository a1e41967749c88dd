/*
 * Runs a daemon thread that hands one service proxy to the lookup agent's join every two seconds
 * until stop sets the volatile flag. Failures are logged only when trace logging is on. leave
 * stops the thread and waits for it before taking the service out of the lookup.
 */
package com.welnomex.probe;

import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.LookupAgent;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.kernel.common.ServiceProxy;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.rmi.RemoteException;

/**
 * Keeps one service joined to the kernel, joining it again while the
 * kernel is not up or has lost it, until it leaves or is stopped.
 */
public class JoinProxyTask extends Thread implements ProbeConstants {

  private static final long REJOIN_MILLIS = 2000;

  private final ServiceProxy proxy_;
  private final LookupAgent lookup_ = new LookupAgent();
  private volatile boolean stopped_ = false;

  public JoinProxyTask(Object theService, ServiceAttribute attrs, Object ext) {
    super("JoinProxyTask " + attrs.getServiceID());
    setDaemon(true);
    proxy_ = new ServiceProxy(theService, attrs);
  }

  public void run() {
    while (!stopped_) {
      try {
        lookup_.join(proxy_);
      } catch (Exception e) {
        if (ProbeUtils.isTraceLoggingEnabled_)
          TRC_LOGGER.exception(LogLevel.DEBUG_MIN, JoinProxyTask.class, "run", e);
      }
      try {
        // stop interrupts this sleep, so the flag is seen at once rather than after up to 2000 ms.
        Thread.sleep(REJOIN_MILLIS);
      } catch (InterruptedException e) {
        // stopped
      }
    }
  }

  public void leave(String serviceID, String octigateId) throws KernelException, RemoteException {
    stop(true);
    lookup_.leave(serviceID);
  }

  public void stop(boolean wait) {
    stopped_ = true;
    interrupt();
    // A thread cannot join itself, so a stop from inside run only sets the flag and interrupts. If
    // the waiting caller is interrupted, its interrupt status is restored.
    if (wait && Thread.currentThread() != this) {
      try {
        join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
