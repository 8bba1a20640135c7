package com.calnelor.action.trail.service.impl;

import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.vo.MetricEvent;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushDataToKafakaServiceImpl implements PushDataToKafakaService {

    private static final Logger log = LoggerFactory.getLogger(PushDataToKafakaServiceImpl.class);

    private Executor executor;

    public Executor getExecutor() {
        return executor;
    }
    public PushDataToKafakaServiceImpl() {
    }

    /**
     * Returns this so construction and configuration can be chained; push needs a non-null
     * executor.
     */
    public PushDataToKafakaServiceImpl setExecutor(Executor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public void push(MetricEvent metricEvent) {
        // Runs asynchronously on the executor; if the pool rejects the task, push throws
        // ActionBusyException.
        executor.execute(() -> {
            log.info("--------执行");
        });
    }
}
