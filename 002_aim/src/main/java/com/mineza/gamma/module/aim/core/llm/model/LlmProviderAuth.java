/*
 * Models the four ways an Inline provider can authenticate as a sealed set of records, each
 * reporting a fixed AuthType and its secret as an Optional. The credential field name is stored on
 * the enum constant, so credentialField() on any record just delegates to its type; NONE has
 * neither a field name nor a secret.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.NotBlank;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Authentication for an Inline LLM provider. */
public sealed interface LlmProviderAuth
    permits LlmProviderAuth.None, LlmProviderAuth.ApiKey, LlmProviderAuth.Bearer, LlmProviderAuth.ServiceAccount {

    AuthType type();

    /**
     * Secret-bearing records wrap their value with Optional.ofNullable, so a null that slipped
     * past validation gives empty instead of throwing.
     */
    Optional<String> secret();

    /** Name of the credential field for this auth type; empty when there is none. */
    default Optional<String> credentialField() {
        return type().credentialField();
    }

    enum AuthType {
        /**
         * A null field name makes credentialField() return empty for NONE, matching None's empty
         * secret.
         */
        NONE(null),
        API_KEY("apiKey"),
        BEARER("bearer"),
        SERVICE_ACCOUNT("serviceAccountKey");

        private final @Nullable String credentialField;

        AuthType(@Nullable String credentialField) {
            this.credentialField = credentialField;
        }

        public Optional<String> credentialField() {
            return Optional.ofNullable(credentialField);
        }
    }

    /** No secret involved. */
    record None() implements LlmProviderAuth {

        @Override
        public AuthType type() {
            return AuthType.NONE;
        }

        @Override
        public Optional<String> secret() {
            return Optional.empty();
        }
    }

    /** Named header plus secret; {@code headerName} is the header that carries the key, kept verbatim. */
    record ApiKey(@NotBlank String headerName, @NotBlank String apiKey) implements LlmProviderAuth {

        @Override
        public AuthType type() {
            return AuthType.API_KEY;
        }

        @Override
        public Optional<String> secret() {
            // Only the key value counts as the secret; headerName is never returned here.
            return Optional.ofNullable(apiKey);
        }
    }

    /** Bearer token. */
    record Bearer(@NotBlank String bearer) implements LlmProviderAuth {

        @Override
        public AuthType type() {
            return AuthType.BEARER;
        }

        @Override
        public Optional<String> secret() {
            return Optional.ofNullable(bearer);
        }
    }

    /** Service-account key. */
    record ServiceAccount(@NotBlank String serviceAccountKey) implements LlmProviderAuth {

        @Override
        public AuthType type() {
            return AuthType.SERVICE_ACCOUNT;
        }

        @Override
        public Optional<String> secret() {
            return Optional.ofNullable(serviceAccountKey);
        }
    }
}
