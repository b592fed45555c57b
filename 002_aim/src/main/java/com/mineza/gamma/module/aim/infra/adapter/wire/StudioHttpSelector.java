/*
 * Wire form of an HTTP selector holding a path, a path operator and a set of methods, which
 * toCoreSelector turns into a gateway HttpSelector.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.definition.model.flow.Operator;
import io.gravitee.definition.model.v4.flow.selector.HttpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StudioHttpSelector(
    @Nullable String path,
    @Nullable Operator pathOperator,
    @Nullable Set<HttpMethod> methods
) implements StudioSelector {

    @Override
    public Selector toCoreSelector() {
        // Each field is set only when non-null, so absent ones keep the builder's value rather
        // than being forced to null. Methods are copied into a LinkedHashSet, which keeps the
        // iteration order of the incoming set.
        var builder = HttpSelector.builder();
        if (path != null) {
            builder.path(path);
        }
        if (pathOperator != null) {
            builder.pathOperator(pathOperator);
        }
        if (methods != null) {
            builder.methods(new LinkedHashSet<>(methods));
        }
        return builder.build();
    }
}
