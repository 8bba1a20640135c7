/*
 * Records an audit event after each successful call to a method marked with ActionTrailLog, either
 * on the method or on its class. afterReturning builds one MetricEvent in a fixed chain: user
 * details and an event id first, then the annotation's resource fields and matching argument
 * values, then request and response details. It then posts the event with the user's tenant id. An
 * exception anywhere in the chain is logged and swallowed, so the later steps are skipped and
 * nothing is posted.
 */
package com.calnelor.action.trail.aspect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.action.trail.annotation.ActionTrailLog;
import com.calnelor.action.trail.client.SaveMessageClient;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@ConditionalOnProperty(prefix = "action.trail", name = "type", havingValue = "application", matchIfMissing = true)
public class ActionTrailAspect {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Supplies the parameter names that getParams compares with the annotation's resourceId.
     */
    private ParameterNameDiscoverer pnd = new DefaultParameterNameDiscoverer();

    @Autowired
    private SaveMessageClient saveMessageClient;

    /**
     * Matches methods carrying the annotation and every method of a class carrying it.
     */
    @Pointcut("@annotation(com.calnelor.action.trail.annotation.ActionTrailLog) || "
            + "@within(com.calnelor.action.trail.annotation.ActionTrailLog)")
    public void pointCut() {
    }

    /**
     * Runs only when the intercepted method returns normally, so a thrown exception produces no
     * event.
     */
    @AfterReturning("pointCut()")
    public void afterReturning(JoinPoint point) throws Throwable {
        try {
            logger.info("***开始拦截行为日志***");
            MetricEvent event = new MetricEvent();
            // getUserInfo and getResourceMsg return this so the steps can chain; if one throws,
            // the later steps never run.
            this.getUserInfo(event).getResourceMsg(point, event).getRemoteHost(event);
            logger.info("event:{}", event.toString());
            // The tenant id copied from the current user becomes the path variable of the post.
            saveMessageClient.saveAction(event, event.getTenantId());
        } catch (Exception e) {
            logger.error("afterReturn error", e);
        }
    }
    /**
     * 获取用户信息
     */
    private ActionTrailAspect getUserInfo(MetricEvent event) {
        // Expects a user to be held for the current thread; if there is none, the resulting
        // exception is caught in afterReturning.
        IAuthorizedUser user = UserInfoHolder.get();
        event.setUserId(user.getId());
        event.setUsername(user.getUsername());
        event.setAccountId(user.getAccountId());
        event.setTenantId(user.getTenantId());
        event.setTenantName(user.getTenantName());
        event.setLoginId(user.getLoginId());
        event.setEventTime(new Date());
        event.setEventId(UUID.randomUUID().toString());
        return this;
    }

    private ActionTrailAspect getResourceMsg(JoinPoint point, MetricEvent event) throws Throwable {
        MethodSignature sign = (MethodSignature) point.getSignature();
        Method method = sign.getMethod();
        // A method-level annotation takes precedence; for methods matched only through @within,
        // the annotation is read from the target object's class.
        ActionTrailLog annotation = method.getAnnotation(ActionTrailLog.class);
        if (annotation == null){
            annotation=point.getTarget().getClass().getAnnotation(ActionTrailLog.class);
        }
        String resourceId = annotation.resourceId();
        String resourceType = annotation.resourceType();
        String serviceName = annotation.serviceName();
        // resourceId names the parameters or fields whose values are collected; it is not an id
        // value itself.
        String resourceIdValue = this.getParams(point, resourceId);
        event.setResourceId(resourceIdValue);
        event.setResourceType(resourceType);
        event.setServiceName(serviceName);
        return this;

    }

    private void getRemoteHost(MetricEvent event) {
        // Needs servlet request attributes bound to this thread, so events can only be built for
        // calls made while handling an HTTP request.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
        String url = request.getRequestURL().toString();
        String httpMethod = request.getMethod();
        String path = request.getRequestURI();
        String host = request.getHeader("host");
        // The status is read while the advice runs, so it reflects what has been set on the
        // response up to that point.
        int status = response.getStatus();
        event.setUri(url);
        event.setHost(host);
        event.setPath(path);
        event.setHttpMethod(httpMethod);
        event.setScheme(request.getScheme());
        event.setStatus(status);
    }

    /**
     * Collects every argument value whose name equals key and returns them as a JSON array string,
     * or an empty string when there are no arguments. Simple-typed parameters are matched by
     * parameter name, and any other argument is searched field by field. For example, with key id,
     * update(Long id, UserDto dto) called with 5 and a dto whose id field is 7 yields [5,7].
     */
    private String getParams(JoinPoint joinPoint, String key) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        Object[] args = joinPoint.getArgs();
        if (null == args || args.length == 0) {
            return "";
        }
        String[] parameterNames = pnd.getParameterNames(method);
        Class<?>[] parameterTypes = signature.getParameterTypes();
        List<Object> resourceIds = Lists.newArrayList();
        for (int i = 0; i < args.length; i++) {
            if (!checkParamType(parameterTypes[i])) {
                // Each argument gets a fresh identity-based visited set, so an object reachable
                // from two arguments is searched once for each of them.
                getResourceValue(key, args[i], resourceIds, Collections.newSetFromMap(new IdentityHashMap<>()));
            } else {
                if (key.equals(parameterNames[i])) {
                    // A null simple argument is recorded as an empty string.
                    resourceIds.add(null == args[i] ? ""  : args[i]);
                }
            }
        }
        return JSONObject.toJSONString(resourceIds);
    }

    /**
     * Walks declared fields recursively, each object once; static and superclass fields are not
     * visited, and a null value fails inside this try and is logged.
     */
    private void getResourceValue(String key, Object arg, List<Object> resourceIds, Set<Object> visited) {
        // Each recursive call has its own try, so a failure inside one nested object skips only
        // that object's remaining fields, and the caller carries on.
        try {
            Field[] fields = arg.getClass().getDeclaredFields();
            // Identity comparison stops cycles, such as two objects referring to each other,
            // whatever their equals does.
            if (!visited.add(arg)) {
                return;
            }
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                // An array has no declared fields, so its contents are never searched.
                if (!this.checkParamType(field.getType())) {
                    Object obj = field.get(arg);
                    getResourceValue(key, obj, resourceIds, visited);
                } else {
                    if (key.equals(field.getName())) {
                        Object value = field.get(arg);
                        // Unlike in getParams, a null matching field is added as null.
                        resourceIds.add(value);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("getResourceValue error ", e);
        }
    }

    /**
     * Returns true for the eight primitive types, their wrappers, Date and String; these leaf
     * types are matched by name, and every other type is walked into.
     */
    private boolean checkParamType(Class object) {
        if (object.equals(int.class) || object.equals(Integer.class)) {
            return true;
        }
        if (object.equals(long.class) || object.equals(Long.class)) {
            return true;
        }
        if (object.equals(short.class) || object.equals(Short.class)) {
            return true;
        }
        if (object.equals(boolean.class) || object.equals(Boolean.class)) {
            return true;
        }
        if (object.equals(byte.class) || object.equals(Byte.class)) {
            return true;
        }
        if (object.equals(char.class) || object.equals(Character.class)) {
            return true;
        }
        if (object.equals(double.class) || object.equals(Double.class)) {
            return true;
        }
        if (object.equals(float.class) || object.equals(Float.class)) {
            return true;
        }
        if (object.equals(Date.class)) {
            return true;
        }
        if (object.equals(String.class)) {
            return true;
        }
        return object.getClass().isPrimitive();
    }
}
