/*
 * Builds the application's async thread pool from the sizes bound in ThreadPoolConfigProps and
 * wraps it with TTL, so TransmittableThreadLocal values reach pooled tasks. Spring uses
 * getAsyncExecutor as the default executor for @Async methods. The bean method exposes a pool
 * under ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME and also keeps it in a field. At shutdown, destroy
 * reads only that field, so only the pool created through the bean method is shut down.
 */
package com.calnelor.action.trail.thread.config;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Binds ThreadPoolConfigProps so the constructor can receive it, and skips this configuration when
 * a GlobalThreadPoolConfig bean already exists.
 */
@EnableAsync
@ConditionalOnMissingBean(GlobalThreadPoolConfig.class)
@Configuration("globalTrailThreadPoolConfig")
@EnableConfigurationProperties({ThreadPoolConfigProps.class})
public class GlobalThreadPoolConfig implements ApplicationContextAware, AsyncConfigurer, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(GlobalThreadPoolConfig.class);
    private final ThreadPoolConfigProps threadPoolConfigProps;
    private static final String THREAD_NAME_PREFIX = "async-thread-trail-";
    // Public so other beans can inject the trail pool by this qualifier; the same name labels the
    // pool in shutdown log lines.
    public static final String ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME = "asyncThreadPoolExecutorTrail";
    private ApplicationContext applicationContext;
    // Set only by getAsyncThreadPoolExecutor; it stays null if that bean was never created, and
    // destroy then does nothing.
    private ExecutorService asyncThreadPoolExecutor;

    public GlobalThreadPoolConfig(ThreadPoolConfigProps threadPoolConfigProps) {
        log.info("AdapterConfig initialized");
        this.threadPoolConfigProps = threadPoolConfigProps;
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 获取异步线程池执行器
     *
     * @return 异步线程池执行器
     */
    @Bean(ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME)
    public ExecutorService getAsyncThreadPoolExecutor() {
        // getAsyncExecutor gives the TTL wrapper around the pool, or the pool itself when the TTL
        // Java agent is loaded; either way tasks carry TransmittableThreadLocal values.
        ExecutorService executor = (ExecutorService) getAsyncExecutor();
        // A null wrapper stops bean creation with an exception instead of registering a null
        // executor.
        if (executor == null) {
            throw new RuntimeException("ttlWrapper is null");
        }
        asyncThreadPoolExecutor = executor;
        return executor;
    }

    /**
     * 获取异步执行器
     * 可通过 @Async(“executor1”); 调用自定义名称的线程池
     *
     * @return 异步执行器
     */
    @Override
    public Executor getAsyncExecutor() {
        log.info("global-thread-core-pool-size={}", threadPoolConfigProps.getCorePoolSize());
        log.info("global-thread-max-pool-size={}", threadPoolConfigProps.getMaxPoolSize());
        log.info("global-thread-queue-capacity={}", threadPoolConfigProps.getQueueCapacity());

        // Each call builds and initializes a fresh pool, so the @Async default and the named bean
        // are separate pools with equal settings. Overflow example with core 2, max 4 and queue
        // 10: tasks 1–2 start core threads, 3–12 wait in the queue, 13–14 add extra threads, and
        // task 15 runs on the submitting thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        //核心线程池大小
        executor.setCorePoolSize(threadPoolConfigProps.getCorePoolSize());
        //最大线程数
        executor.setMaxPoolSize(threadPoolConfigProps.getMaxPoolSize());
        //队列容量
        executor.setQueueCapacity(threadPoolConfigProps.getQueueCapacity());

        //线程名称前缀
        executor.setThreadNamePrefix(THREAD_NAME_PREFIX);
        // 当最大池已满时，此策略保证不会丢失任务请求，但是可能会影响应用程序整体性能。
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        //初始化线程
        executor.initialize();
        // 用 TTL 包装底层线程池，向任务传递 TransmittableThreadLocal 上下文
        return TtlExecutors.getTtlExecutorService(executor.getThreadPoolExecutor());
    }

    // shutdown stops new submissions but lets running and queued tasks finish, without waiting for
    // them.
    @Override
    public void destroy() {
        // Shut down the trail pool only; the pools of other beans are left to their owners.
        Map<String, ExecutorService>
                executorMap = asyncThreadPoolExecutor == null ? null
                : Collections.singletonMap(ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME, asyncThreadPoolExecutor);
        if (MapUtils.isNotEmpty(executorMap)) {
            executorMap.forEach((key, executor) -> {
                try {
                    executor.shutdown();
                } catch (Exception e) {
                    // The failure is logged and swallowed, so destroy never throws from a failed
                    // shutdown.
                    log.warn("{}.ThreadPoolExecutor shutdown failed, reason:{}", key, e.toString());
                }
            });
        }
    }
}
