package com.zenrelix.ascema.managerservice;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;

/**
 * This is only used for exceptions in asynchronous methods.   Synchronous methods must catch 
 * their own exceptions.
 */
class AsyncExceptionHandler implements AsyncUncaughtExceptionHandler {
    private static final Logger logger = Logger.getLogger(AsyncExceptionHandler.class.getName());

    @Override
    public void handleUncaughtException(Throwable ex, Method method, Object... params) {
        // Only the message is logged, not the stack trace or the call parameters. Async methods
        // that return a Future report their exceptions through the Future and never reach this
        // handler.
        logger.log(Level.SEVERE, "Unexpected asynchronous exception at : {0}.{1}  {2}", 
                new Object[]{method.getDeclaringClass().getName(), method.getName(), ex.getMessage()});
    }
}
