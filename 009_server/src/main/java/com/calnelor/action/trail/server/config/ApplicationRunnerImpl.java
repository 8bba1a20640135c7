/*
 * Starts the ActionTrailAsync processing loop as a Spring Boot ApplicationRunner once the
 * application has started.
 */
package com.calnelor.action.trail.server.config;

import com.calnelor.action.trail.starter.core.ActionTrailAsync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class ApplicationRunnerImpl implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(ApplicationRunnerImpl.class);

    private ActionTrailAsync actionTrailAsync;

    public ApplicationRunnerImpl(ActionTrailAsync actionTrailAsync) {
        this.actionTrailAsync = actionTrailAsync;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Spring Boot calls run once after the context is refreshed, on the startup thread, so
        // startup finishes only after loop returns.
        actionTrailAsync.loop();
    }
}
