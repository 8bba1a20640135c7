package com.example.trailstarter;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.stubs.TrailServerStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "action.trail.enable=false")
class TrailDisabledTest {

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
    void nothingIsSentWhenTheTrailIsDisabled() throws Exception {
        // Reuses the header builder from the main starter test, so the request is signed in just
        // as in the enabled case.
        Contract created = rest.postForObject("/contracts", StarterExampleApplicationTest.as(21, "{\"name\":\"c3\"}"), Contract.class);
        assertThat(created.getId()).isNotNull();
        TimeUnit.SECONDS.sleep(1);
        // All received lines are checked, not only metric-event posts.
        assertThat(server.received()).isEmpty();
    }
}
