package com.calnelor.action.trail.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.action.trail.core.context.TrailInfoHolder;
import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import com.calnelor.action.trail.starter.client.TrailClient;
import com.calnelor.stubs.TrailServerStandIn;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * spring.application.name is expected back as serviceName in the sent events.
 */
@SpringBootTest(classes = StarterWiringTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"action.trail.enable=true", "spring.application.name=starter-host"})
class StarterWiringTest {

    // Static because it starts in the DynamicPropertySource method, before the context exists, and
    // stops after all tests.
    static TrailServerStandIn server;

    @DynamicPropertySource
    static void trailServer(DynamicPropertyRegistry registry) throws Exception {
        server = TrailServerStandIn.start(0, null);
        // Passed as a method reference, so the url is read when the property is resolved, after
        // the server has started.
        registry.add("action.trail.url", server::url);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Autowired
    TestRestTemplate rest;

    // Builds the JSON post. A null traceId leaves out the trace header, and signedIn adds
    // x-userinfo as the Base64 of deflate-compressed user JSON.
    static HttpEntity<String> request(String traceId, boolean signedIn) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (traceId != null) {
            headers.set("T_TRACE_ID", traceId);
        }
        if (signedIn) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
                // The operator and the sent event are both checked against account 21.
                out.write("{\"id\":11,\"username\":\"alice\",\"accountId\":21,\"tenantId\":7}".getBytes(StandardCharsets.UTF_8));
            }
            headers.set("x-userinfo", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }
        // The body carries a password field, which the trail is expected to replace with its
        // length.
        return new HttpEntity<>("{\"name\":\"pen\",\"password\":\"secret\"}", headers);
    }

    @Test
    void controllerCallGetsATrailInfoThatTheBodyAdviceFillsAndTrailClientSendsIt() throws Exception {
        // The query's three-character password is expected in params as pwdlength=3. The body's
        // six-character password is expected as pwdlength 6.
        ResponseEntity<TrailInfo> reply = rest.postForEntity("/orders?password=abc", request("trace-1", true), TrailInfo.class);
        assertThat(reply.getHeaders().getFirst("T_TRACE_ID")).isEqualTo("trace-1");
        TrailInfo info = reply.getBody();
        assertThat(info.getEventId()).isEqualTo("trace-1");
        // No forwarding headers are sent, so the loopback peer address is expected.
        assertThat(info.getIp()).isEqualTo("127.0.0.1");
        assertThat(info.getUri()).endsWith("/orders");
        assertThat(info.getPath()).isEqualTo("/orders");
        assertThat(info.getHttpMethod()).isEqualTo("POST");
        // resourceCode joins the AuthorizedDefinition resources with a comma, in declared order.
        assertThat(info.getResourceCode()).isEqualTo("order-create,order-write");
        assertThat(info.getOperator().getAccountId()).isEqualTo(21L);
        assertThat(info.getParams()).isEqualTo("pwdlength=3;");
        assertThat(info.getRequestBody()).isEqualTo("{\"name\":\"pen\",\"pwdlength\":6}");

        // Sending runs on a separate thread, so the test waits for one received POST that carries
        // the trace id as requestId, the controller's object id, the account, the application name
        // and isRead false.
        await().until(() -> server.received().stream().anyMatch(line -> line.startsWith("POST /trail/v1/metric-events ")
                && line.contains("\"requestId\":\"trace-1\"") && line.contains("\"objectId\":\"42\"")
                && line.contains("\"accountId\":21") && line.contains("\"serviceName\":\"starter-host\"")
                && line.contains("\"isRead\":false")));
    }

    @Test
    void missingTraceIdIsMadeAndNoUserGivesNoOperator() throws Exception {
        ResponseEntity<TrailInfo> reply = rest.postForEntity("/orders", request(null, false), TrailInfo.class);
        // Without a trace header, an id is made, returned on the reply and equal to the event id.
        assertThat(reply.getHeaders().getFirst("T_TRACE_ID")).isNotBlank().isEqualTo(reply.getBody().getEventId());
        // Without x-userinfo, no operator is set.
        assertThat(reply.getBody().getOperator()).isNull();
    }

    @Test
    void staticPageGetsNoTrail() {
        // A path ending in .css is expected to get no trace header.
        ResponseEntity<String> reply = rest.getForEntity("/missing.css", String.class);
        assertThat(reply.getHeaders().containsKey("T_TRACE_ID")).isFalse();
    }

    // The application under test. Its one controller reads the thread's trail info, sends one
    // operation message and returns the info so the test can inspect it.
    @SpringBootApplication
    @RestController
    static class Host {
        @PostMapping("/orders")
        @AuthorizedDefinition(resources = {"order-create", "order-write"})
        public TrailInfo create(@RequestBody Map<String, String> order) {
            // Read on the request thread, where the starter's handling has already put the info
            // before the controller runs.
            TrailInfo info = TrailInfoHolder.get();
            TrailClient.getInstance().send(info, OperationMessage.builder().objectId("42").objectType("INSERT").build());
            return info;
        }
    }
}
