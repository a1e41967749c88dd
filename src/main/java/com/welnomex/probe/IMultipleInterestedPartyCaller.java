/*
 * Declares one callback that receives an IProbeInterestedParty. An implementation supplies the
 * action to perform on each party that is passed to it.
 */
package com.welnomex.probe;

public interface IMultipleInterestedPartyCaller
{
  static final String COPYRIGHT =
    "Licensed Materials - Property of ExampleSoft\n\n\n" + //$NON-NLS-1$
    "(C) Copyright ExampleSoft 2004 All Rights Reserved.\n\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
    "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." + //$NON-NLS-1$
    "\n\n @(#)65   1.4   ppe.probe/src/java/com/welnomex/probe/IMultipleInterestedParty" + //$NON-NLS-1$
    "Caller.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:58"; //$NON-NLS-1$

  /**
   * Receives one party per call.
   */
  public void nextInterestedParty(IProbeInterestedParty probe);
}
