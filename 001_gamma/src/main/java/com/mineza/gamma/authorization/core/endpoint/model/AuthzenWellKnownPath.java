package com.mineza.gamma.authorization.core.endpoint.model;

/**
 * Derives an AuthZEN endpoint's {@code /.well-known/authzen-configuration} metadata path from the
 * endpoint's path.
 */
public final class AuthzenWellKnownPath {

    /** AuthZEN discovery well-known prefix. */
    public static final String PREFIX = "/.well-known/authzen-configuration";

    private AuthzenWellKnownPath() {}

    /** Path suffix: {@code /api/v1/authzen/ops1} -> {@code /.well-known/authzen-configuration/api/v1/authzen/ops1}. */
    public static String of(String endpointPath) {
        // Adds a missing leading slash, so "ops1" gives /.well-known/authzen-configuration/ops1
        // rather than a prefix glued onto the name.
        return PREFIX + (endpointPath.startsWith("/") ? endpointPath : "/" + endpointPath);
    }

    /** True for the well-known metadata path itself or any sub-path under it. */
    public static boolean isWellKnown(String path) {
        // Matching the prefix plus a slash keeps a sibling such as
        // /.well-known/authzen-configuration-x allowed; null gives false.
        return path != null && (path.equals(PREFIX) || path.startsWith(PREFIX + "/"));
    }
}
