package com.welnomex.command;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The probe's command agent, as the kernel hands it out.
 */
public interface cai extends Remote {

    String getAdminServerName() throws RemoteException;

    String getAppServerName() throws RemoteException;

    /**
     * @param code the log type times 10 plus the level: type 0 the probe
     *        logger, 1 the Java trace logger, 2 the Java message logger,
     *        3 the C trace logger, 4 the C message logger
     */
    void changeLogLevel(int code) throws RemoteException;
}
