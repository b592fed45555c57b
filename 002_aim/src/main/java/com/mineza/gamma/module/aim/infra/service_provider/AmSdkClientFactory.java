/*
 * Turns an organization's stored AM connection and token into management SDK clients. forOrg
 * checks that the URL, token and environment are present before building an ApiClient on one
 * WebClient shared across organizations. forOrgDomain adds a check that the requested domain
 * matches the connection's default domain when one is set, and AmApis hands out SDK API wrappers
 * over that client.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.identity.exception.AmDomainNotAllowedException;
import io.gravitee.am.sdk.management.ApiClient;
import io.gravitee.am.sdk.management.api.ApplicationApi;
import io.gravitee.am.sdk.management.api.DomainApi;
import io.gravitee.am.sdk.management.api.IdentityProviderApi;
import io.gravitee.am.sdk.management.api.ProtectedResourceApi;
import io.gravitee.am.sdk.management.api.ScopeApi;
import io.gravitee.am.sdk.management.api.TrustDomainApi;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import io.vertx.core.Vertx;
import io.vertx.ext.web.client.WebClient;

/** Builds the AM management SDK APIs for an organization from its stored AM connection. */
public class AmSdkClientFactory {

    private final WebClient webClient;
    private final AmConnectionRepository connections;

    public AmSdkClientFactory(Vertx vertx, AmConnectionRepository connections) {
        // One WebClient is created per factory and reused by every ApiClient it builds.
        this.webClient = WebClient.create(vertx);
        this.connections = connections;
    }

    /** @throws AmNotConfiguredException when the organization has no AM URL or token */
    public AmApis forOrg(String orgId) {
        // A missing connection and a blank URL or token give the same message; a missing
        // environment gets its own.
        AmConnection connection = connections.findByOrg(orgId).orElseThrow(() -> new AmNotConfiguredException("AM is not configured for this organization"));
        String token = connections.findTokenForOrg(orgId);
        if (connection.baseUrl() == null || connection.baseUrl().isBlank() || token == null || token.isBlank()) {
            throw new AmNotConfiguredException("AM is not configured for this organization");
        }
        if (connection.environmentId() == null || connection.environmentId().isBlank()) {
            throw new AmNotConfiguredException("AM environment not configured for this org");
        }
        return new AmApis(orgId, connection.environmentId(), token, new ApiClient(webClient, connection.baseUrl(), token));
    }

    /** Like {@link #forOrg}, limited to the connection's domain when it names one. */
    public AmApis forOrgDomain(String orgId, String domainId) {
        // forOrg runs first, so configuration errors win over a domain mismatch; the connection is
        // then read a second time for its default domain.
        AmApis apis = forOrg(orgId);
        String allowed = connections.findByOrg(orgId).map(AmConnection::defaultDomainId).orElse(null);
        // A null or blank default domain allows any domain. Example: default d1 with domainId d2
        // throws AmDomainNotAllowedException, while domainId d1 returns the APIs.
        if (allowed != null && !allowed.isBlank() && !allowed.equals(domainId)) {
            throw new AmDomainNotAllowedException(domainId);
        }
        return apis;
    }

    /** The SDK APIs of one organization's AM connection. */
    public record AmApis(String amOrganizationId, String environmentId, String bearerToken, ApiClient client) {
        /**
         * Each accessor builds a new API object on the shared client, as do the others below.
         */
        public ApplicationApi applications() {
            return new ApplicationApi(client);
        }

        public DomainApi domains() {
            return new DomainApi(client);
        }

        public IdentityProviderApi identityProviders() {
            return new IdentityProviderApi(client);
        }

        public TrustDomainApi trustDomains() {
            return new TrustDomainApi(client);
        }

        public ScopeApi scopes() {
            return new ScopeApi(client);
        }

        public ProtectedResourceApi protectedResources() {
            return new ProtectedResourceApi(client);
        }
    }
}
