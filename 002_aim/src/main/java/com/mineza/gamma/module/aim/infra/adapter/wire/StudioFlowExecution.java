/*
 * Wire form of a flow execution setting, pairing a mode with a matchRequired flag and converting
 * both ways with the gateway FlowExecution. The nested Mode enum maps value by value onto
 * FlowMode. toWireFlowExecution serialises the wire record to a JsonNode.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.definition.model.v4.flow.execution.FlowMode;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StudioFlowExecution(@Nullable Mode mode, @Nullable Boolean matchRequired) {

    public enum Mode {
        DEFAULT,
        BEST_MATCH;

        /**
         * A null mode maps to null. The switch has no default branch, so it compiles only while
         * FlowMode has exactly these two constants.
         */
        static @Nullable Mode fromCore(@Nullable FlowMode mode) {
            return switch (mode) {
                case null -> null;
                case DEFAULT -> DEFAULT;
                case BEST_MATCH -> BEST_MATCH;
            };
        }

        FlowMode toCore() {
            return switch (this) {
                case DEFAULT -> FlowMode.DEFAULT;
                case BEST_MATCH -> FlowMode.BEST_MATCH;
            };
        }
    }

    public static JsonNode toWireFlowExecution(FlowExecution flowExecution, ObjectMapper objectMapper) {
        return objectMapper.valueToTree(fromCoreFlowExecution(flowExecution));
    }

    public static StudioFlowExecution fromCoreFlowExecution(FlowExecution flowExecution) {
        return new StudioFlowExecution(Mode.fromCore(flowExecution.getMode()), flowExecution.isMatchRequired());
    }

    /**
     * Starts from a new FlowExecution and sets mode and matchRequired only when present, so
     * missing JSON fields keep the values the FlowExecution constructor gave them.
     */
    public FlowExecution toCoreFlowExecution() {
        var flowExecution = new FlowExecution();
        if (mode != null) {
            flowExecution.setMode(mode.toCore());
        }
        if (matchRequired != null) {
            flowExecution.setMatchRequired(matchRequired);
        }
        return flowExecution;
    }
}
