package com.mineza.gamma.module.aim.core.agent.model;

/**
 * Credentials used to fetch a remote A2A agent card: a static header
 * ({@code headerName}/{@code headerValue}) or OAuth2 client credentials ({@code oauth}).
 * When none is set the fetch is anonymous.
 */
public record AgentCardAuth(String headerName, String headerValue, OAuthClientCredentials oauth) {
    public record OAuthClientCredentials(String clientId, String clientSecret, String tokenUrl, String scope) {}

    /**
     * Anonymous fetch: no static header and no OAuth credentials.
     */
    public static final AgentCardAuth NONE = new AgentCardAuth(null, null, null);

    /**
     * Only checks that credentials are present; their fields are not validated here.
     */
    public boolean hasOAuth() {
        return oauth != null;
    }

    /**
     * Requires both name and value to be non-blank; a half-filled pair counts as no header.
     */
    public boolean hasStaticHeader() {
        return hasText(headerName) && hasText(headerValue);
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
