/*
 * Starts the polling loop once at startup by handing ActionTrailAsync.pollQueueAndSave to the
 * atExecutor pool, where it holds one thread until interrupted.
 */
package com.calnelor.action.trail.reactor.filters;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ActionTrailAsyncRunner implements InitializingBean {
    @Autowired
    ActionTrailAsync actionTrailAsync;

    @Autowired
    @Qualifier("atExecutor")
    Executor executor;

    @Override
    public void afterPropertiesSet() {
        executor.execute(()->{
            actionTrailAsync.pollQueueAndSave();
        });
    }
}
