package com.calnelor.action.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.action.test.service.TenantService;
import com.calnelor.action.trail.annotation.ActionTrailLog;
import com.calnelor.action.trail.reactor.filters.ActionTrailAsync;
import com.calnelor.action.trail.utils.CompressionUtils;
import com.calnelor.action.trail.utils.TokenUtil;
import com.calnelor.action.trail.vo.EventExtendInfo;
import com.calnelor.action.trail.vo.QueueElem;
import com.calnelor.domain.resource.ServiceApiResourceDto;
import com.calnelor.stubs.TrailServerStandIn;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs on a random port. The trail URL is registered before the context starts, so the app sends
 * its events to the server this test reads back.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(ActionTrailTestApplicationTest.TestHandlers.class)
class ActionTrailTestApplicationTest {

    /**
     * Encoded user header sent as x-userinfo. Its ids 11, 21 and 7 are the values the asserted
     * events must carry.
     */
    static final String ALICE = CompressionUtils.encode(
            "{\"id\":11,\"username\":\"alice\",\"accountId\":21,\"tenantId\":7,\"tenantName\":\"t7\",\"loginId\":\"alice\"}");
    /**
     * A second user in tenant 8 with no accountId. Her routed request must be proxied but left out
     * of the batch.
     */
    static final String CAROL = CompressionUtils.encode("{\"id\":12,\"username\":\"carol\",\"tenantId\":8}");

    static TrailServerStandIn server;

    /**
     * Runs before the context is built, so the server and its resources file must exist here. The
     * URL is passed as a supplier and read once the context asks for it.
     */
    @DynamicPropertySource
    static void trailServer(DynamicPropertyRegistry registry) throws Exception {
        // One checked resource, order-read for GET /orders/{id}.
        // tenantServiceReturnsTheServedResources expects exactly this list.
        Path resources = Files.createTempFile("resources", ".json");
        Files.writeString(resources, "{\"result\":[{\"resourceId\":3,\"resourceCode\":\"order-read\","
                + "\"serviceApiUrl\":\"/orders/{id}\",\"requestMethod\":\"GET\",\"skipCheck\":false}]}");
        server = TrailServerStandIn.start(0, resources);
        registry.add("action.trail.url", server::url);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Autowired
    WebTestClient client;

    @Autowired
    TenantService tenantService;

    @Autowired
    ActionTrailAsync actionTrailAsync;

    @BeforeEach
    void clear() {
        // The server keeps every line it receives across tests. Clearing it lets each test count
        // only its own lines.
        server.received().clear();
    }

    /**
     * The trailing space in each prefix ends the path. Without it, "/trail/v1/message" would also
     * match "/trail/v1/messages/inner".
     */
    List<String> received(String prefix) {
        return server.received().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void annotatedHandlersSendTheUsersEventAndAMissingParameterIsRefused() {
        client.post().uri("/7/trail/v1/message?userName=bob").header("x-userinfo", ALICE)
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("success");
        client.post().uri("/7/trail/v1/action-body?pageSize=3").header("x-userinfo", ALICE)
                .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"userName\":\"bob\"}")
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("success");
        client.get().uri("/7/trail/v1/message").header("x-userinfo", ALICE)
                .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("success");
        // Events are sent off the request thread, so the test waits for all three instead of
        // checking right away.
        await().until(() -> received("POST /7/trail/v1/message ").size() == 3);
        // Each event carries Alice's ids and the tenant path variable as a resourceId list, "[7]".
        assertThat(received("POST /7/trail/v1/message ")).allSatisfy(line -> assertThat(line)
                .contains("\"userId\":11", "\"accountId\":21", "\"tenantId\":7", "\"resourceId\":\"[7]\"",
                        "\"resourceType\":\"行为审计\"", "\"serviceName\":\"trail-app\""));

        // Without the userName parameter the handler answers 400, and no fourth event may be sent.
        client.post().uri("/7/trail/v1/message").header("x-userinfo", ALICE).exchange().expectStatus().isBadRequest();
        assertThat(received("POST /7/trail/v1/message ")).hasSize(3);
    }

    @Test
    void anArgumentWithAnEnumFieldAndACycleIsSearchedForTheResourceId() {
        // The body binds an enum field, and the handler then points the node at itself. The
        // resource id search must get past both and still find "pen".
        client.post().uri("/test/node").header("x-userinfo", ALICE).contentType(MediaType.APPLICATION_JSON)
                .bodyValue("{\"name\":\"pen\",\"state\":\"NEW\"}").exchange().expectStatus().isOk();
        assertThat(received("POST /7/trail/v1/message ")).singleElement().asString().contains("\"resourceId\":\"[\\\"pen\\\"]\"");
    }

    @Test
    void routedRequestOfAUdConfigUserIsSentInABatch() {
        // The gateway strips /api, so the server sees "GET /health/1". Only Alice's /orders/1 may
        // appear in the batch.
        client.get().uri("/api/health/1").header("x-userinfo", ALICE).exchange().expectStatus().isOk();
        client.get().uri("/api/orders/2").header("x-userinfo", CAROL).exchange().expectStatus().isOk();
        client.get().uri("/api/orders/1").header("x-userinfo", ALICE).exchange().expectStatus().isOk();
        // Batches are sent asynchronously, so wait until at least one has arrived.
        await().until(() -> !received("POST /trail/v1/messages/inner ").isEmpty());
        assertThat(server.received()).contains("GET /health/1 ", "GET /orders/2 ", "GET /orders/1 ");
        String batch = String.join("\n", received("POST /trail/v1/messages/inner "));
        assertThat(batch).contains("\"path\":\"/orders/1\"", "\"httpMethod\":\"GET\"", "\"userId\":11",
                "\"ip\":\"127.0.0.1\"", "\"serviceName\":\"action-trail-test\"");
        assertThat(batch).doesNotContain("/health/1", "/orders/2");
    }

    @Test
    void queuedRequestWithNeitherUserNorClientIsDropped() throws Exception {
        // Elements are enqueued directly, which tests the queue consumer without going through a
        // route.
        Route route = Route.async().id("api").uri(new URI(server.url())).predicate(exchange -> true).build();
        // This request has no user header and no client, so it must never reach a batch.
        actionTrailAsync.enqueue(new QueueElem(route, MockServerHttpRequest.get("/anonymous").build(), new EventExtendInfo()));
        actionTrailAsync.enqueue(new QueueElem(route, MockServerHttpRequest.get("/signed").header("x-userinfo", ALICE).build(),
                new EventExtendInfo()));
        // /signed is enqueued after /anonymous. Waiting for it means the queue has been worked
        // past /anonymous.
        await().until(() -> received("POST /trail/v1/messages/inner ").stream().anyMatch(line -> line.contains("/signed")));
        assertThat(String.join("\n", received("POST /trail/v1/messages/inner "))).doesNotContain("/anonymous");
    }

    @Test
    void recordedPathSendsRequestAndResponseRecords() {
        // A recorded path gives one request record and one response record, linked by requestId.
        client.get().uri("/api/visit/3").header("x-userinfo", ALICE).header("User-Agent", "trail-test")
                .exchange().expectStatus().isOk();
        // Waiting for the response record; the test then reads the request record as already
        // present.
        await().until(() -> received("POST /visit-record/response ").size() == 1);
        String request = received("POST /visit-record/request ").get(0);
        String response = received("POST /visit-record/response ").get(0);
        // Pulls the requestId out of the request JSON, so the response can be checked against the
        // same value.
        String requestId = request.replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1");
        assertThat(response).contains("\"requestId\":\"" + requestId + "\"", "\"responseStatus\":\"200\"",
                "\"routeId\":\"api\"", "\"requestTime\"", "\"responseTime\"");
        assertThat(request).contains("\"path\":\"/api/visit/3\"", "\"clientInfo\":\"trail-test\"");
    }

    @Test
    void tokenSignedWithTheConfiguredSecretGivesItsUserAndABadOrExpiredOneGivesNull() {
        String userinfo = CompressionUtils.encode("{\"id\":11,\"username\":\"alice\",\"tenantId\":7}");
        // Must be the secret the test app is configured with; any other key must give null.
        Algorithm configured = Algorithm.HMAC256("local-trail-secret");
        String token = JWT.create().withIssuer("calnelor").withClaim("userinfo", userinfo).sign(configured);
        assertThat(TokenUtil.getUserSessionInfo(MockServerHttpRequest.get("/").header("xforce-saas-token", token).build()))
                .satisfies(user -> assertThat(user.getUsername()).isEqualTo("alice"))
                .satisfies(user -> assertThat(user.getTenantId()).isEqualTo(7L));
        // The token is also accepted from the access_token query parameter when the header is
        // absent.
        assertThat(TokenUtil.getUserSessionInfo(MockServerHttpRequest.get("/").queryParam("access_token", token).build()))
                .isNotNull();

        String otherSecret = JWT.create().withIssuer("calnelor").withClaim("userinfo", userinfo).sign(Algorithm.HMAC256("x"));
        String expired = JWT.create().withIssuer("calnelor").withClaim("userinfo", userinfo)
                .withExpiresAt(new Date(System.currentTimeMillis() - 60_000)).sign(configured);
        assertThat(TokenUtil.getUserSessionInfo(MockServerHttpRequest.get("/").header("xforce-saas-token", otherSecret).build())).isNull();
        assertThat(TokenUtil.getUserSessionInfo(MockServerHttpRequest.get("/").header("xforce-saas-token", expired).build())).isNull();
        // A request with no token at all gives null, not an error.
        assertThat(TokenUtil.getUserSessionInfo(MockServerHttpRequest.get("/").build())).isNull();
    }

    @Test
    void tenantServiceReturnsTheServedResources() {
        // Resources come from the JSON file the trail server was started with.
        List<ServiceApiResourceDto> resources = tenantService.getAllCheckedPath();
        assertThat(resources).extracting(ServiceApiResourceDto::getResourceCode).containsExactly("order-read");
    }

    @TestConfiguration
    @RestController
    static class TestHandlers {
        @PostMapping("/test/node")
        @ActionTrailLog(resourceId = "name", resourceType = "node", serviceName = "trail-app")
        public String node(@RequestBody Node node) {
            // The cycle is made after binding, so the trail's search for the resource id must stop
            // on an object it has already seen.
            node.self = node;
            return "ok";
        }
    }

    enum State { NEW, DONE }

    static class Node {
        public String name;
        public State state;
        public Node self;
    }
}
