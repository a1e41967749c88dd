// Stand-in for the MQ client (IBM MQ classes for Java), which can't be had: the put-application
// types that ProbeUtils looks up.
package com.ibm.mq;

public interface MQC {

    int MQAT_IMS_BRIDGE = 0x13;
    int MQAT_XCF = 0x14;
}
