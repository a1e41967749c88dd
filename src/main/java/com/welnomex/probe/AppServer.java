package com.welnomex.probe;

import java.security.Principal;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The app server that loads the probe, as its properties describe it
 * (product values it doesn't name are empty: the state table holds no null).
 */
public class AppServer {

  private final Properties props;

  public AppServer(Properties props) {
    this.props = props;
  }

  public String getAppServerName() {
    return props.getProperty("appserver.name");
  }

  public String getAdminServerName() {
    return props.getProperty("adminserver.name");
  }

  public int getAdminServerPort() {
    // A missing adminserver.port gives 0. A value that is not a number throws
    // NumberFormatException from parseInt.
    return Integer.parseInt(props.getProperty("adminserver.port", "0"));
  }

  public String getProductName() {
    return props.getProperty("product.name", "");
  }

  public String getProductVersion() {
    return props.getProperty("product.version", "");
  }

  public String getProductEdition() {
    return props.getProperty("product.edition", "");
  }

  public String getAppServerPlatform() {
    // The app server's own property wins. The JVM system property is the fallback, and the result
    // is empty when neither is set.
    return props.getProperty("appserver.platform", System.getProperty("appserver.platform", ""));
  }

  /**
   * The user of a request as the app server's own security knows it.
   */
  public String getUserId(HttpServletRequest request) {
    Principal user = request.getUserPrincipal();
    // getUserPrincipal is null for an unauthenticated request, so callers get null here, not an
    // empty string.
    return user == null ? null : user.getName();
  }

  /**
   * Called once the probe is initialized: turns data collection on.
   */
  public void initialize() {
    ProbeSystem.setProbeEnabled(true);
  }
}
