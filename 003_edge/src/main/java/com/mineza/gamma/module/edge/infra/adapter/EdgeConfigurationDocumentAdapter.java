/*
 * Converts edge configurations both ways between the core records and EdgeConfigurationDocument,
 * the stored form used by the infra repositories. Both directions copy field by field and rebuild
 * each list through Lists.mapOrEmpty. The only type change is the shadow AI report interval: a
 * Duration in the model and its ISO-8601 text in the document. This makes the pair round-trip, for
 * example Duration.ofMinutes(5) stored as "PT5M" and parsed back to five minutes.
 */
package com.mineza.gamma.module.edge.infra.adapter;

import com.mineza.gamma.module.edge.common.Lists;
import com.mineza.gamma.module.edge.core.model.DnsDomain;
import com.mineza.gamma.module.edge.core.model.EdgeConfiguration;
import com.mineza.gamma.module.edge.core.model.ProxyConfig;
import com.mineza.gamma.module.edge.core.model.Route;
import com.mineza.gamma.module.edge.core.model.ShadowAiConfig;
import com.mineza.gamma.module.edge.core.model.ShadowAiDomain;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.DnsDomainDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.ProxyDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.RouteDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.ShadowAiDocument;
import com.mineza.gamma.module.edge.infra.repository.EdgeConfigurationDocument.ShadowAiDomainDocument;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

public final class EdgeConfigurationDocumentAdapter {

    private EdgeConfigurationDocumentAdapter() {}

    /**
     * Expects doc.proxy() and doc.shadowAi() to be non-null, because their members are read
     * directly; the document's envId and updatedAt are dropped because the model has no such
     * fields.
     */
    public static EdgeConfiguration toModel(final EdgeConfigurationDocument doc) {
        final ProxyConfig proxy = new ProxyConfig(
            Lists.mapOrEmpty(doc.proxy().dnsDomains(), d -> new DnsDomain(d.name())),
            Lists.mapOrEmpty(doc.proxy().routes(), r -> new Route(r.pathPrefix(), r.apiPath(), r.provider()))
        );
        final ShadowAiConfig shadowAi = new ShadowAiConfig(
            Lists.mapOrEmpty(doc.shadowAi().domains(), d -> new ShadowAiDomain(d.name())),
            Duration.parse(doc.shadowAi().reportInterval())
        );
        return new EdgeConfiguration(doc.gatewayUrl(), doc.reactorUrl(), proxy, shadowAi);
    }

    /**
     * envId and updatedAt come from the caller because EdgeConfiguration carries neither;
     * config.proxy(), config.shadowAi() and its reportInterval must be non-null.
     */
    public static EdgeConfigurationDocument toDocument(final String envId, final EdgeConfiguration config, final Instant updatedAt) {
        final List<DnsDomainDocument> dnsDomains = Lists.mapOrEmpty(config.proxy().dnsDomains(), d -> new DnsDomainDocument(d.name()));
        final List<RouteDocument> routes = Lists.mapOrEmpty(config.proxy().routes(), r ->
            new RouteDocument(r.pathPrefix(), r.apiPath(), r.provider())
        );
        final ProxyDocument proxy = new ProxyDocument(dnsDomains, routes);
        final List<ShadowAiDomainDocument> shadowAiDomains = Lists.mapOrEmpty(config.shadowAi().domains(), d ->
            new ShadowAiDomainDocument(d.name())
        );
        // Duration.toString writes ISO-8601 text such as "PT1H30M", the format toModel parses
        // back.
        final ShadowAiDocument shadowAi = new ShadowAiDocument(shadowAiDomains, config.shadowAi().reportInterval().toString());
        return new EdgeConfigurationDocument(envId, config.gatewayUrl(), config.reactorUrl(), proxy, shadowAi, updatedAt);
    }
}
