package com.calnelor.action.trail.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from spring.trail.*; eventType is stamped on every event the interceptor uploads.
 */
@Data
@ConfigurationProperties(prefix = "spring.trail")
public class TrailSetting {

    /**
     * 事件类型
     */
    private String eventType;
}
