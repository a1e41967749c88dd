package com.welnomex.probe;

import com.ibm.tivoli.logging.jflt.JfltLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

public interface ProbeConstants {

  /** The probe's trace logger. */
  public static final JfltLogger TRC_LOGGER = new JfltLogger("TRC", LogLevel.ERROR);

  /** The probe's message logger. */
  public static final JfltLogger MSG_LOGGER = new JfltLogger("MSG", LogLevel.INFO);
}
