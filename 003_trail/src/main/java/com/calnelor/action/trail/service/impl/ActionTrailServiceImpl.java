/*
 * Forwards user-action events to the message client, either one event with its tenant id or a
 * whole batch. Any exception is caught and logged, so callers never see a failure.
 */
package com.calnelor.action.trail.service.impl;

import com.calnelor.action.trail.client.SaveMessageClient;
import com.calnelor.action.trail.service.ActionTrailService;
import com.calnelor.action.trail.vo.MetricEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 用户行为相关
 */
@Service
public class ActionTrailServiceImpl implements ActionTrailService {

    private static final Logger log = LoggerFactory.getLogger(ActionTrailServiceImpl.class);

    @Autowired
    private SaveMessageClient saveMessageClient;


    @Override
    public void saveAction(MetricEvent metricEvent) {
        try {
            // The event's own tenant id goes in as the second argument, and a null event throws
            // here and is only logged.
            saveMessageClient.saveAction(metricEvent, metricEvent.getTenantId());
        } catch (Exception e) {
            log.error("SaveAction error", e);
        }
    }

    @Override
    public void saveActions(List<MetricEvent> metricEvents) {
        try {
           // A null list fails at size() and is logged like any client error, so nothing is sent.
           log.info("Save Actions. Events Num = {}", metricEvents.size());
           saveMessageClient.saveMessagesInner(metricEvents);
        } catch (Exception e) {
            log.error("SaveActions error", e);
        }
    }

}
