package com.calnelor.action.trail.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an audited entity: enable=false opts it out; the field names say which properties give
 * the operation message its relation ids and status.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Trail {
    /**
     * Only enable=false opts an entity out; leaving it unset records the entity.
     */
    boolean enable() default true;

    String relLeftField() default "";

    String relRightField() default "";

    /**
     * May name the same property as another field; each id then takes that property's value.
     */
    String relMiddleField() default "";

    String statusField() default "";
}
