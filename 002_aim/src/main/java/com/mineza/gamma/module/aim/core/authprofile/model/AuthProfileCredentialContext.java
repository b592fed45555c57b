/*
 * Derives the non-secret fields of a credential without copying tokens, keys, passwords or client
 * secrets.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** The non-secret shape of a credential: what a consumer needs to author against it. */
public record AuthProfileCredentialContext(
    @Nullable String headerName,
    @Nullable String tokenUrl,
    @Nullable String clientId,
    @Nullable List<String> scopes,
    @Nullable String audience
) {
    public static AuthProfileCredentialContext from(AuthProfileCredentials credentials) {
        // The switch over the sealed interface has no default, so a new credential type will not
        // compile until it gets a case here.
        return switch (credentials) {
            case AuthProfileCredentials.ApiKey apiKey -> new AuthProfileCredentialContext(apiKey.headerName(), null, null, null, null);
            case AuthProfileCredentials.OAuth2ClientCredentials oauth -> new AuthProfileCredentialContext(
                null,
                oauth.tokenUrl(),
                oauth.clientId(),
                oauth.scopes(),
                oauth.audience()
            );
            // Bearer, basic and service-account credentials have no non-secret shape, so every
            // field is null.
            case AuthProfileCredentials.Bearer b -> new AuthProfileCredentialContext(null, null, null, null, null);
            case AuthProfileCredentials.Basic b -> new AuthProfileCredentialContext(null, null, null, null, null);
            case AuthProfileCredentials.ServiceAccount s -> new AuthProfileCredentialContext(null, null, null, null, null);
        };
    }
}
