package com.calnelor.action.trail.core.domain;

import lombok.Data;

/**
 * What one request tells about its call: trace id, caller, address and body.
 */
@Data
public class TrailInfo {
    /**
     * Holds the request's trace id, taken from T_TRACE_ID or made when that header is absent.
     */
    private String eventId;
    private String ip;
    private String uri;
    private String httpMethod;
    private String path;
    private String resourceCode;
    private String params;
    private String requestBody;
    private Operator operator;
    private String clientId;
}
