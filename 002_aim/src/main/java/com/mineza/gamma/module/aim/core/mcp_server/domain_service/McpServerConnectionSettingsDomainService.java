package com.mineza.gamma.module.aim.core.mcp_server.domain_service;

import com.mineza.gamma.module.aim.core.mcp_server.model.McpServerExtensions;
import com.mineza.gamma.module.aim.core.mcp_server.port.service_provider.McpServerConnectionSettingsValidator;
import com.mineza.gamma.module.aim.core.shared.ConnectionSettingsSecrets;

import io.gravitee.apim.core.DomainService;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Settles an edited server's connection settings against what's stored: secrets are carried
 * over from the stored settings, then the whole payload is
 * {@linkplain McpServerConnectionSettingsValidator validated}.
 */
@DomainService
@AllArgsConstructor
public class McpServerConnectionSettingsDomainService {

    private final McpServerConnectionSettingsValidator validator;

    /**
     * The edited extensions with their connection settings settled, or with the stored settings
     * when the edit carries none.
     */
    public @Nullable McpServerExtensions settle(@Nullable McpServerExtensions edited, @Nullable McpServerExtensions stored) {
        // With no edit there is nothing to settle, and the stored extensions are not returned
        // either.
        if (edited == null) {
            return null;
        }
        Map<String, Object> storedSettings = stored != null ? stored.sharedConfiguration() : null;
        // The stored settings pass through unvalidated here.
        if (edited.sharedConfiguration() == null) {
            // No settings in the payload: keep whatever is stored as-is.
            return edited.withSharedConfiguration(storedSettings);
        }
        // Secrets are carried over before validation, so the validator sees the settings that will
        // actually be stored.
        Map<String, Object> settings = ConnectionSettingsSecrets.carriedOver(edited.sharedConfiguration(), storedSettings);
        return edited.withSharedConfiguration(validator.validate(settings));
    }
}
