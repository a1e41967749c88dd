/*
 * Collects the probe's reported settings as name-value pairs. Each setter stores its value under a
 * fixed name, and toString prints the pairs one per line in the order the names were first set.
 */
package com.welnomex.probe;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the probe reports of itself; each value is kept under its name.
 */
public class ProbeInfo implements Serializable {

  /**
   * LinkedHashMap keeps first-insertion order, so setting a name again replaces its value but
   * keeps its place. For the object to serialize, every stored value must be serializable too; the
   * String, Date, boxed primitive and ProbeVersion values the setters pass all are.
   */
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  private void set(String name, Object value) {
    // Primitive arguments arrive boxed, so an int is stored as an Integer and a boolean as a
    // Boolean. A null value is stored as well and prints as null.
    values.put(name, value);
  }

  public void setProbeConfigFileName(String v) { set("probeConfigFileName", v); }
  public void setProbeIdFileName(String v) { set("probeIdFileName", v); }
  public void setProbeLibraryName(String v) { set("probeLibraryName", v); }
  public void setWelnomexHome(String v) { set("welnomexHome", v); }
  public void setControllerStartTime(Date v) { set("controllerStartTime", v); }
  public void setCommandAgentId(String v) { set("commandAgentId", v); }
  public void setCommandAgentPort(int v) { set("commandAgentPort", v); }
  public void setCommandAgentPortRange(String v) { set("commandAgentPortRange", v); }
  public void setControllerId(String v) { set("controllerId", v); }
  public void setControllerPort(int v) { set("controllerPort", v); }
  public void setControllerPortRange(String v) { set("controllerPortRange", v); }
  public void setClassHashSize(int v) { set("classHashSize", v); }
  public void setMethodHashSize(int v) { set("methodHashSize", v); }
  public void setPublishFrequency(int v) { set("publishFrequency", v); }
  public void setEventQueueSizeLimit(int v) { set("eventQueueSizeLimit", v); }
  public void setEventPacketSize(int v) { set("eventPacketSize", v); }
  public void setPsRetryFrequency(long v) { set("psRetryFrequency", v); }
  public void setWakeupQueueLength(int v) { set("wakeupQueueLength", v); }
  public void setOracleDriver(boolean v) { set("oracleDriver", v); }
  public void setDB2Driver(boolean v) { set("db2Driver", v); }
  public void setNumberOfCpu(int v) { set("numberOfCpu", v); }
  public void setNumberOfCpuOnline(int v) { set("numberOfCpuOnline", v); }
  public void setCpuSpeed(int v) { set("cpuSpeed", v); }
  public void setCpuType(String v) { set("cpuType", v); }
  public void setTotalMemory(long v) { set("totalMemory", v); }
  public void setProcessId(int v) { set("processId", v); }
  public void setServerName(String v) { set("serverName", v); }
  public void setAdminServerName(String v) { set("adminServerName", v); }
  public void setProductName(String v) { set("productName", v); }
  public void setProductVersion(String v) { set("productVersion", v); }
  public void setProductEdition(String v) { set("productEdition", v); }
  /**
   * This is the only setter that writes two names: includeList, then excludeList.
   */
  public void setIncludeExcludeList(String include, String exclude) {
    set("includeList", include);
    set("excludeList", exclude);
  }
  public void setProbeEnabled(boolean v) { set("probeEnabled", v); }
  public void setProbeLevel(int v) { set("probeLevel", v); }
  public void setKernelCodeBase(String v) { set("kernelCodeBase", v); }
  public void setConnectedKernel(String v) { set("connectedKernel", v); }
  public void setSecurityPolicyFileLocation(String v) { set("securityPolicyFileLocation", v); }
  public void setProbeStartTime(Date v) { set("probeStartTime", v); }
  public void setProbePlatform(int v) { set("probePlatform", v); }
  public void setProbeIPAddress(String v) { set("probeIPAddress", v); }
  public void setProbeConfigured(boolean v) { set("probeConfigured", v); }
  /**
   * toString prints this through ProbeVersion.toString, as its release, PTF and patch values.
   */
  public void setVersionInfo(ProbeVersion v) { set("versionInfo", v); }

  public String toString() {
    // If processId 42 and then probeEnabled true were set, the output is the header line, then "
    // processId = 42", then " probeEnabled = true", each ended by a newline. With nothing set,
    // only the header line is printed.
    StringBuffer result = new StringBuffer("ProbeInfo\n");
    for (Map.Entry<String, Object> e : values.entrySet()) {
      result.append(" ").append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
    }
    return result.toString();
  }
}
