/*
 * Wraps java.net.Socket so that the standard timeout setter has no effect, and only
 * setCynSoTimeout can change the read timeout.
 */
package com.welnomex.probe;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class CynSocket extends Socket
{
  public static final String COPYRIGHT =
  "Licensed Materials - Property of ExampleSoft\n\n\n" +          //$NON-NLS-1$
  "(C) Copyright ExampleSoft 2005 All Rights Reserved.\n\n" + //$NON-NLS-1$
  "US Government Users Restricted Rights - Use, duplication or\n" +       //$NON-NLS-1$
  "disclosure restricted by GSA ADP Schedule Contract with ExampleSoft.\n" +  //$NON-NLS-1$
  "\n@(#)39   1.5   ppe.probe/src/java/com/welnomex/probe/CynSocket." +  //$NON-NLS-1$
  "java, am_ppe.probe, itcam6, 20060328161513 6/30/05 20:26:43\n";    //$NON-NLS-1$

  /**
   * Calls the no-argument Socket constructor implicitly, so the socket starts unconnected.
   */
  public CynSocket() throws IOException {
  }

  public CynSocket(String host, int port) throws IOException
  {
    super(host, port);
  }

  public synchronized void setCynSoTimeout(int timeout)
    throws SocketException
  {
    super.setSoTimeout(timeout);
  }

  /**
   * This override is empty, so any setSoTimeout call on this socket leaves the timeout unchanged.
   * setCynSoTimeout reaches the real setter through super.
   */
  public synchronized void setSoTimeout(int timeout)
    throws SocketException
  {
  }
}
