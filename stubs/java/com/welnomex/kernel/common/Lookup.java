// Stand-in for the kernel (Welnomex kernel), which can't be had: the remote lookup service.
package com.welnomex.kernel.common;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Lookup extends Remote {

    String NAME = "lookup";

    void join( ServiceProxy proxy ) throws RemoteException;

    boolean leave( String serviceID ) throws RemoteException;

    ServiceProxy[] getAllProxies( String serviceType ) throws RemoteException;
}
