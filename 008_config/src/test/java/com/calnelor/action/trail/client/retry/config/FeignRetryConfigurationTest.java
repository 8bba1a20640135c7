/*
 * Checks that a retryer cloned from FeignRetryConfiguration with three maximum attempts lets two
 * retryable failures pass and rethrows the same exception on the third.
 */
package com.calnelor.action.trail.client.retry.config;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import feign.Request;
import feign.RetryableException;
import feign.Retryer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class FeignRetryConfigurationTest {

    @Test
    void eachRequestsRetryerGivesUpAfterMaxAttempts() {
        FeignRetryConfigProps props = new FeignRetryConfigProps();
        // A period of 1 keeps the waits between attempts short.
        props.setPeriod(1L);
        props.setMaxAttempts(3);
        // clone gives a fresh retryer with its own attempt count.
        Retryer retryer = new FeignRetryConfiguration(props).clone();
        RetryableException failure = new RetryableException(503, "down", Request.HttpMethod.POST, null,
                Request.create(Request.HttpMethod.POST, "http://localhost/x", Collections.emptyMap(), null,
                        StandardCharsets.UTF_8, null));
        retryer.continueOrPropagate(failure);
        retryer.continueOrPropagate(failure);
        assertThatThrownBy(() -> retryer.continueOrPropagate(failure)).isSameAs(failure);
    }
}
