/*
 * Checks ActionTrailAsync's sender. Batches stay within the batch size and keep their order, a
 * failing send loses only its own batch, and a full queue refuses new events.
 */
package com.calnelor.action.trail.starter.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.action.trail.core.domain.MetricEvent;
import com.calnelor.action.trail.starter.config.TrailQueueConfigProps;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ActionTrailAsyncTest {

    static MetricEvent event(String id) {
        MetricEvent event = new MetricEvent();
        event.setRequestId(id);
        return event;
    }

    @Test
    void sendsQueuedEventsInBatchesAndGoesOnAfterAFailedSend() throws Exception {
        List<List<MetricEvent>> sent = new CopyOnWriteArrayList<>();
        // Only the first send fails.
        AtomicBoolean failNext = new AtomicBoolean(true);
        CountDownLatch firstSend = new CountDownLatch(1);
        TrailQueueConfigProps props = new TrailQueueConfigProps();
        props.setBatchSize(2);
        ActionTrailAsync async = new ActionTrailAsync(batch -> {
            firstSend.countDown();
            if (failNext.getAndSet(false)) {
                throw new IllegalStateException("trail server down");
            }
            sent.add(List.copyOf(batch));
        }, props);

        // Queued before the sender starts, so the first batch holds just this event and is the one
        // that fails.
        async.enqueue(event("lost"));
        async.loop();
        // Waiting for the first send keeps a, b and c out of the failing batch.
        firstSend.await();
        async.enqueue(event("a"));
        async.enqueue(event("b"));
        async.enqueue(event("c"));
        await().until(() -> sent.stream().mapToInt(List::size).sum() == 3);
        assertThat(sent).allSatisfy(batch -> assertThat(batch.size()).isLessThanOrEqualTo(2));
        // Order is kept, and the lost event never shows up.
        assertThat(sent.stream().flatMap(List::stream).map(MetricEvent::getRequestId)).containsExactly("a", "b", "c");
    }

    @Test
    void aFullQueueRefusesTheEvent() {
        TrailQueueConfigProps props = new TrailQueueConfigProps();
        props.setCapacity(1);
        // loop is never called, so nothing drains the queue: with capacity 1 it takes one event
        // and refuses the second.
        ActionTrailAsync async = new ActionTrailAsync(batch -> { }, props);
        assertThat(async.enqueue(event("a"))).isTrue();
        assertThat(async.enqueue(event("b"))).isFalse();
    }
}
