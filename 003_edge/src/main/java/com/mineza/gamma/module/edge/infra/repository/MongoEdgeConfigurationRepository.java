/*
 * Persists each environment's edge configuration in MongoDB as one document whose id is the
 * environment id. Reads convert the stored document into the domain model, and saves convert the
 * model into a document, write it, and then convert MongoDB's returned document back. Each of the
 * two private mappers copies the DNS domains, routes and shadow-AI domains element by element.
 */
package com.mineza.gamma.module.edge.infra.repository;

import com.mineza.gamma.module.edge.core.model.DnsDomain;
import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.model.ProxyConfig;
import com.mineza.gamma.module.edge.core.model.Route;
import com.mineza.gamma.module.edge.core.model.ShadowAiConfig;
import com.mineza.gamma.module.edge.core.model.ShadowAiDomain;
import com.mineza.gamma.module.edge.core.port.repository.EdgeConfigurationRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.mongodb.core.MongoOperations;

@RequiredArgsConstructor
public class MongoEdgeConfigurationRepository implements EdgeConfigurationRepository {

    private final MongoOperations mongoOperations;

    @Override
    public Optional<EdgeConfiguration> findByEnv(String envId) {
        EdgeConfigurationDocument doc = mongoOperations.findById(envId, EdgeConfigurationDocument.class);
        // A missing document yields Optional.empty() rather than null, so callers must handle the
        // absent case.
        return Optional.ofNullable(doc).map(this::toModel);
    }

    @Override
    public EdgeConfiguration save(String envId, EdgeConfiguration configuration) {
        EdgeConfigurationDocument doc = toDocument(envId, configuration);
        // MongoOperations.save inserts the document, or replaces an existing document with the
        // same id, so saving twice for one envId overwrites the first save.
        return toModel(mongoOperations.save(doc));
    }

    /**
     * The environment id and the save timestamp are not carried into the model. Stream.toList()
     * returns unmodifiable lists, and an empty stored list stays empty.
     */
    private EdgeConfiguration toModel(EdgeConfigurationDocument doc) {
        var proxy = new ProxyConfig(
            doc.proxy().dnsDomains().stream()
                .map(d -> new DnsDomain(d.name()))
                .toList(),
            doc.proxy().routes().stream()
                .map(r -> new Route(
                    r.pathPrefix(), r.apiPath(), r.provider()))
                .toList()
        );
        // The interval is stored as an ISO-8601 string, so "PT5M" parses to five minutes. A
        // malformed string makes Duration.parse throw DateTimeParseException.
        var shadowAi = new ShadowAiConfig(
            doc.shadowAi().domains().stream()
                .map(d -> new ShadowAiDomain(d.name()))
                .toList(),
            Duration.parse(doc.shadowAi().reportInterval())
        );
        return new EdgeConfiguration(doc.gatewayUrl(), doc.reactorUrl(), proxy, shadowAi);
    }

    private EdgeConfigurationDocument toDocument(String envId, EdgeConfiguration config) {
        var dnsDomains = config.proxy().dnsDomains().stream()
            .map(d -> new EdgeConfigurationDocument.DnsDomainDocument(d.name()))
            .toList();
        var routes = config.proxy().routes().stream()
            .map(r -> new EdgeConfigurationDocument.RouteDocument(r.pathPrefix(), r.apiPath(), r.provider()))
            .toList();
        var proxy = new EdgeConfigurationDocument.ProxyDocument(dnsDomains, routes);
        var shadowAiDomains = config.shadowAi().domains().stream()
            .map(d -> new EdgeConfigurationDocument.ShadowAiDomainDocument(d.name()))
            .toList();
        // Duration.toString writes the ISO-8601 form, for example "PT5M" for five minutes, which
        // Duration.parse in toModel reads back.
        var shadowAi = new EdgeConfigurationDocument.ShadowAiDocument(
            shadowAiDomains,
            config.shadowAi().reportInterval().toString()
        );
        // Instant.now() is taken at conversion time, so every save stamps a fresh time.
        return new EdgeConfigurationDocument(envId, config.gatewayUrl(), config.reactorUrl(),
            proxy, shadowAi, Instant.now());
    }
}
