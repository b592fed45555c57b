/*
 * Immutable pair of an organization name and a URL string, with no checks.
 */
package com.mineza.gamma.module.aim.catalog.def;

public record AgentProvider(String organization, String url) {}
