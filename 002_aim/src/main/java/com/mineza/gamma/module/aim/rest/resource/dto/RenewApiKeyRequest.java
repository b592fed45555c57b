/*
 * The request body is itself the core renew command, and empty() builds one with customApiKey
 * null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.subscription.model.RenewApiKeyCommand;

import org.jspecify.annotations.Nullable;

public record RenewApiKeyRequest(@Nullable String customApiKey) implements RenewApiKeyCommand {

    public static RenewApiKeyRequest empty() {
        return new RenewApiKeyRequest(null);
    }
}
