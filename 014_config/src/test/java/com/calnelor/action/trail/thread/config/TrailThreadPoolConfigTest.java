/*
 * Starts TrailThreadPoolConfig in an ApplicationContextRunner with the trail enabled and a pool of
 * exactly one thread. It then checks that a TransmittableThreadLocal value set on the test thread
 * is seen by a task run on the trail executor bean.
 */
package com.calnelor.action.trail.thread.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class TrailThreadPoolConfigTest {

    @Test
    void tasksOfTheTrailPoolCarryTheSubmittersTransmittableValues() {
        TransmittableThreadLocal<String> trail = new TransmittableThreadLocal<>();
        new ApplicationContextRunner().withUserConfiguration(TrailThreadPoolConfig.class)
                .withPropertyValues("action.trail.enable=true", "action.trail.thread-pool.core-pool-size=1",
                        "action.trail.thread-pool.max-pool-size=1")
                .run(context -> {
                    // The executor is looked up by the name constant that the configuration gives
                    // the bean.
                    Executor pool = context.getBean(TrailThreadPoolConfig.ASYNC_THREAD_POOL_EXECUTOR_TRAIL_NAME, Executor.class);
                    // the pool's one thread starts before the value is set, so only TTL can carry it
                    CompletableFuture.runAsync(() -> { }, pool).get();
                    trail.set("trace-1");
                    // supplyAsync returns the value as read on the pool thread, so "trace-1" shows
                    // the executor passes on the submitter's value at the time the task is
                    // submitted.
                    assertThat(CompletableFuture.supplyAsync(trail::get, pool).get()).isEqualTo("trace-1");
                });
    }
}
