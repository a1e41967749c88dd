package com.welnomex.probe;

public class ThreadManager {

  private ThreadManager() {}

  /**
   * Marks the beginning of an EJB request in the library.
   */
  public static native void beginNativeEJBReq(String cls, String meth, String key);

  /**
   * Marks the end of an EJB request in the library.
   */
  public static native void endNativeEJBReq(String cls, String meth, String key);
}
