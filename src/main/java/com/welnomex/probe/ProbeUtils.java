package com.welnomex.probe;

import com.welnomex.probe.sr.SRDataParser;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Static bridge from instrumented code to the native library. Most event methods return without
 * calling native code while probeEnabled is false, and they log native failures instead of passing
 * them to the caller.
 */
public class ProbeUtils implements ProbeConstants {

  public final static String COPYRIGHT =
    "Licensed Materials - Property of Example Vendor\n\n\n" +
    "(C) Copyright Example Vendor 2005 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n" +
    "@(#)51   1.5   ppe.probe/src/java/com/welnomex/probe/ProbeUtils.java, am_ppe.probe, claret, 20050411010009 2/23/05 18:08:55\n";
  public final static String ID =
    "@(#) @(#)51   1.25   ppe.probe/src/java/com/welnomex/probe/ProbeUtils.java, am_ppe.probe, itcam6 10/15/05 11:45:51";

  /**
   * The maintenance id for this file.
   */
  public final static String MAINT = "@(#) 144117";

  private static boolean debug = false;

  public static boolean probeEnabled  = false;

  public final static int   JMS_RECEIVE = 1;
  public final static int   JMS_BROWSE = 2;
  public final static int   JMS_SEND = 3;
  public final static int   JMS_PUBLISH = 4;

  public final static byte  MQ_BACK        = 0;
  public final static byte  MQ_BEGIN       = 1;
  public final static byte  MQ_CLOSE       = 2;
  public final static byte  MQ_CMIT        = 3;
  public final static byte  MQ_CONN        = 4;
  public final static byte  MQ_CONNX       = 5;
  public final static byte  MQ_DISC        = 6;
  public final static byte  MQ_GET         = 7;
  public final static byte  MQ_INQ         = 8;
  public final static byte  MQ_OPEN        = 9;
  public final static byte  MQ_PUT         = 10;
  public final static byte  MQ_PUT1        = 11;
  public final static byte  MQ_SET         = 12;
  public final static byte  MQ_GET_BROWSE  = 13;

  private static String hostName = null;
  private static int port = -1;

  private transient static String permit_    = null;
  private transient static String magicKey_  = null;
  private static boolean secParamsInitialized_ = false;

  private static int     monitoringLevel_ = 1002;
  private static String  mqInclude_[] = new String[0];
  private static String  mqIncludeRegExp_[] = new String[0];
  private static String  mqExclude_[] = new String[0];
  private static String  mqExcludeRegExp_[] = new String[0];

  private static int   MQAT_IMS_BRIDGE = 0x13;
  private static int   MQAT_XCF = 0x14;
  private static int   MQMT_REPLY = 0x2;

  private static Class  mqmdClass_ = null;
  private static Field  putApplicationTypeField_ = null;
  private static Field  correlationIdField_ = null;
  private static Field  messageTypeField_ = null;
  private static Field  messageIdField_ = null;
  private static Field  putDateField_ = null;

  private static Class  mqMsg2_ = null;
  private static Method getPutApplicationTypeMethod_ = null;
  private static Method getCorrelationIdMethod_ = null;
  private static Method getMessageTypeMethod_ = null;
  private static Method getMessageIdMethod_ = null;
  private static Method getPutTimeMillisMethod_ = null;

  private static volatile boolean mqClassLoad_ = false;
  private static boolean mqEnabled_ = false;
  //------------TM related variables.
  private static ITCAMfTT tmtpInterface_ = null;

  private static boolean isSecureFilterOn_ = false;

  private static String uidSource_ = null;
  private static String uidAttName_ = null;
  private static boolean isWL6_ = false;

  /**
   * Set to true if isLogging(LogLevel.DEBUG_MIN) is true.
   */
  public static boolean isTraceLoggingEnabled_ = false;
  /**
   * Set to true if server is WebSphere Portal.
   */
  public static boolean isPortal_ = false;
  /**
   * is true if servlet events are being monitored.
   */
  public static boolean interestedInServletEvents_ = false;
  /**
   * is true if EJB events are being monitored.
   */
  public static boolean interestedInEJBEvents_ = false;
  /**
   * is true if JMS events are being monitored.
   */
  public static boolean interestedInJMSEvents_ = false;
  /**
   * is true if MQ events are being monitored.
   */
  public static boolean interestedInMQEvents_ = false;
  /**
   * is true if JDBC events are being monitored.
   */
  public static boolean interestedInJDBCEvents_ = false;
  /**
   * is true if JCA events are being monitored.
   */
  public static boolean interestedInJCAEvents_ = false;
  /**
   * is true if JNDI events are being monitored.
   */
  public static boolean interestedInJNDIEvents_ = false;
  /**
   * is true if all events are being monitored.
   */
  public static boolean interestedInAllEvents_ = false;

  /**
   * set to true if monitoring is enabled i.e. mod level is >= 1001
   */
  public static boolean isMonitoringEnabled_ = false;

  /**
   * set to true if L2 monitoring is enabled i.e. mod level is >= 1002
   */
  public static boolean isL2Enabled_ = false;

  /**
   * A static constructor which initializes some of the
   * primitive boolean variable.
   */
  static {
    // Steps run in order inside one try. If one throws, the later ones are skipped: a failing
    // logger check leaves isTTEnabled unrun and tmtpInterface_ null. Errors are swallowed so class
    // loading itself does not fail.
    try {

      isPortal_ = isPortalServer();
      isTraceLoggingEnabled_ = TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN);
      isTTEnabled();
    }catch(Throwable exc) {
      //this stops the class loading from throwing an exception which goes undetected.
    }
  }

  /**
   * Returns true if the system properties indicate that the server
   * is WebSphere Portal.
   * @return true if the server is WebSphere Portal.
   */
  private static boolean isPortalServer() {
    try {
      String pzn_root = System.getProperty("pzn.root.dir");
      String transform_path = System.getProperty("com.ibm.transform.installpath");
      String platform = System.getProperty("appserver.platform");
      String isPortalStr = System.getProperty("isPortal");

      // Any one of three signals means Portal: isPortal=true in any case, a platform starting with
      // "wps", or both pzn.root.dir and the transform install path being set.
      if(isPortalStr != null &&
         isPortalStr.equalsIgnoreCase("true")) {
        return true;
      }
      //see if the platform is WPS.
      if(platform != null && platform.startsWith("wps")) {
        return true;
      }
      if(pzn_root != null && transform_path != null){
        return true;
      }
    }
    catch(Throwable t) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "isPortalServer",
        t
      );
    }
    return false;
  }

  public static void setSecurityFilter(boolean flag) {
    isSecureFilterOn_ = flag;
  }

  public static void setSecureFilter() {
    try {
      Properties prop = ProbeSystem.getProperties();
      // Only "true", in any case, turns the filter on. This method never turns it off; only
      // setSecurityFilter(false) does.
      String str = prop.getProperty("secure.filter.on", "false");

      if(str != null &&
         str.equalsIgnoreCase("true")) {
          isSecureFilterOn_ = true;
          if(MSG_LOGGER.isLogging(LogLevel.INFO))
            MSG_LOGGER.message(
              LogLevel.INFO,
              "com.welnomex.probe.ProbeUtils",
              "setSecureFilter",
              "CYND5236I"
            );
      }
    }catch(Throwable exc) {
      //looks like property doesn't exist, we can ignore this error.
    }
  }

  public static boolean isSecurityFilterOn() {
    return isSecureFilterOn_;
  }

  public static void setUserId(String src, String att, boolean isWL6) {
    uidSource_ = src;
    uidAttName_ = att;
    isWL6_ = isWL6;
  }

  private static void isTTEnabled() {
    try {
      // Class.forName throws rather than returning null. Without TransactionManager on the class
      // path the catch runs and tmtpInterface_ stays null, which turns off every correlator
      // binding.
      Class ttMgr = Class.forName("com.ibm.tivoli.transperf.instr.tm.TransactionManager");
      if(ttMgr != null) {
        Class ttImplClass = Class.forName("com.welnomex.probe.ITCAMfTTImpl");
        if(ttImplClass != null) {
          // A null parameter array is treated as no parameters, and the receiver passed to invoke
          // is ignored for a static method.
          Method meth = ttImplClass.getMethod("getInstance", null);
          tmtpInterface_ = (ITCAMfTT)meth.invoke(ttImplClass, null);

        }
      }
    }catch(Throwable exc) {
      //ignore error since TT is not in the class path.
    }
  }

  public static void startGpsRequest(){
    ProbeUtils.startNativeGpsInvokeRequest();
  }

  public static void endGpsRequest() {
    // The GPS token is bound only when the TT bridge loaded. The native end call runs either way.
    if(tmtpInterface_ != null){
      byte[] token = getGpsToken();
      tmtpInterface_.bindTokenToCorrelator(token);
    }
    ProbeUtils.endNativeGpsInvokeRequest();
  }
  /* gets transaction token from probe
   * @param none
   * @return token
   */
  public static byte[] getGpsToken() {
    return ProbeUtils.getNativeGpsToken();
  }

  /**
   * Called to notify CTG related events.
   */
  public static void ctgSRCall(
    String gatewayName,
    String serverName,
    String progName,
    long timeTaken
  ) {

    SRDataParser.getInstance().addCTGData(
        gatewayName,
        serverName,
        progName,
        timeTaken
      );

  }

  /** Enables/Disables the Data Collector.
   * @param flag If false, Data Collection will not be done
   * @return none
   */
  public static void setProbeEnabled(boolean flag)
  {
    probeEnabled = flag;
    // Both derived flags depend on probeEnabled and ProbeSystem.mod_level. They must be recomputed
    // whenever either of these changes, which is why setMonitoringLevel repeats these lines.
    isMonitoringEnabled_ = probeEnabled && ProbeSystem.mod_level >= 1001;
    isL2Enabled_ = probeEnabled && ProbeSystem.mod_level >= 1002;
  }

  /** Enables/Disables MQSeries Monitoring.
   * @param flag If false, MQ request monitoring will not be done.
   * @return none
   */
  public static void setMQEnabled(boolean flag) {
    mqEnabled_ = flag;
  }

  public static synchronized void setMonitoringLevel(int level) {
    monitoringLevel_ = level;
    // The flags are computed from ProbeSystem.mod_level, not from the level argument.
    isMonitoringEnabled_ = probeEnabled && ProbeSystem.mod_level >= 1001;
    isL2Enabled_ = probeEnabled && ProbeSystem.mod_level >= 1002;
  }

  /**
   * This is called by the library to check if the probe is enabled.
   *
   * @return true if the probe is active, false otherwise.
   */
  public static boolean isProbeEnabled() {
    return probeEnabled;
  }

  /** Sets the Host Name where the Application Server is running.
   * @param name Host name where the Application Server is running.
   * @return none
   */
  public static void setHostName(String name) {
    hostName = name;
  }

  /** Sets the Port Number where the Orb is listening for Events.
   * @param prt Port Number where the Orb is listening for Events.
   * @return none
   */
  public static void setPort(int prt) {
    port = prt;
  }

  public static String getUserId(HttpServletRequest request) {
    final String METHOD = "getUserId(HttpServletRequest request)";
    if(isTraceLoggingEnabled_)
      TRC_LOGGER.entry(
        LogLevel.DEBUG_MAX,
        ProbeUtils.class,
        METHOD,
        request
      );


    // The result starts as "" and any null from the chosen source is turned into "". A null
    // request or unset configuration therefore returns "". If a cast or lookup throws, the value
    // assigned before the failure is returned.
    String result = "";

    try {
      if(request != null) {
        if(uidSource_ != null && uidAttName_  != null) {
          // Source "request" tries the attribute first, then the parameter. "session" never
          // creates a session. Any other source uses the server's user lookup on WL6, or else
          // getRemoteUser.
          if(uidSource_.equalsIgnoreCase("request")) {
            result = (String)request.getAttribute(uidAttName_);
            if(result == null)
              result = request.getParameter(uidAttName_);
          }
          else if(uidSource_.equalsIgnoreCase("session")) {
            HttpSession session = request.getSession(false);
            if(session != null)
              result = (String)session.getAttribute(uidAttName_);
          }
          else {
              if(isWL6_) {
                result = ProbeSystem.getAppServer().getUserId(request);
              }
              else
                result = request.getRemoteUser();
          }
        }
        if(result == null)
          result = "";
      }
    }
    catch(Throwable e) {
      if(TRC_LOGGER.isLogging(LogLevel.ERROR))
        TRC_LOGGER.exception(
          LogLevel.ERROR,
          ProbeUtils.class,
          METHOD,
          e
        );
    }

    if(isTraceLoggingEnabled_)
      TRC_LOGGER.exit(
        LogLevel.DEBUG_MAX,
        ProbeUtils.class,
        METHOD,
        result
      );

    return result;
  }

  public static void sendExceptionEvent(
    String ex,
    String cn,
    String mn,
    Throwable thr
  )
  {
    if(!probeEnabled) return;

    String st = null;

    // A null throwable, or a failure while printing it, sends the event with a null stack trace.
    // The native call below sits outside the try, so its errors reach the caller.
    if(thr != null) {
    try{
      ByteArrayOutputStream stackTrace = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(stackTrace);
      thr.printStackTrace(printStream);
      st = stackTrace.toString();
    }catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "sendExceptionEvent",
        exc
      );
    }
    }
    nativeSendException(ex, cn, mn, st);

  }

  /** Sends an Exception Event.
   * @param ex           Fully qualified Name of the Exception
   * @param cn           Class name and method name, separated by the last '.'.
   * @param st           Stack Trace where the exception occurred.
   * @return none
   */
  public static void sendExceptionEvent(String ex, String cn, String st)
  {

    if(!probeEnabled) return;
    // cn must contain a '.'. Without one, lastIndexOf returns -1 and substring throws, and nothing
    // here catches it. Example: "com.x.Foo.bar" is sent as class "com.x.Foo" and method "bar".
    int i = cn.lastIndexOf('.');
    nativeSendException(
      ex,
      cn.substring(0, i),
      cn.substring(i + 1, cn.length()),
      st
    );
  }

  /** Sends a JDBC Begin Event.
   * @param sql           The SQL query.
   * @param poolName      The JDBC Connection Pool's JNDI name.
   * @return none
   */
  public static void beginSQLRequest(String sql, String poolName) {
    if(!probeEnabled) return;

    // With the filter on, the SQL text is replaced before it reaches the native layer. Begin and
    // end events therefore carry the same placeholder.
    if(isSecureFilterOn_)
      sql = "N/A due to security filter";

    try {
      beginNativeSQLRequest(sql, poolName);
    } catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginSQLRequest",
        exc
      );
    }

  }

  /** Sends a JDBC End Event.
   * @param sql           The SQL query.
   * @param poolName      The JDBC Connection Pool's JNDI name.
   * @return none
   */
  public static void endSQLRequest(String sql, String poolName) {
    if(!probeEnabled) return;

    if(isSecureFilterOn_)
      sql = "N/A due to security filter";

    try {
      endNativeSQLRequest(sql, poolName);
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endSQlRequest",
        exc
      );
    }

  }

  /** Sends the JCA Start Monitoring Event.
   * @param poolName      The Connection Pool's JNDI name.
   * @param prodName      The Product that is creating the connection.
   * @return none
   */

  public static void beginJCARequest(String poolName, String prodName) {
    if(!probeEnabled) return;
    try {
      beginNativeJCARequest(poolName, prodName);
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginJCARequest",
        exc
      );
    }
  }

  /** Sends the JCA End Monitoring Event.
   * @param poolName      The Connection Pool's JNDI name.
   * @param prodName      The Product that is creating the connection.
   * @return none
   */

  public static void endJCARequest(String poolName, String prodName) {
    if(!probeEnabled) return;
    try {
      endNativeJCARequest(poolName, prodName);
    }
    catch (Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endJCARequest",
        exc
      );
    }
  }

  /** Sends the JMS Request Begin event
   * @param type          The type o fthe JMS request e.g. send, recieve etc.
   * @param queName       The Queue/Topic where this event occurred.
   * @param provUrl       The JMS provider URL i.e. where the queue/topic is located.
   * @return none
   */
  public static void beginJMSRequest(int type, String queName, String provUrl) {
    if(!probeEnabled) return;
    try {
      // This overload passes an empty selector, not null.
      beginNativeJMSRequest(type, queName, provUrl, "");
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginJMSRequest",
        exc
      );
    }
  }

  /** Sends the JMS Request Begin event
   * @param type          The Type of the JMS request e.g. send, recieve etc.
   * @param queName       The Queue/Topic where this event occurred.
   * @param provUrl       The JMS provider URL i.e. where the queue/topic is located.
   * @param mesgSel       The JMS Message Selector.
   * @return none
   */
  public static void beginJMSRequest(
    int type,
    String queName,
    String provUrl,
    String mesgSel
  )
  {
    if(!probeEnabled) return;
    try {
      beginNativeJMSRequest(type, queName, provUrl, mesgSel);
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginJMSRequest",
        exc
      );
    }
  }

  /** Sends the JMS Request End event
   * @param type          The Type of the JMS request e.g. send, recieve etc.
   * @param queName       The Queue/Topic where this event occurred.
   * @param provUrl       The JMS provider URL i.e. where the queue/topic is located.
   * @return none
   */
  public static void endJMSRequest(int type, String queName, String provUrl)
  {
   if(!probeEnabled) return;
   try {
      endNativeJMSRequest(type, queName, provUrl, "");
   } catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endJMSRequest",
        exc
      );
   }
  }

  /**
   * Sends the CTG SR data to the native layer.
   * @param gatewayName     the CTG gateway name.
   * @param serverName      the CICS server name.
   * @param progName        the CICS program name.
   * @param snapShotTime    the snapshot time.
   * @param count           the interval count of the CTG API.
   * @param avgTimeTaken    the time taken by the CTG api to make the call
   */
  public static void sendCTGRecord(
    String gatewayName,
    String serverName,
    String progName,
    long snapShotTime,
    int count,
    long avgTimeTaken
  ) {

    if(!probeEnabled) return;
    // A record without a gateway name is dropped. Missing server or program names are sent as
    // empty strings.
    if(gatewayName == null) return;

    if(serverName == null) serverName = "";
    if(progName == null) progName = "";

    try {
      sendNativeCTGRecord(
        gatewayName,
        serverName,
        progName,
        snapShotTime,
        count,
        avgTimeTaken
      );
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "sendCTGRecord",
        exc
      );
    }
  }

  /**
   * This method sends the MQI call data to the Agent
   * @param MgrName : 		Websphere MQ Manager Name
   * @param QueueName :     Websphere MQ Queue Name
   * @param snapShotTime : 	Snapshot time
   * @param type : 			Name of the MQI call
   * @param count : 		MQI call count
   * @param avgTimeTaken :  Average response time of MQI calls
   * @param arrLength : 	Object array length of type, count and avgTimeTaken
   */
  public static void sendMQIRecord(
    String MgrName, 
    String QueueName, 
    long snapShotTime, 
    byte[] type, 
    int[] count, 
    long[] avgTimeTaken,
    int arrLength)
  {

    if (!probeEnabled) return;
    if (MgrName == null)return;
    if (QueueName == null) QueueName = "";

    try {
	  if (type == null || count == null || avgTimeTaken == null) {
	    System.out.println("MQI type or count or avgTimeTaken array is null");
	    return;
	  }
	  // All three arrays must have exactly arrLength elements. A mismatch drops the whole record
	  // with a console message, not a trace entry.
	  if (type.length != count.length || type.length != avgTimeTaken.length || type.length != arrLength) {
	    System.out.println("Incorrect MQI arrayLengths, ignoring the MQI record.");
	    return;
	  }
      sendNativeMQIRecord(
        MgrName,
        QueueName,
        snapShotTime,
        type,
        count,
        avgTimeTaken,
        arrLength
      );
    } 
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "sendMQIRecord",
        exc
      );
    }
  }



  public static void beginMailRequest(String subject, String mailServURL){
    try {
    if(!probeEnabled) return;

    // Mail events are sent only with a non-empty server URL. A null subject becomes "".
    if(mailServURL == null ||
       mailServURL.length() <= 0 ) return;

    if(subject == null) subject = "";

    beginNativeMailRequest(subject, mailServURL);
    }
    catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginMailRequest",
        e
      );
    }
  }

  public static void endMailRequest(String subject, String mailServURL){
    try{
    if(!probeEnabled) return;

    if(mailServURL == null ||
       mailServURL.length() <= 0 ) return;

    if(subject == null) subject = "";

    endNativeMailRequest(subject, mailServURL);
    }catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endMailRequest",
        e
      );
    }
  }

  public static void beginJNDIRequest(String lookupName, String url){
    try{
      if(!probeEnabled) return;
      if(url == null || url.length() <= 0) {
        url = new StringBuffer("iiop://")
          .append(hostName)
          .append(":")
          .append(port)
          .append("/")
          .toString();
      }
      beginNativeJNDIRequest(lookupName, url);
    }catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginJNDIRequest",
        e
      );
    }
  }

  public static void endJNDIRequest(String lookupName, String url){
    try{
      if(!probeEnabled) return;
      endNativeJNDIRequest(lookupName, url);
    }catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endJNDIRequest",
        e
      );
    }
  }

  public static void beginEJBRequest(
    String cls,
    String meth,
    String key
  )
  {
    try{
      if(!probeEnabled) return;

      // Begin events need a non-empty class and method. A null key is sent as "".
      if(cls == null || cls.length() <= 0) return;

      if(meth == null || meth.length() <= 0) return;

      if(key == null) key = "";

      ThreadManager.beginNativeEJBReq(cls, meth, key);
    }catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginEJBRequest",
        e
      );
    }
  }

  public static void endEJBRequest(String cls, String meth, String key) {
    try{
      if(!probeEnabled) return;
      ThreadManager.endNativeEJBReq(cls, meth, key);
    }catch(Throwable e) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endEJBRequest",
        e
      );
    }
  }

  public static String getUserId(String permit, String filename) {
    if(permit == null || filename == null) return null;

    // The encryptor parameters are read from system properties once. Properties set after the
    // first call are not seen.
    if(!secParamsInitialized_) initEncryptorParams();
    if(permit_ == null || magicKey_ == null) return null;

    String userid = null;

    CynEncryptor encryptor = new CynEncryptor(
      magicKey_,
      permit_
    );

    try {
      // Any failure is swallowed and returns null, the same result as a missing entry.
      userid = encryptor.getUidFromFile(filename, permit);
    }catch(Throwable e) {
    }

    return userid;
  }

  public static String getPswd(String permit, String filename) {
    if(permit == null || filename == null) return null;

    if(!secParamsInitialized_) initEncryptorParams();
    if(permit_ == null || magicKey_ == null) return null;

    String password = null;

    CynEncryptor encryptor = new CynEncryptor(
      magicKey_,
      permit_
    );


    try {
      password = encryptor.getPasswdFromFile(filename, permit);
    }catch(Throwable e) {
    }

    return password;
  }

  public static void generatePasswordFile(
    String uid,
    String pswd,
    String filename,
    String mkey,
    String per
  )
  {
    if(uid == null ||
      pswd == null ||
      filename == null ||
      mkey == null ||
      per == null)
        return;

    CynEncryptor encryptor = new CynEncryptor(
      mkey,
      per
    );

    if(encryptor != null) {
      try {
        encryptor.generatePasswordFile(uid, pswd, filename);
      }catch(Throwable e) {
      }
    }
  }

  /**
   * This method notifies the native library that an end user custom
   * service is about to start.
   * @return true if the native method is able to notify the library.
   */
  public static boolean notifyCustomServiceStart() {
    // Returns false both when the library declines and when the native call throws.
    boolean started = false;
    try {
      started = customServiceStart();
    } catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "notifyCustomServiceStart",
        exc
      );
    }
    return started;
  }

  /**
   * This method notifies the native library that the
   * end user custom service has ended.
   */
  public static void notifyCustomServiceStop() {
    try {
      customServiceShutDown();
    } catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "notifyCustomServiceStop",
        exc
      );
    }
  }

  /**
   * Marks the beginning of an MQ request.
   * The MQ classes are looked up on first use.
   *
   * @param queueMgr  the queue manager name.
   * @param queueName the queue name.
   * @param type      the MQ call type.
   */
  public static void beginMQRequest(
    String queueMgr,
    String queueName,
    int type
  )
  {
    // Double-checked initialisation. mqClassLoad_ is volatile and is written last in
    // initializeMQClasses, so a thread that reads true also sees the reflected fields and the MQAT
    // values.
    if(!mqClassLoad_) {
      synchronized(ProbeUtils.class) {
        if(!mqClassLoad_)
          initializeMQClasses();
      }
    }

    // This method does not check probeEnabled, so the native call happens even when the probe is
    // disabled.
    try{
      beginNativeMQRequest(queueMgr, queueName, type);
    }catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "beginMQRequest",
        exc
      );
    }
  }

  /**
   * Marks the end of an MQ request. For monitored get/put calls a
   * token is built from the message descriptor and sent along.
   *
   * @param queueMgr  the queue manager name.
   * @param queueName the queue name.
   * @param type      the MQ call type.
   * @param mqmd      the message descriptor or message.
   */
  public static void endMQRequest(
    String queueMgr,
    String queueName,
    int type,
    Object mqmd
  )
  {

    if(!mqClassLoad_) {
      synchronized(ProbeUtils.class) {
        if(!mqClassLoad_)
          initializeMQClasses();
      }
    }

    byte[] token = null;
    boolean gpsSend = false;

    // A token is built only when MQ monitoring is on, the call is a get, browse, put or put1, and
    // the queue passes the include and exclude lists. Otherwise the native call gets a null token
    // and gpsSend false.
    if(mqEnabled_ &&
      (type == MQ_GET || type == MQ_GET_BROWSE ||
      type == MQ_PUT ||  type == MQ_PUT1 )) {
      if(isMonitored(queueName)) {
        token = generateNonGPSToken(mqmd);
        gpsSend = true;
        // The token is bound to the TT correlator before the native end call, and only when the TT
        // bridge loaded.
        if(tmtpInterface_ != null)
            tmtpInterface_.bindTokenToCorrelator(token);
      }
    }

    try {
      endNativeMQRequest(queueMgr, queueName, type, token, gpsSend);
    }
    catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "endMQRequest",
        exc
      );
    }
  }

  private static byte[] generateNonGPSToken(Object mqmdObj) {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
    // A null descriptor gives an empty array rather than null, so the token passed on is never
    // null once this method is called.
    if(mqmdObj == null) return byteArray.toByteArray();

    try {
      int  putApplicationType = -1;
      int  msgType = -1;
      byte[] corrIdArr = null;
      byte[] msgIdArr = null;

      // If initializeMQClasses failed, mqmdClass_ or mqMsg2_ is null. isInstance then throws, the
      // catch below logs it, and the method returns whatever bytes were already written, usually
      // an empty array.
      if(mqmdClass_.isInstance(mqmdObj)) {
        putApplicationType = putApplicationTypeField_.getInt(mqmdObj);
        msgType = messageTypeField_.getInt(mqmdObj);
        corrIdArr = (byte[])correlationIdField_.get(mqmdObj);
        // The message id is read only when the message is not an IMS bridge or XCF reply, because
        // that layout builds the token from the correlation id and the message type alone.
        if(!((putApplicationType == MQAT_IMS_BRIDGE ||
            putApplicationType == MQAT_XCF) &&
            msgType == MQMT_REPLY))
                msgIdArr = (byte[])messageIdField_.get(mqmdObj);
      }
      else if(mqMsg2_.isInstance(mqmdObj)) {
        // The casts unbox the reflected results. A null or non-Integer return throws inside the
        // try and ends token building early.
        putApplicationType = (Integer)getPutApplicationTypeMethod_.invoke(mqmdObj, null);
        corrIdArr = (byte[])getCorrelationIdMethod_.invoke(mqmdObj, null);
        msgType = (Integer)getMessageTypeMethod_.invoke(mqmdObj, null);

        if(!((putApplicationType == MQAT_IMS_BRIDGE ||
              putApplicationType == MQAT_XCF) &&
              msgType == MQMT_REPLY))
          msgIdArr = (byte[])getMessageIdMethod_.invoke(mqmdObj, null);
      }

        // Two token layouts. For an IMS bridge or XCF reply the token is the correlation id
        // followed by four bytes taken from the message type, low byte last. For every other
        // message it is the message id followed by the correlation id. The native side receives
        // these bytes as they are, so changing the order changes the token.
        if((putApplicationType == MQAT_IMS_BRIDGE ||
            putApplicationType == MQAT_XCF) &&
           msgType == MQMT_REPLY) {
          if(corrIdArr != null) {
            byteArray.write(corrIdArr, 0, corrIdArr.length);
            byte b3 = (byte)msgType;
            byte b2 = (byte)( msgType >>> 8);
            byte b1 = (byte)( msgType >>> 8);
            byte b0 = (byte)(msgType >>> 8);
            byteArray.write(b0);
            byteArray.write(b1);
            byteArray.write(b2);
            byteArray.write(b3);
          }
        }
        else {
          if(msgIdArr != null)
            byteArray.write(msgIdArr, 0, msgIdArr.length);
          if(corrIdArr != null)
            byteArray.write(corrIdArr, 0, corrIdArr.length);
        }
    } catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "generateNonGPSToken",
        exc
      );
    }

    return byteArray.toByteArray();
  }
  private static String getTwoDigitHexAsString(byte input) {
    // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff". Single digits
    // are padded, so 0x0a gives "0a".
    String result = Integer.toHexString(input & 0x00ff);
    if(result.length() < 2)
      result = new StringBuffer("0").append(result).toString();
    return result;
  }

  private static String getFourDigitHexAsString(int  input) {
    // Keeps the low 16 bits and left-pads to four digits, for example 0x1a gives "001a". Case 3
    // falls into default, which only breaks.
    String result = Integer.toHexString(input & 0xffff);
    int len = result.length();

    switch(len) {
      case 1: result = new StringBuffer("000").append(result).toString();
      break;
      case 2: result = new StringBuffer("00").append(result).toString();
      break;
      case 3: result = new StringBuffer("0").append(result).toString();
      default:  break;
    }
    return result;
  }

  private static boolean isMonitored(String name) {

    // A null or empty queue name is never monitored, whatever the lists hold.
    if(name == null || name.equals("")) return false;

    // Checks run in this order: include prefixes, include names, exclude prefixes, exclude names.
    // The first match wins, so an include beats any exclude, and a name that matches nothing is
    // monitored. Example: include "APP*" and exclude "APP.TMP" still monitors "APP.TMP".
    for(int i = 0; i < mqIncludeRegExp_.length; i++) {
      if(name.startsWith(mqIncludeRegExp_[i]))
        return true;
    }

    for(int i = 0; i < mqInclude_.length; i++) {
      if(name.equals(mqInclude_[i]))
        return true;
    }

    for(int i = 0; i < mqExcludeRegExp_.length; i++) {
      if(name.startsWith(mqExcludeRegExp_[i]))
        return false;
    }

    for(int i = 0; i < mqExclude_.length; i++)
      if(name.equals(mqExclude_[i]))
        return false;

    return true;
  }

  private static synchronized void initializeMQClasses() {
    try{
      Class cls = Class.forName("com.ibm.mq.MQC");
      Field fld = cls.getField("MQAT_IMS_BRIDGE");
      // The argument is ignored for a static field. When com.ibm.mq.MQC is present its constants
      // replace the defaults given in the field declarations.
      MQAT_IMS_BRIDGE = fld.getInt(cls);
      fld = cls.getField("MQAT_XCF");
      MQAT_XCF = fld.getInt(cls);

      mqmdClass_ = Class.forName("com.ibm.mq.MQMD");
      putApplicationTypeField_ = mqmdClass_.getField("putApplicationType");
      correlationIdField_  = mqmdClass_.getField("correlationId");
      messageTypeField_  = mqmdClass_.getField("messageType");
      messageIdField_ = mqmdClass_.getField("messageId");
      putDateField_ = mqmdClass_.getField("putDateTime");

      mqMsg2_ = Class.forName("com.ibm.mq.MQMsg2");
      getPutApplicationTypeMethod_ = mqMsg2_.getMethod("getPutApplicationType", null);
      getCorrelationIdMethod_ = mqMsg2_.getMethod("getCorrelationId", null);
      getMessageTypeMethod_ = mqMsg2_.getMethod("getMessageType", null);
      getMessageIdMethod_ = mqMsg2_.getMethod("getMessageId", null);
      getPutTimeMillisMethod_ = mqMsg2_.getMethod("getPutTimeMillis", null);
    }catch(Throwable exc) {
      TRC_LOGGER.exception(
        LogLevel.ERROR,
        "com.welnomex.probe.ProbeUtils",
        "initializeMQClasses",
        exc
      );
    }

    // The flag is set even when a lookup above failed. The MQ classes are therefore looked up at
    // most once, and any field or method that was not found stays null for the life of the class.
    mqClassLoad_ = true;
  }

  /**
   * Parses comma-separated include and exclude lists into exact-name and prefix arrays for
   * isMonitored.
   */
  public static synchronized void setMQIncludeExcludeLists(
    String incL,
    String excL
  )
  {

    // Each list is rebuilt from scratch on every call. A null argument clears both the exact and
    // the prefix arrays for that side.
    if(incL != null) {
      StringTokenizer tok = new StringTokenizer(incL, ",");
        ArrayList arrList = new ArrayList();
        ArrayList arrRegList = new ArrayList();
      while(tok.hasMoreTokens()) {
        String item = tok.nextToken();
        if(item != null) {
          item = item.trim();
          // Tokens that are blank after trimming are dropped, so "A,,B" and "A, ,B" both give two
          // entries.
          if(!item.equalsIgnoreCase("")) {
            // Only a trailing '*' makes a prefix entry, with the star removed: "ORDERS.*" becomes
            // the prefix "ORDERS.". "A*B" stays an exact name. A lone "*" becomes the empty
            // prefix, which matches every name.
            if(item.endsWith("*")) {
              item = item.substring(0, item.length() - 1);
              arrRegList.add(item);
            }
            else
              arrList.add(item);
          }
        }
      }

      mqInclude_ = new String[arrList.size()];
      arrList.toArray(mqInclude_);
      mqIncludeRegExp_ = new String[arrRegList.size()];
      arrRegList.toArray(mqIncludeRegExp_);

    }
    else{
      mqInclude_ = new String[0];
      mqIncludeRegExp_ = new String[0];
    }

    if(excL != null) {
      StringTokenizer tok = new StringTokenizer(excL, ",");
        ArrayList arrList = new ArrayList();
        ArrayList arrRegList = new ArrayList();
      while(tok.hasMoreTokens()) {
        String item = tok.nextToken();
        if(item != null) {
          item = item.trim();
          if(!item.equalsIgnoreCase("")) {
            if(item.endsWith("*")) {
              item = item.substring(0, item.length() - 1);
              arrRegList.add(item);
            }
            else
              arrList.add(item);
          }
        }
      }

      mqExclude_ = new String[arrList.size()];
      arrList.toArray(mqExclude_);
      mqExcludeRegExp_ = new String[arrRegList.size()];
      arrRegList.toArray(mqExcludeRegExp_);

    }
    else {
      mqExclude_ = new String[0];
      mqExcludeRegExp_ = new String[0];
    }
  }

  /**
   * Initializes the magickey and permit from system properties.<br>
   * This is needed by the getUserId and getPswd methods.
   *
   */
  private static void initEncryptorParams() {

    magicKey_ = System.getProperty("welnomex.magickey");
    permit_   = System.getProperty("welnomex.permit");
    // The flag is set before the null check, so missing properties are not re-read. getUserId and
    // getPswd then keep returning null.
    secParamsInitialized_ = true;

    if((magicKey_ == null) ||
        (permit_ == null))
      return;
  }

  /**
   * Sends the SQL Being Started event to the library.
   *
   * @param sql       The SQL query.
   * @param poolName  The Connection Pool's JNDI name.
   *
   */

  private static native void beginNativeSQLRequest(
    String sql,
    String poolName
  );

  /**
   * Sends the SQL End event to the library.
   *
   * @param sql       The SQL query.
   * @param poolName  The Connection Pool's JNDI name.
   *
   */
  private static native void endNativeSQLRequest(
    String sql,
    String poolName
  );

  /**
   * Sends the CTG data event to the library.
   *
   * @param gatewayName     the CTG gateway name.
   * @param serverName      the CICS server name.
   * @param progName        the CICS program name.
   * @param snapShotTime    the snapshot time.
   * @param count           the CICS request count.
   * @param avgTimeTaken    the average time taken by the request.
   */
  private static native void sendNativeCTGRecord(
    String gatewayName,
    String serverName,
    String progName,
    long snapShotTime,
    int count,
    long avgTimeTaken
  );
  
    /**
   * Sends the MQI data event to the library.
   * @param mgrName         MQ Queue Manager
   * @param queueName       MQ Queue Name
   * @param snapShotTime    Snapshot time
   * @param type            Type of MQI call
   * @param count           MQI call count
   * @param avgTimeTaken    Avg. time taken for performing MQI call
   * @param arrLength       Object array length
   */
  private static native void sendNativeMQIRecord(
    String mgrName,
    String queueName,
    long snapShotTime,
    byte[] type,
    int[] count,
    long[] avgTimeTaken,
    int arrLength
  );

  /**
   * Marks the beginning of a connection request to the pool.
   *
   * @param poolName  The Connection Pool's JNDI name.
   * @param prodName  The Connection Pool's implementation name.
   *
   */
  private static native void beginNativeJCARequest(
    String poolName,
    String prodName
  );

  /**
   * Marks the end of a connection request.
   *
   * @param poolName  The Connection Pool's JNDI name.
   * @param prodName  The Connection Pool's implementation name.
   *
   */
  private static native void endNativeJCARequest(
    String poolName,
    String prodName
  );

  /**
   * Marks the beginning of a JMS request.
   *
   * @param type        The request type.
   * @param queName     The queue or topic name.
   * @param provUrl     The JMS Provider URL
   * @param msgSelector The JMS Message Selector.
   *
   */
  private static native void beginNativeJMSRequest(
    int type,
    String queName,
    String provUrl,
    String msgSelector
  );

  /**
   * Marks the end of a JMS request.
   *
   * @param type        The request type.
   * @param queName     The queue or topic name.
   * @param provUrl     The JMS Provider URL
   * @param msgSelector The JMS Message Selector.
   *
   */
  private static native void endNativeJMSRequest(
    int type,
    String queName,
    String provUrl,
    String msgSelector
  );


  private static native void beginNativeMailRequest(
    String subject,
    String url
  );


  private static native void endNativeMailRequest(
    String subject,
    String url
  );

  private static native void beginNativeJNDIRequest(
    String lookupName,
    String url
  );

  private static native void endNativeJNDIRequest(
    String lookupName,
    String url
  );

  private static native void beginNativeMQRequest(
    String queueMgr,
    String queueName,
    int type
  );

  private static native void endNativeMQRequest(
    String queueMgr,
    String queueName,
    int type,
    byte[] token,
    boolean gpsSend
  );

  /**
   * Returns the time at which the native module was made.
   *
   * @return : BuildTime a string indicating the time of making
   *          the module.
   */
  public static native String getBuildTime();

  /**
   * Notifies the library of any end user custom services
   * that are about to be started.
   */
  private static native boolean customServiceStart();

  /**
   * Notifies the library that any end user services
   * will be shutting down.
   */
  private static native void customServiceShutDown();

  /* sends exception information to the native layer.
   * @param ex name of the Exception Class
   * @param cn class in which the exception occurred.
   * @param mn method within which the exception was created.
   * @param st stack trace of the exception.
   */
  private static native void nativeSendException(
    String ex,
    String cn,
    String mn,
    String st
  );

  /* starts Gps Request
   */
  public static native void startNativeGpsInvokeRequest();
  /* ends Gps Request
   */
  public static native void endNativeGpsInvokeRequest();
  /* gets transaction token from probe
   * @param none
   * @return token
   */
  public static native byte[] getNativeGpsToken();

  /**
   * Marks the beginning of the JDO query.
   *
   */
  public static native void beginNativeJDORequest(
    String cls,
    String meth,
    String key
  );

  /**
   * Marks the end of the JDO query.
   *
   */
  public static native void endNativeJDORequest(
    String cls,
    String meth,
    String key
  );
}
