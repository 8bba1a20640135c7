/*
 * Marks a method, or every method of a class, whose successful calls are recorded as audit events
 * with the given resource details.
 */
package com.calnelor.action.trail.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Runtime retention lets the aspect read the annotation by reflection.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ActionTrailLog {
    /**
     *   资源类型，例如：组织(org)，用户(user)，角色(role)，措施(mitigation)
     *   服务名称，例如：管理域(iam)，基础数据(base)...
     *   单个ID，单个ID多个ID组合(1,2....)
     */
    @NotNull
    @NotEmpty
    String resourceId();
    @NotNull
    @NotEmpty
    String resourceType();
    @NotNull
    @NotEmpty
    String serviceName();

}
