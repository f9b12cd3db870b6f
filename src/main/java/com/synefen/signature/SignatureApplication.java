/*
 * Starts the Spring Boot service with scheduling on, so JTLZTask runs.
 */
package com.synefen.signature;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The backend core package is scanned too, so beans such as JsonProvider are found.
 */
@SpringBootApplication(scanBasePackages = {"com.synefen.signature", "com.synefen.backend.core"})
@EnableScheduling
public class SignatureApplication {

    public static void main(String[] args) {
        SpringApplication.run(SignatureApplication.class, args);
    }
}
