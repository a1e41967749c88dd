/*
 * Keeps one process-wide map from service ID to a running JoinProxyTask. join creates and starts a
 * task, then stores it under the ID from the attributes. leave looks that task up, tells it to
 * leave, stops it and drops the entry.
 */
package com.welnomex.probe;

import com.welnomex.kernel.common.KernelException;
import com.welnomex.kernel.common.ServiceAttribute;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;

public class JoinProxyAgent {

    public static final String COPYRIGHT =
        "Licensed Materials - Property of ExampleSoft\n\n\n" //$NON-NLS-1$
            + "(C) Copyright ExampleSoft 2005 All Rights Reserved.\n\n" //$NON-NLS-1$
            + "US Government Users Restricted Rights - Use, duplication or\n" //$NON-NLS-1$
            + "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft." //$NON-NLS-1$
            + "\n\n@(#)42   1.5   ppe.probe/src/java/com/welnomex/probe/J" //$NON-NLS-1$
            + "oinProxyAgent.java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:27:06\n"; //$NON-NLS-1$

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static JoinProxyAgent _singleton = null;

    private HashMap _tasks;

    private JoinProxyAgent() {
        _tasks = new HashMap();
    }

    public static JoinProxyAgent getInstance() {

        if (_singleton == null) {
            _singleton = new JoinProxyAgent();
        }

        return _singleton;
    }

    public String join(Object theService, ServiceAttribute attrs)
        throws KernelException, RemoteException, IOException {
        // Passes null as the extension object.
        return join(theService, attrs, null);
    }

    public String join(
        Object theService,
        ServiceAttribute attrs,
        Object ext)
        throws KernelException, RemoteException, IOException
         {
            // create a task
            JoinProxyTask task = new JoinProxyTask(theService, attrs, ext);
    
    
            // start the task    
            task.start();
    
    
            // register the task
            String serviceId = attrs.getServiceID();
            // The task is started before it is stored. A second join with the same service ID
            // replaces the entry, so leave then reaches only the newer task.
            _tasks.put(serviceId, task);
    
    
            return serviceId;         
        
    }

    public void leave(String serviceID, String octigateId)
        throws KernelException, RemoteException{
            	
            // An unknown service ID throws RemoteException. If task.leave throws, the stop and the
            // removal are skipped and the task stays registered.
            JoinProxyTask task = (JoinProxyTask) _tasks.get(serviceID);
    
            if (task != null) {
                task.leave(serviceID, octigateId);
                task.stop(true);
                _tasks.remove(serviceID);
            } else {
                throw new RemoteException("Can't get JoinProxyTask for " + serviceID); //$NON-NLS-1$
            }
        
    }

}
