package com.calnelor.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.calnelor.stubs.TrailServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = ServletTrailApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.trail.web=false")
class InterceptorOffTest {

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

    @Test
    void withoutSpringTrailWebOnlyTheAspectSends() throws Exception {
        rest.postForEntity("/7/orders", ServletTrailApplicationTest.asAlice("{\"name\":\"pen\"}"), String.class);
        await().until(() -> !ServletTrailApplicationTest.received("POST /7/trail/v1/message ").isEmpty());
        // Waiting only for the aspect's event is not enough. The pause gives a late interceptor
        // post time to arrive before the test asserts that it is absent.
        ServletTrailApplicationTest.settle();
        assertThat(server.received()).noneMatch(line -> line.startsWith("POST /null/"));
    }
}
