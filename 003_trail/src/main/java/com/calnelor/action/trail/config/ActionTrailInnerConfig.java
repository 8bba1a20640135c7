/*
 * Hands the configured JWT signing secret to JwtUtil's static default once Spring gives this bean
 * its application context, then blanks the bean's own copy; when the property is absent, the
 * default from the @Value expression is used.
 */
package com.calnelor.action.trail.config;

import com.calnelor.action.trail.reactor.filters.ActionTrailAsync;
import com.calnelor.action.trail.utils.JwtUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

@Service
public class ActionTrailInnerConfig implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ActionTrailInnerConfig.class);

    @Autowired
    private ActionTrailAsync actionTrailAsync;


    // jwt签名的盐
    @Value("${tenant.security.jwt.secret:JWT_SECRET_PLACEHOLDER}")
    private String defaultSecret;



    /**
     * Spring calls this after field injection, so defaultSecret already holds the resolved
     * property here; the context argument itself is not used.
     */
    @Override
    @SuppressWarnings("java:S2696")
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

        JwtUtil.setDefaultSecret(defaultSecret);


        defaultSecret = "";
    }

}
