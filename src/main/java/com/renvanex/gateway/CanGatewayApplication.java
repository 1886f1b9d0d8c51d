/*
 * Boots the Spring application from main, with component scanning, auto-configuration and
 * scheduled-task support turned on by the annotations.
 */
package com.renvanex.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class CanGatewayApplication {
    public static void main(String[] args) {
        SpringApplication.run(CanGatewayApplication.class, args);
    }
}
