/*
 * Declares the single trail server call, made through a Feign client.
 */
package com.calnelor.action.trail.spi.api.global;

import com.calnelor.action.trail.core.domain.MetricEvent;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The trail server, at action.trail.url.
 */
@FeignClient(name = "action-trail-api", url = "${action.trail.url}")
public interface ActionTrailApi {

    /**
     * Posts a whole batch as one JSON array body.
     */
    @PostMapping(value = "/trail/v1/metric-events", produces = "application/json")
    void saveMetricEvents(@RequestBody List<MetricEvent> metricEvents);
}
