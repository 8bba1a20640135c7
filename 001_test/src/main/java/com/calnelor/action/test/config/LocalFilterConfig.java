/*
 * Registers the local gateway filter as a bean and imports the trail service implementation, with
 * Feign clients enabled across the com.calnelor packages.
 */
package com.calnelor.action.test.config;

import com.calnelor.action.test.filter.LocalFilter;
import com.calnelor.action.trail.service.impl.ActionTrailServiceImpl;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@EnableFeignClients(basePackages = {"com.calnelor"})
@Configuration
@Import({ActionTrailServiceImpl.class})
public class LocalFilterConfig {

    // Creating the filter through a bean method lets Spring inject its autowired fields, and as a
    // GlobalFilter it applies to every gateway route.
    @Bean
    public GlobalFilter localFilter() {
        return new LocalFilter();
    }

    // Feign's encoder and decoder need the converters, which Boot makes only for servlet apps.
    @Bean
    public HttpMessageConverters httpMessageConverters() {
        return new HttpMessageConverters();
    }
}
