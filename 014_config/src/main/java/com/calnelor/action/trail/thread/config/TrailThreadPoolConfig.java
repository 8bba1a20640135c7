/*
 * Builds one thread pool for trail work when action.trail.enable is true, sized from
 * ThreadPoolConfigProps, and publishes it as a bean wrapped so submitted tasks carry transmittable
 * thread-local values. The bean method builds the pool and keeps a reference in a field. When the
 * context closes, destroy shuts that same pool down.
 */
package com.calnelor.action.trail.thread.config;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * setting thread pool
 */
@Slf4j
@EnableAsync
@ConditionalOnExpression("${action.trail.enable:false}")
@Configuration(value = "globalTrailThreadPoolConfig")
@EnableConfigurationProperties(ThreadPoolConfigProps.class)
public class TrailThreadPoolConfig implements ApplicationContextAware, DisposableBean {

    /**
     * Supplies the core size, max size and queue capacity read in getAsyncExecutor.
     */
    private final ThreadPoolConfigProps threadPoolConfigProps;

    public TrailThreadPoolConfig(ThreadPoolConfigProps threadPoolConfigProps){
        log.info("TrailThreadPoolConfig-initialized,threadPoolConfigProps:{}", threadPoolConfigProps);
        this.threadPoolConfigProps = threadPoolConfigProps;
    }


    private static final String THREAD_NAME_PREFIX = "async-thread-trail-";

    public static final String ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME = "asyncThreadPoolExecutorTrail";

    private ApplicationContext applicationContext;

    /**
     * Assigned only by the bean method, so it stays null if the bean was never created and destroy
     * then does nothing.
     */
    private ExecutorService asyncThreadPoolExecutor;

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Bean(ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME)
    public ExecutorService getAsyncThreadPoolExecutor() {
        // getTtlExecutorService wraps the pool so that tasks submitted through this bean carry
        // transmittable thread-local values; with the TTL Java agent loaded it gives back the pool
        // itself, which the agent enhances.
        ExecutorService executor = (ExecutorService) this.getAsyncExecutor();
        if (executor == null) {
            throw new RuntimeException("ttlWrapper is null");
        }
        // Kept so destroy shuts down the same wrapped pool that other beans received.
        asyncThreadPoolExecutor = executor;
        return executor;
    }


    private Executor getAsyncExecutor(){
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(threadPoolConfigProps.getCorePoolSize());
        executor.setMaxPoolSize(threadPoolConfigProps.getMaxPoolSize());
        executor.setQueueCapacity(threadPoolConfigProps.getQueueCapacity());
        executor.setThreadNamePrefix(THREAD_NAME_PREFIX);
        // Example with core 2, max 4, queue 10: tasks 1–2 start new threads, tasks 3–12 wait in
        // the queue, and tasks 13–14 grow the pool to 4 threads. If all four are still busy and
        // the queue is full, task 15 runs on the submitting thread and slows the producer instead
        // of being dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // The underlying ThreadPoolExecutor exists only after initialize, so this call must come
        // before getThreadPoolExecutor.
        executor.initialize();
        // The raw ThreadPoolExecutor is wrapped, not the Spring executor, which is not registered
        // as a bean itself; that is why destroy shuts the pool down here.
        return TtlExecutors.getTtlExecutorService(executor.getThreadPoolExecutor());
    }

    @Override
    public void destroy() {
        // This shuts down only the trail pool, not the pools of other beans, and does not wait for
        // running tasks to finish.
        final Map<String, ExecutorService> executorMap = asyncThreadPoolExecutor == null ? null
                : Collections.singletonMap(ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME, asyncThreadPoolExecutor);
        // A null field gives a null map, which this check treats as empty.
        if(MapUtils.isNotEmpty(executorMap)){
            executorMap.forEach((key, executor)->{
                try {
                    executor.shutdown();
                }catch (final Exception e){
                    log.warn("{}.TrailThreadPoolExecutor shutdown failed, reason:{}", key, e.toString());
                }
            });
        }
    }

}
