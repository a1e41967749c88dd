/*
 * Loads the release, PTF and patch values from a properties file named probe.version and keeps
 * them as read. A file that cannot be read becomes a VersionException.
 */
package com.welnomex.probe;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The probe's version, read from the version file in the given directory.
 */
public class ProbeVersion implements Serializable {

  public static final String VERSION_FILE = "probe.version";

  private final String releaseVersion;
  private final String ptfVersion;
  private final String patchLevel;

  public ProbeVersion(String dir) throws VersionException {
    Properties p = new Properties();
    // The file name is appended straight to dir, so dir must end with its own separator. A key
    // absent from the file leaves its field null, and toString prints "null" in its place.
    try (InputStream in = new FileInputStream(dir + VERSION_FILE)) {
      p.load(in);
    } catch (IOException e) {
      throw new VersionException("cannot read " + dir + VERSION_FILE, e);
    }
    releaseVersion = p.getProperty("release.version");
    ptfVersion = p.getProperty("ptf.version");
    patchLevel = p.getProperty("patch.level");
  }

  public String getReleaseVersion() {
    return releaseVersion;
  }

  public String getPTFVersion() {
    return ptfVersion;
  }

  public String getPatchLevel() {
    return patchLevel;
  }

  public String toString() {
    return releaseVersion + " PTF " + ptfVersion + " patch " + patchLevel;
  }
}
