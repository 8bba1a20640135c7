package com.calnelor.action.trail.config;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Configuration;

/**
 * Scans all of com.calnelor for Feign clients, including SaveMessageClient.
 */
@Configuration
@EnableFeignClients("com.calnelor")
public class GlobalFilterConfig {

}
