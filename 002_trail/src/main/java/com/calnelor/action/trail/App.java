/*
 * Starts the Spring Boot application; component scanning and auto-configuration are rooted at this
 * package.
 */
package com.calnelor.action.trail;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 *
 *SpringBoot启动类
 *
 */
@SpringBootApplication
public class App {

    public static void main(String[] args) {
        SpringApplication.run(App.class,args);
    }
}
