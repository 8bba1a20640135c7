package com.calnelor.action.trail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.action.trail.config.HttpServletRequestReplacedFilter;
import com.calnelor.action.trail.service.PushDataToKafakaService;
import com.calnelor.action.trail.utils.HttpHelper;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.stubs.TrailServerStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * No web server is started; only App's context with its push service is built.
 */
@SpringBootTest(classes = App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class PushAndReplacedRequestTest {

    static TrailServerStandIn server;

    @DynamicPropertySource
    static void trailServer(DynamicPropertyRegistry registry) throws Exception {
        // No resources file is given; this test only needs the messages the server receives.
        server = TrailServerStandIn.start(0, null);
        registry.add("action.trail.url", server::url);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Autowired
    PushDataToKafakaService pushDataToKafakaService;

    @Test
    void pushSendsTheEventToTheTrailServerOfItsTenant() {
        MetricEvent event = new MetricEvent();
        event.setTenantId(7L);
        event.setEventName("/orders/1");
        // Delivery is awaited, so push may return before the send is done. Tenant 7 chooses the
        // path.
        pushDataToKafakaService.push(event);
        await().until(() -> server.received().stream()
                .anyMatch(line -> line.startsWith("POST /7/trail/v1/message ") && line.contains("\"eventName\":\"/orders/1\"")));
    }

    @Test
    void replacedRequestGivesItsBodyAgainAfterItWasRead() throws Exception {
        // The same body must come back on a second read.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/x");
        request.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        List<String> reads = new ArrayList<>();
        // The chain reads twice from the request the filter passes on, not from the original.
        new HttpServletRequestReplacedFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            reads.add(HttpHelper.getBodyString(req));
            reads.add(HttpHelper.getBodyString(req));
        });
        assertThat(reads).containsExactly("{\"a\":1}", "{\"a\":1}");
    }
}
