/*
 * Declares the HTTP calls to the remote trail service, whose base address comes from the
 * action.trail.url property.
 */
package com.calnelor.action.trail.client;

import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.action.trail.vo.Response;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@FeignClient(
    name= "action-trail-service",
    url = "${action.trail.url}")
public interface SaveMessageClient {

    /**
     * Posts one event as JSON; the tenant id travels in the path rather than being taken from the
     * body.
     */
    @RequestMapping(value = "/{tenantId}/trail/v1/message", produces = {"application/json"},
        method = RequestMethod.POST)
    Response saveAction
        (@RequestBody MetricEvent metricEvent,@PathVariable("tenantId")Long tenantId);

    /**
     * Posts a list of events in one request, with no tenant in the path.
     */
    @RequestMapping(value = "/trail/v1/messages/inner", produces = {"application/json"},
        method = RequestMethod.POST)
    Response saveMessagesInner(@RequestBody List<MetricEvent> metricEvents);
}
