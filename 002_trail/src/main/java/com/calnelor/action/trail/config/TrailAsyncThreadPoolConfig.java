/*
 * Builds the bounded pool that runs audit uploads. Its workers are named non-daemon threads, and a
 * rejected task makes it throw ActionBusyException.
 */
package com.calnelor.action.trail.config;

import com.calnelor.action.trail.ActionBusyException;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步线程池配置
 *
 */
public class TrailAsyncThreadPoolConfig {

    private static final int PROCESSORS_COUNT = Runtime.getRuntime().availableProcessors();

    public Executor actionTrailThreadPool() {
        return createThreadPool();
    }

    private Executor createThreadPool() {
        // The counter is per pool, so each new pool names its threads from action-trail-0 upward.
        AtomicInteger count = new AtomicInteger(0);
        // With 4 processors the pool keeps 20 core threads. Further tasks fill a queue of 1000,
        // and only then does it add threads, up to 30. A task that arrives when all 30 are busy
        // and the queue is full is rejected, and extra threads idle for 1 minute are retired.
        return new ThreadPoolExecutor (
                PROCESSORS_COUNT * 5,
                PROCESSORS_COUNT * 5 + 10,
                1,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(1000),
                (r) -> {
                    Thread thread = new Thread(r);
                    thread.setDaemon(false);
                    thread.setName("action-trail-" + count.getAndIncrement());
                    return thread;
                },
                (r, executor) -> {
                    throw new ActionBusyException("系统正忙,请稍后再试!");
                }
        );
    }
}
