package com.welnomex.probe;

import com.welnomex.command.cai;
import com.welnomex.probe.log.ProbeLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

/**
 * The probe's command agent: what the kernel hands out as the probe.
 */
public class CommandAgent implements cai, ProbeConstants {

  public String getAdminServerName() {
    return ProbeSystem.getAdminServerName();
  }

  public String getAppServerName() {
    return ProbeSystem.getAppServerName();
  }

  public void changeLogLevel(int code) {
    int type = code / 10;
    int level = code % 10;
    switch (type) {
      case 0:
        ProbeLogger.getInstance().setLevel(level);
        break;
      case 1:
        TRC_LOGGER.setLevel(level);
        ProbeUtils.isTraceLoggingEnabled_ = TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN);
        break;
      case 2:
        MSG_LOGGER.setLevel(level);
        break;
      case 3:
      case 4:
        setNativeLogLevel(type, level);
        break;
      default:
        throw new IllegalArgumentException("no log type " + type + " in code " + code);
    }
  }

  /**
   * Sets the level of the library's trace (type 3) or message (type 4) logger.
   */
  private static native void setNativeLogLevel(int type, int level);
}
