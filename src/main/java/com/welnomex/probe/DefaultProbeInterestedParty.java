/*
 * Gives an empty default for every IProbeInterestedParty callback, so a subclass overrides only
 * the events it handles. The callbacks come in before/after pairs around servlet, EJB, JMS, MQ,
 * JDBC, JCA, JNDI and DataSource calls. The before callback receives the details of the call, and
 * most after callbacks receive nothing. A subclass that needs those details afterwards must keep
 * them from the matching before callback.
 */
package com.welnomex.probe;

import java.sql.Connection;

import javax.jms.MessageConsumer;
import javax.jms.QueueBrowser;
import javax.jms.QueueSender;
import javax.jms.TopicPublisher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public abstract class DefaultProbeInterestedParty implements IProbeInterestedParty {
    public static final String COPYRIGHT =
        "Licensed Materials - Property of ExampleSoft\n\n\n" //$NON-NLS-1$
            + "(C) Copyright ExampleSoft 2004 All Rights Reserved.\n\n" //$NON-NLS-1$
            + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." //$NON-NLS-1$ 
            + "\n\n @(#)35   1.6   ppe.probe/src/java/com/welnomex/probe/Default" //$NON-NLS-1$ 
            + "ProbeInterestedParty.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:44"; //$NON-NLS-1$ 

    /**
     * Reports 0 unless a subclass overrides it to report its own value.
     */
    public int getEventsInterestedIn() {
        return 0;
    }

    /**
     * Receives the request, the response and the servlet class name. The matching after callback
     * receives the same three values, so no state needs carrying between them.
     */
    public void beforeSERVLETRequest(
        HttpServletRequest httpRequest,
        HttpServletResponse httpResponse,
        String servletClsName) {
    }

    public void afterSERVLETRequest(
        HttpServletRequest httpRequest,
        HttpServletResponse httpResponse,
        String servletClsName) {
    }

    public void beforeEJBRequest(
        String clsName,
        String methName,
        String keyStr) {
    }

    /**
     * Takes no arguments, so a subclass that needs the class, method or key string from
     * beforeEJBRequest must have stored them there.
     */
    public void afterEJBRequest() {
    }

    public void beforeJMSRequestSend(
        String queueName,
        String provUrl,
        QueueSender jmsQueue) {
    }

    public void beforeJMSRequestBrowse(
        String queueName,
        String provUrl,
        QueueBrowser browser) {
    }

    public void beforeJMSRequestReceive(
        String qtName,
        String provUrl,
        MessageConsumer consumer) {
    }

    public void beforeJMSRequestPublish(
        String queueName,
        String provUrl,
        TopicPublisher topicPublisher) {
    }

    /**
     * Like the other JMS after callbacks, this takes no arguments. The queue or topic name and the
     * provider URL are available only in the before callback.
     */
    public void afterJMSRequestSend() {
    }

    public void afterJMSRequestBrowse() {
    }

    public void afterJMSRequestReceive() {
    }

    public void afterJMSRequestPublish() {
    }

    /**
     * The MQ object is typed as Object, so this class compiles without MQ client types. A subclass
     * must cast it to use it.
     */
    public void beforeMQRequestBrowse(
        String qmgr,
        String qname,
        Object mqObject) {
    }

    public void beforeMQRequestGet(String qmgr, String qname, Object mqObject) {
    }

    public void beforeMQRequestPut(String qmgr, String qname, Object mqObject) {
    }

    /**
     * This generic MQ pair carries only the queue manager and a request-type string. Unlike the
     * browse, get and put variants, it does not receive a queue name or an MQ object.
     */
    public void beforeMQRequest(String qmgr, String reqType) {
    }

    public void afterMQRequestBrowse(
        String qmgr,
        String qname,
        Object mqObject) {
    }

    public void afterMQRequestGet(String qmgr, String qname, Object mqObject) {
    }

    public void afterMQRequestPut(String qmgr, String qname, Object mqObject) {
    }

    public void afterMQRequest(String qmgr, String reqType) {
    }

    /**
     * Receives the SQL text, the data source name and the statement object. afterJdbcStatement
     * takes no arguments, so a subclass must keep these values itself to use them afterwards.
     */
    public void beforeJdbcStatement(
        String sqlText,
        String datasourcename,
        Object sqlStatement) {
    }

    public void afterJdbcStatement() {
    }

    public void beforeJcaExecute(String eisname) {
    }

    public void afterJcaExecute() {
    }

    public void beforeJndiLookup(String jndiName, String lurl) {
    }

    public void afterJndiLookup() {
    }
    
    public void beforeDataSourceGetConnection(DataSource ds) {
    }
    
    /**
     * Receives both the data source and the connection it returned, so the pair can be matched
     * without stored state.
     */
    public void afterDataSourceGetConnection(DataSource ds, Connection conn) {
    }

}
