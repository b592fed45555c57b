/*
 * Reads an A2A identity provider from JSON and turns it into the core command. Jackson picks the
 * Generic or Auth0 record from the type property. Bean Validation then descends through @Valid
 * into the configuration and, for Generic, into the credentials. Only after that does toCore walk
 * down through configuration, method and credentials to build the matching core record. The client
 * secret can be written in but is never serialized back out.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.a2a;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Wire shape of an A2A identity provider, selected by its {@code type}. It maps to the core's
 * {@link com.mineza.gamma.module.aim.core.a2a.model.A2aIdentityProviderCommand}; the credentials are
 * secret input, hence WRITE_ONLY.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // Only these two type values map to a record, and the same value is written as the type
        // property when a record is serialized.
        @JsonSubTypes.Type(value = A2aIdentityProviderRequest.Generic.class, name = "GENERIC"),
        @JsonSubTypes.Type(value = A2aIdentityProviderRequest.Auth0.class, name = "AUTH0")
})
public sealed interface A2aIdentityProviderRequest {

    // Meant to run after validation: each implementation dereferences its configuration without a
    // null check, so a null configuration that skipped validation throws NullPointerException.
    A2aIdentityProviderCommand toCore();

    /** A generic OAuth2 authorization server, given by its endpoints and credentials. */
    record Generic(@NotNull(message = "GENERIC identity provider requires a 'configuration'.")
                   @Valid GenericConfiguration configuration) implements A2aIdentityProviderRequest {

        @Override
        public A2aIdentityProviderCommand toCore() {
            return new A2aIdentityProviderCommand.Generic(configuration.toCore());
        }
    }

    /** An authorization server on Auth0. */
    record Auth0(@NotNull(message = "AUTH0 identity provider requires a 'configuration'.")
                 @Valid Auth0Configuration configuration) implements A2aIdentityProviderRequest {

        @Override
        public A2aIdentityProviderCommand toCore() {
            return new A2aIdentityProviderCommand.Auth0(configuration.toCore());
        }
    }

    // Every field except userInfoEndpoint must be present. The messages are the violation texts
    // Bean Validation reports for each missing field.
    record GenericConfiguration(
            @NotBlank(message = "OAUTH2 identity provider requires a 'name' for the resource it declares.")
            String name,
            @NotBlank(message = "OAUTH2 identity provider requires an 'issuerUrl'.")
            String issuerUrl,
            @NotBlank(message = "OAUTH2 identity provider requires an 'introspectionEndpoint'.")
            String introspectionEndpoint,
            @NotNull(message = "OAUTH2 identity provider requires an 'introspectionEndpointMethod'.")
            IntrospectionMethod introspectionEndpointMethod,
            @NotNull(message = "OAUTH2 identity provider requires 'credentials' with a client id and secret.")
            @Valid Credentials credentials,
            @Nullable String userInfoEndpoint) {

        A2aOAuth2GenericConfig toCore() {
            // The introspection method and the credentials are converted by their own toCore,
            // while userInfoEndpoint passes through and may be null.
            return new A2aOAuth2GenericConfig(name, issuerUrl, introspectionEndpoint, introspectionEndpointMethod.toCore(),
                    credentials.toCore(), userInfoEndpoint);
        }
    }

    /** The HTTP method used against the introspection endpoint. */
    enum IntrospectionMethod {
        GET, POST;

        A2aOAuth2GenericConfig.IntrospectionMethod toCore() {
            // A switch expression over an enum must cover each constant, so adding a constant
            // without its case stops compilation rather than mapping it silently.
            return switch (this) {
                case GET -> A2aOAuth2GenericConfig.IntrospectionMethod.GET;
                case POST -> A2aOAuth2GenericConfig.IntrospectionMethod.POST;
            };
        }
    }

    /** Client credentials against the authorization server; the secret is masked in {@code toString}. */
    record Credentials(
            @NotBlank(message = "OAUTH2 identity provider requires a 'clientId'.")
            String clientId,
            @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
            @NotBlank(message = "OAUTH2 identity provider requires a 'clientSecret'.")
            String clientSecret) {

        A2aOAuth2GenericConfig.ClientCredentials toCore() {
            return new A2aOAuth2GenericConfig.ClientCredentials(clientId, clientSecret);
        }

        /**
         * A record's default toString prints every component, so it is overridden to keep the
         * secret out of any string rendering; the client id still appears.
         */
        @Override
        public String toString() {
            return "Credentials[clientId=" + clientId + ", clientSecret=***]";
        }
    }

    /** The fields of an Auth0 authorization server. */
    record Auth0Configuration(
            @NotBlank(message = "AUTH0 identity provider requires a 'name' for the resource it declares.")
            String name,
            @NotBlank(message = "AUTH0 identity provider requires a 'domain'.")
            String domain,
            @NotBlank(message = "AUTH0 identity provider requires an 'audience'.")
            String audience) {

        /**
         * The three strings pass through unchanged, since validation has already required each to
         * be non-blank.
         */
        A2aOAuth2Auth0Config toCore() {
            return new A2aOAuth2Auth0Config(name, domain, audience);
        }
    }
}
