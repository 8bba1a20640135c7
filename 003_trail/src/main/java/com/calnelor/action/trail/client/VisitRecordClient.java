/*
 * Declares a Feign HTTP client that sends the request side and the response side of a visit record
 * to the action trail service as JSON POST bodies.
 */
package com.calnelor.action.trail.client;

import com.calnelor.action.trail.vo.MetricVisitRecordRequest;
import com.calnelor.action.trail.vo.MetricVisitRecordResponse;
import com.calnelor.action.trail.vo.Response;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The base URL comes from action.trail.url and falls back to the default host after the colon when
 * that property is unset.
 */
@FeignClient(name = "action-trail-visit", url = "${action.trail.url:action-trail-app.example}")
public interface VisitRecordClient {


    @RequestMapping(value = "/visit-record/request", produces = "application/json", method = RequestMethod.POST)
    Response saveRequest(@RequestBody MetricVisitRecordRequest metricVisitRecordRequest);

    @RequestMapping(value = "/visit-record/response", produces = "application/json", method = RequestMethod.POST)
    Response saveResponse(@RequestBody MetricVisitRecordResponse metricVisitRecordResponse);


}
