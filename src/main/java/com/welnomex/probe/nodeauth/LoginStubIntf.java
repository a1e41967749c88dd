/*
 * Remote login contract: a caller presents a certificate, a signature, a user id, a password and
 * an IP address and gets back a MarshalledObject.
 */
package com.welnomex.probe.nodeauth;

import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;

public interface LoginStubIntf extends Remote, Serializable {
    static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)57   1.5   ppe.probe/src/java/com/welnomex/probe/nodeauth/LoginStubIntf.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:26\n";

	/**
	 * Arguments travel by RMI serialization, so each must be serializable, and the method declares
	 * RemoteException as every remote method must.
	 */
	public MarshalledObject login( X509Certificate cert, byte[] signature,
								   String uid, String pswd, String ipadd )
	throws RemoteException;
}
