package com.calnelor.action.trail.starter.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The trail queue: how many events it holds before dropping new ones, and how many go in one send.
 */
@Data
@ConfigurationProperties(prefix = "action.trail.queue")
public class TrailQueueConfigProps {
    /**
     * Passed to LinkedBlockingQueue, whose constructor throws for zero or less.
     */
    private int capacity = 10000;
    /**
     * One event is always taken alone first, so values below 2 give batches of one.
     */
    private int batchSize = 100;
}
