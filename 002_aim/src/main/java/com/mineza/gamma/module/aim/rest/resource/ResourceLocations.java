package com.mineza.gamma.module.aim.rest.resource;

import jakarta.ws.rs.core.PathSegment;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.List;

/**
 * Where a record that has just been created lives, derived from the path of the request that created it.
 */
final class ResourceLocations {

    private ResourceLocations() {}

    /**
     * The base URI, followed by the request path up to and including its last {@code group} segment, followed by
     * {@code identifier}.
     */
    static URI underCollection(UriInfo uriInfo, String group, String identifier) {
        List<String> segments = uriInfo.getPathSegments().stream().map(PathSegment::getPath).toList();
        // The last occurrence is used, so for envs/e1/models/m1/models and group "models" the
        // location is base/envs/e1/models/m1/models/identifier; a path without the group throws.
        int at = segments.lastIndexOf(group);
        if (at < 0) {
            throw new IllegalStateException("Request path does not go through the '" + group + "' collection.");
        }
        UriBuilder builder = uriInfo.getBaseUriBuilder();
        segments.subList(0, at + 1).forEach(builder::path);
        return builder.path(identifier).build();
    }

    /**
     * The absolute request path with {@code identifier} appended.
     */
    static URI child(UriInfo uriInfo, String identifier) {
        // The whole request path is kept, so a POST to /providers yields /providers/identifier.
        return uriInfo.getAbsolutePathBuilder().path(identifier).build();
    }
}
