/*
 * Builds an audit-trail record for each Spring MVC request before the handler runs and discards it
 * once the request completes. preHandle lets resource handlers and whitelisted paths pass without
 * a record. For controller methods it reuses or creates a trace id and echoes it in the response
 * header. It then gathers the IP, URL, method, path, annotated resource codes, current user and
 * client into a TrailInfo stored in TrailInfoHolder. afterCompletion clears that holder, so every
 * put in preHandle is paired with a clear.
 */
package com.calnelor.action.trail.servlet.interceptor;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.Operator;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.core.utils.IpUtils;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.utils.uuid.UUID;
import io.geewit.web.utils.JsonUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

public class ActionTrailInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ActionTrailInterceptor.class);

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception ex) {
        // Spring calls this whenever preHandle returned true, even when the handler threw, so the
        // stored record is removed on both success and failure.
        TrailInfoHolder.clearContext();
        log.info("action.trail.infoHolder.clear...");
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler, ModelAndView modelAndView) {

    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) {
        // Static resources served by Spring's resource handler get no trail record.
        if (handler instanceof ResourceHttpRequestHandler) {
            log.debug("handler instanceof ResourceHttpRequestHandler");
            return true;
        }
        // Handlers of other types can still serve static or health paths, so the URI whitelist is
        // checked as well.
        boolean isStaticPage = isStaticPage(request.getRequestURI());
        if (isStaticPage) {
            log.debug("isStaticPage: true, return");
            return true;
        }
        // Only annotated controller methods are traced; any other handler type passes through with
        // nothing stored.
        if (handler instanceof HandlerMethod) {
            final String httpMethod = request.getMethod();
            String traceId = request.getHeader("T_TRACE_ID");
            String url = request.getRequestURL().toString();

            // isEmpty treats both a missing header and an empty value as absent. A caller-supplied
            // id is kept, so the trail and the response header carry the upstream id.
            if (StringUtils.isEmpty(traceId)) {
                traceId = UUID.randomUUID().toString();
            }
            log.info("traceId = {}, url = {}, httpMethod = {}, ", traceId, url, httpMethod);
            response.setHeader("T_TRACE_ID", traceId);

            String resourceCode = "";
            HandlerMethod handlerMethod = (HandlerMethod) handler;
            Method method = handlerMethod.getMethod();
            // The annotation is read only from the method itself, not its class. Its resources are
            // comma-joined, e.g. {"a","b"} gives "a,b"; without it the code stays "".
            AuthorizedDefinition authorizedDefinition = method.getAnnotation(AuthorizedDefinition.class);
            if(null != authorizedDefinition){
                resourceCode = StringUtils.join(authorizedDefinition.resources(), ",");
            }

            TrailInfo trailInfo = new TrailInfo();
            trailInfo.setEventId(traceId);
            trailInfo.setIp(IpUtils.getIp(request));
            trailInfo.setUri(url);
            trailInfo.setHttpMethod(request.getMethod());
            trailInfo.setPath(request.getRequestURI());
            trailInfo.setResourceCode(resourceCode);

            // Requests with no user in UserInfoHolder leave the operator unset.
            final IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();
            if(null != iAuthorizedUser){
                final Operator operator = new Operator(iAuthorizedUser);
                trailInfo.setOperator(operator);
            }
            log.info("traceId = {},IAuthorizedUser = {}", traceId, JsonUtils.toJson(trailInfo));

            // The client id is set after the log line, so it does not appear in the logged JSON.
            trailInfo.setClientId(ClientInfoHolder.get());
            TrailInfoHolder.put(trailInfo);
        }


        // Always true, so this interceptor never blocks a request.
        return true;
    }

    private HttpServletRequest getRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // current thread.
        ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes) RequestContextHolder
                .currentRequestAttributes();
        return servletRequestAttributes.getRequest();
    }

    private Map<String, String> getRequestHeaderMap() {
        HttpServletRequest request = getRequest();
        Enumeration<String> headerNames = request.getHeaderNames();
        Map<String, String> headerMap = new HashMap<>();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            // getHeader returns only the first value of a repeated header.
            headerMap.put(name, request.getHeader(name));
        }
        return headerMap;
    }

    /**
     * 静态页面内容白名单
     */
    public static boolean isStaticPage(String url) {
        List<String> suffixList = Arrays.asList(".html", ".css", ".js", ".css", ".png", ".ttf");
        List<String> passList = Arrays.asList("swagger-resources/configuration/ui", "swagger-resources", "v2/api-docs",
                "swagger-resources/configuration/security", "health", "xplat/health", "error");

        // A blank URI is not whitelisted, so such a request goes on to normal tracing.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String path = url.trim();
        // Only one leading slash is removed, e.g. "/health" becomes "health" and equals a pass
        // entry. "/app/health" does not match, because pass entries need exact equality, while
        // suffixes match at any depth, e.g. "/a/b.js".
        if (StringUtils.startsWith(path, "/")) {
            path = StringUtils.substring(path, 1);
        }

        boolean match = suffixList.stream().anyMatch(path::endsWith) || passList.stream().anyMatch(path::equals);
        log.debug("path=={},match=={}", url, match);
        return match;
    }
}
