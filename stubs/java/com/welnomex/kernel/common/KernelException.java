// Stand-in for the kernel client (Welnomex kernel), which can't be had: a kernel call that failed.
package com.welnomex.kernel.common;

public class KernelException extends Exception {

    public KernelException( String message ) {
        super( message );
    }

    public KernelException( String message, Throwable cause ) {
        super( message, cause );
    }
}
