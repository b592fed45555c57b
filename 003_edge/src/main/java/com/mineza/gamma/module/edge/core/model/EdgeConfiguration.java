/*
 * Immutable edge settings: gateway and reactor URLs, plus proxy and shadow AI sections.
 */
package com.mineza.gamma.module.edge.core.model;

public record EdgeConfiguration(String gatewayUrl, String reactorUrl, ProxyConfig proxy, ShadowAiConfig shadowAi) {}
