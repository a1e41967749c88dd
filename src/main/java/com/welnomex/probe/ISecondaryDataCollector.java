/*
 * Declares the lifecycle of a secondary data collector. init hands it an
 * IProbeControllerSecondaryDCManager, setRequestMapper supplies a RequestMapper, and shutdown ends
 * it.
 */
package com.welnomex.probe;

import com.welnomex.mapper.RequestMapper;

public interface ISecondaryDataCollector
{
  static final String COPYRIGHT =
    "Licensed Materials - Property of ExampleSoft\n\n\n" + //$NON-NLS-1$
    "(C) Copyright ExampleSoft 2004 All Rights Reserved.\n\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or\n" +  //$NON-NLS-1$
    "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." + //$NON-NLS-1$
    "\n\n @(#)39   1.3   ppe.probe/src/java/com/welnomex/probe/ISecondaryData" + //$NON-NLS-1$
    "Collector.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:01"; //$NON-NLS-1$


  /**
   * Returns a boolean result. The manager passed in is where the collector can register its
   * interested parties.
   */
  public boolean init(IProbeControllerSecondaryDCManager manager);

  public boolean shutdown();
  
  public void setRequestMapper(RequestMapper mapper);
}
