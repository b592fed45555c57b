/*
 * Closed set of secret shapes a credential can decrypt to, one record per authentication scheme.
 * Each record overrides toString so that logging a value shows only its non-secret fields and
 * prints *** for the secrets, whatever the generated record text would hold.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** A credential's decrypted secrets, as applied to an outgoing call. */
public sealed interface SecretMaterial {
    record Bearer(String token) implements SecretMaterial {
        @Override
        public String toString() {
            return "Bearer[token=***]";
        }
    }

    record ApiKey(String headerName, String value) implements SecretMaterial {
        @Override
        public String toString() {
            return "ApiKey[headerName=" + headerName + ", value=***]";
        }
    }

    record OAuth2ClientCredentials(String tokenUrl, String clientId, String clientSecret, @Nullable List<String> scopes, @Nullable String audience)
        implements SecretMaterial {
        @Override
        public String toString() {
            // Scopes and audience are left out of the text, and only the token URL and client id
            // are shown.
            return "OAuth2ClientCredentials[tokenUrl=" + tokenUrl + ", clientId=" + clientId + ", clientSecret=***]";
        }
    }

    record Basic(String username, String password) implements SecretMaterial {
        @Override
        public String toString() {
            // Unlike ApiKey and OAuth2ClientCredentials, this record masks the identifying field
            // (the username) as well as the secret.
            return "Basic[username=***, password=***]";
        }
    }

    record ServiceAccount(String serviceAccountKey) implements SecretMaterial {
        @Override
        public String toString() {
            return "ServiceAccount[serviceAccountKey=***]";
        }
    }
}
