/*
 * Makes Spring pass exceptions thrown by void @Async methods, which have no caller to receive
 * them, to AsyncExceptionHandler for logging.
 */
package com.zenrelix.ascema.managerservice;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;

@Configuration
public class AsyncConfig implements AsyncConfigurer {

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new AsyncExceptionHandler();
    }
}
