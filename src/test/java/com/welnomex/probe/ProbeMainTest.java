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
 * ProbeSystem.main started as its users start it: it stays up, and its ids are kept on the next start.
 */
public class ProbeMainTest {

  private static final String ETC = "etc/devhost.example.CommandLine Server.";

  private static Properties startMainAndReadIds(ProbeHome home) throws Exception {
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
    assertEquals("2D", new String(java.nio.file.Files.readAllBytes(new File(home.home, ETC + "am.mod").toPath())));
    Properties ids = new Properties();
    try (InputStream in = new FileInputStream(new File(home.home, ETC + "id"))) {
      ids.load(in);
    }
    return ids;
  }

  @Test
  public void mainStartsAProbeThatKeepsItsIds() throws Exception {
    ProbeHome home = new ProbeHome();
    Properties first = startMainAndReadIds(home);
    assertNotNull(first.getProperty("probe.commandagent.octigate_id"));
    assertEquals(first, startMainAndReadIds(home));
  }
}
