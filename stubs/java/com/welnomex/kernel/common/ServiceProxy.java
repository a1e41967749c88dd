// Stand-in for the kernel client (Welnomex kernel), which can't be had: a service as the kernel's
// lookup hands it out (a remote service travels as its RMI stub).
package com.welnomex.kernel.common;

import java.io.Serializable;

public class ServiceProxy implements Serializable {

    private final Object service;
    private final ServiceAttribute attribute;

    public ServiceProxy( Object service, ServiceAttribute attribute ) {
        this.service = service;
        this.attribute = attribute;
    }

    public Object getService( ) {
        return service;
    }

    public ServiceAttribute getServiceAttribute( ) {
        return attribute;
    }
}
