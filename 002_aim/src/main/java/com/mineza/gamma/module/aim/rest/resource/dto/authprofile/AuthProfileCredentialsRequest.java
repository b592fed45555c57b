/*
 * Jackson reads the type property of the JSON body and builds the matching variant record. Because
 * the interface is sealed, the listed records are its only variants. Their NotBlank constraints
 * are enforced only when the enclosing request is validated, as the Valid on the credentials field
 * of the create and test requests does.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.authprofile;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * Credential material on the wire — sealed with one variant per credential kind, selected by a
 * {@code type} discriminator. Each variant's manual {@code toString} masks its secret values so
 * they cannot leak through a log.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // These names are the accepted wire values of type, so renaming one changes which payloads
    // deserialize to which variant.
    @JsonSubTypes.Type(value = AuthProfileCredentialsRequest.Bearer.class, name = "bearer"),
    @JsonSubTypes.Type(value = AuthProfileCredentialsRequest.ApiKey.class, name = "api-key"),
    @JsonSubTypes.Type(value = AuthProfileCredentialsRequest.OAuth2ClientCredentials.class, name = "oauth2"),
    @JsonSubTypes.Type(value = AuthProfileCredentialsRequest.Basic.class, name = "basic"),
    @JsonSubTypes.Type(value = AuthProfileCredentialsRequest.ServiceAccount.class, name = "service-account")
})
public sealed interface AuthProfileCredentialsRequest {

    record Bearer(@NotBlank String token) implements AuthProfileCredentialsRequest {
        @Override
        public String toString() {
            return "AuthProfileCredentialsRequest.Bearer[token=***]";
        }
    }

    record ApiKey(@NotBlank String headerName, @NotBlank String value) implements AuthProfileCredentialsRequest {
        @Override
        public String toString() {
            // The header name is not treated as secret and prints in clear; only the key value is
            // masked.
            return "AuthProfileCredentialsRequest.ApiKey[headerName=" + headerName + ", value=***]";
        }
    }

    record OAuth2ClientCredentials(
            @NotBlank String tokenUrl,
            @NotBlank String clientId,
            @NotBlank String clientSecret,
            List<String> scopes,
            String audience)
            implements AuthProfileCredentialsRequest {
        @Override
        public String toString() {
            // Token URL, client id, scopes and audience print as they are. Scopes and audience
            // carry no NotBlank, so they may print as null.
            return "AuthProfileCredentialsRequest.OAuth2ClientCredentials[tokenUrl=" + tokenUrl + ", clientId=" + clientId
                    + ", clientSecret=***, scopes=" + scopes + ", audience=" + audience + "]";
        }
    }

    record Basic(@NotBlank String username, @NotBlank String password) implements AuthProfileCredentialsRequest {
        @Override
        public String toString() {
            // Unlike the ApiKey header name, the username is masked here as well as the password.
            return "AuthProfileCredentialsRequest.Basic[username=***, password=***]";
        }
    }

    /**
     * Opaque service-account key stored as a single secret.
     */
    record ServiceAccount(@NotBlank String serviceAccountKey) implements AuthProfileCredentialsRequest {
        @Override
        public String toString() {
            return "AuthProfileCredentialsRequest.ServiceAccount[serviceAccountKey=***]";
        }
    }
}
