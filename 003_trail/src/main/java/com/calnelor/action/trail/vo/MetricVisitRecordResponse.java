/*
 * Adds route, response time and status to the visit-record fields, and leaves null fields out of
 * its JSON.
 */
package com.calnelor.action.trail.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricVisitRecordResponse extends MetricVisitRecordRequest {
    private String routeId;
    private String areadyRouted;
    private String responseTime;
    private String responseStatus;


}
