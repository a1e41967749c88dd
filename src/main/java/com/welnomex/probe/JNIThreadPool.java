/*
 * Runs a fixed number of Java threads, each handing its index to a JNIThreadCallBack. startThreads
 * creates and starts the workers. stopThreads asks the callback to stop each index, and isAlive
 * reports whether any worker is still running.
 */
package com.welnomex.probe;

public class JNIThreadPool
{
  public static final String COPYRIGHT =
    "Licensed Materials - Property of ExampleSoft\n\n\n" +          //$NON-NLS-1$
    "(C) Copyright ExampleSoft 2005 All Rights Reserved.\n\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
    "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." + //$NON-NLS-1$
    "\n\n@(#)41   1.5   ppe.probe/src/java/com/welnomex/probe/JNIThreadPool" + //$NON-NLS-1$
    ".java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:04\n";   //$NON-NLS-1$

  private JNIThreadCallBack callback_;

  private int threadCount_;

  private WorkerThread[] workers_;

  private String groupName_;

  /**
   * With a null callback or a count of 0 or less, workers_ stays null, and startThreads,
   * stopThreads and isAlive all return early. For example, a count of 3 with a callback gives
   * three slots for indexes 0 to 2.
   */
  public JNIThreadPool(int threadCnt, JNIThreadCallBack cb, String name)
  {
    threadCount_ = threadCnt;
    if (threadCount_ > 0)
      workers_ = new WorkerThread[threadCount_];
    if (cb == null)
      workers_ = null;
    else
      callback_ = cb;
    groupName_ = name;
    if (name == null)
      groupName_ = "";
  }

  public void startThreads()
  {
    // Any Throwable from creating or starting a thread silently ends the loop. Threads already
    // started keep running, and the later slots stay null, which isAlive allows for.
    try
    {
      if (workers_ == null)
        return;

      for (int i = 0; i < threadCount_; ++i)
      {
        workers_[i] = new WorkerThread(this, i);
        workers_[i].start();
      }
    }
    catch (Throwable exc)
    {
    }
    return;
  }

  public void stopThreads()
  {
    if (workers_ == null)
      return;

    int count = threadCount_;

    // Only signals the callback for each index; it neither waits for nor interrupts the Java
    // threads. Call isAlive to learn when the workers have ended.
    for (int i = 0; i < count; ++i)
    {
      callback_.stopNativeThread(i);
    }
    return;
  }

  public boolean isAlive()
  {
    if (workers_ == null)
      return false;

    for (int i = 0; i < threadCount_; ++i)
    {
      // Skips slots left null by a failed start.
      if ((workers_[i] != null) && workers_[i].isAlive())
        return true;
    }
    return false;
  }

  public int getThreadCount()
  {
    return threadCount_;
  }

  /**
   * Holds the pool so it can reach the pool's private callback_.
   */
  static class WorkerThread extends Thread 
  {
    private int id_;

    WorkerThread(JNIThreadPool pool, int id)
    {
      super();
      this.pool = pool;

      id_ = id;
    }

    public void run()
    {
      try
      {
        // Any Throwable from the native work is swallowed.
        pool.callback_.startNativeThread(id_);
      }
      catch (Throwable exc)
      {
      }
      finally
      {
        // Runs even when startNativeThread threw, so every index that started gets its cleanup.
        pool.callback_.cleanupNativeThread(id_);
      }
      return;
    }

    private final JNIThreadPool pool;
  }
}
