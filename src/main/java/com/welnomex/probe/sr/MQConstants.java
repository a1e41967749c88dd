/*
 * Defines compact codes 0 to 12 for the kinds of message-queue call that RawMQData stores,
 * together with their count.
 */
package com.welnomex.probe.sr;

public class MQConstants {

    public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)60   1.5   ppe.probe/src/java/com/welnomex/probe/sr/MQConstants.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:41\n";

    /**
     * The fields are not final, so they are not compile-time constants and cannot serve as switch
     * case labels.
     */
    public static byte BACK     = 0;
    public static byte BEGIN    = 1;
    public static byte CLOSE    = 2;
    public static byte CMIT     = 3;
    public static byte CONN     = 4;
    public static byte CONNX    = 5;
    public static byte DISC     = 6;
    public static byte GET      = 7;
    public static byte INQ      = 8;
    public static byte OPEN     = 9;
    public static byte PUT      = 10;
    public static byte PUT1	    = 11;
    public static byte SET      = 12;


    /**
     * Equals the number of codes above, 0 through 12; adding a code means raising it.
     */
    public static int NUMBER_OF_MQ_OPERATIONS = 13;
    public static int NUMBER_OF_MQ_QUEUE_OPERATIONS = 3;
}
