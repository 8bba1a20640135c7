/*
 * Retry settings bound from action.trail.feign.retry; period is used as milliseconds and maxPeriod
 * as seconds, so the defaults give 100 ms and 1000 ms.
 */
package com.calnelor.action.trail.client.retry.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ToString
@ConfigurationProperties(prefix = "action.trail.feign.retry")
public class FeignRetryConfigProps {
    /* 间隔 */
    private long period = 100L;
    /* 最大重试间隔 */
    private long maxPeriod = 1L;
    /* 重试次数 */
    private int maxAttempts = 5;
}
