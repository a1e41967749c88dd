/*
 * Starts ProbeSystem's main in a child JVM twice on the same home. The test checks that the id
 * file reads back equal after the second run, and that an am.mod written between the runs is kept.
 * The per-server files are looked up under the fixed ETC prefix, which main's own server names
 * must produce.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * ProbeSystem.main started as its users start it: it stays up, and its ids and its saved
 * monitoring level are kept on the next start.
 */
public class ProbeMainTest {

  private static final String ETC = "etc/devhost.example.CommandLine Server.";

  private static Properties startMainAndReadIds(ProbeHome home, String modFile) throws Exception {
    // Reads output lines until the licence request appears or the child exits. Half a second later
    // the child must still be alive, which shows that main does not return.
    Process probe = ProbeHome.java("-Dam.home=" + home.home, "-Djava.library.path=target/native",
                                   "com.welnomex.probe.ProbeSystem");
    try {
      String line;
      do {
        line = ProbeHome.readLine(probe);
      } while (!line.contains("licence request") && probe.isAlive());
      Thread.sleep(500);
      assertTrue(probe.isAlive());
    } finally {
      probe.destroy();
      probe.waitFor();
    }
    // The first run leaves 2D in am.mod; the second must keep the 3D written before it.
    assertEquals(modFile, new String(java.nio.file.Files.readAllBytes(new File(home.home, ETC + "am.mod").toPath())));
    Properties ids = new Properties();
    try (InputStream in = new FileInputStream(new File(home.home, ETC + "id"))) {
      ids.load(in);
    }
    return ids;
  }

  @Test
  public void mainStartsAProbeThatKeepsItsIdsAndItsLevel() throws Exception {
    ProbeHome home = new ProbeHome();
    Properties first = startMainAndReadIds(home, "2D");
    assertNotNull(first.getProperty("probe.commandagent.octigate_id"));
    // the level an earlier run saved with setModLevel(3)
    java.nio.file.Files.write(new File(home.home, ETC + "am.mod").toPath(), "3D".getBytes());
    // Equal Properties means that every id, the command agent's included, was kept rather than
    // made anew.
    assertEquals(first, startMainAndReadIds(home, "3D"));
  }
}
