package com.calnelor.action.trail.service;

import com.calnelor.action.trail.vo.MetricEvent;

/**
 * Lets callers record an event directly, without the annotation.
 */
public interface ActionTrailService {
    /**
     * push metricEvent to the action trail service
     */
    void push(MetricEvent metricEvent);
}
