/*
 * Each test builds a fresh home, breaks one thing, and expects initialize to return false and a
 * specific message key plus CYND4031E on stderr. It also checks one thing start-up must not do:
 * enable the probe when the library is missing, or write the per-server properties file when the
 * default configuration is missing.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Start-up fails, with its messages, without its default configuration or its library.
 */
public class ProbeStartupFailureTest {

  @Test
  public void missingNativeLibraryFailsStartUp() throws Exception {
    ProbeHome home = new ProbeHome("probe.library.name", "nosuchlibrary");
    assertFalse(home.initialize());
    assertTrue(home.stderr().contains("CYND4040E [nosuchlibrary]"));
    assertTrue(home.stderr().contains("CYND4031E"));
    assertFalse(ProbeSystem.isProbeEnabled());
  }

  @Test
  public void missingDefaultConfigurationFailsStartUp() throws Exception {
    ProbeHome home = new ProbeHome();
    // The file is deleted only after the home is built, because the constructor itself reads and
    // rewrites it.
    new File(home.home, "etc/datacollector.properties").delete();
    assertFalse(home.initialize());
    assertTrue(home.stderr().contains("CYND4038E"));
    assertTrue(home.stderr().contains("CYND4031E"));
    assertFalse(home.etc("datacollector.properties").exists());
  }
}
