// Stand-in for the kernel client (Welnomex kernel), which can't be had: the proxies a lookup found.
package com.welnomex.kernel.common;

public class ServiceProxyList {

    private final ServiceProxy[] proxies;
    private int cursor;

    public ServiceProxyList( ServiceProxy[] proxies ) {
        this.proxies = proxies;
    }

    public int size( ) {
        return proxies.length;
    }

    public void first( ) {
        cursor = 0;
    }

    public boolean hasNext( ) {
        return cursor < proxies.length;
    }

    public ServiceProxy next( ) {
        return proxies[cursor++];
    }
}
