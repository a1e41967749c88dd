/*
 * Keeps one monitored server's probe state in process-wide static fields. It builds per-server
 * file paths under the am.home directory, loads the per-server configuration and identity files,
 * loads the native library, and calls a native initialization hook. initialize is the entry point.
 * Its private helper setup fills most fields, and then loadModLevel, the mask switch and
 * saveModLevel settle the monitoring level and write it to the per-server mod file.
 * updateStateTable rebuilds a Hashtable of named state values, each setter patches entries in it,
 * and getProbeInfo copies the same fields into a report object. startProbeController builds the
 * controller, retrying until it constructs, and runs it on its own thread, while the level and
 * sampling-rate setters push changes to native code.
 */
package com.welnomex.probe;

import com.welnomex.command.runtime.JREInfoImpl;
import com.welnomex.common.license.ITLMUtil;
import com.welnomex.common.uuid.UUID;
import com.welnomex.kernel.common.KernelException;
import com.welnomex.probe.log.ProbeLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Every member is static and the private constructor stops instantiation, so each field below is
 * shared by every caller in the JVM.
 */
public class ProbeSystem implements ProbeConstants {

  public final static String COPYRIGHT= "Licensed Materials - Property of Sample Vendor\n\n\n(C) Copyright Sample Vendor 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n@(#)50   1.8   ppe.probe/src/java/com/welnomex/probe/ProbeSystem.java, am_ppe.probe, itcam6 3/4/05 12:08:40\n";

  /**
   * Passed as the class argument of each trace and message log call.
   */
  private final static String CLASS = ProbeSystem.class.getName();

  /**
   * Full path of the per-server datacollector.properties file. It stays null until setup runs, and
   * the state table reports null as an empty string.
   */
  private static String PROBE_CONFIG;
  /**
   * Full path of the per-server id file that holds the controller and command agent IDs; set by
   * setup.
   */
  private static String PROBE_ID;
  /**
   * Starts as the bare file name and is replaced by the full per-server path in setup,
   * loadModLevel and saveModLevel, each of which rebuilds it from the same parts.
   */
  private static String MOD_FILE = "am.mod";
  /**
   * Left null when the version directory cannot be read. In that case the state table gets blank
   * PTF, patch and release entries, and PROBE_VERSION becomes the text "null".
   */
  private static ProbeVersion probeVersion;

  ///////////////////////////////////////////////////////////
  // info for reporting
  ///////////////////////////////////////////////////////////
  private static Properties props;
  /**
   * Reported as CORE_LOG_FILE. It is set only through setCorelogfile and reported as an empty
   * string while null.
   */
  private static String corelogfile;
  private static int platform;
  private static String libraryName;
  private static String welnomexHome;
  private static String probeStdout;
  private static String bindingAddr = null;
  /**
   * Level read from the first byte of the mod file: 1, 2 or 3 when that byte is a digit in that
   * range. Otherwise it keeps its earlier value, which is 0 at start. initialize turns it into
   * mod_level.
   */
  private static int probeLevel;
  /**
   * Request sampling rates, one entry for each of native levels 1 to 3. setProbeReqSamplingRates
   * compares an incoming array with this one entry by entry, so a replacement needs at least as
   * many entries.
   */
  public static int[] probeSamplingRates =new int[] {
    200,
    200,
    200 };
    /**
     * When true, setInternalProbeReqSamplingRates takes the fourth native rate from
     * systemDefaultSampRates for the current level instead of the fixed 200.
     */
    public static boolean useSystemDefaultSamplingRate = false;
    /**
     * Indexed by native level minus one. With mod_level 1002 the native level is 2, so entry 1 is
     * the one used.
     */
    public static int[] systemDefaultSampRates=new int[]{
      200,
      200,
      200 };
      /**
       * Default level in Java form (1001 to 1003). loadModLevel derives it from the mod file when
       * that file is empty or carries the D marker.
       */
      public static int systemDefaultMODLevel = 1002;
      /**
       * saveModLevel writes it to the mod file as a trailing D. loadModLevel sets it true for an
       * empty file, a missing file or a D marker, and only setIsAtDefaultMODLevel can set it back
       * to false.
       */
      private static boolean atDefaultMODLevel = false;

      // Holds our include/exclude class lists
      private static String include_list = null;
      /**
       * Raw class include and exclude lists, kept only for reporting through the state table and
       * getProbeInfo.
       */
      private static String exclude_list = null;
      // Holds our include/exclude MQ queue manager lists
      private static String mq_include_list = null;
      /**
       * Queue manager lists. setMQIncludeExcludeList also hands them to ProbeUtils.
       */
      private static String mq_exclude_list = null;

      /**
       * Holds the value last passed to setProbeEnabled.
       */
      private static boolean probe_enabled=false;
      /**
       * Level in Java form, 1000 to 1003. It is -1 until initialize sets it, and getProbeInfo
       * falls back to probeLevel while it is -1.
       */
      public static int mod_level=-1;
      /**
       * The low byte holds the level bits: 1, 3 or 7 for levels 1001, 1002 and 1003. The higher
       * bits hold the interested-party bits set by setInterestedPartyProbeMask.
       */
      public static int l2CallbackMask = 0x0;
      /**
       * Set at class load and replaceable through setProbeStartTime. startTime below is separate
       * and is reset at the end of a successful setup.
       */
      private static Date probeStartTime = new Date();
      private static boolean probeConfigured=false;

      private static boolean libraryLoaded;
      private static boolean initialized;
      /**
       * Set true by setup and false by stop, and published as RESTARTING.
       */
      private static boolean restarting;
      private static Date startTime = new Date();
      private static String commandAgentID;
      /**
       * The range text comes from probe.rmi.port in setup. The bound port starts at 0 and is
       * recorded later through setCommandAgentPort.
       */
      private static String commandAgentRMIPortRange = null;
      private static int commandAgentRMIPort = 0;

      /**
       * The base value comes from the id file or a fresh UUID, and setup appends "." plus the
       * process ID. A stored ID of abc becomes abc.4321 in a process whose ID is 4321.
       */
      private static String controllerID;
      private static String controllerRMIPortRange = null;
      private static int controllerRMIPort = 0;

      /**
       * Tuning values read in setup through getIntegerProperty. Each has its own default for when
       * its property is absent or is not a number.
       */
      private static int classHashSize;
      private static int methodHashSize;
      private static int publishFrequency;
      private static int eventQueueSizeLimit;
      private static int eventPacketSize;
      private static long psRetryFrequency;
      private static int wakeupQueueLength;

      /**
       * Resolved in setup with Class.forName. Each one stays null when its class cannot be loaded.
       */
      private static Class servlet = null;
      private static Class http = null;
      private static Class jsp = null;
      private static Class object = null;
      private static Class clazz = null;
      private static Class string = null;
      private static Class session = null;
      private static Class entity = null;
      private static Class corba = null;
      private static Class oraclestatement = null;
      private static Class db2statement = null;

      private static int numberOfCPUs;
      private static int numberOnline;
      private static int cpuSpeed;
      private static String cpuType;
      private static long totalMemory;
      private static int processId;
      private static AppServer appServer;
      private static String appServerName;
      private static String adminServerName;
      private static int adminServerPort;

      /**
       * Built by startProbeController and used by stopProbeController.
       */
      private static ProbeController controller;

      private static boolean debug = true;
      private static String proxyHostName = null;
      private static int  proxyPort = 0;
      /**
       * Resolved from proxy.host in setup. It is null when that property is absent or empty, or
       * when the name cannot be resolved.
       */
      private static InetAddress proxyHost = null;

      /**
       * False until the first updateStateTable pass has written the full set of entries.
       */
      private static boolean stateTblInitialized_ = false;
      /**
       * Most values are strings, but the two start times are stored as Date and the sampling rates
       * as int[] arrays, so readers must check the type.
       */
      private static Hashtable stateTbl_ = new Hashtable();

      // -- Flag indicating whether or not MQ monitoring is enabled
      private static boolean mqEnabled_ = false;
      private static String jvmVersion;

      /**
       * Name of the file that updateTTStateTable reads from the config folder under the directory
       * named by the tmtp.user.dir system property.
       */
      private static String ENDPOINT_PROPS_FILE_NM = "endpoint.properties";
      private static String TT_USER_DIR            = "tmtp.user.dir";

      /**
       * Private no-op constructor
       */
      private ProbeSystem() {}

      public final static String getWelnomexHome() {
        return welnomexHome;
      }

      public final static String getBindingAddr() {
        return bindingAddr;
      }

      public final static String getAppServerName() {
        return appServerName;
      }

      public final static String getCorelogfile() {
        return corelogfile;
      }
      public final static void setCorelogfile(String clog) {
        corelogfile=clog;
      }
      public final static String getAdminServerName() {
        return adminServerName;
      }
      public final static Properties getProperties() {
        return props;
      }

      public final static String getAppServerProductName() {
        return appServer == null ? null : appServer.getProductName();
      }

      public final static String getAppServerProductVersion() {
        return appServer == null ? null : appServer.getProductVersion();
      }

      public final static String getAppServerProductEdition() {
        return appServer == null ? null : appServer.getProductEdition();
      }

      public final static AppServer getAppServer() {
        return appServer;
      }

      public final static String getProbeControllerID() {
        return controllerID;
      }

      public final static int getProbeControllerPort() {
        return controllerRMIPort;
      }

      public final static String getProbeControllerPortRange() {
        return controllerRMIPortRange;
      }

      /**
       * Records the bound controller port and copies it into the state table at once, so readers
       * see the live port without a full refresh.
       */
      public final static void setProbeControllerPort(int port) {
        controllerRMIPort = port;
        if(stateTbl_ != null) {
          stateTbl_.put("CONTROLLER_RMI_PORT", ""+controllerRMIPort);
        }
      }

      public final static String getCommandAgentId() {
        return commandAgentID;
      }

      public final static int getCommandAgentPort() {
        return commandAgentRMIPort;
      }

      /**
       * Same as setProbeControllerPort, but for the command agent port, which is published as
       * PROBE_RMI_PORT.
       */
      public final static void setCommandAgentPort(int port) {
        commandAgentRMIPort = port;
        if(stateTbl_ != null) {
          stateTbl_.put("PROBE_RMI_PORT", ""+commandAgentRMIPort);
        }
      }

      public final static String getCommandAgentPortRange() {
        return commandAgentRMIPortRange;
      }

      public final static String getProbeControllerId() {
        return controllerID;
      }

      public final static Date getStartTime() {
        return startTime;
      }

      public final static int getNumberOfCPUs() {
        return numberOfCPUs;
      }

      public final static int getNumberOfCPUsOnline() {
        return numberOnline;
      }

      public final static int getCPUSpeed() {
        return cpuSpeed;
      }

      public final static String getCPUType() {
        return cpuType;
      }

      public final static long getTotalMemory() {
        return totalMemory;
      }

      public final static double getPlatformCPU() {
        return nativeUpdatePlatformCPU();
      }

      public final static double getAppServerCPU() {
        // Try nativeUpdateAppServerCPU()
        return nativeUpdateAppServerCPU();
      }

      public final static long getAppServerCPUTime()
      {
        // call native method
        return nativeUpdateAppServerCPUTime();
      }


      public final static long getPlatformCPUTime()
      {
        // call native method
        return nativeUpdatePlatformCPUTime();
      }



      public final static long getCurrentThreadCPUTime()
      {
        return nativeGetCurrentThreadCPUTime();
      }

      public final static int getCurrentThreadID()
      {
        return nativeGetCurrentThreadID();
      }


      public final static long getTimeMicroSeconds()
      {
        // call native method
        return nativeGetTimeMicroSeconds();
      }

      public final static String getProbeStdout() {
        return probeStdout;
      }

      public final static String getJvmVersion() {
        return jvmVersion;
      }

      public final static int getPlatformType() {
        return platform;
      }



      /**
       * These bind to native code, which must be loaded before any of them is called; setup loads
       * it through loadLibrary.
       */
      public static native double nativeUpdatePlatformCPU();
      public static native long nativeUpdatePlatformCPUTime();
      public static native double nativeUpdateAppServerCPU();
      public static native long nativeUpdateAppServerCPUTime();
      public static native long nativeGetCurrentThreadCPUTime();
      public static native int nativeGetCurrentThreadID();
      public static native long nativeGetTimeMicroSeconds();
      public final static String getProxyHostName() {
        return proxyHostName;
      }
      public final static int getProxyPort() {
        return proxyPort;
      }

      public final static InetAddress getProxyHost() {
        return proxyHost;
      }

      public final static String getProxyHostIP() {
        return proxyHost.getHostAddress();
      }


      /**
       * True only when the proxy host resolved and the port is non-zero. If proxy.host is set but
       * proxy.port is missing, the port stays 0 and this returns false.
       */
      public final static boolean isProxyEnabled() {
        if((proxyHost != null) &&(proxyPort != 0)) return true;
        return false;
      }

      /**
       * Builds a multi-line text snapshot of the two ports and the tuning values, one "name =
       * value" line each, without reading the state table.
       */
      public static String dumpInfo() {
        StringBuffer result = new StringBuffer();
        result.append("ProbeSystem Properties\n");
        result.append(" commandAgentRMIPort = "+commandAgentRMIPort+"\n");
        result.append(" controllerRMIPort = "+controllerRMIPort+"\n");
        result.append(" probeLevel = "+probeLevel+"\n");
        result.append(" classHashSize = "+classHashSize+"\n");
        result.append(" methodHashSize = "+methodHashSize+"\n");
        result.append(" publishFrequency = "+publishFrequency+"\n");
        result.append(" eventQueueSizeLimit = "+eventQueueSizeLimit+"\n");
        result.append(" eventPacketSize = "+eventPacketSize+"\n");
        result.append(" psRetryFrequency = "+psRetryFrequency+"\n");
        return result.toString();
      }

      /**
       * Native start hook. initialize stops and returns false when it reports failure.
       */
      private static native boolean initializeProbe();

      /**
       * Initialize the Probe without an AppServer.
       */
      public static boolean initialize() {
        // Passing null skips the server block in initialize, including setup, so paths,
        // configuration and IDs stay as they were.
        return initialize(null);
      }


      /**
       * Starts a helper thread and returns true whether or not starting it threw. Any exception is
       * only logged, and initialize ignores the result.
       */
      private static synchronized boolean checkoutLicense() {
        final String METHOD = "checkoutLicense()";
        try {
          TRC_LOGGER.log(LogLevel.INFO, CLASS, METHOD, "ITLMUtil Thread Started.");
          ITLMUtil itlmutil = new ITLMUtil();
          itlmutil.start();
        } catch (Exception ex) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ex);
        }
        return true;
      }
      /**
       * Initialize the Probe with the given AppServer.
       */
      public static synchronized boolean initialize(AppServer server) {
        // Runs under the class lock. The first call that gets through every step sets initialized.
        // A failed call leaves it false, so a later call retries the whole sequence. Every call
        // that returns true, first or later, runs server.initialize for a non-null server and
        // refreshes the state table.
        final String METHOD = "initialize(AppServer server)";

        if (ProbeUtils.isTraceLoggingEnabled_) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, server );
        }
        if (!initialized) {

          // Only logs when am.home is unset. setup later falls back to "/am", so initialization
          // carries on.
          final String WelnomexHome = System.getProperty("am.home");
          if (WelnomexHome == null) {
            MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4030E");
          }//end if

          // The names must be stored before setup, because setup builds every per-server file name
          // from adminServerName and appServerName.
          if (server != null ) {
            appServer = server;
            appServerName = server.getAppServerName();
            adminServerName = server.getAdminServerName();

            boolean successful = false;

            // setup already catches its own Throwable. This extra catch makes anything that still
            // escapes count as a failure as well.
            try {
              successful = setup();
            } catch (Throwable err) {
              TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, err);
            }

            if (!successful) {
              MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4031E");
              if ( ProbeUtils.isTraceLoggingEnabled_ )
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
              return false;
            }
            // The port is read only after setup succeeds, and then the host name and port are
            // handed to ProbeUtils.
            adminServerPort = server.getAdminServerPort();
            ProbeUtils.setHostName(adminServerName);
            ProbeUtils.setPort(adminServerPort);


          }//end if

          // The native hook runs with or without a server. When it returns false, this method
          // returns before the logger, level and license steps.
          if (initializeProbe() == false) {
            if ( ProbeUtils.isTraceLoggingEnabled_ )
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
            return false;
          }

          ProbeLogger.getInstance().initialize();

          // Reading the mod file must come before the switch below, because it supplies
          // probeLevel. For an empty or missing file probeLevel stays 0 and the default branch
          // picks 1002.
          loadModLevel();
          TRC_LOGGER.log(LogLevel.INFO, CLASS, METHOD, "Checking for ITLM (IBM Tivoli License Manager) Enablement");
          checkoutLicense();
          initialized = true;

          // Now get the level
          int newMask =  l2CallbackMask & 0xFFFFFF00;
          // Maps probeLevel to mod_level and to the low mask bits while keeping the upper 24 bits
          // of the mask. For example, level 3 with mask 0x500 gives 0x500 & 0xFFFFFF00 = 0x500,
          // then 0x500 | 7 = 0x507.
          switch( probeLevel ) {
            case 1:
              mod_level = 1001;
              newMask |= 1;
              break;
            case 2:
              mod_level = 1002;
              newMask |= 3;
              break;
            case 3:
              mod_level = 1003;
              newMask |= 7;
              break;
            default:
              mod_level = 1002;
              newMask |= 3;
              break;
          }
          l2CallbackMask = newMask;

          // Writes the level back to the mod file, adding the D marker when atDefaultMODLevel is
          // set, and publishes MOD_LEVEL.
          saveModLevel();
        }

        // This runs on every successful call, not only the first, so server.initialize can be
        // invoked more than once.
        if(server != null && initialized == true) {
          server.initialize();
        }


        // A forced refresh rewrites every entry, including those written during setup before the
        // level was known.
        updateStateTable(true );

        // Adds TT_UUID when the endpoint properties file supplies one.
        updateTTStateTable();

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, true);
        return true;

      }

      /**
       * Start the Probe Controller
       */
      public static void startProbeController() {
        // Makes sure initialization has run, then constructs the controller with the ID and port
        // range that setup produced and starts it.
        final String METHOD = "startProbeController()";

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);

        // Calls the no-server initialize, so server-specific setup happens only if
        // initialize(AppServer) ran earlier.
        if (!initialized) {
          initialize();
        }

        try {


          if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, "Starting ProbeController");

          boolean done = true;

          // Retries construction every two seconds for as long as the constructor throws
          // KernelException, with no limit on retries. Any other Throwable, including an interrupt
          // during the sleep, leaves through the outer catch without starting a thread.
          do {
            done = true;
            try { controller = new ProbeController(controllerID,
                                                    controllerRMIPortRange); }
            catch ( KernelException ke ) {
              TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ke );
              MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4032E");
              Thread.sleep(2000);
              done = false;
            }//end catch
          } while ( !done );

          // The controller is a Runnable and runs on a new thread. This method returns without
          // waiting for it.
          new Thread( controller ).start();
        }
        catch ( Throwable e) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4033E");
        }

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
      }

      /**
       * Stop the Probe Controller
       */
      public static void stopProbeController() {
        final String METHOD = "stopProbeController()";

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

        // Returns without doing anything if initialize has not completed.
        if (!initialized) {
          return;
        }

        try {
          if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, "Stopping ProbeController");
          // If the controller was never built, or if stop throws, the catch below logs it and the
          // method still returns normally.
          controller.stop();
        }
        catch ( Throwable e) {
          TRC_LOGGER.log(LogLevel.ERROR, CLASS, METHOD, "Exception while stopping ProbeController");
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
        }

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
      }

      public static boolean isRestarting() {

        return restarting;
      }

      public static native void stopNative();

      /**
       * Stops the probe
       */
      public static void stop() {
        final String METHOD = "stop()";

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);

        // Clears the flag that setup raised. RESTARTING in the state table changes at the next
        // updateStateTable call.
        restarting = false;

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, "Stopping app server");

        stopProbeController();

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
      }

      // Writes the current mod level to the am.mod file
      public static boolean saveModLevel()
      {
        // Maps mod_level to one ASCII digit byte: 1001 to '1' (0x31), 1002 to '2' and 1003 to '3'.
        // Any other value, including -1 and 1000, is written as '3'. A trailing 'D' (0x44) marks
        // the default level. Returns true when the file is written and false on a file error.
        final String METHOD = "saveModLevel()";

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);

        FileOutputStream modFile = null;

        // The state table and ProbeUtils get the new level before the file write, so they change
        // even when the write below fails.
        updateStateTable("MOD_LEVEL", "" + mod_level);

        ProbeUtils.setMonitoringLevel(mod_level);
        byte byteLevel;
        switch (mod_level) {
          case 1001:
            byteLevel = 0x31;
            break;
          case 1002:
            byteLevel = 0x32;
            break;
          case 1003:
            byteLevel = 0x33;
            break;
          default:
            byteLevel = 0x33;
            break;

        }

        try
        {
          // The path is <am.home>/etc/<adminServerName>.<appServerName>.am.mod, the same file
          // loadModLevel reads. Home /am with servers adm and app gives /am/etc/adm.app.am.mod.
          MOD_FILE = welnomexHome + "/" + "etc/" +
          adminServerName + "." +
          appServerName + "." +
          "am.mod";


          // Opening the stream truncates the file, so it ends up holding only the one or two bytes
          // written here.
          modFile = new FileOutputStream(MOD_FILE);
          modFile.write(byteLevel);

          if (atDefaultMODLevel == true)
          {
            modFile.write(0x44);  // D for default
          }
          if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, true);
          // The finally block still closes the stream after this return.
          return true;
        }
        catch(FileNotFoundException fnfe)
        {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, fnfe);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS,  METHOD, "CYND4046E", MOD_FILE);
        }
        catch(IOException ioe)
        {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ioe);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4034E", MOD_FILE);
        }
        finally {
          if (modFile != null) {
            try{modFile.close();} catch (IOException e) {TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);}
          }
        }
        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false );
        return false;
      }


      // Reads the mod level from the am.mod file
      public static boolean loadModLevel() {
        // Reads at most two bytes: a level digit and an optional D marker. Returns true when the
        // file could be opened and read, and false for a missing file or a read error.
        final String METHOD = "loadModLevel()";

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);


        // -1 means that no byte was read, for both values.
        int       ch      = -1;
        int       level   = -1;
        FileInputStream modFile = null;


        try
        {
          MOD_FILE = welnomexHome + "/" + "etc/" +
          adminServerName + "." +
          appServerName + "." +
          "am.mod";
          modFile = new FileInputStream(MOD_FILE);

          // read first byte
          if(modFile.available() > 0)
          {
            level = modFile.read();
            // On OS/400 an EBCDIC digit arrives 0xC0 above its ASCII code. EBCDIC '2' is 0xF2, and
            // 0xF2 minus 0xC0 gives 0x32.
            if( System.getProperty( "os.name" ).equalsIgnoreCase("OS/400") && (level >= 0xC0) ) level -= 0xC0;// convert from Ebcdic
            // A byte outside '1' to '3' leaves probeLevel unchanged; '2' (0x32) gives probeLevel
            // 2.
            if ( (level >= 0x31) && (level <= 0x33) ) probeLevel = level - 0x30;
          }

          // The second byte, if there is one, is the default marker.
          if(modFile.available() > 0) ch = modFile.read();
          if( (System.getProperty( "os.name" ).equalsIgnoreCase("OS/400"))
          && (ch == 0xC4)) ch = 0x44; // ebcidc to ascii
          // An empty file, or a D after the digit, marks the level as default. Contents "2D" set
          // probeLevel 2, atDefaultMODLevel true and systemDefaultMODLevel 1001 + (0x32 - 0x31) =
          // 1002. A digit with no D leaves atDefaultMODLevel as it was.
          if( (level == -1) || (ch == 68) )
            // an empty file, or an uppercase 'D' for default
          {
            atDefaultMODLevel = true;
            if ( (level >= 0x31) && (level <= 0x33) )
            {
              systemDefaultMODLevel = 1001 +(level-0x31);
            }
          }

          if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, true);
          return true;
        }
        catch(FileNotFoundException fnfe)
        {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, fnfe);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4035E", MOD_FILE);
          // A missing file is treated as the default level and published at once, yet the method
          // still returns false.
          atDefaultMODLevel = true;
          stateTbl_.put("DEFAULT_MOD_LEVEL", "" + atDefaultMODLevel );
        }
        catch(IOException ioe)
        {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ioe);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4036E", MOD_FILE);
        }
        finally {
          if (modFile != null) {
            try {modFile.close();} catch (IOException e) {TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);}
          }
        }
        if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false );
        return false;
      }

      // XXX this is for testing purposes
      public static void main(String args[])
      {
        // Builds an AppServer from literal name and product properties, then runs the same
        // initialize and controller start that a hosted server would.
        Properties props = new Properties();
        props.put("appserver.name",  "CommandLine Server");
        props.put("adminserver.name", "devhost.example");
        props.put("product.name", "Example Foobar Appserver");
        props.put("product.version", "0.0101");
        props.put("product.edition", "TestEdition");

        ProbeSystem.initialize(new AppServer(props));
        ProbeSystem.startProbeController();
      }




      /**
       * Also returns defaultValue when the property is absent, because Integer.parseInt(null)
       * throws NumberFormatException. props must already have been loaded by setup.
       */
      public final static int getIntegerProperty( String name, int defaultValue ) {
        try {
          final String str = props.getProperty( name );
          return Integer.parseInt( str );
        }
        catch ( NumberFormatException e ) {
          return defaultValue;
        }
      }

      /**
       * Get the platform process ID
       */
      public static native int getProcessId();

      /**
       * Get the Java process argument vector
       */
      public static native String[] getArgumentVector();

      /* Method allows the user to set a runtime property in the
      * configuration properties file.
      */
      public static void setDCProperty( String name, String value) {
        // Rewrites the per-server datacollector.properties with one property set or replaced.
        // Comments and ordering from the original file are lost, because Properties.load drops
        // comments and store writes its own layout. Nothing is written if reading fails, since the
        // output stream is opened only after load.
        String configFile = welnomexHome +"/" +
        "etc/" +
        adminServerName + "." +
        appServerName + "." +
        "datacollector.properties";

        Properties prop = new Properties();
        final String METHOD = "setDCProperty";
        InputStream istream = null;
        FileOutputStream fos = null;

        try {
          istream = new FileInputStream( configFile);
          prop.load(istream);
          // The input is closed before the same path is reopened for writing. The finally block
          // then closes it again, which has no further effect.
          istream.close();
          fos = new FileOutputStream(configFile);
          // reset the property
          prop.setProperty( name, value );
          prop.store(fos,null);

        }
        catch (Exception ex) {
          ex.printStackTrace();
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ex);
        } finally {
          if ( istream != null ) {
            try { istream.close(); } catch ( IOException e ) {TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);}
          }
          if ( fos != null ) {
            try { fos.close(); } catch ( IOException e ) {TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);}
          }
        }
      }

      /**
       * Setup system properties
       */
      private static boolean setup() {
        // Prepares per-server files and configuration in a fixed order: mod file, configuration,
        // native library, id file, then system properties and tuning values. Any Throwable in that
        // block logs CYND4038E and returns false. Version loading, the process ID suffix and the
        // class lookups after it only log their own failures.
        final String METHOD = "setup()";

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);

        try {
          // Trailing whitespace is trimmed so that the paths built below do not contain it.
          welnomexHome = System.getProperty( "am.home", "/am" ).trim();
          jvmVersion = System.getProperty( "java.version");

          MOD_FILE = welnomexHome + "/" + "etc/" +
          adminServerName + "." +
          appServerName + "." +
          "am.mod";

          File f = new File(MOD_FILE);
          // An empty mod file created here later reads as the default level in loadModLevel.
          if(f.exists() != true) f.createNewFile();

          props = new Properties();

          PROBE_CONFIG = welnomexHome + "/" +
          "etc/" +
          adminServerName + "." +
          appServerName + "." +
          "datacollector.properties";

          restarting = true;

          InputStream istream = null;
          FileInputStream fis = null;
          FileOutputStream fos = null;
          try {
            // Falls back to the shared template. If that file is missing too, its
            // FileNotFoundException leaves this inner try and reaches the outer catch, so setup
            // fails.
            istream = new FileInputStream(PROBE_CONFIG);
            props.load(istream);
          }
          catch( FileNotFoundException ex ){

            String DEFAULT_PROBE_CONFIG = welnomexHome +"/" +
            "etc/" +
            "datacollector.properties";

            fis = new FileInputStream(DEFAULT_PROBE_CONFIG);

            props.load(fis);

            // Copies the template to the per-server path, so later starts and setDCProperty find
            // the per-server file.
            fos = new FileOutputStream(PROBE_CONFIG);
            props.store(fos,null);
          } finally {
            if ( istream != null ) istream.close();
            if ( fis != null ) fis.close();
            if ( fos != null ) fos.close();
          }

          // The library load comes after the configuration is read because probe.library.name
          // chooses the library.
          if (!loadLibrary(props)) {
            if ( ProbeUtils.isTraceLoggingEnabled_ )
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
            return false;
          }

          PROBE_ID = welnomexHome +"/" +
          "etc/" +
          adminServerName + "." +
          appServerName + "." +
          "id";

          InputStream idFile = null;
          try {
            fos = null;
            idFile = new FileInputStream(PROBE_ID);
            // The ID entries are merged into props, so they are also copied into the system
            // properties below.
            props.load(idFile);

            // Get these from the properties file
            controllerID = props.getProperty("probe.probecontroller.octigate_id", "defaultcontroller");
            commandAgentID = props.getProperty("probe.commandagent.octigate_id", "defaultprobe");
          }
          catch (FileNotFoundException fnfe) {
            // Generate our two IDs, controller & command agent
            controllerID = new UUID().toString();
            commandAgentID = new UUID().toString();

            Properties p = new Properties();
            fos = new FileOutputStream(PROBE_ID);
            p.setProperty("probe.probecontroller.octigate_id", controllerID);
            p.setProperty("probe.commandagent.octigate_id", commandAgentID);
            p.store(fos, null);
          }
          finally {
            if ( fos != null ) fos.close();
            if ( idFile != null ) idFile.close();
          }

          // Put all our properties into the system
          final Enumeration enumeration = props.propertyNames();

          // Each loaded key, including those from the id file, becomes a system property and
          // overwrites any existing value of that name.
          while ( enumeration.hasMoreElements() ) {
            final String name = (String) enumeration.nextElement();
            System.setProperty( name, props.getProperty( name ) );
          }

          ProbeUtils.setSecureFilter();

          // Set up user id info
          ProbeSystem.setUserId();

          // Default the security manager flag to off
          final String useSecurityMgr = System.getProperty("use.security.mgr");

          // use.security.mgr is set to "false" only when neither the configuration nor the command
          // line has already set it.
          if (useSecurityMgr == null) {
            System.setProperty("use.security.mgr", "false");
          }

          bindingAddr = props.getProperty("probe.binding.address", null);

          commandAgentRMIPortRange = props.getProperty("probe.rmi.port");
          controllerRMIPortRange = props.getProperty("probe.controller.rmi.port");

          // Defaults apply per key when a value is absent or not an integer. A missing
          // internal.probe.hashsize gives 8423.
          classHashSize = getIntegerProperty("internal.probe.class.hashsize", 1);
          methodHashSize = getIntegerProperty("internal.probe.hashsize", 8423);
          publishFrequency = getIntegerProperty("internal.probe.publishing.frequency", 2000);
          eventQueueSizeLimit = getIntegerProperty("internal.probe.event.queue.size.limit", 10000);
          wakeupQueueLength = getIntegerProperty("internal.probe.event.wakeup.queuelength", 499);
          eventPacketSize = getIntegerProperty("internal.probe.event.packet.size", 5000);
          // psRetryFrequency is a long but is read through the int helper, so a value beyond the
          // int range makes parseInt throw and falls back to 5000.
          psRetryFrequency = getIntegerProperty("internal.probe.ps.retry.frequency", 5000);
          probeStdout = System.getProperty("am.probe.stdout");

          // Get Proxy info
          proxyHostName = props.getProperty("proxy.host");
          proxyPort = getIntegerProperty("proxy.port", 0);

          try {
            // An unresolvable name is logged as a warning and does not fail setup.
            proxyHost = (proxyHostName == null || proxyHostName.length() == 0) ? null : InetAddress.getByName(proxyHostName);
          } catch (UnknownHostException e) {
            TRC_LOGGER.exception(LogLevel.WARN, CLASS, METHOD, e);
            MSG_LOGGER.message(LogLevel.WARN, CLASS, METHOD, "CYND4037W", proxyHostName);
            proxyHost = null;
          }

          startTime = new Date();
        }
        catch ( Throwable e ) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4038E", PROBE_CONFIG);
          if ( ProbeUtils.isTraceLoggingEnabled_ )
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
          return false;
        }

        // Get the probe version
        String versionDir = welnomexHome+ "/" + "etc/";

        try{
          // A failure here leaves probeVersion null and is only logged.
          probeVersion = new ProbeVersion(versionDir);
        }
        catch(VersionException ve){
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ve);
          MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4039E");
        }
        catch (Throwable e){
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
        }


        // Make sure our IDs are unique
        processId = getProcessId();
        // The suffix gives each process different IDs even though the id file keeps the same base
        // across restarts. It is appended after the outer try, so it runs only when that block
        // succeeded.
        controllerID += "." + processId;
        commandAgentID += "." + processId;

        // Load classes for probe use only
        try {
          // One try covers all nine lookups, so the first missing class leaves the block and every
          // later class in the list stays null.
          servlet = Class.forName("javax.servlet.Servlet");
          http = Class.forName("javax.servlet.http.HttpServlet");
          jsp = Class.forName("javax.servlet.jsp.HttpJspPage");
          object = Class.forName("java.lang.Object");
          clazz = Class.forName("java.lang.Class");
          string = Class.forName("java.lang.String");
          session = Class.forName("javax.ejb.SessionBean");
          entity = Class.forName("javax.ejb.EntityBean");
          corba = Class.forName("javax.rmi.CORBA.Tie");
        }
        catch (Exception e) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
        }

        try {
          // Separate tries keep one missing JDBC driver from affecting the other. getProbeInfo
          // reports each driver as present when its Class is non-null.
          oraclestatement = Class.forName("oracle.jdbc.driver.OracleStatement");
        }
        catch (Exception e) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);
        }

        try {
          db2statement = Class.forName("COM.ibm.db2.jdbc.app.DB2PreparedStatement");
        }
        catch (Exception e) {
          TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e );
        }

        // Initialize the state table
        updateStateTable( true );

        if ( ProbeUtils.isTraceLoggingEnabled_ )
        TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, true);
        return true;
      }

      //================================
      // Load probe library
      //================================
      private static synchronized boolean loadLibrary(Properties props) {
        final String METHOD = "loadLibrary(Properties props)";

        // The library name defaults to "welnomex", and System.loadLibrary maps it to the
        // platform's file name.
        libraryName = props.getProperty("probe.library.name", "welnomex");

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

        // Reset on every call, so each call tries System.loadLibrary again.
        libraryLoaded = false;

        if (!libraryLoaded) {
          try {
            System.loadLibrary(libraryName);
            libraryLoaded = true;
            MSG_LOGGER.message(LogLevel.INFO, CLASS, METHOD, "CYND4047I", libraryName);
          }
          catch (Throwable e) {
            TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, e);

            MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4040E", libraryName );
          }
        }

        if (!libraryLoaded) {
          if ( ProbeUtils.isTraceLoggingEnabled_ ) {
            TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
          }
          return false;
        } else {
          System.setProperty("am.enabled", "true");

          // A loaded library is not enough on its own: the method still returns false, and setup
          // fails, when ProbeUtils.notifyCustomServiceStart returns false.
          boolean flag = ProbeUtils.notifyCustomServiceStart();

          if (flag) {
            MSG_LOGGER.message(LogLevel.INFO, CLASS, METHOD, "CYND4041I");

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, true);
            }

            return true;
          }
          else {
            MSG_LOGGER.message(LogLevel.ERROR, CLASS, METHOD, "CYND4042E");

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, false);
            }

            return false;
          }
        } //else
      }

      /**
       * Builds a fresh snapshot from the static fields on each call. It does not read the state
       * table, although both report mostly the same values.
       */
      public static ProbeInfo getProbeInfo() {
        final String METHOD = "getProbeInfo";

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

        ProbeInfo info = new ProbeInfo();
        info.setProbeConfigFileName(PROBE_CONFIG);
        info.setProbeIdFileName(PROBE_ID);

        info.setProbeLibraryName(libraryName);
        info.setWelnomexHome(welnomexHome);
        info.setControllerStartTime(startTime);

        info.setCommandAgentId(commandAgentID);
        info.setCommandAgentPort(commandAgentRMIPort);
        info.setCommandAgentPortRange(commandAgentRMIPortRange);

        info.setControllerId(controllerID);
        info.setControllerPort(controllerRMIPort);
        info.setControllerPortRange(controllerRMIPortRange);

        info.setClassHashSize(classHashSize);
        info.setMethodHashSize(methodHashSize);
        info.setPublishFrequency(publishFrequency);
        info.setEventQueueSizeLimit(eventQueueSizeLimit);
        info.setEventPacketSize(eventPacketSize);
        info.setPsRetryFrequency(psRetryFrequency);
        info.setWakeupQueueLength(wakeupQueueLength);

        info.setOracleDriver(ProbeSystem.oraclestatement != null);
        info.setDB2Driver(ProbeSystem.db2statement != null);

        info.setNumberOfCpu(numberOfCPUs);
        info.setNumberOfCpuOnline(numberOnline);
        info.setCpuSpeed(cpuSpeed);
        info.setCpuType(cpuType);
        info.setTotalMemory(totalMemory);

        info.setProcessId(processId);
        info.setServerName(appServerName);
        info.setAdminServerName(adminServerName);

        info.setProductName(ProbeSystem.getAppServerProductName());
        info.setProductVersion(ProbeSystem.getAppServerProductVersion());
        info.setProductEdition(ProbeSystem.getAppServerProductEdition());


        info.setIncludeExcludeList(ProbeSystem.include_list,
        ProbeSystem.exclude_list);

        info.setProbeEnabled(ProbeSystem.probe_enabled);

        // The reported level is mod_level, or the raw probeLevel (1 to 3, or 0) while mod_level is
        // still -1 before initialize.
        info.setProbeLevel(ProbeSystem.mod_level == -1 ? ProbeSystem.probeLevel : ProbeSystem.mod_level);

        info.setKernelCodeBase(System.getProperty("kernel.codebase"));
        info.setConnectedKernel(System.getProperty("kernel.rfs.address"));
        info.setSecurityPolicyFileLocation(System.getProperty("java.security.policy"));

        info.setProbeStartTime(ProbeSystem.probeStartTime);
        info.setProbePlatform(ProbeSystem.platform);

        // Get host address
        String host_addr = null;
        // Prefers the RMI host name property and falls back to the local host address. Any lookup
        // failure reports 0.0.0.0.
        String rmi_binding_addr = System.getProperty("java.rmi.server.hostname");
        try {
          if (rmi_binding_addr != null && rmi_binding_addr.length() > 0)
          {
            host_addr = InetAddress.getByName(rmi_binding_addr).getHostAddress();
          }
          else
          {
            host_addr = InetAddress.getLocalHost().getHostAddress();
          }
        } catch (Exception e){
          host_addr = "0.0.0.0";
        }

        info.setProbeIPAddress(host_addr);
        info.setProbeConfigured(ProbeSystem.probeConfigured);

        // use the probeVersion object
        info.setVersionInfo(probeVersion);

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, info);
        }

        return info;
      }

      public static void updateStateTable() {
        updateStateTable(false);
      }

      /**
       * The first call, or any call with forceall true, writes every entry. Other calls refresh
       * only the changeable values at the bottom. setup and initialize force a full pass because
       * paths, IDs and ports have changed by then.
       */
      public static void updateStateTable(boolean forceall) {
        final String METHOD = "updateStateTable";

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(forceall));
        }

        if(!stateTblInitialized_ || forceall) {

          // getArgumentVector is native, so the full pass needs the native library loaded.
          String[] argv = getArgumentVector();
          // JRE info that doesn't change
          JREInfoImpl jre = new JREInfoImpl( System.getProperties(), argv );

          stateTbl_.put("MIN_HEAP", "" + (jre.getMinimumHeapSize()));
          stateTbl_.put("MAX_HEAP", "" + (jre.getMaximumHeapSize()));
          stateTbl_.put("PLATFORM", "" + getPlatform());
          // Nulls become empty strings because a Hashtable rejects null values.
          stateTbl_.put("PROBE_CONFIG_FILE", (PROBE_CONFIG == null) ? "" : PROBE_CONFIG);
          stateTbl_.put("PROBE_ID_FILE", (PROBE_ID == null) ? "" : PROBE_ID);
          stateTbl_.put("MOD_FILE", (MOD_FILE == null) ? "" : MOD_FILE);

          stateTbl_.put("PROBE_VERSION", "" + probeVersion );
          stateTbl_.put("CORE_LOG_FILE", (corelogfile == null) ? "" : corelogfile);

          stateTbl_.put("LIB_NAME", (libraryName == null) ? "" : libraryName);
          stateTbl_.put("WELNOMEX_HOME", (welnomexHome == null) ? "" : welnomexHome);
          stateTbl_.put("PROBE_STDOUT", (probeStdout == null) ? "" : probeStdout);
          stateTbl_.put("BIND_ADDRESS", (bindingAddr == null) ? "" : bindingAddr);
          // Stored as Date objects, not as strings.
          stateTbl_.put("CONTROLLER_START_TIME", startTime);
          stateTbl_.put("LIB_LOADED", "" + libraryLoaded);
          stateTbl_.put("PROBE_START_TIME", probeStartTime);

          stateTbl_.put("PROBE_INITIALIZED", "" + initialized);
          stateTbl_.put("PROBE_ID", (commandAgentID == null) ? "" : commandAgentID);

          stateTbl_.put("PROBE_PORT_RANGE", (commandAgentRMIPortRange == null) ? "" : commandAgentRMIPortRange);
          stateTbl_.put("PROBE_RMI_PORT", "" + commandAgentRMIPort);
          stateTbl_.put("CONTROLLER_ID", (controllerID == null) ? "" : controllerID);
          // A missing controller range is reported as "0", not as an empty string.
          stateTbl_.put("CONTROLLER_PORT_RANGE", controllerRMIPortRange == null ? "0" : controllerRMIPortRange);
          stateTbl_.put("CONTROLLER_RMI_PORT", "" + controllerRMIPort);
          stateTbl_.put("CLASS_HASH_SIZE", "" + classHashSize);
          stateTbl_.put("METHOD_HASH_SIZE", "" + methodHashSize);
          stateTbl_.put("PUBLISH_FREQ", "" + publishFrequency);
          stateTbl_.put("EVENT_QUEUE_SIZE", "" + eventQueueSizeLimit);
          stateTbl_.put("EVENT_PACKET_SIZE", "" + eventPacketSize);
          stateTbl_.put("PUBLISH_RETRY_FREQ", "" + psRetryFrequency);
          stateTbl_.put("WAKEUP_QUEUE_SIZE", "" + wakeupQueueLength);

          stateTbl_.put("NUMBER_OF_CPUS", "" + numberOfCPUs);
          stateTbl_.put("CPUS_ONLINE", "" + numberOnline);
          stateTbl_.put("CPU_SPEED", "" + cpuSpeed);
          stateTbl_.put("CPU_TYPE", "" + cpuType);
          stateTbl_.put("TOTAL_MEMORY", "" + totalMemory);
          stateTbl_.put("PROCESS_ID", processId + "");
          stateTbl_.put("APPSERVER_NAME", (appServerName == null) ? "" : appServerName);
          stateTbl_.put("ADMIN_SERVER_NAME", (adminServerName == null) ? "" : adminServerName);
          stateTbl_.put("ADMIN_SERVER_PORT", "" + adminServerPort);

          // proxy info
          stateTbl_.put("PROXY_HOST_NAME", (proxyHostName == null) ? "" : proxyHostName);
          stateTbl_.put("PROXY_PORT", "" + proxyPort );


          String host_addr = "";
          String rmi_binding_addr = System.getProperty("java.rmi.server.hostname");
          try {
            if (rmi_binding_addr != null && rmi_binding_addr.length() > 0)
            {
              host_addr = InetAddress.getByName(rmi_binding_addr).getHostAddress();
            }
            else
            {
              host_addr = InetAddress.getLocalHost().getHostAddress();
            }
          } catch (Exception e){
            host_addr = "0.0.0.0";
          }
          stateTbl_.put("IP_ADDRESS", host_addr);

          stateTbl_.put("KERNEL_CODEBASE", System.getProperty("kernel.codebase", ""));
          stateTbl_.put("KERNEL_RFS_ADDRESS", System.getProperty("kernel.rfs.address", ""));
          stateTbl_.put("SECURITY_POLICY_FILE", System.getProperty("java.security.policy", ""));

          if( probeVersion != null ) {
            stateTbl_.put("PTF_VERSION", (probeVersion.getPTFVersion() == null) ? "" : probeVersion.getPTFVersion() );
            stateTbl_.put("PATCH_LEVEL", (probeVersion.getPatchLevel() == null) ? "" : probeVersion.getPatchLevel() );
            stateTbl_.put("RELEASE_LEVEL", (probeVersion.getReleaseVersion() == null) ? "" : probeVersion.getReleaseVersion() );
          } else {
            stateTbl_.put("PTF_VERSION", "");
            stateTbl_.put("PATCH_LEVEL", "");
            stateTbl_.put("RELEASE_LEVEL", "");
          }

          if (appServer != null) {
            stateTbl_.put("PRODUCT_NAME", appServer.getProductName());
            stateTbl_.put("PRODUCT_VERSION", appServer.getProductVersion());
            stateTbl_.put("PRODUCT_EDITION", appServer.getProductEdition());

            stateTbl_.put("APPS_PLATFORM", appServer.getAppServerPlatform());
          }
          else {
            stateTbl_.put("PRODUCT_NAME", "");
            stateTbl_.put("PRODUCT_VERSION", "");
            stateTbl_.put("PRODUCT_EDITION", "");

            stateTbl_.put("APPS_PLATFORM", "");
          }

          stateTbl_.put("CONFIG_USER", "" + System.getProperty("config.user", "welnomex"));
          stateTblInitialized_ = true;
        }

        // Every call refreshes the entries from here on, whatever forceall is.
        stateTbl_.put("PROBE_RMI_PORT", "" + commandAgentRMIPort);
        stateTbl_.put("CONTROLLER_RMI_PORT", "" + controllerRMIPort);
        stateTbl_.put("PROBE_LEVEL", "" + probeLevel);

        if(probeSamplingRates != null) {
          // The array itself is stored, so later writes into it show in the table without another
          // put.
          stateTbl_.put("PROBE_SAMPLING_RATES", probeSamplingRates);
        }

        stateTbl_.put("USE_DEFAULT_SAMPLING_RATE", "" + useSystemDefaultSamplingRate);

        if(systemDefaultSampRates != null) {
          stateTbl_.put("SYSTEM_SAMPLING_RATE", systemDefaultSampRates);
        }

        stateTbl_.put("SYSTEM_DEFAULT_MOD_LEVEL", "" + systemDefaultMODLevel);
        stateTbl_.put("DEFAULT_MOD_LEVEL", "" + atDefaultMODLevel);

        stateTbl_.put("INCLUDE_LIST", include_list == null ? "" : include_list);
        stateTbl_.put("EXCLUDE_LIST", exclude_list == null ? "" : exclude_list);
        // The queue manager include list is published under the MQ_EXCLUDE_OVERRIDE_LIST key.
        stateTbl_.put("MQ_EXCLUDE_OVERRIDE_LIST", mq_include_list == null ? "" : mq_include_list);
        stateTbl_.put("MQ_EXCLUDE_LIST", mq_exclude_list == null ? "" : mq_exclude_list);

        stateTbl_.put("PROBE_ENABLED", "" + probe_enabled);
        stateTbl_.put("MOD_LEVEL", "" + mod_level);
        stateTbl_.put("PROBE_CONFIGURED", "" + probeConfigured);
        stateTbl_.put("RESTARTING", "" + restarting);

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

      }

      /**
       * Ignores a null name or value, since a Hashtable rejects both. Anything other than a Date
       * or an int[] is stored as its string form, so Integer 5 becomes "5".
       */
      public static void updateStateTable(String name, Object val) {
        final String METHOD = "updateStateTable";

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, name, val);
        }

        if((name != null) && (val != null)) {
          if( ((val instanceof Date) != true) && ((val instanceof int[]) != true)) {
            stateTbl_.put(name, "" + val);
          } else {
            stateTbl_.put(name, val);
          }
        }

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
        }
      }

      /**
       * Returns the live shared table, so callers see later updates, and any change a caller makes
       * affects every other reader.
       */
      public static Hashtable getStateTable() {
        final String METHOD = "getStateTable";
        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, stateTbl_);
        }
        return stateTbl_;
      }


      /**
       * Maps os.name to a short platform code. "Windows XP" contains WINDOW in upper case and
       * gives NT2000, while a name not listed gives UNKNOWN.
       */
      public static String getPlatform() {
        final String METHOD = "getPlatform";
        if ( ProbeUtils.isTraceLoggingEnabled_ ) {
          TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
        }

        // Look through a list of known platform strings
        String platformDesc = System.getProperty("os.name");
        String plat = "";

        if (platformDesc.equalsIgnoreCase("Windows NT")) {
          plat = "NT";

        }
        else if (platformDesc.equalsIgnoreCase("Windows 2000") || platformDesc.toUpperCase().indexOf("WINDOW") != -1) {
          plat = "NT2000";

        }
        else if (platformDesc.equalsIgnoreCase("Linux"))
        {
          // Linux is split on the platform field: the value 8 gives ZLINUX and anything else gives
          // LINUX.
          if(platform == 8) // zLinux
          {
            plat = "ZLINUX";
          }
          else
          {
            plat = "LINUX";
          }
        }
        else if (platformDesc.equalsIgnoreCase("Solaris")) plat = "SOLARIS";
        else if (platformDesc.equalsIgnoreCase("SunOS")) plat = "SUNOS";
        else if (platformDesc.equalsIgnoreCase("AIX")) plat = "AIX";
        else if (platformDesc.equalsIgnoreCase("HP-UX")) plat = "HPUX";
          else if (platformDesc.equalsIgnoreCase("ZOS")) plat = "ZOS";
          else if (platformDesc.equalsIgnoreCase("OS390")) plat = "OS390";
          else if (platformDesc.equalsIgnoreCase("OS/400")) plat = "OS400";
          else if (platformDesc.startsWith("Windows")) plat = "NT2000";
            else plat = "UNKNOWN";

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD, plat );
            }
            return plat;
          }

          /**
           * Stores both lists and publishes each one, with null published as an empty string.
           */
          public static synchronized void setIncludeExcludeList(String includeList, String excludeList) {
            include_list = includeList;
            exclude_list = excludeList;
            updateStateTable("EXCLUDE_LIST", exclude_list == null ? "" : exclude_list);
            updateStateTable("INCLUDE_LIST", include_list == null ? "" : include_list);
          }

          /**
           * Publishes the queue manager lists and passes them, possibly null, to ProbeUtils.
           */
          public static synchronized void setMQIncludeExcludeList(String includeList, String excludeList) {
            mq_include_list = includeList;
            mq_exclude_list = excludeList;
            updateStateTable("MQ_EXCLUDE_LIST", mq_exclude_list == null ? "" : mq_exclude_list);
            updateStateTable("MQ_INCLUDE_LIST", mq_include_list == null ? "" : mq_include_list);
            // Send the queue manager list to the native
            ProbeUtils.setMQIncludeExcludeLists(mq_include_list, mq_exclude_list);
          }

          /**
           * Records the flag and forwards it to ProbeUtils without touching the state table.
           */
          public static synchronized void setMQEnabled(boolean flag) {
            final String METHOD = "setMQEnabled";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(flag));
            }
            mqEnabled_ = flag;
            ProbeUtils.setMQEnabled(flag);
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }


          /**
           * Updates the field, ProbeUtils and the PROBE_ENABLED entry in that order.
           */
          public static synchronized void setProbeEnabled(boolean b) {
            final String METHOD = "setProbeEnabled";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(b));
            }

            probe_enabled = b;

            ProbeUtils.setProbeEnabled(b);
            updateStateTable("PROBE_ENABLED", "" + probe_enabled);

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }

          /**
           * Forwards the user ID source and attribute name system properties, which setup has just
           * filled from configuration. It also passes a flag that is true only when
           * appserver.platform equals "wls6", ignoring case.
           */
          private static void setUserId() {
            final String METHOD = "setUserId";

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
            }

            final String src =  System.getProperty("com.welnomex.mapper.http.userid.source");
            final String attName = System.getProperty("com.welnomex.mapper.http.userid.attributename");
            final String appPlat = System.getProperty("appserver.platform");

            boolean isWL6 = false;

            if ((appPlat != null) && (appPlat.equalsIgnoreCase("wls6"))) {
              isWL6 = true;
            }

            // tell the user security mapper how it behaves in this appserver
            ProbeUtils.setUserId(src, attName, isWL6);

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }


          public static synchronized void setProbeStartTime(Date d) {
            probeStartTime = d;
          }

          /**
           * Updates the field and the PROBE_CONFIGURED entry, which getProbeInfo also reports.
           */
          public static synchronized void setProbeConfigured(boolean b) {
            final String METHOD = "setProbeConfigured";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(b));
            }

            probeConfigured = b;
            updateStateTable("PROBE_CONFIGURED", "" + probeConfigured);

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }

          public static boolean isProbeEnabled() {
            return probe_enabled;
          }


          /**
           * @param newDefaultSetting If true, sets the default system param to true
           * and vice versa
           */
          public static synchronized void setIsAtDefaultMODLevel(boolean newDefaultSetting) {
            // Only a real change updates the table and rewrites the mod file, so repeating the
            // current value does no file I/O.
            final String METHOD = "setIsAtDefaultMODLevel";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(newDefaultSetting));
            }

            if(newDefaultSetting != atDefaultMODLevel) {
              atDefaultMODLevel = newDefaultSetting;
              stateTbl_.put("DEFAULT_MOD_LEVEL", "" + atDefaultMODLevel );
              saveModLevel();
            }

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }

          }

          /**
           * @param levels int array with the probe level rates
           * @param useSystemDefault if true, the system defaults are used
           */
          private static synchronized void setInternalProbeReqSamplingRates(int[] levels, boolean useSystemDefault) {
            // Stores the rates and the flag, then sends native code four rates: the three
            // per-level rates plus a fourth. The fourth is 200, or the system default for the
            // current level when useSystemDefault is set. levels needs at least three entries.
            final String METHOD = "setInternalProbeReqSamplingRates(int[] levels, boolean useSystemDefault)";

            ProbeSystem.setProbeReqSamplingRates( levels );
            ProbeSystem.setDefaultReqSamplingRate( useSystemDefault );

            int[] actLevels = new int[4];

            actLevels[0] = levels[0];
            actLevels[1] = levels[1];
            actLevels[2] = levels[2];

            actLevels[3] = 200;

            if ( useSystemDefault ) {
              int currMODLevel = ProbeSystem.getNativeMODLevel( ProbeSystem.getModLevel() );

              if(currMODLevel >= 1 && currMODLevel <= 3) {
                // mod_level 1003 maps to native level 3, so entry 2 of systemDefaultSampRates
                // becomes the fourth rate. With mod_level still -1, the fourth rate stays 200.
                actLevels[3] = ProbeSystem.systemDefaultSampRates[currMODLevel-1];
              }


            }


            // Each rate is divided by 100 for the message only, so 200 is logged as 2 while native
            // code receives 200.
            MSG_LOGGER.message(LogLevel.INFO, CLASS, METHOD, "CYND4043I", new Object[] { new Integer(actLevels[0]/100), new Integer(actLevels[1]/100),
              new Integer(actLevels[2]/100), new Integer(actLevels[3]/100), new Boolean(useSystemDefault) } );

            int actDef = 0;

            if(useSystemDefault) {
              actDef = 1;
            }

            // The default flag is passed as 1 for true and 0 for false.
            ProbeSystem.setNativeSamplingRates(actLevels, actDef);
            return;
          }

          /**
           * @param levels int array with the probe level rates
           * @param useSystemDefault if true, the system defaults are used
           */
          public static synchronized void setProbeReqSamplingRates(int[] levels, boolean useSystemDefault) {
            // Does nothing when the flag and every rate match the current values; otherwise it
            // applies all of them.
            final String METHOD = "setProbeReqSamplingRates";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Boolean(useSystemDefault));
            }

            boolean oldSystemDefault = ProbeSystem.useDefaultSystemReqSamplingRate();

            int[] prevLevels = ProbeSystem.getProbeReqSamplingRates();

            //check the default flag and each rate passed in..
            //if any of them are different..then reset
            boolean changed = false;

            //first test system default setting..
            if(oldSystemDefault != useSystemDefault) changed = true;

            //if no change yet..check each rate
            if(!changed) {
              // The loop runs over the current array's length. {200,200,200} against {200,300,200}
              // differs at index 1 and triggers an update.
              for(int i = 0; i < prevLevels.length; i++) {
                if(prevLevels[i] != levels[i]) {
                  changed = true;
                  break;
                }
              }
            }

            if(!changed) {
              //things are still the same..just return
              if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
              }
              return;
            }

            setInternalProbeReqSamplingRates(levels, useSystemDefault);
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }

          /**
           * @param levels int array with the new system sampling rates levels
           */
          public static synchronized void setSystemReqSamplingRates( int[] levels ) {
            // Keeps a reference to the old array so that the old entry for the current level can
            // be compared after the field is replaced.
            int[] prevSysLevels = ProbeSystem.systemDefaultSampRates;

            boolean changed = false;
            //check each value..if they are different
            //then reset entire array
            for(int i = 0; i < systemDefaultSampRates.length; i++) {
              // The comparison runs over the current array's length, so levels needs at least that
              // many entries.
              if(systemDefaultSampRates[i] != levels[i]) {
                changed = true;
                break;
              }
            }

            if(!changed) return;

            // The caller's array is stored rather than a copy, so later changes the caller makes
            // to it reach the field directly.
            systemDefaultSampRates = levels;

            if(systemDefaultSampRates != null) {
              stateTbl_.put("SYSTEM_SAMPLING_RATE", systemDefaultSampRates);
            }

            // Native rates are resent only when defaults are in use and the entry for the current
            // level changed. At level 1002, going from {200,200,200} to {200,500,200} changes
            // entry 1 and resends with 500 as the fourth rate. A change only in entry 0 resends
            // nothing.
            if(useSystemDefaultSamplingRate) {
              //check the current mod level in effect..if
              //it is one of the 3 valid values...compare
              //with the system defaults..if they're different
              //then the current mod level in effect needs
              //to be reset with the new system defaults..
              int currMODLevel = ProbeSystem.getNativeMODLevel( ProbeSystem.getModLevel() );

              if(currMODLevel >= 1 && currMODLevel <= 3) {
                if(systemDefaultSampRates[currMODLevel-1] != prevSysLevels[currMODLevel-1]) {
                  setInternalProbeReqSamplingRates(ProbeSystem.getProbeReqSamplingRates(), ProbeSystem.useSystemDefaultSamplingRate);
                }

              }

            }
            return;
          }

          /**
           * Inverse of the Java level form: 1001 to 1003 give 1 to 3, and every other value,
           * including 1000 and -1, gives -1.
           */
          public static int getNativeMODLevel(int level) {
            switch (level)
            {
              case 1001:
                return 1;
              case 1002:
                return 2;
              case 1003:
                return 3;
              default:
                return -1;
            }
          }

          public static int[] getSystemReqSamplingRates() {
            return ProbeSystem.systemDefaultSampRates;
          }

          /**
           * Replaces the array and publishes it without checking for a change or telling native
           * code; setInternalProbeReqSamplingRates does the native part.
           */
          public static synchronized void setProbeReqSamplingRates( int[] levels ) {
            ProbeSystem.probeSamplingRates = levels;
            stateTbl_.put("PROBE_SAMPLING_RATES", probeSamplingRates);
            return;
          }

          public static int[] getProbeReqSamplingRates() {
            return ProbeSystem.probeSamplingRates;
          }


          /**
           * Sets the flag and publishes it as a string. The native rates change only through
           * setInternalProbeReqSamplingRates.
           */
          public static synchronized void setDefaultReqSamplingRate( boolean flag ) {
            ProbeSystem.useSystemDefaultSamplingRate = flag;
            stateTbl_.put("USE_DEFAULT_SAMPLING_RATE", "" + useSystemDefaultSamplingRate);
            return;
          }

          public static synchronized boolean useDefaultSystemReqSamplingRate() {
            return ProbeSystem.useSystemDefaultSamplingRate;
          }

          /**
           * Accepts native levels 1 to 3 or Java levels 1000 to 1003. Anything else logs CYND4044I
           * with -1 and keeps the old value.
           */
          public static synchronized void setSystemDefaultMODLevel(int param) {
            final String METHOD = "setSystemDefaultMODLevel(int param)";
            int newLevel = ProbeSystem.getJavaMODLevel(param);

            if(newLevel == -1) {
              MSG_LOGGER.message(LogLevel.INFO, CLASS, METHOD, "CYND4044I", new Integer( newLevel ) );
              return;
            }

            ProbeSystem.systemDefaultMODLevel = newLevel;
            stateTbl_.put("SYSTEM_DEFAULT_MOD_LEVEL", "" + systemDefaultMODLevel);
            return;
          }

          public static int getSystemDefaultMODLevel() {
            return ProbeSystem.systemDefaultMODLevel;
          }

          public static int getModLevel() {
            return ProbeSystem.mod_level;
          }

          public static boolean isAtDefaultMODLevel() {
            return ProbeSystem.atDefaultMODLevel;
          }



          /**
           * Converts the level with getJavaMODLevel and returns early on invalid or unchanged
           * input. Otherwise it rewrites the low mask bits as initialize does and saves the mod
           * file. setModLevel(1) gives 1001, low bits 1 and file byte '1'.
           */
          public static synchronized void setModLevel( int param ) {
            final String METHOD = "setModLevel( int param )";

            if ( ProbeUtils.isTraceLoggingEnabled_) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD, new Integer(param));
            }

            int newLevel = ProbeSystem.getJavaMODLevel(param);

            if(newLevel == -1) {
              MSG_LOGGER.message(LogLevel.INFO, CLASS, METHOD, "CYND4045I", new Integer( newLevel ) );
              if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD );
              }
              return;
            }

            if ( newLevel == ProbeSystem.mod_level )
            {
              // no change, return
              return;
            }

            ProbeSystem.mod_level = newLevel;
            // Level 1000 falls into the default branch here, so it gets the same bits (3) as 1002,
            // and saveModLevel writes '3' for it.
            int newMask = l2CallbackMask & 0xFFFFFF00;
            switch(mod_level)
            {

              case 1001:
                newMask |= 1;
                break;
              case 1002:
                newMask |= 3;
                break;
              case 1003:
                newMask |= 7;
                break;
              default:
                newMask |= 3;
                break;
            }
            l2CallbackMask = newMask;
            saveModLevel();

            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD );
            }
            return;
          }

          /**
           * Values below 1000 must be 1, 2 or 3 and map to 1001 to 1003. Other values pass only if
           * they are 1000 to 1003. So 2 gives 1002, 1000 gives 1000, and 0, 4 or 1004 give -1.
           */
          public static int getJavaMODLevel(int param) {
            int newLevel = param;

            // map native levels 1-3 to Java levels
            if(param < 1000) {
              switch(param)
              {
                case 1:
                  newLevel = 1001;
                  break;
                case 2:
                  newLevel = 1002;
                  break;
                case 3:
                  newLevel = 1003;
                  break;
                default:
                  return -1;
              }
            }

            if( (newLevel != 1000) &&
            (newLevel != 1001) &&
            (newLevel != 1002) &&
            (newLevel != 1003) )
            {
              return -1;
            }


            return newLevel;

          }

          /**
           * Receives the four-entry rate array and the 1 or 0 default flag built by
           * setInternalProbeReqSamplingRates.
           */
          private synchronized static native void setNativeSamplingRates( int[] samplingRates, int useDefault );

          /**
           * Null until startProbeController has built a controller.
           */
          public static ProbeController getProbeController() {
            return controller;
          }


          ///////////////////////////////////////////////////////
          // Keeps the mod level bits and adds the interested party bits
          ///////////////////////////////////////////////////////
          static void setInterestedPartyProbeMask(int interestedPartyMask)
          {
            // Clears every bit above the low byte, then ORs in the new party bits, so earlier
            // party bits are replaced and the level bits stay. 0x307 with party mask 0x400 becomes
            // 0x407. Any bits of interestedPartyMask inside the low byte are ORed into the level
            // bits as well.
            l2CallbackMask &= 0xFF;
            l2CallbackMask |= interestedPartyMask;
          }


          /**
           * Update the state table with TT's UUID.
           */
          private static void updateTTStateTable() {

            final String METHOD = "updateTTStateTable()";
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.entry(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
            // Reads endpoint.uuid from the endpoint properties file in the config folder under the
            // directory named by tmtp.user.dir. It only traces when the property, the file or a
            // non-empty value is missing, and it logs I/O errors.
            String ttUserDir = System.getProperty(TT_USER_DIR);

            if (ttUserDir != null) {
              String propertyFileName = ttUserDir+File.separator+"config"+File.separator+ENDPOINT_PROPS_FILE_NM;
              File propFile = new File(propertyFileName);
              if(propFile.exists()) {
                Properties endpointProps = new Properties();
                FileInputStream fis = null;
                try {
                  fis = new FileInputStream(propertyFileName);
                  endpointProps.load(fis);
                  // retrieve TT's UUID
                  String uuid = endpointProps.getProperty("endpoint.uuid");
                  // An empty value is treated like a missing one, and TT_UUID is left as it was.
                  if((uuid != null) && (uuid.length() != 0)) {
                    stateTbl_.put("TT_UUID", uuid);
                    if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                      TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, "endpoint.uuid"+"="+uuid);
                    }
                  } else {
                    if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                      TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, "endpoint.uuid"+" is not defined in "+propertyFileName);
                    }
                  }
                }catch (IOException ioe) {
                  TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ioe);
                }finally {
                  if (fis != null) {
                    try {
                      fis.close();
                    } catch (IOException ioe) {
                      TRC_LOGGER.exception(LogLevel.ERROR, CLASS, METHOD, ioe);
                    }
                  }
                }
              } else {
                if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                  TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, propertyFileName+" doesn't exist");
                }
              }
            } else {
              if ( ProbeUtils.isTraceLoggingEnabled_ ) {
                TRC_LOGGER.log(LogLevel.DEBUG_MIN, CLASS, METHOD, TT_USER_DIR+" is not defined. TMTP does not coexist with ITCAM for this server instance");
              }
            }
            if ( ProbeUtils.isTraceLoggingEnabled_ ) {
              TRC_LOGGER.exit(LogLevel.DEBUG_MID, CLASS, METHOD);
            }
          }
        }
