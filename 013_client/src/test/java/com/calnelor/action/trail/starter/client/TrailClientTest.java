/*
 * Tests TrailClient.send against a hand-built Spring context. context() sets action.trail.enable
 * and the application name, registers an ActionTrailConsumer that appends each MetricEvent to
 * queued, and passes the context to SpringContextHolder. Each test must call context() before any
 * send. The tests check how event fields are derived from the TrailInfo and the OperationMessage,
 * and that a disabled trail queues nothing.
 */
package com.calnelor.action.trail.starter.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.action.trail.core.domain.MetricEvent;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.Operator;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.context.SpringContextHolder;
import com.calnelor.action.trail.starter.core.ActionTrailConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

class TrailClientTest {

    final List<MetricEvent> queued = new ArrayList<>();

    void context(String enable) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("action.trail.enable", enable, "spring.application.name", "host")));
        // The consumer is a method reference, so events stay in the test's list and can be
        // inspected.
        context.registerBean(ActionTrailConsumer.class, () -> queued::add);
        context.refresh();
        // The new instance is not kept; the constructor is called only so SpringContextHolder
        // picks up this context.
        new SpringContextHolder(context);
    }

    static TrailInfo trailInfo(String method) {
        TrailInfo info = new TrailInfo();
        info.setEventId("t1");
        info.setHttpMethod(method);
        info.setPath("/orders");
        info.setRequestBody("{}");
        Operator operator = new Operator();
        operator.setAccountId(21L);
        info.setOperator(operator);
        info.setClientId("c1");
        return info;
    }

    @Test
    void eventIsBuiltFromTheTrailInfoAndTheMessageAndOnlyGetIsARead() {
        context("true");
        TrailClient.getInstance().send(trailInfo("get"), OperationMessage.builder().objectId("42").objectType("UPDATE")
                .objectOperation("Order").objectStatus("PAID").relLeftId("7").build());
        TrailClient.getInstance().send(trailInfo("POST"), null);
        // A null TrailInfo and a null message still produce one queued event, so send accepts
        // both.
        TrailClient.getInstance().send(null, null);
        assertThat(queued).hasSize(3);
        MetricEvent read = queued.get(0);
        assertThat(read.getRequestId()).isEqualTo("t1");
        // requestId and eventId both come from the TrailInfo's eventId "t1".
        assertThat(read.getEventId()).isEqualTo("t1");
        assertThat(read.getAccountId()).isEqualTo(21L);
        assertThat(read.getClientId()).isEqualTo("c1");
        assertThat(read.getObjectId()).isEqualTo("42");
        assertThat(read.getObjectOperation()).isEqualTo("Order");
        assertThat(read.getObjectStatus()).isEqualTo("PAID");
        assertThat(read.getRelLeftId()).isEqualTo("7");
        // serviceName comes from spring.application.name ("host") in the context, not from the
        // TrailInfo.
        assertThat(read.getServiceName()).isEqualTo("host");
        assertThat(read.getPath()).isEqualTo("/orders");
        // The method "get" is written in lowercase yet counts as a read, so the check ignores
        // case. The POST event and the event built from null are not reads.
        assertThat(read.getIsRead()).isTrue();
        assertThat(queued.get(1).getIsRead()).isFalse();
        assertThat(queued.get(2).getIsRead()).isFalse();
    }

    @Test
    void nothingIsQueuedWhenTheTrailIsDisabled() {
        context("false");
        TrailClient.getInstance().send(trailInfo("GET"), null);
        // queued is an instance field and JUnit makes a new instance for each test, so this list
        // holds no events from the other test.
        assertThat(queued).isEmpty();
    }
}
