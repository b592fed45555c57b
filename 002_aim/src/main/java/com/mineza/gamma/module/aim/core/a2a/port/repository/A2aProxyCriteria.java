package com.mineza.gamma.module.aim.core.a2a.port.repository;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Search filter for {@link ApimA2aProxyRepository#search(A2aProxyCriteria, int, int)}.
 *
 * @param environmentId the environment scope (mandatory)
 * @param ids optional restriction to specific A2A proxy IDs; {@code null} means no restriction
 */
public record A2aProxyCriteria(String environmentId, @Nullable Set<String> ids) {}
