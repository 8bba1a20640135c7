/*
 * Wires the audit trail: a servlet filter on every URL, a default pusher with its own thread pool,
 * and the interceptor that feeds whichever pusher bean exists. The class applies only when the
 * pusher interface is on the classpath. An application can declare its own PushDataToKafakaService
 * bean, and the default one is then not created.
 */
package com.calnelor.action.trail.config;

import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.service.impl.PushDataToKafakaServiceImpl;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(PushDataToKafakaService.class)
@EnableConfigurationProperties(TrailSetting.class)
public class ActionTrailAutoConfiguration {

    @Autowired
    private TrailSetting trailSetting;

    @Bean
    public FilterRegistrationBean httpServletRequestReplacedRegistration() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(new HttpServletRequestReplacedFilter());
        registration.addUrlPatterns("/*");
        registration.addInitParameter("paramName", "paramValue");
        registration.setName("httpServletRequestReplacedFilter");
        // Order 1 runs this filter ahead of registered filters that have higher order values.
        registration.setOrder(1);
        return registration;
    }

    /**
     * Not a bean: each call builds a new thread pool, and here it only supplies the default
     * pusher's executor.
     */
    public Executor actionTrailThreadPool() {
        return new TrailAsyncThreadPoolConfig().actionTrailThreadPool();
    }

    @Bean
    @ConditionalOnMissingBean(PushDataToKafakaService.class)
    public PushDataToKafakaService proxyCreatePushDataToKafakaService() {
        return new PushDataToKafakaServiceImpl().setExecutor(actionTrailThreadPool());
    }

    /**
     * Takes the pusher bean, whether this configuration made it or the application did.
     */
    @Bean
    public ActionTrailInterceptor actionTrailInterceptor (PushDataToKafakaService pushDataToKafakaService) {
        return new ActionTrailInterceptor(pushDataToKafakaService);
    }
}
