package com.calnelor.action.trail.starter.context;

import org.springframework.context.ApplicationContext;

/**
 * Static access to the application's settings and beans for code that Spring does not create.
 */
public class SpringContextHolder {
    /**
     * Set only by the constructor, so the static methods see a context only after Spring has built
     * this bean; a later instance replaces it.
     */
    private static ApplicationContext applicationContext;

    public SpringContextHolder(ApplicationContext applicationContext) {
        SpringContextHolder.applicationContext = applicationContext;
    }

    /**
     * Throws NullPointerException before the holder is built or after clearHolder, unlike getBean.
     */
    public static String getProperties(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }

    public static <T> T getProperties(String key, T defaultValue, Class<T> type) {
        return applicationContext.getEnvironment().getProperty(key, type, defaultValue);
    }

    /**
     * Null where the context has no such bean.
     */
    public static <T> T getBean(Class<T> type) {
        return applicationContext == null ? null : applicationContext.getBeanProvider(type).getIfAvailable();
    }

    /**
     * After this, getBean returns null until a new holder is constructed.
     */
    public static void clearHolder() {
        applicationContext = null;
    }
}
