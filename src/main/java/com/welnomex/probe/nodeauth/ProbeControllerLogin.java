/*
 * Guards a remote object behind a login check. The constructor serializes the delegate into a
 * MarshalledObject, register exports this object on the given RMI port, and each login passes its
 * credentials to the shared ServerLoginHelper and hands back the delegate only when that check
 * returns without throwing.
 */
package com.welnomex.probe.nodeauth;

import com.welnomex.probe.Logger;

import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.cert.X509Certificate;

public class ProbeControllerLogin implements LoginStubIntf {

    public static final String COPYRIGHT =
            "Licensed Materials - Property of Acme Holdings\n\n" +
            "\n" +
            "(C) Copyright Acme Holdings 2005 All Rights Reserved.\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.\n\n" +
            "@(#)58   1.5   ppe.probe/src/java/com/welnomex/probe/nodeauth/ProbeControllerLogin.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:27\n";

    /**
     * transient keeps the wrapped delegate out of this object's own Java serialization.
     */
    private transient MarshalledObject delegate_ = null;
    private int rmiPort_ = -1;
    private String uid_ = "borealisdc";

    public ProbeControllerLogin( Remote delegate, int port )
            throws Exception {

        // The id comes from the nodeauth.userid system property and is given to the helper before
        // getInstance is first called here.
        uid_ = System.getProperty( "nodeauth.userid", "borealisdc" );
        ServerLoginHelper.setUserId( uid_ );

        delegate_ = new MarshalledObject( delegate );
        rmiPort_ = port;
        ServerLoginHelper.getInstance();
    }

    public void register( )
            throws RemoteException {

        UnicastRemoteObject.exportObject( this, rmiPort_ );
    }

    public void unregister( )
            throws RemoteException {

        // Passing true unexports even while calls are still in progress.
        UnicastRemoteObject.unexportObject( this, true );
    }

    public MarshalledObject login( X509Certificate cert, byte[] signature,
                                   String uid, String pswd, String ipadd )
            throws RemoteException {

        try {
            ServerLoginHelper serHelp = ServerLoginHelper.getInstance();

            serHelp.login( cert, signature, uid, pswd, ipadd );
        } catch ( Throwable exc ) {
            Logger.log( exc );

            throw new RemoteException( "Borealis DC: Security Exception", exc );
        }

        return delegate_;
    }
}
