package com.calnelor.action.trail.starter.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * action.trail.enable switches the trail on; accounts in action.trail.exclude-account-id are never
 * recorded.
 */
@Data
@ConfigurationProperties(prefix = "action.trail")
public class ActionTrailConfig {
    /**
     * Off by default, so nothing is recorded until a host sets action.trail.enable to true.
     */
    private Boolean enable = false;
    /**
     * Null when the property is not set.
     */
    private List<Long> excludeAccountId;
}
