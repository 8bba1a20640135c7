/*
 * Spring configuration that binds the action.trail.feign.retry properties and exposes a Feign
 * retryer bean built from them. The constructor receives the bound properties and only logs them.
 * The bean method hands the same properties to FeignRetryConfiguration, which turns them into
 * retry intervals and an attempt limit.
 */
package com.calnelor.action.trail.client.retry.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * feign重试
 *
 */
@EnableAsync
@Configuration(value = "FeignRetryConfig")
@ConditionalOnMissingBean(value = FeignRetryConfig.class)
@EnableConfigurationProperties(value = FeignRetryConfigProps.class)
public class FeignRetryConfig {
    private static final Logger log = LoggerFactory.getLogger(FeignRetryConfig.class);

    public FeignRetryConfig( FeignRetryConfigProps feignRetryConfigProps ){
        log.info("FeignRetryConfig-initialized,feignRetryConfigProps:{}",feignRetryConfigProps );
    }

    @Bean(name = "feignRetryConfiguration")
    public FeignRetryConfiguration feignClientConfiguration(
            @Autowired(required = false) FeignRetryConfigProps feignRetryConfigProps){
        // The properties are passed on unconverted; maxPeriod is turned from seconds into
        // milliseconds inside FeignRetryConfiguration.
        return new FeignRetryConfiguration(feignRetryConfigProps);
    }


}
