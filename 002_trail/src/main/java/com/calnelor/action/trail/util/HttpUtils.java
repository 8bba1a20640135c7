package com.calnelor.action.trail.util;

import com.calnelor.action.trail.vo.MetricEvent;

import java.util.Map;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends trail events to the trail server over HTTP.
 */
public class HttpUtils {

    /**
     * One RestTemplate is shared by every send.
     */
    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    /**
     * POSTs the event as JSON to {url}/{tenantId}/trail/v1/message, with postParams as query
     * parameters, and returns the server's reply.
     */
    public static String sendSaveMessage(String url, String tenantId, Map<String, String> postParams, MetricEvent event) {
        // fromHttpUrl requires an http or https URL. The tenant is filled into the path by
        // buildAndExpand.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).path("/{tenantId}/trail/v1/message");
        // postParams must not be null. Each entry becomes one query parameter.
        postParams.forEach(builder::queryParam);
        return REST_TEMPLATE.postForObject(builder.buildAndExpand(tenantId).toUri(), event, String.class);
    }
}
