package com.calnelor.action.trail.config;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans the whole com.calnelor package tree, so every component under that root gets registered,
 * not just this module's. Scans all of com.calnelor for Feign clients, including SaveMessageClient.
 */
@Configuration
@ComponentScan("com.calnelor")
@EnableFeignClients("com.calnelor")
public class GlobalFilterConfig {
}
