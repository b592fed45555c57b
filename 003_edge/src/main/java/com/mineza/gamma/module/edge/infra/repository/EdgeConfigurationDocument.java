/*
 * Records mirroring the edge configuration for storage: a top-level document keyed by environment,
 * with nested proxy and shadow-AI sections whose lists hold plain name and route records. The JDBC
 * repository writes the same nested records as JSON, so both backends share one shape.
 */
package com.mineza.gamma.module.edge.infra.repository;

import java.time.Instant;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored form of an environment's edge configuration; the environment id is the document id, so
 * each environment holds one document.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix') ?: ''}edge_configurations")
public record EdgeConfigurationDocument(
    @Id String envId,
    String gatewayUrl,
    String reactorUrl,
    ProxyDocument proxy,
    ShadowAiDocument shadowAi,
    Instant updatedAt
) {
    public record ProxyDocument(List<DnsDomainDocument> dnsDomains, List<RouteDocument> routes) {}

    public record DnsDomainDocument(String name) {}

    public record RouteDocument(String pathPrefix, String apiPath, String provider) {}

    /**
     * reportInterval holds ISO-8601 text such as PT5M.
     */
    public record ShadowAiDocument(List<ShadowAiDomainDocument> domains, String reportInterval) {}

    public record ShadowAiDomainDocument(String name) {}
}
