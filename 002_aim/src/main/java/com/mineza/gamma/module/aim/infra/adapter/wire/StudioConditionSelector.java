/*
 * Wire form of a condition selector: Jackson reads and writes one nullable condition string and
 * drops it from the JSON when null. toCoreSelector copies that string into a gateway
 * ConditionSelector through its builder.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.gravitee.definition.model.v4.flow.selector.ConditionSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StudioConditionSelector(@Nullable String condition) implements StudioSelector {

    @Override
    public Selector toCoreSelector() {
        // The condition is passed on as it is, null included.
        return ConditionSelector.builder().condition(condition).build();
    }
}
