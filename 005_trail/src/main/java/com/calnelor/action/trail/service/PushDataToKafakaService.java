/*
 * Defines one operation that hands a collected MetricEvent to an implementation for delivery.
 */
package com.calnelor.action.trail.service;

import com.calnelor.action.trail.vo.MetricEvent;

public interface PushDataToKafakaService {
    /**
     * 发送采集的接口信息，推送到kafka
     */
    void push(MetricEvent metricEvent);
}
