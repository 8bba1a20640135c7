package com.calnelor.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.action.trail.annotation.ActionTrailLog;
import com.calnelor.action.trail.service.ActionTrailService;
import com.calnelor.action.trail.vo.MetricEvent;
import com.calnelor.stubs.TrailServerStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = ServletTrailApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(ServletTrailApplicationTest.TestHandlers.class)
class ServletTrailApplicationTest {

    /**
     * A static field shared by every test in the class. It is started once by the property source,
     * stopped after all tests, and its received lines are cleared before each test.
     */
    static TrailServerStandIn server;

    @DynamicPropertySource
    static void trailServer(DynamicPropertyRegistry registry) throws Exception {
        server = TrailServerStandIn.start(0, null);
        registry.add("action.trail.url", server::url);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ActionTrailService actionTrailService;

    @BeforeEach
    void clear() {
        // Clearing the live list returned by received() makes every count below refer to the
        // current test only.
        server.received().clear();
    }

    /**
     * Builds the userinfo header in the shape that SignInStandIn decodes: UTF-8 JSON,
     * zlib-deflated, then Base64.
     */
    static String userinfo(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray is called, because closing writes the end
        // of the deflate stream; without it the bytes would be cut short.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    static HttpEntity<String> asAlice(String body) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // From this user, id 11 becomes userId, accountId is 21 and tenantId 7 gives the /7/
        // prefix in the aspect's event path.
        headers.set("x-userinfo", userinfo("{\"id\":11,\"username\":\"alice\",\"accountId\":21,\"tenantId\":7,\"loginId\":\"al\"}"));
        headers.set("User-Agent", "trail-test");
        headers.set("Referer", "http://ref.example/");
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    /**
     * Each received line starts with the method and path followed by a space, so ending the prefix
     * with a space matches the exact path only.
     */
    static List<String> received(String prefix) {
        return server.received().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * A fixed half-second wait, used before asserting that an event did not arrive.
     */
    static void settle() throws InterruptedException {
        TimeUnit.MILLISECONDS.sleep(500);
    }

    @Test
    void handlerCallSendsTheInterceptorsEventAndTheAspectsEvent() throws Exception {
        String body = "{\"name\":\"pen\",\"amount\":2}";
        assertThat(rest.postForEntity("/7/orders", asAlice(body), String.class).getBody()).isEqualTo(body);
        // The test waits until exactly one event from each source has arrived, so a duplicate
        // would make it time out.
        await().until(() -> received("POST /null/trail/v1/message ").size() == 1
                && received("POST /7/trail/v1/message ").size() == 1);
        // The interceptor's event carries the raw request body as an escaped JSON string in
        // requestParameters, and the request path as eventName.
        assertThat(received("POST /null/trail/v1/message ").get(0)).contains("\"eventName\":\"/7/orders\"",
                "\"requestParameters\":\"{\\\"name\\\":\\\"pen\\\",\\\"amount\\\":2}\"", "\"eventType\":\"ApiCall\"",
                "\"serviceName\":\"servlet-trail\"", "\"userAgent\":\"trail-test\"", "\"referer\":\"http://ref.example/\"");
        assertThat(received("POST /7/trail/v1/message ").get(0)).contains("\"userId\":11", "\"accountId\":21",
                "\"tenantId\":7", "\"loginId\":\"al\"", "\"resourceId\":\"[7]\"", "\"resourceType\":\"order\"",
                "\"serviceName\":\"servlet-trail\"", "\"path\":\"/7/orders\"", "\"httpMethod\":\"POST\"", "\"status\":200",
                "\"uri\":\"http://localhost:");
    }

    @Test
    void aspectFindsTheResourceIdInABodyFieldAndGivesEmptyForNoArguments() throws Exception {
        // /test/body finds its resource id in the "name" field of the body, and /test/none has no
        // arguments to search.
        rest.postForEntity("/test/body", asAlice("{\"name\":\"pen\"}"), String.class);
        rest.exchange("/test/none", HttpMethod.GET, asAlice(null), String.class);
        await().until(() -> received("POST /7/trail/v1/message ").size() == 2);
        assertThat(received("POST /7/trail/v1/message ")).anySatisfy(line -> assertThat(line)
                .contains("\"resourceId\":\"[\\\"pen\\\"]\"", "\"path\":\"/test/body\""));
        assertThat(received("POST /7/trail/v1/message ")).anySatisfy(line -> assertThat(line)
                .contains("\"resourceId\":\"\"", "\"path\":\"/test/none\""));
    }

    @Test
    void anArgumentWithAnEnumFieldAndACycleIsSearchedForTheResourceId() throws Exception {
        // The handler gives the bound Node a reference to itself. The 200 shows that the enum
        // field and the cycle do not make the call fail.
        assertThat(rest.postForEntity("/test/node", asAlice("{\"name\":\"pen\",\"state\":\"NEW\"}"), String.class)
                .getStatusCodeValue()).isEqualTo(200);
        // Unlike the other tests, this one does not await before checking that exactly one aspect
        // event has arrived.
        assertThat(received("POST /7/trail/v1/message ")).singleElement().asString().contains("\"resourceId\":\"[\\\"pen\\\"]\"");
    }

    @Test
    void handlerThatThrowsSendsNoAspectEvent() throws Exception {
        rest.postForEntity("/test/fail", asAlice("{}"), String.class);
        // The interceptor still sends an event for a request whose handler throws. The test waits
        // for that event and then pauses before checking for an aspect event.
        await().until(() -> !received("POST /null/trail/v1/message ").isEmpty());
        settle();
        assertThat(received("POST /7/trail/v1/message ")).isEmpty();
    }

    @Test
    void pushSendsTheEventToItsTenant() {
        MetricEvent event = new MetricEvent();
        event.setTenantId(7L);
        event.setEventName("pushed");
        // The event's tenantId of 7 decides that it is posted under /7/. No await follows the
        // push, so the event must already have been received when push returns.
        actionTrailService.push(event);
        assertThat(received("POST /7/trail/v1/message ")).anySatisfy(line -> assertThat(line).contains("\"eventName\":\"pushed\""));
    }

    @TestConfiguration
    @RestController
    static class TestHandlers {
        @PostMapping("/test/body")
        @ActionTrailLog(resourceId = "name", resourceType = "order", serviceName = "servlet-trail")
        public String body(@RequestBody OrderController.Order order) {
            return "ok";
        }

        @GetMapping("/test/none")
        @ActionTrailLog(resourceId = "tenantId", resourceType = "order", serviceName = "servlet-trail")
        public String none() {
            return "ok";
        }

        @PostMapping("/test/node")
        @ActionTrailLog(resourceId = "name", resourceType = "node", serviceName = "servlet-trail")
        public String node(@RequestBody Node node) {
            // The cycle is created only after binding, on the object the aspect searches.
            node.self = node;
            return "ok";
        }

        @PostMapping("/test/fail")
        @ActionTrailLog(resourceId = "tenantId", resourceType = "order", serviceName = "servlet-trail")
        public String fail() {
            throw new IllegalStateException("refused");
        }
    }

    enum State { NEW, DONE }

    /**
     * Public fields let Jackson bind the body directly. self stays null until the handler sets it.
     */
    static class Node {
        public String name;
        public State state;
        public Node self;
    }
}
