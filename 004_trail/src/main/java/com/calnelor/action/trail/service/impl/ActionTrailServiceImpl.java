/*
 * Forwards a MetricEvent to the remote trail service, posting it under the tenant id that the
 * event carries.
 */
package com.calnelor.action.trail.service.impl;

import com.calnelor.action.trail.client.SaveMessageClient;
import com.calnelor.action.trail.service.ActionTrailService;
import com.calnelor.action.trail.vo.MetricEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActionTrailServiceImpl implements ActionTrailService {
    private static final Logger log = LoggerFactory.getLogger(ActionTrailServiceImpl.class);

    @Autowired
    private SaveMessageClient saveMessageClient;

    @Override
    public void push(MetricEvent metricEvent) {
        // Any exception from the call is logged and not rethrown, so a failed push never reaches
        // the caller.
        try{
            saveMessageClient.saveAction(metricEvent,metricEvent.getTenantId());
        }catch (Exception e){
            log.error("push data to kafaka error",e);
        }
    }
}
