/*
 * Turns a request's trail data and an operation message into a MetricEvent and queues it on an
 * ActionTrailConsumer, gated by the action.trail.enable property. send checks the flag, build
 * copies fields from both inputs (either may be null), wrapEventType marks GET requests as reads,
 * and exec looks up the consumer bean and enqueues, logging failures instead of throwing. One
 * shared instance is created lazily through the nested holder class.
 */
package com.calnelor.action.trail.starter.client;

import com.calnelor.action.trail.core.domain.MetricEvent;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.Operator;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.context.SpringContextHolder;
import com.calnelor.action.trail.starter.core.ActionTrailConsumer;

import io.geewit.web.utils.JsonUtils;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

public class TrailClient {

    private static final Logger log = LoggerFactory.getLogger(TrailClient.class);

    private TrailClient() {
    }

    private static class SingletonClassInstance {
        private static final TrailClient INSTANCE = new TrailClient();
    }

    public static TrailClient getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    public void send(TrailInfo trailInfo, OperationMessage message) {
        // BooleanUtils.isFalse is true only for Boolean.FALSE, so a null result here does not stop
        // sending.
        Boolean actionTrailEnable = SpringContextHolder.getProperties("action.trail.enable", false, Boolean.class);
        if (BooleanUtils.isFalse(actionTrailEnable)) {
            log.info("action.trail.enable未配置或未开启");
            return;
        }
        exec(build(trailInfo, message));
    }

    private MetricEvent build(TrailInfo trailInfo, OperationMessage message) {
        String traceId = null;
        String url = null;
        String ip = null;
        String method = null;
        String path = null;
        String resources = null;
        String params = null;
        String requestBody = null;
        Operator operator = null;
        String clientId = null;
        // With a null trailInfo every request field stays null and the event still gets built from
        // the message alone.
        if (null != trailInfo) {
            traceId = trailInfo.getEventId();
            url = trailInfo.getUri();
            ip = trailInfo.getIp();
            method = trailInfo.getHttpMethod();
            path = trailInfo.getPath();
            resources = trailInfo.getResourceCode();
            params = trailInfo.getParams();
            requestBody = trailInfo.getRequestBody();
            operator = trailInfo.getOperator();
            clientId = trailInfo.getClientId();
        }
        // The trail's event id is used both as the event id and, below, as the request id, and the
        // HTTP method doubles as the event type.
        MetricEvent metricEvent = new MetricEvent.Builder()
                .eventId(traceId)
                .userInfo(operator, clientId)
                .eventType(method)
                .build();

        metricEvent.setRequestId(traceId);

        if (null != message) {
            metricEvent.setObjectId(message.getObjectId());
            metricEvent.setObjectOperation(message.getObjectOperation());
            metricEvent.setObjectType(message.getObjectType());
            metricEvent.setObjectOperationDetail(message.getObjectOperationDetail());
            metricEvent.setRelLeftId(message.getRelLeftId());
            metricEvent.setRelRightId(message.getRelRightId());
            metricEvent.setRelMiddleId(message.getRelMiddleId());
            metricEvent.setObjectStatus(message.getObjectStatus());
        }
        metricEvent.setHost(ip);
        metricEvent.setHttpMethod(method);
        metricEvent.setUri(url);
        metricEvent.setPath(path);
        // The service name is read from spring.application.name on every event.
        metricEvent.setServiceName(SpringContextHolder.getProperties("spring.application.name"));
        metricEvent.setResourceCode(resources);
        metricEvent.setParams(params);
        metricEvent.setRequestBody(requestBody);
        wrapEventType(metricEvent);
        return metricEvent;
    }

    private void wrapEventType(MetricEvent metricEvent) {
        // The comparison ignores case, so "get" counts as a read, and a null method gives false.
        metricEvent.setIsRead(HttpMethod.GET.name().equalsIgnoreCase(metricEvent.getHttpMethod()));
    }

    private void exec(MetricEvent metricEvent) {
        try {
            log.debug("add-trail-queue,traceId:{}", metricEvent.getRequestId());
            ActionTrailConsumer actionTrailConsumer = SpringContextHolder.getBean(ActionTrailConsumer.class);
            // Without a consumer bean the event is dropped with no log beyond the debug line.
            if (null != actionTrailConsumer) {
                actionTrailConsumer.enqueue(metricEvent);
            }

        } catch (Exception e) {
            log.error("saveAction error request metricEvent:{}", JsonUtils.toJson(metricEvent), e);
        }
    }

}
