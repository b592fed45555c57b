/*
 * Creates AM management SDK clients. create reads the current organization from GraviteeContext,
 * fetches that organization's token from the injected connection repository, and pairs the token
 * with the connection's base URL. One Vert.x WebClient is created per factory and shared by every
 * ApiClient it builds.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.gravitee.rest.api.service.common.GraviteeContext;
import io.vertx.core.Vertx;
import io.vertx.ext.web.client.WebClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/** Builds AM management SDK clients for the current organization's AM connection. */
public class AmSdkDirectoryClientFactory {

    private final WebClient webClient;
    private AmConnectionRepository connections;

    public AmSdkDirectoryClientFactory(Vertx vertx) {
        this.webClient = WebClient.create(vertx);
    }

    /** The connections hold the organizations' AM tokens. */
    @Autowired
    public void setConnections(@Lazy @Qualifier("amConnectionRepository") AmConnectionRepository connections) {
        // @Lazy makes Spring inject a proxy that resolves the repository on first use. create
        // still copes with this field staying null.
        this.connections = connections;
    }

    /** The current organization (from the request or the job's thread) and a client bearing its token. */
    public Client create(AmConnection connection) {
        String organizationId = GraviteeContext.getCurrentOrganization();
        // With no organization in context or no repository, the token is null, and the check below
        // then fails just as it does for a missing token.
        String token = organizationId == null || connections == null ? null : connections.findTokenForOrg(organizationId);
        if (token == null || token.isBlank() || connection.baseUrl() == null || connection.baseUrl().isBlank()) {
            // Thrown before any client is built, for example when the organization is set but the
            // base URL is blank.
            throw new AmNotConfiguredException("AM is not configured for this organization");
        }
        return new Client(organizationId, new ApiClient(webClient, connection.baseUrl(), token));
    }

    /**
     * Keeps the organization id so a session can pass it to every SDK call.
     */
    public record Client(String organizationId, ApiClient apiClient) {}
}
