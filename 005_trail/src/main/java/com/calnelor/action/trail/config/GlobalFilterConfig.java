package com.calnelor.action.trail.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans the whole com.calnelor package tree, so every component under that root gets registered,
 * not just this module's.
 */
@Configuration
@ComponentScan("com.calnelor")
public class GlobalFilterConfig {
}
