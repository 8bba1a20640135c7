package com.calnelor.action.trail.service;

import com.calnelor.action.trail.vo.MetricEvent;

import java.util.List;

/**
 * 访问记录业务处理
 */
public interface ActionTrailService {
    /**
     * 保存用户行为日志
     */
    void saveAction(MetricEvent actionsReq);

    /**
     * 批量保存用户行为日志
     */
    void saveActions(List<MetricEvent> metricEvents);
}
