package com.calnelor.example.servlet;

import com.calnelor.action.trail.annotation.EnableAutoUploadActionTrail;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example servlet host: 002 uploads each finished request, 004 records @ActionTrailLog calls.
 */
@SpringBootApplication(scanBasePackages = "com.calnelor")
@EnableAutoUploadActionTrail
public class ServletTrailApplication {
    /**
     * Scanning com.calnelor, not only this package, also picks up beans under com.calnelor outside
     * it.
     */
    public static void main(String[] args) {
        SpringApplication.run(ServletTrailApplication.class, args);
    }
}
