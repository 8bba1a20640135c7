/*
 * Spring configuration that registers GlobalRequestBodyAdviceAdapter as a bean, built with the
 * servlet request Spring supplies, and turns on asynchronous method execution through
 * @EnableAsync.
 */
package com.calnelor.action.trail.starter.config;

import com.calnelor.action.trail.starter.adapter.GlobalRequestBodyAdviceAdapter;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@ConditionalOnMissingBean(AdapterConfig.class)
@Configuration("trailAdapterConfig")
public class AdapterConfig implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AdapterConfig.class);

    private ApplicationContext applicationContext;

    public AdapterConfig() {
        log.info("AdapterConfig initialized");
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        // Spring calls this during initialization with the owning context, which is kept on this
        // instance.
        this.applicationContext = applicationContext;
    }

    @Bean
    public GlobalRequestBodyAdviceAdapter globalRequestBodyAdviceAdapter(HttpServletRequest httpServletRequest) {
        return new GlobalRequestBodyAdviceAdapter(httpServletRequest);
    }
}
