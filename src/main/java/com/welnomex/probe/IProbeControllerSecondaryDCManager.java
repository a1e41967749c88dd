/*
 * Declares what a secondary data collector can ask of the manager it receives in
 * ISecondaryDataCollector.init. It can add or remove IProbeInterestedParty objects and read the
 * application server name.
 */
package com.welnomex.probe;

public interface IProbeControllerSecondaryDCManager
{
  static final String COPYRIGHT =
    "Licensed Materials - Property of ExampleSoft\n\n\n" + //$NON-NLS-1$
    "(C) Copyright ExampleSoft 2004 All Rights Reserved.\n\n" + //$NON-NLS-1$
    "US Government Users Restricted Rights - Use, duplication or\n" + //$NON-NLS-1$
    "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." + //$NON-NLS-1$
    "\n\n @(#)42   1.4   ppe.probe/src/java/com/welnomex/probe/IProbeController" + //$NON-NLS-1$
    "SecondaryDCManager.java, am_ppe.probe, itcam6, 20060328161513 7/13/05 19:17:43"; //$NON-NLS-1$

  /**
   * Adds a party, such as a DefaultProbeInterestedParty subclass, whose callbacks should receive
   * probe events. deregisterProbeInterestedParty takes a party to remove.
   */
  public void registerProbeInterestedParty(
        IProbeInterestedParty interestedParty);

  public void deregisterProbeInterestedParty(
        IProbeInterestedParty interestedParty);

  public String getAppServerName();
}
