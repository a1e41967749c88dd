// Stand-in for the MQ client (IBM MQ classes for Java), which can't be had: a message with its
// descriptor's values, read through the getters that ProbeUtils calls.
package com.ibm.mq;

public class MQMsg2 {

    private final int putApplicationType;
    private final int messageType;
    private final byte[] messageId;
    private final byte[] correlationId;
    private final long putTimeMillis;

    public MQMsg2( int putApplicationType, int messageType, byte[] messageId, byte[] correlationId,
                   long putTimeMillis ) {
        this.putApplicationType = putApplicationType;
        this.messageType = messageType;
        this.messageId = messageId;
        this.correlationId = correlationId;
        this.putTimeMillis = putTimeMillis;
    }

    public int getPutApplicationType( ) {
        return putApplicationType;
    }

    public byte[] getCorrelationId( ) {
        return correlationId;
    }

    public int getMessageType( ) {
        return messageType;
    }

    public byte[] getMessageId( ) {
        return messageId;
    }

    public long getPutTimeMillis( ) {
        return putTimeMillis;
    }
}
