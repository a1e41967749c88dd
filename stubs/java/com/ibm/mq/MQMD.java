// Stand-in for the MQ client (IBM MQ classes for Java), which can't be had: a message descriptor,
// with the fields that ProbeUtils reads.
package com.ibm.mq;

import java.util.GregorianCalendar;

public class MQMD {

    public int putApplicationType;
    public byte[] correlationId;
    public int messageType;
    public byte[] messageId;
    public GregorianCalendar putDateTime;
}
