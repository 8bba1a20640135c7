package com.example.trailstarter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host of the starter line: the trail comes from the starter's auto-configurations.
 */
@SpringBootApplication
public class StarterExampleApplication {
    /**
     * No enabling annotation here, unlike the servlet example; the auto-configurations supply the
     * trail.
     */
    public static void main(String[] args) {
        SpringApplication.run(StarterExampleApplication.class, args);
    }
}
