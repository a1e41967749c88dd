/*
 * Holds one measured message-queue call: its kind, queue and queue-manager names and response
 * time. The four-argument constructor converts the request type from the ProbeUtils numbering into
 * the compact MQConstants codes, while the three-argument one, which has no queue name, keeps the
 * type as given.
 */
package com.welnomex.probe.sr;

import com.welnomex.probe.ProbeUtils;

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
        // The raw type is stored first, so a value matched by no case below stays unconverted.
        this.reqType = reqType;
        this.queueName = queueName;
        this.queueMgrName = queueMgrName;
        this.respTime = respTime;
        switch ( reqType ) {
            case ProbeUtils.MQ_BACK :
                this.reqType = MQConstants.BACK;
                break;
            case ProbeUtils.MQ_BEGIN :
                this.reqType = MQConstants.BEGIN;
                break;
            case ProbeUtils.MQ_CLOSE :
                this.reqType = MQConstants.CLOSE;
                break;
            case ProbeUtils.MQ_CMIT :
                this.reqType = MQConstants.CMIT;
                break;
            case ProbeUtils.MQ_CONN :
                this.reqType = MQConstants.CONN;
                break;
            case ProbeUtils.MQ_CONNX :
                this.reqType = MQConstants.CONNX;
                break;
            case ProbeUtils.MQ_DISC :
                this.reqType = MQConstants.DISC;
                break;
            case ProbeUtils.MQ_GET :
            // Plain and browsing gets both become GET, so the stored code does not tell them
            // apart.
            case ProbeUtils.MQ_GET_BROWSE :
                this.reqType = MQConstants.GET;
                break;
            case ProbeUtils.MQ_INQ :
                this.reqType = MQConstants.INQ;
                break;
            case ProbeUtils.MQ_OPEN :
                this.reqType = MQConstants.OPEN;
                break;
            // For example a reqType equal to ProbeUtils.MQ_PUT is stored as 10.
            case ProbeUtils.MQ_PUT :
                this.reqType = MQConstants.PUT;
                break;
            case ProbeUtils.MQ_PUT1 :
                this.reqType = MQConstants.PUT1;
                break;
            case ProbeUtils.MQ_SET :
                this.reqType = MQConstants.SET;
                break;
        }
    }

    /**
     * queueName is left null and reqType is stored as passed with no conversion, so it keeps
     * whatever numbering the caller used.
     */
    public RawMQData( byte reqType, String queueMgrName, long respTime ) {
       this.reqType = reqType;
       this.queueMgrName = queueMgrName;
       this.respTime = respTime;
       this.queueName = null;

    }
}
