package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * The connection payload tested before it is saved.
 *
 * @param baseUrl      the SCIM service provider base URL to probe
 * @param authType     the authentication mode the probe authenticates with
 * @param authPrincipal the authentication principal
 * @param authValuePrefix the credential value prefix sent with the token
 * @param tokenEndpoint the OAuth 2.0 token endpoint, or {@code null}
 * @param tokenScope   the OAuth 2.0 scope, or {@code null}
 * @param token        the token the probe authenticates with
 * @param connectionId the stored connection this test is for
 * @param syncLimit    the sync limit the overLimit verdict is computed against
 * @param scope        the sync scope the overLimit verdict is computed against
 */
public record ScimConnectionTestRequest(
    @NotBlank @Size(max = 2048) @Pattern(regexp = "^https?://[^?#]+$") String baseUrl,
    ScimAuthType authType,
    @Size(max = 255) String authPrincipal,
    @Size(max = 64) String authValuePrefix,
    @Size(max = 2048) @Pattern(regexp = "^https?://[^/?#@]+([/?][^#]*)?$") String tokenEndpoint,
    @Size(max = 255) String tokenScope,
    String token,
    String connectionId,
    @Min(0) int syncLimit,
    ScimSyncScope scope
) {}
