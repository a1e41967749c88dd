/*
 * Carries one response time together with the gateway, server and program names it belongs to. The
 * constructor copies its four arguments into public fields, which callers read and may overwrite
 * directly.
 */
package com.welnomex.probe.sr;

public class RawCTGData extends Thread {

    public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)61   1.5   ppe.probe/src/java/com/welnomex/probe/sr/RawCTGData.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:42\n";

    public String gatewayName;
    public String serverName;
    public String progName;

    /**
     * Stored exactly as passed; no unit or range is checked here.
     */
    public long respTime;

    //constructor
    public RawCTGData( String gatewayName, String serverName, String progName, long respTime ) {
        this.gatewayName = gatewayName;
        this.serverName = serverName;
        this.progName = progName;
        this.respTime = respTime;
    }
}
