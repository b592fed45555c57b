package com.mineza.gamma.module.aim.infra.repository.a2a.document;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** Storage-specific Mongo document bound to {@code aim_a2a_proxies}. */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_a2a_proxies")
public record A2aProxyMongo(
    @Id String id,
    String entityId,
    String name,
    @Nullable String description,
    String contextPath,
    String targetUrl,
    @Nullable Map<String, Object> upstreamAuth,
    String environmentId,
    String organizationId,
    String createdByUserId,
    Instant createdAt
) {}
