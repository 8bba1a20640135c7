/*
 * Annotation for a configuration class that imports TrailWebAdaptor through
 * ActiontrailImportSelector; the adaptor then adds the interceptor only when spring.trail.web is
 * true.
 */
package com.calnelor.action.trail.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(ActiontrailImportSelector.class)
public @interface EnableAutoUploadActionTrail {

}
