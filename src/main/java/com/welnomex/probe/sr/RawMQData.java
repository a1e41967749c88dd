package com.welnomex.probe.sr;

public class RawMQData {

    public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)62   1.3.1.4   ppe.probe/src/java/com/welnomex/probe/sr/RawMQData.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:43\n";

    public String queueName;
    public String queueMgrName;

    public long respTime;
    public byte reqType;

    //constructor
    public RawMQData( byte reqType, String queueName, String queueMgrName, long respTime ) {
        this.reqType = reqType;
        this.queueName = queueName;
        this.queueMgrName = queueMgrName;
        this.respTime = respTime;
        switch ( reqType ) {
            case 0 :
                this.reqType = MQConstants.BACK;
                break;
            case 1 :
                this.reqType = MQConstants.BEGIN;
                break;
            case 2 :
                this.reqType = MQConstants.CLOSE;
                break;
            case 3 :
                this.reqType = MQConstants.CMIT;
                break;
            case 4 :
                this.reqType = MQConstants.CONN;
                break;
            case 5 :
                this.reqType = MQConstants.CONNX;
                break;
            case 6 :
                this.reqType = MQConstants.DISC;
                break;
            case 7 :
            case 13 :
                this.reqType = MQConstants.GET;
                break;
            case 8 :
                this.reqType = MQConstants.INQ;
                break;
            case 9 :
                this.reqType = MQConstants.OPEN;
                break;
            case 10 :
                this.reqType = MQConstants.PUT;
                break;
            case 11 :
                this.reqType = MQConstants.PUT1;
                break;
            case 12 :
                this.reqType = MQConstants.SET;
                break;
        }
    }

    public RawMQData( byte reqType, String queueMgrName, long respTime ) {
       this.reqType = reqType;
       this.queueMgrName = queueMgrName;
       this.respTime = respTime;
       this.queueName = null;

    }
}
