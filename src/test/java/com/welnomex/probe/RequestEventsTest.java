/*
 * Checks what the probe records for request, exception, GPS, MQ, SR-data and user-id calls,
 * through one ProbeHome started once for the class. Each test notes home.eventCount() before its
 * calls and reads only home.events(from), so a test sees just its own lines whatever order the
 * tests run in. assertEvents then compares those lines in order, with '#' standing for a run of
 * digits such as an elapsed time. Switches such as the security filter, probe enabled and the MQ
 * lists are set through static calls, so a test that turns one off turns it back on before it
 * asserts.
 */
package com.welnomex.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.ibm.mq.MQC;
import com.ibm.mq.MQMD;
import com.ibm.mq.MQMsg2;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Request events, MQ lists, SR data and request user ids, from an app server's
 * call to what reaches the native library.
 */
public class RequestEventsTest {

  /**
   * Shared by every test, which is why each test takes a mark from eventCount() first instead of
   * reading all lines.
   */
  private static ProbeHome home;

  @BeforeClass
  public static void start() throws Exception {
    home = new ProbeHome("internal.probe.publishing.frequency", "300");
    // A failed start fails the whole class here rather than each test separately.
    assertTrue(home.initialize());
  }

  private static void assertEvents(List<String> lines, String... expected) {
    // Size is checked first, with the whole list as the message, so a missing or extra line shows
    // every line instead of a mismatch at one index.
    assertEquals(lines.toString(), expected.length, lines.size());
    for (int i = 0; i < expected.length; i++) {
      // Pattern.quote makes the text literal, and each '#' closes the quote, matches \d+ and
      // reopens it. For example, "endSQLRequest(...) #us" matches "endSQLRequest(...) 123us".
      String pattern = java.util.regex.Pattern.quote(expected[i]).replace("#", "\\E\\d+\\Q");
      assertTrue(lines.get(i) + " is not " + expected[i], lines.get(i).matches(pattern));
    }
  }

  @Test
  public void requestEventsReachTheLibraryWithTheirArguments() throws Exception {
    int from = home.eventCount();
    ProbeUtils.beginSQLRequest("select * from orders", "jdbc/shop");
    ProbeUtils.endSQLRequest("select * from orders", "jdbc/shop");
    ProbeUtils.beginJCARequest("eis/cics", "CTG");
    ProbeUtils.endJCARequest("eis/cics", "CTG");
    ProbeUtils.beginJMSRequest(ProbeUtils.JMS_SEND, "queue/orders", "tcp://broker");
    ProbeUtils.endJMSRequest(ProbeUtils.JMS_SEND, "queue/orders", "tcp://broker");
    // The four-argument form carries a selector. The expected lines show the three-argument calls
    // sent with "" in its place, JMS_SEND as 3 and JMS_RECEIVE as 1.
    ProbeUtils.beginJMSRequest(ProbeUtils.JMS_RECEIVE, "queue/orders", "tcp://broker", "kind = 'big'");
    // A null subject is expected to arrive as "".
    ProbeUtils.beginMailRequest(null, "smtp://mail");
    ProbeUtils.endMailRequest("Order", "smtp://mail");
    ProbeUtils.beginJNDIRequest("jdbc/shop", "");
    ProbeUtils.endJNDIRequest("jdbc/shop", "iiop://naming:2809/");
    ProbeUtils.beginEJBRequest("com.shop.Cart", "add", null);
    ProbeUtils.endEJBRequest("com.shop.Cart", "add", "42");
    // This form is expected to split "com.shop.Cart.add" at its last dot into class
    // "com.shop.Cart" and method "add".
    ProbeUtils.sendExceptionEvent("java.io.IOException", "com.shop.Cart.add", "trace");
    ProbeUtils.sendExceptionEvent("java.lang.IllegalStateException", "com.shop.Cart", "add",
                                  new IllegalStateException("boom"));
    ProbeUtils.startGpsRequest();
    String token = new String(ProbeUtils.getGpsToken());
    ProbeUtils.endGpsRequest();
    ProbeUtils.beginMQRequest("QM1", "APP.ORDERS", ProbeUtils.MQ_OPEN);

    List<String> lines = home.events(from);
    // Index 14 is the fifteenth call, the Throwable form of sendExceptionEvent. Its stack trace
    // varies, so only its prefix is checked, and it is removed before the other 17 lines are
    // compared exactly.
    assertTrue(lines.get(14), lines.get(14).startsWith(
        "sendException(\"java.lang.IllegalStateException\", \"com.shop.Cart\", \"add\", "
        + "\"java.lang.IllegalStateException: boom\\n\\tat "));
    lines.remove(14);
    assertEvents(lines,
        "beginSQLRequest(\"select * from orders\", \"jdbc/shop\")",
        "endSQLRequest(\"select * from orders\", \"jdbc/shop\") #us",
        "beginJCARequest(\"eis/cics\", \"CTG\")",
        "endJCARequest(\"eis/cics\", \"CTG\") #us",
        "beginJMSRequest(3, \"queue/orders\", \"tcp://broker\", \"\")",
        "endJMSRequest(3, \"queue/orders\", \"tcp://broker\", \"\") #us",
        "beginJMSRequest(1, \"queue/orders\", \"tcp://broker\", \"kind = 'big'\")",
        "beginMailRequest(\"\", \"smtp://mail\")",
        "endMailRequest(\"Order\", \"smtp://mail\") #us",
        "beginJNDIRequest(\"jdbc/shop\", \"iiop://devhost:2809/\")",
        "endJNDIRequest(\"jdbc/shop\", \"iiop://naming:2809/\") #us",
        "beginEJBRequest(\"com.shop.Cart\", \"add\", \"\")",
        "endEJBRequest(\"com.shop.Cart\", \"add\", \"42\") #us",
        "sendException(\"java.io.IOException\", \"com.shop.Cart\", \"add\", \"trace\")",
        "startGpsInvokeRequest()",
        "endGpsInvokeRequest() #us",
        "beginMQRequest(\"QM1\", \"APP.ORDERS\", 9)");
    // The GPS token must be the current process id followed by two dot-separated digit runs, e.g.
    // 4711.3.2 for pid 4711.
    assertTrue(token, token.matches(ProcessHandle.current().pid() + "\\.\\d+\\.\\d+"));
  }

  @Test
  public void filteredDroppedAndDisabledEventsAsWritten() throws Exception {
    int from = home.eventCount();
    // While the filter is on, only the SQL text is expected to be masked; the data source name
    // still comes through.
    ProbeUtils.setSecurityFilter(true);
    ProbeUtils.beginSQLRequest("select password from users", "jdbc/shop");
    ProbeUtils.setSecurityFilter(false);
    // An empty URL, an empty class or a null method is each expected to send nothing.
    ProbeUtils.beginMailRequest("Order", "");
    ProbeUtils.beginEJBRequest("", "add", "1");
    ProbeUtils.beginEJBRequest("com.shop.Cart", null, "1");
    // With the probe disabled, none of the SQL, exception or CTG calls may produce a line.
    ProbeSystem.setProbeEnabled(false);
    ProbeUtils.beginSQLRequest("select 1", "jdbc/shop");
    ProbeUtils.sendExceptionEvent("java.io.IOException", "com.shop.Cart.add", "trace");
    ProbeUtils.sendCTGRecord("GW", "CICS", "PROG", 1L, 1, 5L);
    // Re-enabled before asserting, so a failed assertion cannot leave the shared probe off for
    // later tests.
    ProbeSystem.setProbeEnabled(true);
    assertEvents(home.events(from), "beginSQLRequest(\"N/A due to security filter\", \"jdbc/shop\")");
  }

  @Test
  public void mqQueuesLeftMonitoredByTheListsCarryTheTokenFlag() throws Exception {
    ProbeSystem.setMQEnabled(true);
    // The named include SYS.KEEP outweighs the SYS.* exclude, and a queue matching neither list
    // stays monitored. The space after the comma in the include list must not break matching.
    ProbeSystem.setMQIncludeExcludeList("SYS.KEEP, APP.*", "SYS.*,BAD.Q");
    int from = home.eventCount();
    for (String queue : new String[] { "APP.ORDERS", "SYS.KEEP", "SYS.ADMIN", "BAD.Q", "OTHER.Q" })
      ProbeUtils.endMQRequest("QM1", queue, ProbeUtils.MQ_GET, null);
    // An MQ_OPEN (9) on an included queue is expected with token=null and gpsSend=false, unlike a
    // GET (7). A null descriptor on a GET gives an empty token, not null.
    ProbeUtils.endMQRequest("QM1", "APP.ORDERS", ProbeUtils.MQ_OPEN, null);
    assertEvents(home.events(from),
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 7, token=, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"SYS.KEEP\", 7, token=, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"SYS.ADMIN\", 7, token=null, gpsSend=false) #us",
        "endMQRequest(\"QM1\", \"BAD.Q\", 7, token=null, gpsSend=false) #us",
        "endMQRequest(\"QM1\", \"OTHER.Q\", 7, token=, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 9, token=null, gpsSend=false) #us");
  }

  /**
   * The fixed ids 1,2,3 and 10,11 make the expected hex tokens below predictable.
   */
  private static MQMD descriptor(int putApplicationType, int messageType) {
    MQMD md = new MQMD();
    md.putApplicationType = putApplicationType;
    md.messageType = messageType;
    md.messageId = new byte[] { 1, 2, 3 };
    md.correlationId = new byte[] { 10, 11 };
    return md;
  }

  @Test
  public void mqMessageTokenIsBuiltFromItsDescriptor() throws Exception {
    ProbeSystem.setMQEnabled(true);
    int from = home.eventCount();
    // descriptor(0, 8) is expected to give messageId then correlationId in hex, 010203 + 0a0b. The
    // IMS bridge one gives correlationId then message type 2 as eight hex digits, 0a0b + 00000002.
    for (MQMD md : new MQMD[] { descriptor(0, 8), descriptor(MQC.MQAT_IMS_BRIDGE, 2) }) {
      ProbeUtils.endMQRequest("QM1", "APP.ORDERS", ProbeUtils.MQ_PUT, md);
      // The same values passed as an MQMsg2 must give the same token as the MQMD.
      ProbeUtils.endMQRequest("QM1", "APP.ORDERS", ProbeUtils.MQ_PUT,
          new MQMsg2(md.putApplicationType, md.messageType, md.messageId, md.correlationId, 0L));
    }
    assertEvents(home.events(from),
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 10, token=0102030a0b, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 10, token=0102030a0b, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 10, token=0a0b00000002, gpsSend=true) #us",
        "endMQRequest(\"QM1\", \"APP.ORDERS\", 10, token=0a0b00000002, gpsSend=true) #us");
    // Reading the descriptors must leave no record mentioning initializeMQClasses on standard
    // error.
    assertFalse(home.stderr().contains("initializeMQClasses"));
  }

  @Test
  public void srDataIsSentOncePerProgramAndInterval() throws Exception {
    int from = home.eventCount();
    // PAYROLL is called twice (10 and 20), so its line is expected once with count=2 and avg=15;
    // STOCK is called once, with avg=30.
    ProbeUtils.ctgSRCall("GW1", "CICSA", "PAYROLL", 10);
    ProbeUtils.ctgSRCall("GW1", "CICSA", "PAYROLL", 20);
    ProbeUtils.ctgSRCall("GW1", "CICSA", "STOCK", 30);
    ProbeUtils.sendMQIRecord("QM1", "APP.Q", 1L, new byte[] { 7 }, new int[] { 1, 2 }, new long[] { 5 }, 1);
    ProbeUtils.sendMQIRecord("QM1", "APP.Q", 1L, new byte[] { 7, 10 }, new int[] { 1, 2 }, new long[] { 5, 6 }, 2);
    // The records arrive later, so this polls up to 30 × 100 ms = 3 s for three lines. It then
    // waits 400 ms more so that a duplicate line would fail the size check.
    for (int i = 0; i < 30 && home.events(from).size() < 3; i++)
      Thread.sleep(100);
    Thread.sleep(400);
    // The '#' in each CTG line matches the digits of a field the test does not fix.
    assertEvents(home.events(from),
        "sendMQIRecord(\"QM1\", \"APP.Q\", 1, type=7 count=1 avg=5, type=10 count=2 avg=6)",
        "sendCTGRecord(\"GW1\", \"CICSA\", \"PAYROLL\", #, count=2, avg=15)",
        "sendCTGRecord(\"GW1\", \"CICSA\", \"STOCK\", #, count=1, avg=30)");
  }

  /**
   * The proxy answers a call by looking up "name[args]", then the bare name, and otherwise returns
   * null. A null for a method with a primitive return type makes the proxy throw
   * NullPointerException, so only object-returning methods are used.
   */
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
        (p, method, args) -> {
          // For example, getAttribute("uid") gives the key "getAttribute[uid]", since
          // Arrays.toString wraps the arguments in brackets.
          Object answer = answers.get(method.getName() + (args == null ? "" : Arrays.toString(args)));
          return answer == null ? answers.get(method.getName()) : answer;
        }));
  }

  @Test
  public void userIdOfARequestComesFromItsSource() {
    HttpSession session = proxy(HttpSession.class, Map.of("getAttribute[uid]", "carol"));
    Principal principal = () -> "erin";
    HttpServletRequest byAttribute = proxy(HttpServletRequest.class, Map.of("getAttribute[uid]", "alice",
        "getParameter[uid]", "nobody", "getSession[false]", session, "getRemoteUser", "dave",
        "getUserPrincipal", principal));
    HttpServletRequest byParameter = proxy(HttpServletRequest.class, Map.of("getParameter[uid]", "bob"));
    HttpServletRequest bare = proxy(HttpServletRequest.class, Map.of());

    // In request mode the attribute is read before the parameter: byAttribute has both and gives
    // alice. A request with neither gives "", not null.
    ProbeUtils.setUserId("request", "uid", false);
    assertEquals("alice", ProbeUtils.getUserId(byAttribute));
    assertEquals("bob", ProbeUtils.getUserId(byParameter));
    assertEquals("", ProbeUtils.getUserId(bare));
    // In session mode the attribute comes from getSession(false). bare returns no session, and ""
    // is expected.
    ProbeUtils.setUserId("session", "uid", false);
    assertEquals("carol", ProbeUtils.getUserId(byAttribute));
    assertEquals("", ProbeUtils.getUserId(bare));
    ProbeUtils.setUserId("remote", "uid", false);
    assertEquals("dave", ProbeUtils.getUserId(byAttribute));
    // The third argument switches remote mode from getRemoteUser to the principal's name.
    ProbeUtils.setUserId("remote", "uid", true);
    assertEquals("erin", ProbeUtils.getUserId(byAttribute));
    // A null source is expected to give "" even where every source has a value.
    ProbeUtils.setUserId(null, null, false);
    assertEquals("", ProbeUtils.getUserId(byAttribute));
  }
}
