package com.calnelor.tenant.security.autoscan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the tenant-security library's annotation naming the resource codes a handler
 * guards.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedDefinition {
    String[] resources() default {};
}
