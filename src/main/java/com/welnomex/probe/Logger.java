package com.welnomex.probe;

import com.ibm.tivoli.logging.jflt.LogLevel;

public class Logger implements ProbeConstants {

  private Logger() {}

  /**
   * Logs a throwable that a remote call turned away.
   */
  public static void log(Throwable t) {
    TRC_LOGGER.exception(LogLevel.ERROR, Logger.class, "log(Throwable)", t);
  }
}
