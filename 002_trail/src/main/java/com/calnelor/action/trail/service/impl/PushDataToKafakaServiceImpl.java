/*
 * Sends audit events asynchronously. push queues a task on the executor, and that task passes the
 * event and its tenant id to HttpUtils with the URL from HttpUrlSetting.
 */
package com.calnelor.action.trail.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.util.HttpUrlSetting;
import com.calnelor.action.trail.util.HttpUtils;
import com.calnelor.action.trail.vo.MetricEvent;

import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PushDataToKafakaServiceImpl implements PushDataToKafakaService {

    private static final Logger log = LoggerFactory.getLogger(PushDataToKafakaServiceImpl.class);

    private Executor executor;

    @Autowired
    private HttpUrlSetting httpUrlSetting;

    public Executor getExecutor() {
        return executor;
    }
    public PushDataToKafakaServiceImpl() {
    }

    /**
     * Returns this so the executor can be set in the same expression that builds the instance;
     * push needs it to be set first.
     */
    public PushDataToKafakaServiceImpl setExecutor(Executor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public void push(MetricEvent metricEvent) {
        // If the pool rejects the task, ActionBusyException reaches the caller from this call,
        // outside the try block below.
        executor.execute(() -> {
            log.info("--------执行");
            // A failure during sending is logged and dropped, and the event is not retried.
            try {
                Map<String,String> postParams = Maps.newHashMap();
                HttpUtils.sendSaveMessage(httpUrlSetting.getUrl(), String.valueOf(metricEvent.getTenantId()),postParams,metricEvent);
            } catch (Exception e) {
                log.error("push data to kafaka error" ,e);
            }
        });
    }
}
