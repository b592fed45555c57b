/*
 * Outcome of a probe; the factories fix which combinations of reachable, authorized and counts can
 * occur.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import org.jspecify.annotations.Nullable;

/** What a probe found: reachability, credential acceptance and the counted resources. */
public record ScimProbeResult(
    boolean reachable,
    boolean authorized,
    @Nullable Long totalResults,
    long countedAtLeast,
    String detail
) {
    public static ScimProbeResult ok(long total) {
        // A known total sets both totalResults and countedAtLeast to the same number.
        return new ScimProbeResult(true, true, total, total, "the directory answered and accepted the credential");
    }

    public static ScimProbeResult uncounted(long countedAtLeast) {
        // totalResults stays null; only the lower bound countedAtLeast is known.
        return new ScimProbeResult(true, true, null, countedAtLeast, "the directory answered but did not count its resources");
    }

    public static ScimProbeResult unauthorized(String detail) {
        // Reachable stays true here, which tells a rejected credential apart from an unreachable
        // directory.
        return new ScimProbeResult(true, false, null, 0, detail);
    }

    public static ScimProbeResult unreachable(String detail) {
        return new ScimProbeResult(false, false, null, 0, detail);
    }
}
