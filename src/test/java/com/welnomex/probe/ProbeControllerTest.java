/*
 * Starts the kernel program in a child JVM on a free port and starts the probe controller in this
 * JVM against it. The tests then drive the controller from outside: ChangeLogLevel runs as a
 * separate process, and the tests also use the node login service, secondary data collector
 * registration and ProbeSystem.stop. Tests run in name order, and that order matters, because
 * stopLeavesTheKernelAndEndsTheAgents sorts last and tears down the controller the earlier tests
 * rely on. The magic key and permit set in start are the ones the login test writes its password
 * file with.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welnomex.command.cai;
import com.welnomex.kernel.common.LookupAgent;
import com.welnomex.kernel.common.ServiceProxyList;
import com.welnomex.probe.log.ProbeLogger;
import com.welnomex.probe.nodeauth.LoginStubIntf;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The probe controller with the kernel stand-in in its own process: ChangeLogLevel,
 * the node login, secondary data collectors, the agents and stop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProbeControllerTest {

  /**
   * These are shared by every test: one home, the kernel's process and address, and the controller
   * port chosen in start.
   */
  private static ProbeHome home;
  private static Process kernel;
  private static String kernelAddress;
  private static int controllerPort;

  @BeforeClass
  public static void start() throws Exception {
    // This socket stays open so that the only port in the controller's range is busy when start-up
    // first tries it. It is closed only after the message CYND4032E shows on stderr.
    ServerSocket taken = new ServerSocket(0);
    controllerPort = taken.getLocalPort();
    int kernelPort;
    // The kernel's port is found by binding port 0 and closing the socket at once, which leaves
    // the port free for the child.
    try (ServerSocket s = new ServerSocket(0)) {
      kernelPort = s.getLocalPort();
    }
    kernelAddress = "localhost:" + kernelPort;
    kernel = ProbeHome.java("-Dkernel.rfs.address=" + kernelAddress, "com.welnomex.kernel.common.Kernel");
    // Blocks until the child prints its first line, and requires that line to contain serving
    // before the probe is configured to use that address.
    assertTrue(ProbeHome.readLine(kernel).contains("serving"));

    // Both ends of the range are the same port, so start-up has exactly one port to try.
    home = new ProbeHome("kernel.rfs.address", kernelAddress,
                         "probe.controller.rmi.port", controllerPort + "-" + controllerPort);
    System.setProperty("welnomex.magickey", "m4gic");
    System.setProperty("welnomex.permit", "permit-7");
    assertTrue(home.initialize());

    // every port of the controller's range is taken: start-up retries until one is free
    Thread starter = new Thread(ProbeSystem::startProbeController);
    // The controller starts on its own thread because startProbeController keeps retrying while
    // its port is taken. This thread polls the captured stderr and then frees the port so that the
    // retry can succeed.
    starter.start();
    while (!home.stderr().contains("CYND4032E"))
      Thread.sleep(50);
    taken.close();
    // After the join, the loop still waits until the kernel lists at least one PPEPROBE proxy
    // before any test runs.
    starter.join();
    while (probes("PPEPROBE").size() == 0)
      Thread.sleep(100);
  }

  @AfterClass
  public static void stopKernel() {
    // Only the kernel child is destroyed here; the controller in this JVM is stopped by the last
    // test.
    kernel.destroy();
  }

  /**
   * Lists the proxies the kernel holds for one service type. The tests compare its size before and
   * after stop.
   */
  private static ServiceProxyList probes(String type) throws Exception {
    return new LookupAgent().getAllProxies(type);
  }

  private static String changeLogLevel(String input, String... args) throws Exception {
    String[] cmd = new String[args.length + 2];
    cmd[0] = "-Dkernel.rfs.address=" + kernelAddress;
    cmd[1] = "com.welnomex.probe.log.ChangeLogLevel";
    System.arraycopy(args, 0, cmd, 2, args.length);
    Process p = ProbeHome.java(cmd);
    p.getOutputStream().write(input.getBytes());
    // Closing stdin lets the child see the end of its input instead of waiting for more.
    p.getOutputStream().close();
    // The output is read to the end before waitFor, so a full pipe cannot stall the child.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out + "exit " + p.exitValue();
  }

  @Test
  public void changeLogLevelChangesTheChosenProbesLoggers() throws Exception {
    // Level 5 on JTRC_LOGGER must turn debug tracing on. isTraceLoggingEnabled_ follows it, and
    // getStateTable then writes its DEBUG_MID entry record to the captured stderr.
    String out = changeLogLevel("0\n", "JTRC_LOGGER", "5");
    assertTrue(out, out.startsWith("0 devhost:TestServer " + ProbeSystem.getProbeControllerID() + "\n"));
    assertTrue(ProbeUtils.isTraceLoggingEnabled_);
    ProbeSystem.getStateTable();
    assertTrue(home.stderr().contains("[TRC] DEBUG_MID com.welnomex.probe.ProbeSystem.getStateTable: entry"));

    // Level 1 turns the trace logger down so far that it no longer logs even WARN.
    changeLogLevel("0\n", "JTRC_LOGGER", "1");
    assertFalse(ProbeUtils.isTraceLoggingEnabled_);
    assertFalse(ProbeConstants.TRC_LOGGER.isLogging(LogLevel.WARN));

    changeLogLevel("0\n", "JMSG_LOGGER", "2");
    assertTrue(ProbeConstants.MSG_LOGGER.isLogging(LogLevel.WARN));
    assertFalse(ProbeConstants.MSG_LOGGER.isLogging(LogLevel.INFO));

    // A level given with no type reaches the probe logger, as type 0 does in CommandAgent.
    // writeLog prints only when the record level is at or under the logger's, so the level 4
    // record is shown and the level 5 record is not.
    changeLogLevel("0\n", "4");
    ProbeLogger.getInstance().writeLog(4, "PROBE_TEST_RECORD", new Object[] { "shown" });
    ProbeLogger.getInstance().writeLog(5, "PROBE_TEST_RECORD", new Object[] { "hidden" });
    assertTrue(home.stderr().contains("PROBE_TEST_RECORD [shown]"));
    assertFalse(home.stderr().contains("PROBE_TEST_RECORD [hidden]"));
  }

  @Test
  public void changeLogLevelRefusesBadArguments() throws Exception {
    // Giving no arguments, three arguments or an unknown type each prints its own error. Choosing
    // index 1 when only index 0 is listed gives invalid input and exit status 1.
    assertTrue(changeLogLevel("").startsWith("Error: logLevel and trace type is not specified"));
    assertTrue(changeLogLevel("", "JTRC_LOGGER", "5", "x").startsWith("Error: Invalid number of arguments"));
    assertTrue(changeLogLevel("", "XTRC_LOGGER", "5").startsWith("Error: Invalid log type specified - XTRC_LOGGER"));
    String out = changeLogLevel("1\n", "JTRC_LOGGER", "5");
    assertTrue(out, out.contains("invalid input") && out.endsWith("exit 1"));
  }

  /**
   * Signs the UTF-8 bytes of the text with the algorithm the certificate names.
   */
  private static byte[] sign(PrivateKey key, X509Certificate cert, String text) throws Exception {
    Signature sig = Signature.getInstance(cert.getSigAlgName());
    sig.initSign(key);
    sig.update(text.getBytes(StandardCharsets.UTF_8));
    return sig.sign();
  }

  @Test
  public void loginChecksCertificateSignatureUserAndPassword() throws Exception {
    File ks = new File(home.home, "node.p12");
    // Makes two RSA key pairs in one PKCS12 store. node starts one day back and is valid for two
    // days, so it is current now; expired starts five days back, so its two days have run out.
    for (String[] alias : new String[][] { { "node", "-1d" }, { "expired", "-5d" } }) {
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", alias[0], "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias[0],
          "-startdate", alias[1], "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12",
          "-storepass", "secret").inheritIO().start();
      // keytool must exit with status 0, or the store is missing the alias.
      assertEquals(0, keytool.waitFor());
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) {
      store.load(in, "secret".toCharArray());
    }
    X509Certificate cert = (X509Certificate) store.getCertificate("node");
    PrivateKey key = (PrivateKey) store.getKey("node", "secret".toCharArray());
    X509Certificate expired = (X509Certificate) store.getCertificate("expired");
    PrivateKey expiredKey = (PrivateKey) store.getKey("expired", "secret".toCharArray());

    // The file is written with the key and permit that start set as system properties.
    ProbeUtils.generatePasswordFile("borealisdc", "s3cret", home.home + "/etc/nodeauth.pwd", "m4gic", "permit-7");
    ServiceProxyList logins = probes(ProbeController.CONTROLLER_SERVICE);
    logins.first();
    LoginStubIntf login = (LoginStubIntf) logins.next().getService();

    // With the current certificate, a signature over the user id and the stored password, login
    // returns the command agent, which reports TestServer.
    cai agent = (cai) login.login(cert, sign(key, cert, "borealisdc"), "borealisdc", "s3cret", "localhost").get();
    assertEquals(ProbeHome.APP, agent.getAppServerName());

    // Each of the following cases changes exactly one thing, and each must be refused with
    // RemoteException: a wrong password, an unknown user, a signature over text other than the
    // user id, and an expired certificate.
    assertThrows(RemoteException.class,
        () -> login.login(cert, sign(key, cert, "borealisdc"), "borealisdc", "wrong", "localhost"));
    assertThrows(RemoteException.class,
        () -> login.login(cert, sign(key, cert, "intruder"), "intruder", "s3cret", "localhost"));
    assertThrows(RemoteException.class,
        () -> login.login(cert, sign(key, cert, "someone else"), "borealisdc", "s3cret", "localhost"));
    assertThrows(RemoteException.class, () -> login.login(expired, sign(expiredKey, expired, "borealisdc"),
        "borealisdc", "s3cret", "localhost"));
  }

  /**
   * Makes a secondary data collector that reports only the given event bits;
   * DefaultProbeInterestedParty supplies the rest.
   */
  private static IProbeInterestedParty party(final int events) {
    return new DefaultProbeInterestedParty() {
      public int getEventsInterestedIn() {
        return events;
      }
    };
  }

  @Test
  public void secondaryDataCollectorsSetTheCallbackMaskAndFlags() {
    IProbeControllerSecondaryDCManager manager = ProbeSystem.getProbeController();
    assertEquals(ProbeHome.APP, manager.getAppServerName());
    // At mod level 3 the mask's low byte is 7, and the parties' interest bits are ORed above it.
    ProbeSystem.setModLevel(3);
    IProbeInterestedParty jdbc = party(IProbeInterestedParty.INTERESTED_PROBE_JDBC_EVENTS
                                       | IProbeInterestedParty.INTERESTED_PROBE_MQ_EVENTS);
    IProbeInterestedParty jms = party(IProbeInterestedParty.INTERESTED_PROBE_JMS_EVENTS);
    manager.registerProbeInterestedParty(jdbc);
    manager.registerProbeInterestedParty(jms);
    // With both parties registered, the bits above the low byte are 0x1C00. Once the JDBC/MQ party
    // leaves, only 0x400 stays, so that party's 0x1800 is taken away and the JMS party's bit is
    // kept.
    assertEquals(7 | 0x1400 | 0x800, ProbeSystem.l2CallbackMask);
    assertTrue(ProbeUtils.interestedInJDBCEvents_ && ProbeUtils.interestedInMQEvents_);
    assertTrue(ProbeUtils.interestedInJMSEvents_);
    assertFalse(ProbeUtils.interestedInEJBEvents_ || ProbeUtils.interestedInAllEvents_);

    manager.deregisterProbeInterestedParty(jdbc);
    assertEquals(7 | 0x400, ProbeSystem.l2CallbackMask);
    assertFalse(ProbeUtils.interestedInJDBCEvents_ || ProbeUtils.interestedInMQEvents_);
    assertTrue(ProbeUtils.interestedInJMSEvents_);

    // A party that asks for all events sets interestedInAllEvents_, and servlet interest with it,
    // although no party above asked for servlet events.
    manager.registerProbeInterestedParty(party(IProbeInterestedParty.INTERESTED_PROBE_All_EVENTS));
    assertTrue(ProbeUtils.interestedInAllEvents_ && ProbeUtils.interestedInServletEvents_);
  }

  @Test
  public void startRetriedUntilAControllerPortWasFree() {
    // After the retry, the controller sits on the one port in its range, and the state table holds
    // that port as a string.
    assertEquals(controllerPort, ProbeSystem.getProbeControllerPort());
    assertEquals("" + controllerPort, ProbeSystem.getStateTable().get("CONTROLLER_RMI_PORT"));
    // The command agent's port is only required to be at least 18800.
    assertTrue(ProbeSystem.getCommandAgentPort() >= 18800);
  }

  /**
   * Finds an agent by the class of a thread's top stack frame, so a thread counts only if it is
   * running that class's code at the moment of the snapshot.
   */
  private static boolean agentRunning(String agent) {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      if (stack.length > 0 && stack[0].getClassName().equals(agent))
        return true;
    }
    return false;
  }

  @Test
  public void stopLeavesTheKernelAndEndsTheAgents() throws Exception {
    assertTrue(agentRunning("com.welnomex.probe.event.EventAgent"));
    assertTrue(agentRunning("com.welnomex.probe.event.NetworkAgent"));
    // Before stop, exactly one controller service is registered.
    assertEquals(1, probes(ProbeController.CONTROLLER_SERVICE).size());

    // After stop, the kernel lists neither the probe nor the controller, so ChangeLogLevel finds
    // nothing valid to choose.
    ProbeSystem.stop();
    assertEquals(0, probes("PPEPROBE").size());
    assertEquals(0, probes(ProbeController.CONTROLLER_SERVICE).size());
    assertTrue(changeLogLevel("0\n", "JTRC_LOGGER", "5").startsWith("--> invalid input"));
    // Agent threads may take a while to end, so this polls up to 20 times at 100 ms, two seconds
    // in all.
    for (int i = 0; i < 20 && agentRunning("com.welnomex.probe.event.EventAgent"); i++)
      Thread.sleep(100);
    assertFalse(agentRunning("com.welnomex.probe.event.EventAgent"));
    assertFalse(agentRunning("com.welnomex.probe.event.NetworkAgent"));

    // Leaving with an id that never joined must raise RemoteException.
    assertThrows(RemoteException.class, () -> JoinProxyAgent.getInstance().leave("never-joined", "none"));
  }
}
