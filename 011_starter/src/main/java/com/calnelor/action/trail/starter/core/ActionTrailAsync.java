/*
 * Buffers trail events between request threads and one sender. enqueue adds an event without
 * waiting and refuses it when the bounded queue is full. loop starts a daemon thread that blocks
 * for one event, drains up to a batch more and posts the batch through ActionTrailApi. The queue
 * is the only state the two sides share.
 */
package com.calnelor.action.trail.starter.core;

import com.calnelor.action.trail.core.domain.MetricEvent;
import com.calnelor.action.trail.spi.api.global.ActionTrailApi;
import com.calnelor.action.trail.starter.config.TrailQueueConfigProps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues trail events in a bounded queue; loop() starts the sender that sends them in batches
 * through ActionTrailApi.
 */
public class ActionTrailAsync implements ActionTrailConsumer {
    private static final Logger log = LoggerFactory.getLogger(ActionTrailAsync.class);

    private final ActionTrailApi actionTrailApi;
    private final BlockingQueue<MetricEvent> queue;
    private final int batchSize;

    public ActionTrailAsync(ActionTrailApi actionTrailApi, TrailQueueConfigProps trailQueueConfigProps) {
        // A null props object falls back to the defaults: capacity 10000 and batch size 100.
        TrailQueueConfigProps props = trailQueueConfigProps == null ? new TrailQueueConfigProps() : trailQueueConfigProps;
        this.actionTrailApi = actionTrailApi;
        this.queue = new LinkedBlockingQueue<>(props.getCapacity());
        this.batchSize = props.getBatchSize();
    }

    @Override
    public boolean enqueue(MetricEvent metricEvent) {
        // offer never blocks, so a full queue costs a dropped event instead of a stalled caller.
        boolean taken = queue.offer(metricEvent);
        if (!taken) {
            log.warn("trail queue full, event dropped, traceId:{}", metricEvent.getRequestId());
        }
        return taken;
    }

    /**
     * Starts the sender on its own daemon thread and returns at once.
     */
    public void loop() {
        Thread sender = new Thread(this::sendQueued, "action-trail-sender");
        // A daemon thread does not keep the JVM from exiting, so events still queued at exit are
        // lost.
        sender.setDaemon(true);
        sender.start();
    }

    private void sendQueued() {
        while (!Thread.currentThread().isInterrupted()) {
            List<MetricEvent> batch = new ArrayList<>();
            try {
                // Blocks until at least one event exists, so an empty queue never produces an
                // empty send.
                batch.add(queue.take());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // Adds at most batchSize - 1 more: with a batch size of 100, one taken plus 99 drained
            // makes 100.
            queue.drainTo(batch, batchSize - 1);
            try {
                actionTrailApi.saveMetricEvents(batch);
            } catch (Exception e) {
                // A failed batch is logged and dropped with no retry, and the loop goes on.
                log.error("send trail events failed, {} dropped", batch.size(), e);
            }
        }
    }
}
