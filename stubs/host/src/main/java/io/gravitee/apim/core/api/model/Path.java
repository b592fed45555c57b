// Stand-in for the host's type: a path an API listens on.
package io.gravitee.apim.core.api.model;

import lombok.Builder;

@Builder
public record Path(String host, String path, boolean overrideAccess) {

    /** Leading slash, no trailing slash (except the root), no repeated slashes. */
    public static String sanitizePath(String path) {
        String sanitized = ("/" + (path == null ? "" : path.trim())).replaceAll("/+", "/");
        return sanitized.length() > 1 && sanitized.endsWith("/") ? sanitized.substring(0, sanitized.length() - 1) : sanitized;
    }
}
