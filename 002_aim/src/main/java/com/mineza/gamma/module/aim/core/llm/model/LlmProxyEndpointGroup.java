package com.mineza.gamma.module.aim.core.llm.model;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A named endpoint group on an {@link LlmProxy}: the group-level shared
 * configuration plus per-endpoint connection settings.
 */
public record LlmProxyEndpointGroup(
    String name,
    /** Group-level config; {@code null} when the group declares none. */
    @Nullable Map<String, Object> sharedConfiguration,
    List<EndpointConnectionSettings> endpoints
) {

    public LlmProxyEndpointGroup(String name, @Nullable Map<String, Object> sharedConfiguration) {
        // Builds a group with no endpoints, so providersWithTheirOwn() returns an empty list.
        this(name, sharedConfiguration, List.of());
    }

    /**
     * Names of the providers on this group that carry their own shared
     * configuration.
     */
    public List<String> providersWithTheirOwn() {
        // Keeps the order of endpoints. Only endpoints whose sharedConfiguration is null are left
        // out.
        return endpoints.stream()
            .filter(EndpointConnectionSettings::hasItsOwn)
            .map(EndpointConnectionSettings::name)
            .toList();
    }

    /** Connection settings for one provider endpoint inside an {@link LlmProxyEndpointGroup}. */
    public record EndpointConnectionSettings(
        String name,
        @Nullable Map<String, Object> sharedConfiguration
    ) {

        /** {@code true} when this provider carries its own shared configuration. */
        public boolean hasItsOwn() {
            // Only null counts as having none. An empty map still counts as the provider's own
            // configuration.
            return sharedConfiguration != null;
        }
    }
}
