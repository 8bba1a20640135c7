/*
 * Records a trail event after each successful call to a method marked with ActionTrailLog, or to a
 * method of a class marked with it. After the advised method returns, the advice fills one
 * MetricEvent in a fixed chain: first user and tenant data from UserInfoHolder, then resource
 * type, service name and resource id from the annotation and the call's arguments, then request
 * details from the reactive request holder. The event is logged and handed to SaveMessageClient
 * under its tenant id. The resource id is found by name, either as a simple-typed parameter or as
 * a field inside an object argument, and is serialized as a JSON array.
 */
package com.calnelor.action.trail.aspect;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.action.trail.annotation.ActionTrailLog;
import com.calnelor.action.trail.client.SaveMessageClient;
import com.calnelor.action.trail.reactor.filters.ReactiveRequestContextHolder;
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

/**
 *  行为轨迹切面
 */
@Aspect
@Component
@ConditionalOnProperty(prefix = "action.trail" , name = "type" , havingValue = "application" , matchIfMissing = false)
public class ActionTrailAspect {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Reads the names of the advised method's parameters so that a simple-typed argument can be
     * matched against the annotation's resourceId name.
     */
    private ParameterNameDiscoverer pnd = new DefaultParameterNameDiscoverer();

    @Autowired
    private SaveMessageClient saveMessageClient;

    /**
     * 设置连接点
     */
    @Pointcut("@annotation(com.calnelor.action.trail.annotation.ActionTrailLog) || @within(com.calnelor.action.trail.annotation.ActionTrailLog)")
    public void pointCut() {}

    /**
     * Runs only when the advised method returns normally; any exception while building or saving
     * the event is caught and logged here, so it never reaches the caller.
     */
    @AfterReturning("pointCut()")
    public void afterReturning(JoinPoint point) throws Throwable {
        try {
            MetricEvent event = new MetricEvent();
            // Each step returns this so the fills can chain; user data goes first because it sets
            // the tenant id that is used as the key when saving.
            this.getUserInfo(event)
                .getResourceMsg(point,event)
                .getRemoteHost(event);
            logger.info("event:{}",event.toString());
            saveMessageClient.saveAction(event,event.getTenantId());
        } catch(Exception e) {
            logger.error("afterReturn error",e);
        }
    }

    /**
     * Copies identity fields from the user bound to the current context, and stamps the event with
     * the current time and a fresh random UUID as its id.
     */
    private ActionTrailAspect getUserInfo( MetricEvent event) {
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

    /**
     * @Description 获取参数相关
     * @param point
     * @param event
     * @return this
     */
    private ActionTrailAspect getResourceMsg( JoinPoint point,MetricEvent event) throws Throwable {
        MethodSignature sign = (MethodSignature) point.getSignature();
        Method method = sign.getMethod();
        // A method-level annotation wins; the annotation on the target object's class is the
        // fallback when only the class carries it.
        ActionTrailLog annotation = method.getAnnotation(ActionTrailLog.class);
        if (annotation == null) {
            annotation = point.getTarget().getClass().getAnnotation(ActionTrailLog.class);
        }
        String resourceId = annotation.resourceId();
        String resourceType = annotation.resourceType();
        String serviceName = annotation.serviceName();
        // resourceId in the annotation is the name to look up, not the value itself; the values
        // found become the event's resource id as a JSON array string.
        String resourceIdValue = this.getParams(point,resourceId);
        event.setResourceId(resourceIdValue);
        event.setResourceType(resourceType);
        event.setServiceName(serviceName);
        return this;
    }

    /**
     * 获取请求相关信息
     * @param event
     */
    private void getRemoteHost( MetricEvent event){
        // Registers a callback that copies the path, HTTP method, remote host name and URI scheme
        // onto the event when the current request is emitted.
        ReactiveRequestContextHolder.getRequest().doOnSuccess(request -> {
            String url = request.getPath().value();
            String httpMethod = request.getMethod().name();
            String path = request.getPath().toString();
            String host = request.getRemoteAddress().getHostName();
            event.setUri(url);
            event.setHost(host);
            event.setPath(path);
            event.setHttpMethod(httpMethod);
            event.setScheme(request.getURI().getScheme());
        });
    }

    private String getParams(JoinPoint joinPoint, String key) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        Object[] args = joinPoint.getArgs();
        // A call with no arguments yields an empty string rather than an empty JSON array.
        if (args == null || args.length==0) {
            return "";
        }
        String[] parameterNames = pnd.getParameterNames(method);
        Class<?>[] parameterTypes = signature.getParameterTypes();
        List<Object> resourceIds = Lists.newArrayList();
        // Example: for update(String id, Order order) with key "id", the String named id is added
        // directly, with null becoming "". The order argument is searched field by field. With
        // values "42" and an Order.id of 7, the result is ["42",7].
        for (int i = 0; i < args.length; i++) {
            if(!checkParamType(parameterTypes[i])){
                // Each non-simple argument gets its own identity-based visited set. Cycles inside
                // one argument end, but an object reached from two arguments is searched twice.
                getResourceValue(key,args[i],resourceIds,Collections.newSetFromMap(new IdentityHashMap<>()));
                continue;
            }
            // A simple-typed argument matches by its parameter name, not by any field inside it.
            if (key.equals(parameterNames[i])) {
                resourceIds.add(null == args[i] ? "":args[i]);
            }
        }
        return JSONObject.toJSONString(resourceIds);
    }

    /**
     * Appends into the shared list. Nested objects are searched recursively, each once, and every
     * field with a matching name is added, including null values. Static fields are skipped.
     */
    private void getResourceValue(String key,Object arg, List<Object> resourceIds, Set<Object> visited) {
        try{
            // Only fields declared on the object's own class are read, not inherited ones.
            Field[] fields = arg.getClass().getDeclaredFields();
            // Identity, not equals, decides whether an object was already seen, which stops
            // reference cycles from recursing forever.
            if (!visited.add(arg)) {
                return;
            }
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Needed to read private fields. Every matching field name in the object graph
                // adds one entry, so duplicate values are kept.
                field.setAccessible(true);
                if(!checkParamType(field.getType())){
                    Object obj = field.get(arg);
                    getResourceValue(key,obj,resourceIds,visited);
                    continue;
                }
                // A simple-typed field is matched only on its own name.
                if (key.equals(field.getName())) {
                    Object value = field.get(arg);
                    resourceIds.add(value);
                }
            }
        }catch (Exception e){
            // A failure ends the search of this object only; values already appended stay in the
            // list.
            logger.error("getResourceValue error ",e);
        }
    }

    /**
     * Treats primitives, their wrappers, String and Date as simple values that are compared by
     * name; any other type is searched as an object.
     */
    private boolean checkParamType(Class object) {
        if (object.equals(int.class) || object.equals(Integer.class)){
            return true;
        }
        else if(object.equals(long.class) || object.equals(Long.class)) {
            return true;
        }
        else if(object.equals(short.class) || object.equals(Short.class)) {
            return true;
        }
        else if(object.equals(boolean.class) || object.equals(Boolean.class)) {
            return true;
        }
        else if(object.equals(byte.class) || object.equals(Byte.class)) {
            return true;
        }
        else if(object.equals(char.class) || object.equals(Character.class)) {
            return true;
        }
        else if(object.equals(double.class) || object.equals(Double.class)) {
            return true;
        }
        else if(object.equals(float.class) || object.equals(Float.class)) {
            return true;
        }
        else if(object.equals(Date.class)) {
            return true;
        }
        else if(object.equals(String.class)) {
            return true;
        }else {
            return object.getClass().isPrimitive();
        }
    }
}
