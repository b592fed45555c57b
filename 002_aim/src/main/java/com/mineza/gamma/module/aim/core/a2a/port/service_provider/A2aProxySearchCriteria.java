package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aStatus;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Search filter for A2A proxies.
 *
 * @param query free-text filter; null = no filter
 * @param ids explicit ID whitelist; null = no restriction
 * @param status lifecycle filter; null = no filter
 */
public record A2aProxySearchCriteria(@Nullable String query, @Nullable Set<String> ids, @Nullable A2aStatus status) {}
