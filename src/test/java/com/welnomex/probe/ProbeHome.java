/*
 * Builds a temporary am.home whose etc holds only datacollector.properties and probe.version,
 * copied from the working directory's etc, and writes the given keys over the copied properties.
 * It then points the am.home and am.probe.stdout system properties at this home. It also tees
 * System.err into a buffer so that tests can search what the probe printed. Other helpers read the
 * native library's output file and start Java programs in child processes. System properties are
 * JVM-wide, so the ProbeHome made most recently is the one in effect; each new one also wraps the
 * System.err left by the one before.
 */
package com.welnomex.probe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * An am.home made from a copy of etc/ for one test class, as an app server
 * sets it up, and what the probe writes there.
 */
final class ProbeHome {

  /**
   * These are the admin and app server names that appServerProperties gives; etc(suffix) builds
   * the per-server file names from them.
   */
  static final String ADMIN = "devhost";
  static final String APP = "TestServer";

  final File home;
  final File events;
  final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

  /**
   * @param config keys changed in the default datacollector.properties
   */
  ProbeHome(String... config) throws IOException {
    home = Files.createTempDirectory("amhome").toFile();
    File etc = new File(home, "etc");
    etc.mkdirs();
    // The working directory must contain etc, or listFiles returns null here.
    for (File f : new File("etc").listFiles()) {
      if (f.getName().equals("datacollector.properties") || f.getName().equals("probe.version"))
        Files.copy(f.toPath(), new File(etc, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    Properties p = new Properties();
    File defaults = new File(etc, "datacollector.properties");
    try (InputStream in = new FileInputStream(defaults)) {
      p.load(in);
    }
    // config is read as key, value pairs, so it needs an even length.
    for (int i = 0; i < config.length; i += 2)
      p.setProperty(config[i], config[i + 1]);
    try (OutputStream out = new FileOutputStream(defaults)) {
      p.store(out, null);
    }
    events = new File(home, "probe.out");
    System.setProperty("am.home", home.getPath());
    System.setProperty("am.probe.stdout", events.getPath());
    final PrintStream err = System.err;
    // Each byte goes both to the previous System.err and into the buffer. The buffer is locked
    // because probe threads write to it while the test thread reads it.
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        err.write(b);
        synchronized (stderr) {
          stderr.write(b);
        }
      }
    }, true));
  }

  static Properties appServerProperties() {
    Properties props = new Properties();
    props.put("appserver.name", APP);
    props.put("adminserver.name", ADMIN);
    props.put("adminserver.port", "2809");
    props.put("product.name", "Example Foobar Appserver");
    props.put("product.version", "0.0101");
    props.put("product.edition", "TestEdition");
    // ProbeSystemTest expects this value back as APPS_PLATFORM.
    props.put("appserver.platform", "was61");
    return props;
  }

  boolean initialize() {
    return ProbeSystem.initialize(new AppServer(appServerProperties()));
  }

  File etc(String suffix) {
    // For example, etc("am.mod") is etc/devhost.TestServer.am.mod under home.
    return new File(home, "etc/" + ADMIN + "." + APP + "." + suffix);
  }

  String stderr() {
    synchronized (stderr) {
      return stderr.toString();
    }
  }

  /** The lines the native library wrote, from the given line on. */
  List<String> events(int from) throws IOException {
    if (!events.exists())
      return new ArrayList<String>();
    List<String> lines = Files.readAllLines(events.toPath());
    // Math.min turns a from past the end into an empty list instead of an exception.
    return new ArrayList<String>(lines.subList(Math.min(from, lines.size()), lines.size()));
  }

  int eventCount() throws IOException {
    return events(0).size();
  }

  /** Starts a Java program of target/classes in its own process. */
  static Process java(String... mainAndArgs) throws IOException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    for (String a : mainAndArgs)
      cmd.add(a);
    // Stderr is merged into stdout, so readLine and readAllBytes see both.
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  static String readLine(Process p) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    // Reads up to a newline or the end of the stream and returns the text without the newline; at
    // immediate end of stream it returns an empty string. Each byte is cast to char, so only
    // single-byte text reads back as it was written.
    while ((c = p.getInputStream().read()) != -1 && c != '\n')
      line.append((char) c);
    return line.toString();
  }
}
