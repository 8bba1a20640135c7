/*
 * Builds the executor bean named atExecutor, sized from ThreadPoolConfigProps, on which background
 * action-trail work runs.
 */
package com.calnelor.action.trail.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableConfigurationProperties(ThreadPoolConfigProps.class)
public class AtThreadPoolConfig {
    // 线程名前缀
    private static final String THREAD_NAME_PREFIX = "ActionTrail-";
    @Autowired
    private ThreadPoolConfigProps poolConfigProps;

    /**
     * New tasks first fill the core threads, then wait in a queue of queueCapacity, and only then
     * grow the pool toward maxPoolSize; beyond that, CallerRunsPolicy runs the task on the thread
     * that submitted it.
     */
    @Bean(name = "atExecutor")
    public Executor getAsyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(poolConfigProps.getCorePoolSize());
        executor.setMaxPoolSize(poolConfigProps.getMaxPoolSize());
        executor.setQueueCapacity(poolConfigProps.getQueueCapacity());
        executor.setThreadNamePrefix(THREAD_NAME_PREFIX);

        // rejection-policy：当pool已经达到max size的时候，如何处理新任务
        // CALLER_RUNS：不在新线程中执行任务，而是由调用者所在的线程来执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // initialize() creates the underlying ThreadPoolExecutor from the settings above, so every
        // setter must run before this call.
        executor.initialize();
        return executor;
    }
}
