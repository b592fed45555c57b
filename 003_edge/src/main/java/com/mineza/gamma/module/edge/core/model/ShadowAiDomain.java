/*
 * Immutable value holding one domain name of the shadow AI settings.
 */
package com.mineza.gamma.module.edge.core.model;

public record ShadowAiDomain(String name) {}
