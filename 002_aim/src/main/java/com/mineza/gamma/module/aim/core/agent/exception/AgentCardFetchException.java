package com.mineza.gamma.module.aim.core.agent.exception;

/**
 * Thrown when an agent card URL cannot be fetched or parsed. Each failure carries a machine-readable {@code code}:
 * <ul>
 *   <li>{@link #INVALID_URL} — the URL itself is unusable (blank, not HTTP/HTTPS, no host, or a private/local
 *       endpoint).</li>
 *   <li>{@link #FETCH_FAILED} — the fetch failed for a non-auth reason (transport error, non-2xx response other
 *       than 401/403, redirect problem, oversized or unparsable body).</li>
 *   <li>{@link #AUTH_REQUIRED} — the card endpoint rejected the request for authentication (HTTP 401/403).</li>
 * </ul>
 */
public class AgentCardFetchException extends RuntimeException {

    /**
     * These strings are the codes exposed through code(). Changing them changes what callers match
     * on.
     */
    public static final String INVALID_URL = "agent.card.invalid_url";
    public static final String FETCH_FAILED = "agent.card.fetch_failed";
    public static final String AUTH_REQUIRED = "agent.card.auth_required";

    /**
     * Holds whatever code the constructor received; it is not restricted to the three constants.
     */
    private final String code;

    public AgentCardFetchException(String code, String message) {
        super(message);
        this.code = code;
    }

    public AgentCardFetchException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Separates errors in the caller's input from fetch and auth failures.
     */
    public boolean isInvalidUrl() {
        return INVALID_URL.equals(code);
    }
}
