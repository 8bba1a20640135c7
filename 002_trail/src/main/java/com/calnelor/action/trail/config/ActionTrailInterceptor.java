/*
 * Spring MVC interceptor that records one audit event for each completed controller request and
 * hands it to the pusher. preHandle stamps the start time as a request attribute and postHandle
 * only logs. afterCompletion builds a MetricEvent from the headers, client address, URI, body and
 * that start time, then pushes it. The pusher arrives through the constructor, but the application
 * name and TrailSetting are field-injected after construction, so the interceptor must be a Spring
 * bean for those fields to be set.
 */
package com.calnelor.action.trail.config;

import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.utils.HttpHelper;
import com.calnelor.action.trail.vo.MetricEvent;

import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.lang.Nullable;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 操作审计拦截器
 */
public class ActionTrailInterceptor implements HandlerInterceptor {

    /**
     * Falls back to "root" when spring.application.name is not set.
     */
    @Value("${spring.application.name:root}")
    private String applicationName;

    @Autowired
    private TrailSetting trailSetting;

    private PushDataToKafakaService pushDataToKafakaService;

    /**
     * Package-private, so only code in this package, such as the auto-configuration, can create
     * it.
     */
    ActionTrailInterceptor(PushDataToKafakaService pushDataToKafakaService) {
        this.pushDataToKafakaService = pushDataToKafakaService;
    }

    private static final Logger log = LoggerFactory.getLogger(ActionTrailInterceptor.class);

    /**
     * 在请求处理之前被调用
     * 该方法将在Controller处理之前进行调用，
     * SpringMVC中的Interceptor拦截器也是链式的，可以同时存在多个Interceptor，
     * 然后SpringMVC会根据声明的前后顺序以及boolean标识来得到最终的执行顺序。
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        log.info("ActionTrailInterceptor-----preHandle");
        // Spring calls afterCompletion only for interceptors whose preHandle returned true, so
        // this attribute is present when afterCompletion reads the event time back.
        request.setAttribute("begin_time", new Date());
        // Returning true lets the chain continue; returning false would stop the request, and no
        // event would be recorded.
        return true;
    }

    /**
     * 请求处理之后进行调用
     */
    @Override
    public void postHandle(HttpServletRequest request,
                           HttpServletResponse response,
                           Object handler,
                           @Nullable ModelAndView modelAndView) throws Exception {
        log.info("ActionTrailInterceptor-----postHandle");
    }

    /**
     * 在整个请求完成之后调用，组装审计事件并上传
     */
    @Override
    public void afterCompletion(HttpServletRequest request,
                                HttpServletResponse response,
                                Object handler,
                                @Nullable Exception ex) throws Exception {
        log.info("ActionTrailInterceptor-----afterCompletion");
        // Only controller calls are uploaded; a static-resource or other handler is left alone.
        if (!(handler instanceof HandlerMethod)) {
            return;
        }
        MetricEvent metricEvent = new MetricEvent();
        metricEvent.setEventId(UUID.randomUUID().toString());
        metricEvent.setServiceName(applicationName);
        // A header missing from the request is stored as null.
        metricEvent.setEventSource(request.getHeader("origin"));
        metricEvent.setUserAgent(request.getHeader("user-agent"));
        metricEvent.setReferer(request.getHeader("referer"));
        metricEvent.setEventType(trailSetting.getEventType());
        // The client's own address.
        metricEvent.setSourceIpAddress(request.getRemoteAddr());
        // 请求路径
        metricEvent.setEventName(request.getRequestURI());
        // Reads the request body as a string through HttpHelper, after the controller has already
        // run.
        metricEvent.setRequestParameters(HttpHelper.getBodyString(request));
        // When the request started, stamped in preHandle.
        metricEvent.setEventTime((Date) request.getAttribute("begin_time"));
        // 审计日志上传
        pushDataToKafakaService.push(metricEvent);
    }

}
