/*
 * Wires action trail recording into a Spring MVC application: it binds queue and trail properties,
 * creates the Feign client for ActionTrailApi with retry settings from FeignRetryConfig, and
 * registers a request interceptor. An ActionTrailAsync bean is built from that client and the
 * queue properties, and a runner bean starts its loop once the application is up. The stored
 * application context feeds a SpringContextHolder bean, which is cleared again when this
 * configuration is destroyed.
 */
package com.calnelor.action.trail.server.config;

import com.calnelor.action.trail.client.retry.config.FeignRetryConfig;
import com.calnelor.action.trail.client.retry.config.FeignRetryConfiguration;
import com.calnelor.action.trail.servlet.interceptor.ActionTrailInterceptor;
import com.calnelor.action.trail.spi.api.global.ActionTrailApi;
import com.calnelor.action.trail.starter.advice.GlobalRequestBodyAdviceAdapter;
import com.calnelor.action.trail.starter.config.ActionTrailConfig;
import com.calnelor.action.trail.starter.config.TrailQueueConfigProps;
import com.calnelor.action.trail.starter.context.SpringContextHolder;
import com.calnelor.action.trail.starter.core.ActionTrailAsync;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Skips this whole configuration when a bean of this type is already registered.
 */
@ConditionalOnMissingBean(ActionTrailConfiguration.class)
@Configuration(value = "actionTrailConfiguration")
@EnableConfigurationProperties({TrailQueueConfigProps.class, ActionTrailConfig.class})
@EnableFeignClients(clients = ActionTrailApi.class)
@Import(FeignRetryConfig.class)
public class ActionTrailConfiguration implements WebMvcConfigurer, ApplicationContextAware, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(ActionTrailConfiguration.class);

    // Set by setApplicationContext, which Spring calls on this configuration before invoking its
    // bean methods, so springContextHolder sees a filled value.
    private ApplicationContext applicationContext;

    public ActionTrailConfiguration() {
        log.info("ActionTrailConfiguration initialized");
    }

    @Bean(name = "springApplicationContextHolder")
    public SpringContextHolder springContextHolder() {
        return new SpringContextHolder(applicationContext);
    }

    // Not a bean method, so every call returns a new interceptor that Spring does not manage.
    public ActionTrailInterceptor actionTrailInterceptor() {
        return new ActionTrailInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        log.info("registry interceptor:ActionTrailInterceptor");
        // Higher order values run later, so this interceptor runs after any registered with a
        // smaller order.
        registry.addInterceptor(actionTrailInterceptor()).order(2147482657);
    }

    // FeignRetryConfig's retryer, bound to action.trail.feign.retry.*, takes this name first.
    @Bean(name = "feignRetryConfiguration")
    @ConditionalOnMissingBean(name = "feignRetryConfiguration")
    public FeignRetryConfiguration feignClientConfiguration() {
        return new FeignRetryConfiguration();
    }

    @Bean(name = "trailApplicationRunnerImpl")
    public ApplicationRunnerImpl applicationRunnerImpl(@Autowired(required = false) ActionTrailAsync actionTrailAsync) {
        return new ApplicationRunnerImpl(actionTrailAsync);
    }

    // Either argument is null when no matching bean exists, and both are passed unchanged to
    // ActionTrailAsync.
    @Bean
    public ActionTrailAsync actionTrailAsync(@Autowired(required = false) ActionTrailApi actionTrailApi,
                                             @Autowired(required = false) TrailQueueConfigProps trailQueueConfigProps) {
        return new ActionTrailAsync(actionTrailApi, trailQueueConfigProps);
    }
    // Created when action.trail.body.enable is true or absent; any other value leaves the advice
    // out.
    @Bean
    @ConditionalOnProperty(prefix="action.trail.body",name="enable",havingValue = "true",matchIfMissing = true)
    public GlobalRequestBodyAdviceAdapter globalRequestBodyAdviceAdapter(HttpServletRequest httpServletRequest){
        // Spring injects a proxy that resolves to the request on the current thread, so one
        // adapter serves every request.
        return new GlobalRequestBodyAdviceAdapter(httpServletRequest);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void destroy() {
        // Runs on context shutdown and clears the holder filled through springContextHolder.
        SpringContextHolder.clearHolder();
    }
}
