package com.zallavia.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Turns on Spring's @Async support, so the background crawl delta runs on Spring Boot's task
 * executor.
 */
@Configuration
@EnableAsync
public class AsyncConfig {
}
