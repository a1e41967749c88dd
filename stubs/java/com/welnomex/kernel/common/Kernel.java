// Stand-in for the kernel (Welnomex kernel), which can't be had: serves the lookup over RMI on the
// port of kernel.rfs.address. Joining puts a service's proxy there, leaving takes it out.
package com.welnomex.kernel.common;

import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Kernel implements Lookup {

    private final Map<String, ServiceProxy> services = new LinkedHashMap<>( );

    public synchronized void join( ServiceProxy proxy ) {
        services.put( proxy.getServiceAttribute( ).getServiceID( ), proxy );
    }

    public synchronized boolean leave( String serviceID ) {
        return services.remove( serviceID ) != null;
    }

    public synchronized ServiceProxy[] getAllProxies( String serviceType ) {
        List<ServiceProxy> found = new ArrayList<>( );
        for ( ServiceProxy proxy : services.values( ) )
            if ( proxy.getServiceAttribute( ).getServiceType( ).equals( serviceType ) )
                found.add( proxy );
        return found.toArray( new ServiceProxy[0] );
    }

    public static void main( String[] args ) throws Exception {
        String address = System.getProperty( "kernel.rfs.address", "localhost:9127" );
        int port = Integer.parseInt( address.substring( address.lastIndexOf( ':' ) + 1 ) );
        Kernel kernel = new Kernel( );
        LocateRegistry.createRegistry( port ).rebind( NAME, UnicastRemoteObject.exportObject( kernel, 0 ) );
        System.out.println( "kernel lookup serving on port " + port );
        // the exported object keeps this JVM up; hold a reference so it isn't collected
        synchronized ( kernel ) {
            while ( true )
                kernel.wait( );
        }
    }
}
