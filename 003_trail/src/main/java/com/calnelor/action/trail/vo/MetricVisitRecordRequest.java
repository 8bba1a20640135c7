package com.calnelor.action.trail.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * One visit's request record, as VisitRecordClient sends it.
 */
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricVisitRecordRequest {
    /**
     * Null fields are left out of the JSON. requestId links this record to its response record.
     */
    private String requestId;
    private String path;
    private String method;
    private String token;
    private String clientInfo;
    private String ip;
    private String headerJson;
    private String requestTime;
}
