// Stand-in for the kernel client (Welnomex kernel), which can't be had: what a joined service is.
package com.welnomex.kernel.common;

import java.io.Serializable;

public class ServiceAttribute implements Serializable {

    private final String serviceType;
    private final String serviceID;
    private final String componentID;

    public ServiceAttribute( String serviceType, String serviceID, String componentID ) {
        this.serviceType = serviceType;
        this.serviceID = serviceID;
        this.componentID = componentID;
    }

    public String getServiceType( ) {
        return serviceType;
    }

    public String getServiceID( ) {
        return serviceID;
    }

    public String getComponentID( ) {
        return componentID;
    }
}
