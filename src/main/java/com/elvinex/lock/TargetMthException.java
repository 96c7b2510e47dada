/*
 * Wraps an exception thrown by the intercepted target method, so the lock aspect can tell it apart
 * from its own lock failures and rethrow it.
 */
package com.elvinex.lock;

/**
 * 目标切入点方法异常
 */
public class TargetMthException extends Exception {
    private static final long serialVersionUID = 1L;

    public TargetMthException() {
        super();
    }

    public TargetMthException(Throwable ex) {
        super(ex);
    }

    public TargetMthException(String message, Throwable ex) {
        super(message, ex);
    }
}
