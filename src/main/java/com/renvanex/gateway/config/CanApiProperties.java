package com.renvanex.gateway.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from "can.*" keys: where the CAN (anymetrics) API and its query API live.
 */
@Configuration
@ConfigurationProperties(prefix = "can")
public class CanApiProperties {

  private Api api = new Api();
  private Api query = new Api();
  private Duration clientTimeout = Duration.ofSeconds(30);

  public Api getApi() {
    return api;
  }

  public void setApi(Api api) {
    this.api = api;
  }

  public Api getQuery() {
    return query;
  }

  public void setQuery(Api query) {
    this.query = query;
  }

  public Duration getClientTimeout() {
    return clientTimeout;
  }

  public void setClientTimeout(Duration clientTimeout) {
    this.clientTimeout = clientTimeout;
  }

  /** Base URL without a trailing slash, e.g. {@code http://127.0.0.1:18081/anymetrics}. */
  public static class Api {

    private String baseUrl;

    public String getBaseUrl() {
      return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
    }
  }
}
