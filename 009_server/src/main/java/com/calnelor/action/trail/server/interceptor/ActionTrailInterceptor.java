/*
 * Records audit-trail data for each Spring MVC request handled by a controller method. preHandle
 * builds a TrailInfo from the request and from the method's AuthorizedDefinition annotation, then
 * stores it in TrailInfoHolder for code that runs later in the same request. afterCompletion
 * clears that holder once the request finishes. preHandle returns true in every branch, so no
 * request is ever blocked.
 */
package com.calnelor.action.trail.server.interceptor;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.core.utils.IpUtils;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.utils.uuid.UUID;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

@Component
public class ActionTrailInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ActionTrailInterceptor.class);

    /**
     * Spring calls this only for requests whose preHandle returned true, which here is all of
     * them. It clears the holder even when the handler threw an exception, so trail data never
     * carries over to a later request.
     */
    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
        Object handler, Exception ex) throws Exception {
        TrailInfoHolder.clearContext();
        log.info("action.trail.infoHolder.clear...");
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
        Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public boolean preHandle(HttpServletRequest request,
                             HttpServletResponse response,
                             Object handler) throws Exception {

        // Only controller methods have a Method whose annotation can be read, so trail info is
        // built for them alone.
        if (handler instanceof HandlerMethod) {
            String traceId = request.getHeader("T_TRACE_ID");
            String url = request.getRequestURL().toString();
            String httpMethod = request.getMethod();
            log.info("url = {}, httpMethod = {}, traceId = {}", url, httpMethod, traceId);
            // isEmpty covers both a missing header (null) and an empty one, and in either case a
            // fresh UUID becomes the event id.
            if (StringUtils.isEmpty(traceId)) {
                traceId = UUID.randomUUID().toString();
            }
            // Starting from an empty string means a method without the annotation still stores a
            // non-null resource code.
            String resourceCode = "";
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            Method method = handlerMethod.getMethod();
            AuthorizedDefinition authorizedDefinition = method.getAnnotation(AuthorizedDefinition.class);
            if (null != authorizedDefinition) {
                // For example, resources "a" and "b" are joined into "a,b".
                resourceCode = StringUtils.join(authorizedDefinition.resources(), ",");
            }
            TrailInfo trailInfo = new TrailInfo();
            trailInfo.setEventId(traceId);
            trailInfo.setIp(IpUtils.getIp(request));
            trailInfo.setUri(url);
            trailInfo.setHttpMethod(request.getMethod());
            trailInfo.setPath(request.getRequestURI());
            trailInfo.setResourceCode(resourceCode);
            // This must run before the handler is invoked so the handler can read the trail info
            // from the holder.
            TrailInfoHolder.put(trailInfo);
            return true;
        } else if (handler instanceof ResourceHttpRequestHandler) {

            // Static resources pass through without trail info.
            return true;
        }
        // Any other handler type (a view controller, say) goes on without trail info.
        return true;
    }

    /**
     * Reads the request bound to the current thread. currentRequestAttributes throws
     * IllegalStateException when no request is bound.
     */
    private HttpServletRequest getRequest() {
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        return servletRequestAttributes.getRequest();
    }

    private Map<String, String> getRequestHeaderMap() {
        HttpServletRequest httpServletRequest = getRequest();
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        Map<String, String> map = new HashMap<>();
        while (headerNames.hasMoreElements()) {
            String attr = headerNames.nextElement();
            // For a header with several values, getHeader returns only the first one.
            map.put(attr, httpServletRequest.getHeader(attr));
        }
        return map;
    }
}
