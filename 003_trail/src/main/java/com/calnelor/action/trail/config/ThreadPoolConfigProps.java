package com.calnelor.action.trail.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Sizes of the atExecutor pool, bound from action.trail.thread-pool.*; one of its threads is taken
 * for good by the trail queue's poll loop.
 */
@Data
@ConfigurationProperties(prefix = "action.trail.thread-pool")
public class ThreadPoolConfigProps {
    /**
     * These defaults apply when the properties are not set. With one core thread held by the poll
     * loop, three remain.
     */
    private int corePoolSize = 4;
    private int maxPoolSize = 8;
    private int queueCapacity = 1000;
}
