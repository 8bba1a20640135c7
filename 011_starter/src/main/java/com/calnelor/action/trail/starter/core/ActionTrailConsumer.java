package com.calnelor.action.trail.starter.core;

import com.calnelor.action.trail.core.domain.MetricEvent;

/**
 * Takes trail events for sending.
 */
public interface ActionTrailConsumer {
    /**
     * False when the event was not taken.
     */
    boolean enqueue(MetricEvent metricEvent);
}
