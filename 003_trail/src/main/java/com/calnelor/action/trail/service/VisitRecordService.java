/*
 * Records each gateway request and its response asynchronously by handing the work to a private
 * bounded thread pool, so the calling thread never waits on the remote client. Both save paths
 * build the same record from the request (path, method, token, headers, client IP, user agent).
 * The response path then adds route and status data before sending the record through the
 * visit-record client. Failures at submission or inside a task are only logged, so a record can be
 * lost but the caller never sees an error.
 */
package com.calnelor.action.trail.service;

import com.calnelor.action.trail.client.VisitRecordClient;
import com.calnelor.action.trail.utils.CookieUtils;
import com.calnelor.action.trail.vo.MetricVisitRecordRequest;
import com.calnelor.action.trail.vo.MetricVisitRecordResponse;

import io.geewit.web.utils.JsonUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.server.ServerWebExchange;

@Service
public class VisitRecordService {
    private static final Logger log = LoggerFactory.getLogger(VisitRecordService.class);
    @Resource
    private VisitRecordClient visitRecordClient;
    /**
     * The pool grows from 4 to 8 threads only once the 1000-slot queue is full. Past that point
     * AbortPolicy makes execute throw RejectedExecutionException, which the callers' outer catch
     * logs, and that record is dropped.
     */
    private ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(4, 8, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000),
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }

        }, new ThreadPoolExecutor.AbortPolicy());

    @PreDestroy
    public void shutdown() {
        // Stops new submissions but lets queued tasks run, so any save called after this is
        // rejected and only logged.
        poolExecutor.shutdown();
    }

    /**
     * 保存请求数据
     */
    public void saveRequest(final String requestId, final Date requestDate, final ServerHttpRequest request) {
        try {
            // Headers, cookies and the URI are read later on a pool thread, from the captured
            // request, not at call time.
            poolExecutor.execute(() -> {
                try {
                    doReallySaveRequest(requestId, requestDate, request);
                } catch (Throwable e) {
                    log.error("记录访问日志请求失败。requestId==" + requestId, e);
                }

            });
        } catch (Throwable e) {
            log.error("提交记录访问日志请求任务失败。requestId==" +requestId, e);
        }

    }

    private void doReallySaveRequest(final String requestId, final Date requestTime, final ServerHttpRequest request) {
        MetricVisitRecordRequest metricVisitRecordRequest = getMetricVisitRecordRequest(requestId, requestTime, request);
        visitRecordClient.saveRequest(metricVisitRecordRequest);

    }

    private MetricVisitRecordRequest getMetricVisitRecordRequest(String requestId, Date requestTime, ServerHttpRequest request) {
        // Builds the subclass so that doReallySaveResponse can cast the result and add response
        // fields, while the request path sends it typed as the parent.
        MetricVisitRecordResponse metricVisitRecordRequest = new MetricVisitRecordResponse();
        metricVisitRecordRequest.setRequestId(requestId);

        String path = request.getURI().getPath();

        String method = request.getMethod().name();

        metricVisitRecordRequest.setPath(path);
        metricVisitRecordRequest.setMethod(method);

        Map<String, List<String>> headers = getHeaders(request);

        // The token comes from the first name, then from the second if that is blank. CookieUtils
        // checks a cookie and then a same-named header for each name, so up to four places are
        // tried in order.
        String token =CookieUtils.getCookieValue(request, "xforce-saas-token");
        if (StringUtils.isBlank(token)) {
            token = CookieUtils.getCookieValue(request, "x-app-token");
        }

        metricVisitRecordRequest.setToken(token);

        metricVisitRecordRequest.setClientInfo(getClientInfo(headers));
        metricVisitRecordRequest.setIp(getIp(headers));
        metricVisitRecordRequest.setHeaderJson(JsonUtils.toJson(headers));
        // The pattern puts milliseconds after a space, not a dot: 5 seconds and 7 ms end as ":05
        // 007".
        metricVisitRecordRequest.setRequestTime(DateFormatUtils.format(requestTime, "yyyy-MM-dd'T'HH:mm:ss SSS"));
        return metricVisitRecordRequest;
    }


    public void saveResponse(final String requestId, final String routeId, final String areadyRouted, final Date requestTime, final Date responseTime, final ServerWebExchange serverWebExchange) {
        try {
            poolExecutor.execute(() -> {

                try {
                    doReallySaveResponse(requestId, routeId, areadyRouted, requestTime, responseTime, serverWebExchange);
                } catch (Throwable e) {
                    log.error("记录访问日志响应失败。requestId==" + requestId, e);
                }

            });
        } catch (Throwable e) {
            log.error("提交记录访问日志响应任务失败。requestId==" + requestId, e);
        }

    }

    private void doReallySaveResponse(final String requestId, final String routeId, final String areadyRouted, final Date requestTime, final Date responseTime, final ServerWebExchange serverWebExchange) {
        // This cast holds only because getMetricVisitRecordRequest instantiates
        // MetricVisitRecordResponse.
        MetricVisitRecordResponse metricVisitRecordResponse = (MetricVisitRecordResponse)getMetricVisitRecordRequest(requestId, requestTime, serverWebExchange.getRequest());
        metricVisitRecordResponse.setRequestId(requestId);
        metricVisitRecordResponse.setRouteId(routeId);
        metricVisitRecordResponse.setAreadyRouted(areadyRouted);
        // If no status code is set, getStatusCode() returns null and this throws. The task's catch
        // logs it and the record is not sent.
        int status = serverWebExchange.getResponse().getStatusCode().value();
        metricVisitRecordResponse.setResponseStatus(String.valueOf(status));
        metricVisitRecordResponse.setRequestTime(DateFormatUtils.format(requestTime, "yyyy-MM-dd'T'HH:mm:ss SSS"));
        metricVisitRecordResponse.setResponseTime(DateFormatUtils.format(responseTime, "yyyy-MM-dd'T'HH:mm:ss SSS"));

        visitRecordClient.saveResponse(metricVisitRecordResponse);
    }

    private String getIp(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        // Lookups go against a case-insensitive copy, as header names are.
        List<String> list = headers.get("X-Real-IP");
        // X-Real-IP wins over X-Forwarded-For. Only the first value of whichever header is present
        // is returned, and null is returned when neither exists.
        if (!CollectionUtils.isEmpty(list)) {
            return list.get(0);
        }
        list = headers.get("X-Forwarded-For");
        if (!CollectionUtils.isEmpty(list)) {
            return list.get(0);
        }

        return null;
    }

    private String getClientInfo(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        List<String> list = headers.get("user-agent");

        if (!CollectionUtils.isEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    private Map<String, List<String>> getHeaders(ServerHttpRequest request) {
        // The case-insensitive map lets getIp and getClientInfo match header names in any case, so
        // "User-Agent" is found by "user-agent". Each name maps to its full value list, and a
        // header with no values is never added because the inner loop does not run.
        final Map<String, List<String>> headers = new LinkedCaseInsensitiveMap<>();
        request.getHeaders().forEach((name, values) -> {
            values.forEach(value -> headers.put(name, values));

        });
        return headers;
    }


}
