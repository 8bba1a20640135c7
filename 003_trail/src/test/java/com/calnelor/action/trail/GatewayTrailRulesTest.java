package com.calnelor.action.trail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.calnelor.action.trail.config.MachineInfo;
import com.calnelor.action.trail.reactor.filters.ActionTrailAsync;
import com.calnelor.action.trail.reactor.filters.VisitRecordLogFilter;
import com.calnelor.action.trail.service.ActionTrailService;
import com.calnelor.action.trail.service.VisitRecordService;
import com.calnelor.action.trail.utils.CompressionUtils;
import com.calnelor.action.trail.utils.CookieUtils;
import com.calnelor.action.trail.vo.EventExtendInfo;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.action.trail.vo.QueueElem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.util.ReflectionTestUtils;

import reactor.core.publisher.Mono;

/**
 * Tests gateway helpers and filters directly, without a Spring context.
 */
class GatewayTrailRulesTest {

    @Test
    void compressionRoundTripsAndBadDataGivesNull() {
        // Non-ASCII text must survive the encode and decode round trip.
        String json = "{\"username\":\"张三\"}";
        assertThat(CompressionUtils.decode(CompressionUtils.encode(json))).isEqualTo(json);
        // Input that cannot be decoded gives null instead of throwing.
        assertThat(CompressionUtils.decode("bm90IHpsaWI=")).isNull();
    }

    @Test
    void cookieValueFallsBackToTheHeaderAndCookiesGoOnTheTopPrivateDomain() {
        // A cookie wins over a header of the same name. The header is used only when there is no
        // cookie.
        MockServerHttpRequest withCookie = MockServerHttpRequest.get("/").cookie(new HttpCookie("t", "c"))
                .header("t", "h").build();
        assertThat(CookieUtils.getCookieValue(withCookie, "t")).isEqualTo("c");
        assertThat(CookieUtils.getCookieValue(MockServerHttpRequest.get("/").header("t", "h").build(), "t")).isEqualTo("h");

        // The cookie domain is the host's last two labels, so a.b.example.com gives example.com,
        // with path "/".
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("http://a.b.example.com/"));
        CookieUtils.addCookie("t", "v", exchange);
        ResponseCookie added = exchange.getResponse().getCookies().getFirst("t");
        assertThat(added.getDomain()).isEqualTo("example.com");
        assertThat(added.getPath()).isEqualTo("/");

        // A single-label host such as localhost is used as the domain itself. Deleting a cookie
        // sets its max-age to zero.
        MockServerWebExchange local = MockServerWebExchange.from(MockServerHttpRequest.get("http://localhost/"));
        CookieUtils.deleteCookie("t", local);
        ResponseCookie deleted = local.getResponse().getCookies().getFirst("t");
        assertThat(deleted.getMaxAge().isZero()).isTrue();
        assertThat(deleted.getDomain()).isEqualTo("localhost");
    }

    /**
     * Fields are set by reflection because no context injects them. The chain completes empty, and
     * the mock is returned so calls can be verified.
     */
    static VisitRecordService visit(String path, String recordAll, List<String> recordPaths) {
        VisitRecordLogFilter filter = new VisitRecordLogFilter();
        VisitRecordService service = mock(VisitRecordService.class);
        ReflectionTestUtils.setField(filter, "visitRecordService", service);
        ReflectionTestUtils.setField(filter, "recordAll", recordAll);
        ReflectionTestUtils.setField(filter, "recordPaths", recordPaths);
        filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get(path)), exchange -> Mono.empty()).block();
        return service;
    }

    @Test
    void visitRecordFilterRecordsAllOrOnlyPathsHoldingARecordedPath() {
        // recordAll "true" records any path. Otherwise a path is recorded only when it contains an
        // entry of recordPaths; "/api/visit/1" holds "/visit". An empty list records nothing.
        verify(visit("/x", "true", List.of()), org.mockito.Mockito.times(1)).saveRequest(any(), any(), any());
        verify(visit("/api/visit/1", "false", List.of("/visit")), org.mockito.Mockito.times(1))
                .saveResponse(any(), any(), any(), any(), any(), any());
        verify(visit("/api/other", "false", List.of("/visit")), never()).saveRequest(any(), any(), any());
        verify(visit("/api/other", "false", List.of()), never()).saveRequest(any(), any(), any());
    }

    @Test
    void aBadQueuedRequestIsSkippedAndTheRestOfItsBatchIsSaved() throws Exception {
        // The poller thread adds batches while the test thread reads them, so a thread-safe list
        // is used.
        List<List<MetricEvent>> batches = new CopyOnWriteArrayList<>();
        ActionTrailAsync async = new ActionTrailAsync();
        ReflectionTestUtils.setField(async, "actionTrailService", new ActionTrailService() {
            public void saveAction(MetricEvent event) { }
            public void saveActions(List<MetricEvent> events) { batches.add(new ArrayList<>(events)); }
        });
        ReflectionTestUtils.setField(async, "machineInfo", mock(MachineInfo.class));
        // Set by hand, since no property binding runs here.
        ReflectionTestUtils.setField(async, "queueSize", 10);
        Route route = Route.async().id("api").uri(new URI("http://localhost")).predicate(exchange -> true).build();
        EventExtendInfo badTenant = new EventExtendInfo();
        // Only /bad carries this tenant id, and it must be the one element left out of the batch.
        badTenant.setTenantId("t7");
        for (String path : List.of("/first", "/bad", "/last")) {
            async.enqueue(new QueueElem(route, MockServerHttpRequest.get(path)
                    .header("x-userinfo", CompressionUtils.encode("{\"id\":11}")).build(),
                    path.equals("/bad") ? badTenant : new EventExtendInfo()));
        }
        // The poll loop runs on its own thread and is interrupted once a batch has arrived.
        Thread poller = new Thread(async::pollQueueAndSave);
        poller.start();
        await().until(() -> !batches.isEmpty());
        poller.interrupt();
        // The batch keeps enqueue order, with only /bad skipped.
        assertThat(batches.get(0)).extracting(MetricEvent::getPath).containsExactly("/first", "/last");
    }
}
