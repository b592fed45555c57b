/*
 * Models each credential type as a record under a sealed interface, mapped to JSON by type name;
 * every toString masks the secret parts.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** The secret part of a credential, stored as JSON (then encrypted) with a {@code type} discriminator. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // These names are the stored discriminator values; renaming one stops credentials already
    // stored under the old name from being read.
    @JsonSubTypes.Type(value = AuthProfileCredentials.Bearer.class, name = "bearer"),
    @JsonSubTypes.Type(value = AuthProfileCredentials.ApiKey.class, name = "api-key"),
    @JsonSubTypes.Type(value = AuthProfileCredentials.OAuth2ClientCredentials.class, name = "oauth2"),
    @JsonSubTypes.Type(value = AuthProfileCredentials.Basic.class, name = "basic"),
    @JsonSubTypes.Type(value = AuthProfileCredentials.ServiceAccount.class, name = "service-account")
})
public sealed interface AuthProfileCredentials {
    record Bearer(String token) implements AuthProfileCredentials {
        @Override
        public String toString() {
            return "Bearer[token=***]";
        }
    }

    record ApiKey(String headerName, String value) implements AuthProfileCredentials {
        @Override
        public String toString() {
            // The header name is shown and the value is masked.
            return "ApiKey[headerName=" + headerName + ", value=***]";
        }
    }

    // Scopes and audience may be null.
    record OAuth2ClientCredentials(String tokenUrl, String clientId, String clientSecret, @Nullable List<String> scopes, @Nullable String audience)
        implements AuthProfileCredentials {
        @Override
        public String toString() {
            // Token URL and client id are shown, the secret is masked, and scopes and audience are
            // left out.
            return "OAuth2ClientCredentials[tokenUrl=" + tokenUrl + ", clientId=" + clientId + ", clientSecret=***]";
        }
    }

    record Basic(String username, String password) implements AuthProfileCredentials {
        @Override
        public String toString() {
            // The username is masked along with the password.
            return "Basic[username=***, password=***]";
        }
    }

    record ServiceAccount(String serviceAccountKey) implements AuthProfileCredentials {
        @Override
        public String toString() {
            return "ServiceAccount[serviceAccountKey=***]";
        }
    }
}
