/*
 * Filter registration that configures itself after construction with the same filter, URL pattern,
 * init parameter, name and order as the bean in ActionTrailAutoConfiguration.
 */
package com.calnelor.action.trail.config;

import javax.annotation.PostConstruct;

import org.springframework.boot.web.servlet.FilterRegistrationBean;

/**
 *
 * 注册 HttpServletRequestReplacedFilter
 *
 */
public class RequestFilterRegistrationBean extends FilterRegistrationBean {

    @PostConstruct
    public void init() {
        setFilter(new HttpServletRequestReplacedFilter());
        addUrlPatterns("/*");
        addInitParameter("paramName", "paramValue");
        setName("httpServletRequestReplacedFilter");
        setOrder(1);
    }
}
