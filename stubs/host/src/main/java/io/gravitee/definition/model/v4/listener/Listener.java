// Stand-in for the host's type: a listener of a v4 API.
package io.gravitee.definition.model.v4.listener;

import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import java.util.List;

/** Stored definitions name the listener kind in {@code type}, e.g. {@code http}. */
@com.fasterxml.jackson.annotation.JsonTypeInfo(use = com.fasterxml.jackson.annotation.JsonTypeInfo.Id.NAME, property = "type")
@com.fasterxml.jackson.annotation.JsonSubTypes(@com.fasterxml.jackson.annotation.JsonSubTypes.Type(value = io.gravitee.definition.model.v4.listener.http.HttpListener.class, name = "http"))

public abstract class Listener {

    /**
     * Only type http is mapped here; the library also maps tcp and subscription.
     */
    public abstract List<Entrypoint> getEntrypoints();
}
