/*
 * Initializes the probe once in this JVM against a fresh home, then checks through ProbeSystem's
 * static API what start-up left behind: the id file, am.mod and the per-server properties. It also
 * checks the state table, mod level changes and their effect on the callback mask, sampling rates
 * as they appear in the native library's output file, include and exclude lists, reports and
 * setDCProperty. All tests share that one probe, so a mod level, list or rate set in one test is
 * seen by the tests that run after it; the order is not fixed, which is why the level-sensitive
 * tests set level 2 themselves.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up, mod level, sampling rates, include/exclude lists, reports and
 * setDCProperty, through ProbeSystem as an app server starts it.
 */
public class ProbeSystemTest {

  private static ProbeHome home;

  @BeforeClass
  public static void start() throws Exception {
    home = new ProbeHome();
    assertTrue(home.initialize());
  }

  private static Properties load(String suffix) throws Exception {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(home.etc(suffix))) {
      p.load(in);
    }
    return p;
  }

  private static String modFile() throws Exception {
    return new String(Files.readAllBytes(home.etc("am.mod").toPath()));
  }

  @Test
  public void startUpWritesItsFilesAndFillsTheStateTable() throws Exception {
    assertEquals("welnomex", load("datacollector.properties").getProperty("probe.library.name"));
    Properties ids = load("id");
    String controller = ids.getProperty("probe.probecontroller.octigate_id");
    String agent = ids.getProperty("probe.commandagent.octigate_id");
    // The controller id is a 36-character UUID string and differs from the command agent's id.
    // getProbeControllerID appends the process id after a dot.
    assertTrue(controller.matches("[0-9a-f-]{36}"));
    assertNotEquals(controller, agent);
    long pid = ProcessHandle.current().pid();
    assertEquals(controller + "." + pid, ProbeSystem.getProbeControllerID());
    // Start-up writes level 2 with a D to am.mod. The state table shows that level as 1002, and
    // the mask's low byte is 3.
    assertEquals("2D", modFile());

    Hashtable table = ProbeSystem.getStateTable();
    // These are 64 and 512 MiB in bytes: a shift by 20 multiplies by 1048576.
    assertEquals("" + (64L << 20), table.get("MIN_HEAP"));
    assertEquals("" + (512L << 20), table.get("MAX_HEAP"));
    assertEquals("6.0.0.1", table.get("PTF_VERSION"));
    assertEquals("was61", table.get("APPS_PLATFORM"));
    assertEquals("" + pid, table.get("PROCESS_ID"));
    assertEquals("true", table.get("PROBE_ENABLED"));
    assertEquals("1002", table.get("MOD_LEVEL"));
    assertTrue(Integer.parseInt((String) table.get("NUMBER_OF_CPUS")) > 0);
    assertTrue(Long.parseLong((String) table.get("TOTAL_MEMORY")) > 0);
    assertEquals(3, ProbeSystem.l2CallbackMask & 0xFF);

    // Waits up to 50 times 100 ms, five seconds, for the licence request to be reported, and then
    // expects it to have been refused.
    for (int i = 0; i < 50 && !home.stderr().contains("licence request"); i++)
      Thread.sleep(100);
    assertTrue(home.stderr().contains("licence request for the probe refused"));
  }

  @Test
  public void modLevelChangesMaskAndFileAndRejectsUnknownLevels() throws Exception {
    // setModLevel(3) reads back as 1003, sets the low mask byte to 7 and writes 3D.
    ProbeSystem.setModLevel(3);
    assertEquals(1003, ProbeSystem.getModLevel());
    assertEquals(7, ProbeSystem.l2CallbackMask & 0xFF);
    assertEquals("3D", modFile());

    // Levels 4 and 999 are turned away without an error, and the level stays 1003.
    ProbeSystem.setModLevel(4);
    ProbeSystem.setModLevel(999);
    assertEquals(1003, ProbeSystem.getModLevel());

    ProbeSystem.setModLevel(1001);
    assertEquals(1, ProbeSystem.l2CallbackMask & 0xFF);
    // The D in am.mod follows the default flag: false writes 1 and true writes 1D.
    ProbeSystem.setIsAtDefaultMODLevel(false);
    assertEquals("1", modFile());
    ProbeSystem.setIsAtDefaultMODLevel(true);
    assertEquals("1D", modFile());

    ProbeSystem.setSystemDefaultMODLevel(3);
    assertEquals(1003, ProbeSystem.getSystemDefaultMODLevel());
    // setSystemDefaultMODLevel turns 5 away too, keeping 1003.
    ProbeSystem.setSystemDefaultMODLevel(5);
    assertEquals(1003, ProbeSystem.getSystemDefaultMODLevel());
    // Leaves the shared probe at level 2 for the tests that run later.
    ProbeSystem.setModLevel(2);
  }

  @Test
  public void samplingRatesReachTheLibraryOnlyWhenTheyChange() throws Exception {
    ProbeSystem.setModLevel(2);
    int before = home.eventCount();
    // The same rates passed twice add only one line. The fourth number in that line is the system
    // default for the current level 2, which is 200 at this point.
    ProbeSystem.setProbeReqSamplingRates(new int[] { 100, 300, 500 }, false);
    ProbeSystem.setProbeReqSamplingRates(new int[] { 100, 300, 500 }, false);
    List<String> lines = home.events(before);
    assertEquals(1, lines.size());
    assertEquals("setNativeSamplingRates(100, 300, 500, 200) useDefault=0", lines.get(0));

    // with the system default in use, a new default for the current level is passed on
    ProbeSystem.setProbeReqSamplingRates(new int[] { 100, 300, 500 }, true);
    // This call with true differs from the last call in its useDefault flag, so it writes the
    // first of the two lines counted. At level 2 the second system rate is the one passed on: 700
    // replaces 200, so a line with useDefault=1 is written. The next call changes only the first
    // rate, from 200 to 900, so no line is added.
    ProbeSystem.setSystemReqSamplingRates(new int[] { 200, 700, 200 });
    ProbeSystem.setSystemReqSamplingRates(new int[] { 900, 700, 200 });
    lines = home.events(before + 1);
    assertEquals(2, lines.size());
    assertEquals("setNativeSamplingRates(100, 300, 500, 700) useDefault=1", lines.get(1));
  }

  @Test
  public void includeExcludeListsLandInTheStateTable() {
    ProbeSystem.setIncludeExcludeList("com.app.*", "com.app.internal.*");
    ProbeSystem.setMQIncludeExcludeList("APP.*", "SYSTEM.*");
    Hashtable table = ProbeSystem.getStateTable();
    assertEquals("com.app.*", table.get("INCLUDE_LIST"));
    assertEquals("com.app.internal.*", table.get("EXCLUDE_LIST"));
    assertEquals("APP.*", table.get("MQ_INCLUDE_LIST"));
    assertEquals("SYSTEM.*", table.get("MQ_EXCLUDE_LIST"));
    assertTrue(ProbeSystem.getProbeInfo().toString().contains("includeList = com.app.*"));
  }

  @Test
  public void reportsGiveThisProcess() {
    String info = ProbeSystem.getProbeInfo().toString();
    assertTrue(info, info.contains("processId = " + ProcessHandle.current().pid()));
    assertTrue(info, info.contains("serverName = " + ProbeHome.APP));
    assertTrue(info, info.contains("productName = Example Foobar Appserver"));
    assertTrue(info, info.contains("versionInfo = 6.0.0 PTF 6.0.0.1 patch 0"));
    assertTrue(ProbeSystem.dumpInfo().contains("publishFrequency = 2000"));

    // CPU is a percentage from 0 to 100. Microseconds divided by 1000 must lie within one second
    // of the wall clock in milliseconds.
    double cpu = ProbeSystem.getPlatformCPU();
    assertTrue(cpu >= 0 && cpu <= 100);
    assertTrue(ProbeSystem.getAppServerCPUTime() > 0);
    assertTrue(ProbeSystem.getCurrentThreadCPUTime() > 0);
    assertTrue(ProbeSystem.getCurrentThreadID() > 0);
    assertTrue(Math.abs(ProbeSystem.getTimeMicroSeconds() / 1000 - System.currentTimeMillis()) < 1000);
  }

  @Test
  public void setDCPropertyPersistsInTheServersConfiguration() throws Exception {
    // The value lands in the per-server copy under etc, read through home.etc, while the shared
    // datacollector.properties must not contain that line.
    ProbeSystem.setDCProperty("secure.filter.on", "true");
    assertEquals("true", load("datacollector.properties").getProperty("secure.filter.on"));
    assertFalse(new String(Files.readAllBytes(new java.io.File(home.home, "etc/datacollector.properties").toPath()))
        .contains("secure.filter.on=true"));
  }
}
