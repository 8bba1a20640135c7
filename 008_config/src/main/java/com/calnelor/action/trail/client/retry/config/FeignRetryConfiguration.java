/*
 * Feign retryer that logs each retryable failure, then lets the default retry logic decide. The
 * props constructor stores its values in static fields, and clone builds every new retryer from
 * them.
 */
package com.calnelor.action.trail.client.retry.config;

import feign.RetryableException;
import feign.Retryer;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * feign重试
 *
 */
@Slf4j
public class FeignRetryConfiguration extends Retryer.Default{

    /**
     * Static, so shared by all instances and read by clone; each is zero until the props
     * constructor runs.
     */
    private static long period;
    private static long maxPeriod;
    private static int maxAttempts;

    public FeignRetryConfiguration(){
    }
    public FeignRetryConfiguration(FeignRetryConfigProps feignRetryConfigProps){
        this(feignRetryConfigProps.getPeriod(), TimeUnit.SECONDS.toMillis(feignRetryConfigProps.getMaxPeriod()), feignRetryConfigProps.getMaxAttempts());
        this.period = feignRetryConfigProps.getPeriod();
        this.maxPeriod = TimeUnit.SECONDS.toMillis(feignRetryConfigProps.getMaxPeriod());
        this.maxAttempts = feignRetryConfigProps.getMaxAttempts();
    }
    public FeignRetryConfiguration(long period, long maxPeriod, int maxAttempts) {
        super(period, maxPeriod, maxAttempts);
    }

    @Override
    public void continueOrPropagate(RetryableException e) {
        log.warn("【FeignRetryAble】Message【{}】",e.getMessage());
        // The parent either waits before the next attempt or rethrows once the attempt limit is
        // reached.
        super.continueOrPropagate(e);
    }

    @Override
    public Retryer clone() {
        return new FeignRetryConfiguration(period, maxPeriod, maxAttempts);
    }
}
