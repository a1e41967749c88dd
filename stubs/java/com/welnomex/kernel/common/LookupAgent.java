// Stand-in for the kernel client (Welnomex kernel), which can't be had: reaches the kernel's
// lookup at kernel.rfs.address (host:port).
package com.welnomex.kernel.common;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class LookupAgent {

    private Lookup lookup( ) throws KernelException {
        String address = System.getProperty( "kernel.rfs.address" );
        if ( address == null )
            throw new KernelException( "kernel.rfs.address is not set" );
        int colon = address.lastIndexOf( ':' );
        try {
            return (Lookup) LocateRegistry.getRegistry( address.substring( 0, colon ),
                    Integer.parseInt( address.substring( colon + 1 ) ) ).lookup( Lookup.NAME );
        } catch ( Exception e ) {
            throw new KernelException( "kernel at " + address + " not reached", e );
        }
    }

    public void join( ServiceProxy proxy ) throws KernelException, RemoteException {
        lookup( ).join( proxy );
    }

    public void leave( String serviceID ) throws KernelException, RemoteException {
        if ( !lookup( ).leave( serviceID ) )
            throw new KernelException( serviceID + " is not joined" );
    }

    public ServiceProxyList getAllProxies( String serviceType ) throws KernelException, RemoteException {
        return new ServiceProxyList( lookup( ).getAllProxies( serviceType ) );
    }
}
