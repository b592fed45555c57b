/*
 * Wire form of an MCP selector carrying only a set of method names, which toCoreSelector converts
 * into a gateway McpSelector.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StudioMcpSelector(@Nullable Set<String> methods) implements StudioSelector {

    @Override
    public Selector toCoreSelector() {
        var builder = McpSelector.builder();
        // Methods are copied into a new LinkedHashSet only when present; otherwise the builder's
        // value is left untouched.
        if (methods != null) {
            builder.methods(new LinkedHashSet<>(methods));
        }
        return builder.build();
    }
}
