package com.example.trailstarter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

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
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Account 99 is excluded here, for the test excludedAccountIsNotSent.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "action.trail.exclude-account-id=99")
class StarterExampleApplicationTest {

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
    ContractRepository contractRepository;

    @Autowired
    TransactionTemplate transactionTemplate;

    @BeforeEach
    void clear() {
        server.received().clear();
    }

    /**
     * Builds the userinfo header the same way as in the servlet tests, with the given accountId.
     * T_TRACE_ID is set to "trace-" plus the account and comes back as requestId.
     */
    static HttpEntity<String> as(long accountId, String body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(("{\"id\":11,\"username\":\"alice\",\"accountId\":" + accountId + ",\"tenantId\":7}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        HttpHeaders headers = new HttpHeaders();
        headers.set("x-userinfo", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        headers.set("T_TRACE_ID", "trace-" + accountId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    static List<String> events() {
        return server.received().stream().filter(line -> line.startsWith("POST /trail/v1/metric-events "))
                .collect(Collectors.toList());
    }

    /**
     * Waits for exactly one event and then clears the list, so the next call sees only newer
     * events; an extra event makes the await time out.
     */
    static String nextEvent() {
        await().until(() -> events().size() == 1);
        String event = events().get(0);
        server.received().clear();
        return event;
    }

    /**
     * Waits one second and then checks that no metric event has arrived.
     */
    static void assertNothingSent() throws InterruptedException {
        TimeUnit.SECONDS.sleep(1);
        assertThat(events()).isEmpty();
    }

    @Test
    void createUpdateAndDeleteAreSentAfterCommit() throws Exception {
        Contract created = rest.postForObject("/contracts", as(21, "{\"name\":\"c1\",\"status\":\"NEW\",\"customerId\":5}"), Contract.class);
        // The INSERT event lists each set field with oldValue null. Its requestBody holds
        // "id":null, which the sent JSON lacked, so the body is serialized from the bound object
        // rather than copied from the raw text.
        assertThat(nextEvent()).contains("\"objectType\":\"INSERT\"", "\"objectOperation\":\"Contract\"",
                "\"objectId\":\"" + created.getId() + "\"",
                "{\\\"name\\\":\\\"customerId\\\",\\\"newValue\\\":\\\"5\\\",\\\"oldValue\\\":null}",
                "{\\\"name\\\":\\\"name\\\",\\\"newValue\\\":\\\"c1\\\",\\\"oldValue\\\":null}",
                "\"accountId\":21", "\"userId\":11", "\"requestId\":\"trace-21\"", "\"path\":\"/contracts\"",
                "\"httpMethod\":\"POST\"", "\"requestBody\":\"{\\\"id\\\":null,\\\"name\\\":\\\"c1\\\"");

        String url = "/contracts/" + created.getId();
        rest.exchange(url, HttpMethod.PUT, as(21, "{\"name\":\"c1\",\"status\":\"SIGNED\",\"customerId\":5}"), Contract.class);
        String update = nextEvent();
        // Only status changed, so it is the only property listed, going from NEW to SIGNED.
        // objectStatus and relLeftId come from the fields that @Trail names.
        assertThat(update).contains("\"objectType\":\"UPDATE\"", "\"objectStatus\":\"SIGNED\"", "\"relLeftId\":\"5\"",
                "\"properties\\\":[{\\\"name\\\":\\\"status\\\",\\\"newValue\\\":\\\"SIGNED\\\",\\\"oldValue\\\":\\\"NEW\\\"}]");

        rest.exchange(url, HttpMethod.PUT, as(21, "{\"name\":\"c1\",\"status\":\"SIGNED\",\"customerId\":5}"), Contract.class);
        // Sending the same values again changes no field, so no event is sent.
        assertNothingSent();

        rest.exchange(url, HttpMethod.DELETE, as(21, null), Void.class);
        // The DELETE event lists the fields with newValue null and their last stored values as
        // oldValue.
        assertThat(nextEvent()).contains("\"objectType\":\"DELETE\"", "\"httpMethod\":\"DELETE\"",
                "{\\\"name\\\":\\\"status\\\",\\\"newValue\\\":null,\\\"oldValue\\\":\\\"SIGNED\\\"}");
    }

    @Test
    void excludedAccountIsNotSent() throws Exception {
        rest.postForObject("/contracts", as(99, "{\"name\":\"c2\"}"), Contract.class);
        assertNothingSent();
    }

    @Test
    void rolledBackSaveIsNotSent() throws Exception {
        transactionTemplate.executeWithoutResult(status -> {
            Contract contract = new Contract();
            contract.setName("rolled-back");
            // saveAndFlush sends the insert to the database inside the transaction, and the
            // transaction is then rolled back. Nothing being sent shows that events wait for a
            // commit.
            contractRepository.saveAndFlush(contract);
            status.setRollbackOnly();
        });
        assertNothingSent();
    }
}
