/*
 * Rewrites the context path of an HTTP listener in place, touching only the first path entry.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;

import java.util.ArrayList;

/** Edits the paths of an HTTP listener. */
public final class ClassicListenerPaths {

    private ClassicListenerPaths() {}

    /** Sets the first path of the listener to the context path (keeping its host and access flag); adds it when there is none. */
    public static void replacePrimaryPath(HttpListener listener, String contextPath) {
        // Works on a new list and sets it at the end; a null path list is treated as empty.
        var paths = listener.getPaths() == null ? new ArrayList<Path>() : new ArrayList<>(listener.getPaths());
        if (paths.isEmpty()) {
            paths.add(Path.builder().path(contextPath).build());
        } else {
            Path primary = paths.get(0);
            // The first entry is rebuilt with the new path, while later entries stay as they were.
            paths.set(0, Path.builder().host(primary.getHost()).path(contextPath).overrideAccess(primary.isOverrideAccess()).build());
        }
        listener.setPaths(paths);
    }
}
