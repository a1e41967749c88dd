/*
 * The constructor exports the command agent and then the controller login, each on the first port
 * of its range that can be had, and records both ports. run joins both to the kernel and starts
 * the event and network agents, and stop undoes that and unexports the agent. The list of
 * interested parties sets, through updateInterest, the callback mask and the ProbeUtils event
 * flags. The synchronized methods keep run, stop and party changes from interleaving.
 */
package com.welnomex.probe;

import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.ServiceAttribute;
import com.welnomex.probe.event.EventAgent;
import com.welnomex.probe.event.NetworkAgent;
import com.welnomex.probe.nodeauth.ProbeControllerLogin;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports the command agent and its login, joins them to the kernel, runs
 * the event and network agents, and keeps the secondary data collectors'
 * interested parties.
 */
public class ProbeController implements Runnable, IProbeControllerSecondaryDCManager, ProbeConstants {

  /** The kernel's service type of the command agent, which ChangeLogLevel looks up. */
  public static final String PROBE_SERVICE = "PPEPROBE";
  /** The kernel's service type of the controller's login. */
  public static final String CONTROLLER_SERVICE = "PPEPROBECONTROLLER";

  private static final String CLASS = ProbeController.class.getName();

  private final String controllerID_;
  private final CommandAgent agent_ = new CommandAgent();
  private ProbeControllerLogin login_;
  private final EventAgent eventAgent_ = new EventAgent();
  private final NetworkAgent networkAgent_ = new NetworkAgent();
  private final List<IProbeInterestedParty> parties_ = new ArrayList<IProbeInterestedParty>();
  private boolean running_ = false;
  private boolean stopped_ = false;

  private interface Export {
    void on(int port) throws Exception;
  }

  public ProbeController(String controllerID, String portRange) throws KernelException {
    controllerID_ = controllerID;
    int agentPort = export(ProbeSystem.getCommandAgentPortRange(),
                           port -> UnicastRemoteObject.exportObject(agent_, port));
    int loginPort;
    try {
      loginPort = export(portRange, port -> {
        login_ = new ProbeControllerLogin(agent_, port);
        login_.register();
      });
    } catch (KernelException e) {
      unexportAgent();
      throw e;
    }
    ProbeSystem.setCommandAgentPort(agentPort);
    ProbeSystem.setProbeControllerPort(loginPort);
  }

  /**
   * Exports on the first port of the range ("low-high", or one port) that can be had.
   */
  private static int export(String range, Export exporter) throws KernelException {
    // A null range leaves low and high at 0, so one attempt is made on port 0. "9000-9002" tries
    // 9000, 9001 and 9002 in turn, while "9000" tries only 9000. Text that is not a number throws
    // NumberFormatException.
    int low = 0;
    int high = 0;
    if (range != null) {
      int dash = range.indexOf('-');
      low = Integer.parseInt(range.substring(0, dash < 0 ? range.length() : dash).trim());
      high = dash < 0 ? low : Integer.parseInt(range.substring(dash + 1).trim());
    }
    Exception last = null;
    // The last failure becomes the cause of the thrown KernelException. A range whose high is
    // below its low tries nothing and gives a null cause.
    for (int port = low; port <= high; port++) {
      try {
        exporter.on(port);
        return port;
      } catch (Exception e) {
        last = e;
      }
    }
    throw new KernelException("no port of " + range + " can be had", last);
  }

  public synchronized void run() {
    // Once stop has run, run does nothing, so the controller is not joined again after leaving.
    if (stopped_)
      return;
    try {
      JoinProxyAgent.getInstance().join(agent_,
        new ServiceAttribute(PROBE_SERVICE, ProbeSystem.getCommandAgentId(), controllerID_));
      JoinProxyAgent.getInstance().join(login_,
        new ServiceAttribute(CONTROLLER_SERVICE, controllerID_, controllerID_));
    } catch (Exception e) {
      // A failed join is only logged. The event and network agents still start and running_ is
      // still set, so a later stop still tries to leave.
      TRC_LOGGER.exception(LogLevel.ERROR, CLASS, "run", e);
    }
    eventAgent_.startEventAgent();
    networkAgent_.startNetworkAgent();
    running_ = true;
  }

  public synchronized void stop() {
    stopped_ = true;
    // The services are left and the agents stopped only if run has started them. The login is
    // unregistered and the agent unexported in every case.
    if (running_) {
      leave(ProbeSystem.getCommandAgentId());
      leave(controllerID_);
      eventAgent_.stopEventAgent();
      networkAgent_.stopNetworkAgent();
      running_ = false;
    }
    try {
      login_.unregister();
    } catch (Exception e) {
      TRC_LOGGER.exception(LogLevel.ERROR, CLASS, "stop", e);
    }
    unexportAgent();
  }

  private void leave(String serviceID) {
    try {
      JoinProxyAgent.getInstance().leave(serviceID, controllerID_);
    } catch (Exception e) {
      TRC_LOGGER.exception(LogLevel.ERROR, CLASS, "leave", e);
    }
  }

  private void unexportAgent() {
    try {
      UnicastRemoteObject.unexportObject(agent_, true);
    } catch (Exception e) {
      TRC_LOGGER.exception(LogLevel.ERROR, CLASS, "unexportAgent", e);
    }
  }

  public synchronized void registerProbeInterestedParty(IProbeInterestedParty interestedParty) {
    // The list allows a party twice, and remove takes out one occurrence, so a party added twice
    // keeps its interest after one deregistration.
    parties_.add(interestedParty);
    updateInterest();
  }

  public synchronized void deregisterProbeInterestedParty(IProbeInterestedParty interestedParty) {
    parties_.remove(interestedParty);
    updateInterest();
  }

  /**
   * Sets the callback mask and the ProbeUtils flags from what the parties want.
   */
  private void updateInterest() {
    // The parties' masks are ORed and clipped to the all-events bits, so one party wanting servlet
    // events and another wanting JDBC events turn on both flags. The all-events flag is true only
    // when every one of those bits is set. With no parties the mask is 0 and each per-type flag is
    // off.
    int mask = 0;
    for (IProbeInterestedParty party : parties_) {
      mask |= party.getEventsInterestedIn();
    }
    mask &= IProbeInterestedParty.INTERESTED_PROBE_All_EVENTS;
    ProbeSystem.setInterestedPartyProbeMask(mask);
    ProbeUtils.interestedInServletEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_SERVLET_EVENTS) != 0;
    ProbeUtils.interestedInEJBEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_EJB_EVENTS) != 0;
    ProbeUtils.interestedInJMSEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_JMS_EVENTS) != 0;
    ProbeUtils.interestedInMQEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_MQ_EVENTS) != 0;
    ProbeUtils.interestedInJDBCEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_JDBC_EVENTS) != 0;
    ProbeUtils.interestedInJCAEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_JCA_EVENTS) != 0;
    ProbeUtils.interestedInJNDIEvents_ = (mask & IProbeInterestedParty.INTERESTED_PROBE_JNDI_EVENTS) != 0;
    ProbeUtils.interestedInAllEvents_ = mask == IProbeInterestedParty.INTERESTED_PROBE_All_EVENTS;
  }

  public String getAppServerName() {
    return ProbeSystem.getAppServerName();
  }
}
