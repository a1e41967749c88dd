/*
 * Checks that ProbeUtils writes a password file it can read back only with the right permit, that
 * CynEncryptor refuses text it did not encode or a permit it was not given, and that CynSocket
 * ignores the plain timeout setter. Each file goes in its own temporary directory, so the tests
 * never share a file.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The password file that ProbeUtils writes and reads back, and CynSocket's timeouts.
 */
public class CredentialsTest {

  @Test
  public void passwordFileGivesBackUserAndPasswordWithThePermit() throws Exception {
    // These are the same key and permit that are passed to generatePasswordFile below. Lookups go
    // by permit, so permit-2 must give null for both the user and the password.
    System.setProperty("welnomex.magickey", "k3y!");
    System.setProperty("welnomex.permit", "permit-1");
    File file = new File(Files.createTempDirectory("cred").toFile(), "node.pwd");
    ProbeUtils.generatePasswordFile("admin", "pa:ss word", file.getPath(), "k3y!", "permit-1");
    // The password, with its colon and space, must not appear as plain text in the file's bytes.
    assertFalse(new String(Files.readAllBytes(file.toPath())).contains("pa:ss word"));

    assertEquals("admin", ProbeUtils.getUserId("permit-1", file.getPath()));
    assertEquals("pa:ss word", ProbeUtils.getPswd("permit-1", file.getPath()));
    assertNull(ProbeUtils.getUserId("permit-2", file.getPath()));
    assertNull(ProbeUtils.getPswd("permit-2", file.getPath()));
  }

  @Test
  public void encryptorRefusesWhatItDidNotWrite() throws Exception {
    CynEncryptor encryptor = new CynEncryptor("k3y!", "permit-1");
    String encoded = encryptor.encode("secret");
    assertNotEquals("secret", encoded);
    assertEquals("secret", encryptor.decode(encoded, "permit-1"));
    assertNull(encryptor.decode(encoded, "permit-2"));
    // Text that encode never produced decodes to null; it does not throw.
    assertNull(encryptor.decode("plain text, never encoded", "permit-1"));

    File file = new File(Files.createTempDirectory("cred").toFile(), "long.pwd");
    // The password is 1001 characters long, and for a password this long the test expects
    // generatePasswordFile to write no file at all.
    char[] longPassword = new char[1001];
    java.util.Arrays.fill(longPassword, 'x');
    ProbeUtils.generatePasswordFile("admin", new String(longPassword), file.getPath(), "k3y!", "permit-1");
    assertFalse(file.exists());
  }

  @Test
  public void onlySetCynSoTimeoutSetsTheTimeout() throws Exception {
    try (Socket socket = new CynSocket()) {
      int before = socket.getSoTimeout();
      // On a CynSocket, setSoTimeout is expected to change nothing, so the value read back stays
      // as it was. Only setCynSoTimeout moves it.
      socket.setSoTimeout(before + 500);
      assertEquals(before, socket.getSoTimeout());
      ((CynSocket) socket).setCynSoTimeout(before + 700);
      assertEquals(before + 700, socket.getSoTimeout());
    }
  }
}
