package com.calnelor.action.test;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Scanning the whole com.calnelor package picks up beans from the shared trail library, not only
 * this test module.
 */
@SpringBootApplication(scanBasePackages = "com.calnelor")
@EnableFeignClients
public class ActionTrailTestApplication implements CommandLineRunner {
    public static void main(String[] args) {
        SpringApplication.run(ActionTrailTestApplication.class, args);
    }

    /**
     * Startup hook; nothing runs after the context starts.
     */
    public void run(String... args) throws Exception {
    }
}
