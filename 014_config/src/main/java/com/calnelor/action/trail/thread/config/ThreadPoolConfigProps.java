package com.calnelor.action.trail.thread.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Sizes of the trail's async pool, bound from action.trail.thread-pool.*.
 */
@Data
@ConfigurationProperties(prefix = "action.trail.thread-pool")
public class ThreadPoolConfigProps {
    /**
     * Bound from core-pool-size, max-pool-size and queue-capacity under action.trail.thread-pool.
     */
    private int corePoolSize = 2;
    private int maxPoolSize = 8;
    private int queueCapacity = 1000;
}
