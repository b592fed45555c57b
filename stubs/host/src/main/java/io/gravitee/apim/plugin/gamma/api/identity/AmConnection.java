// Stand-in for the host's type: an organization's connection to the identity server (AM).
package io.gravitee.apim.plugin.gamma.api.identity;

public record AmConnection(String baseUrl, String environmentId, String defaultDomainId, String defaultDomainHrid, String gatewayUrl) {
    /** An AM server and a default domain are set. */
    public boolean isConfigured() {
        return baseUrl != null && !baseUrl.isBlank() && defaultDomainId != null && !defaultDomainId.isBlank();
    }
}
