package com.calnelor.action.trail.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * One marked gateway request waiting in the trail queue.
 */
@Data
@AllArgsConstructor
public class QueueElem {
    /**
     * All three are set at enqueue time. The poll loop turns each element into one MetricEvent.
     */
    private Route gatewayRoute;
    private ServerHttpRequest request;
    private EventExtendInfo eventExtendInfo;
}
