/*
 * Converts MCP proxy flow definitions in both directions: inbound wire flows, selectors, steps and
 * execution settings become Gravitee definition objects, and stored definitions are turned back
 * into wire objects. Each direction descends flow by flow into selectors and then request and
 * response steps, and step configuration passes through one shared Jackson mapper. Inbound
 * conversion fills in defaults: enabled when unset, DEFAULT mode, and empty step lists. Outbound
 * conversion reduces default or empty values to null. An unknown selector subtype or configuration
 * that cannot be converted aborts the whole conversion with an exception instead of being skipped.
 */
package com.mineza.gamma.module.aim.infra.adapter.automation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyConditionFlowSelector;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyFlow;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyFlowExecution;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyFlowSelector;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyFlowStep;
import com.mineza.gamma.module.aim.infra.automation.model.AimMcpProxyMcpFlowSelector;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.definition.model.v4.flow.execution.FlowMode;
import io.gravitee.definition.model.v4.flow.selector.ConditionSelector;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;
import io.gravitee.definition.model.v4.flow.step.Step;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Translates between the generated Automation-API wire flow model and Gravitee's {@code Flow} definition model.
 *
 * <p>Step configuration is a JSON object on the wire and a rendered JSON string in {@link Step}: both ends are
 * treated as opaque JSON blobs: parsed and serialized as-is, never inspected.</p>
 */
final class McpProxyFlowWire {

    /**
     * Shared by both configuration conversions; a Jackson mapper is thread-safe once built, so one
     * static instance serves every call.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private McpProxyFlowWire() {}

    @Nullable
    static FlowExecution toExecution(@Nullable AimMcpProxyFlowExecution wire) {
        // A missing block maps to null, not to a FlowExecution filled with defaults.
        if (wire == null) {
            return null;
        }
        FlowExecution execution = new FlowExecution();
        // A null mode falls back to DEFAULT; otherwise the wire string must exactly match a
        // FlowMode constant name, or valueOf throws IllegalArgumentException.
        execution.setMode(wire.getMode() == null ? FlowMode.DEFAULT : FlowMode.valueOf(wire.getMode().getValue()));
        // Boolean.TRUE.equals treats null as false, so matchRequired is set only for an explicit
        // true.
        execution.setMatchRequired(Boolean.TRUE.equals(wire.getMatchRequired()));
        return execution;
    }

    static List<Flow> toFlows(@Nullable List<AimMcpProxyFlow> wire) {
        // A null list yields an immutable empty list; otherwise each flow is converted in order.
        return wire == null ? List.of() : wire.stream().map(McpProxyFlowWire::toFlow).toList();
    }

    static Flow toFlow(AimMcpProxyFlow wire) {
        // Only an explicit false disables the flow, so null and true both give an enabled flow;
        // request and response always get lists, even when the wire omits them.
        Flow flow = Flow.builder()
            .name(wire.getName())
            .enabled(!Boolean.FALSE.equals(wire.getEnabled()))
            .request(toSteps(wire.getRequest()))
            .response(toSteps(wire.getResponse()))
            .build();
        // Absent selectors stay null, while an explicit empty wire list becomes an empty list.
        flow.setSelectors(
            wire.getSelectors() == null ? null : wire.getSelectors().stream().map(McpProxyFlowWire::toSelector).toList()
        );
        // Null and empty tags both become null; the LinkedHashSet drops duplicates and keeps
        // first-seen order, e.g. [a, b, a] becomes {a, b}.
        flow.setTags(wire.getTags() == null || wire.getTags().isEmpty() ? null : new LinkedHashSet<>(wire.getTags()));
        return flow;
    }

    static Selector toSelector(AimMcpProxyFlowSelector wire) {
        // Dispatches on the runtime subtype; any subtype other than the two handled here reaches
        // default and fails the whole flow conversion.
        return switch (wire) {
            case AimMcpProxyMcpFlowSelector mcp -> {
                McpSelector selector = new McpSelector();
                // A null method list becomes an empty mutable set, and duplicate methods collapse
                // into one.
                selector.setMethods(mcp.getMethods() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(mcp.getMethods()));
                yield selector;
            }
            case AimMcpProxyConditionFlowSelector condition -> {
                ConditionSelector selector = new ConditionSelector();
                selector.setCondition(condition.getCondition());
                yield selector;
            }
            default -> throw new IllegalStateException("Unsupported flow selector type [" + wire.getClass().getSimpleName() + "]");
        };
    }

    private static List<Step> toSteps(@Nullable List<AimMcpProxyFlowStep> wire) {
        // Both branches return a mutable ArrayList, because Stream.toList() alone is unmodifiable;
        // null input gives an empty list rather than null.
        return wire == null ? new ArrayList<>() : new ArrayList<>(wire.stream().map(McpProxyFlowWire::toStep).toList());
    }

    static Step toStep(AimMcpProxyFlowStep wire) {
        // Uses the same enabled rule as flows: only an explicit false disables the step.
        return Step.builder()
            .name(wire.getName())
            .description(wire.getDescription())
            .enabled(!Boolean.FALSE.equals(wire.getEnabled()))
            .policy(wire.getPolicy())
            .condition(wire.getCondition())
            .configuration(toConfigurationText(wire.getConfiguration()))
            .build();
    }

    private static @Nullable String toConfigurationText(@Nullable Map<String, Object> configuration) {
        // Null and empty maps both become a null configuration, so an empty {} on the wire is not
        // stored.
        if (configuration == null || configuration.isEmpty()) {
            return null;
        }
        try {
            return JSON.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            // A serialization failure is reported as bad input, with Jackson's message stripped of
            // location details.
            throw new IllegalArgumentException("Step configuration is not JSON: " + e.getOriginalMessage(), e);
        }
    }

    @Nullable
    static AimMcpProxyFlowExecution toWireExecution(@Nullable FlowExecution execution) {
        if (execution == null) {
            return null;
        }
        // A null stored mode is read as DEFAULT, so the check below covers it too.
        FlowMode mode = execution.getMode() == null ? FlowMode.DEFAULT : execution.getMode();
        // For example, DEFAULT with matchRequired false returns null, while DEFAULT with
        // matchRequired true still produces a block.
        if (mode == FlowMode.DEFAULT && !execution.isMatchRequired()) {
            // Nothing beyond the defaults: no execution block on the wire.
            return null;
        }
        // fromValue receives the FlowMode constant name, the same text that valueOf accepts on the
        // inbound side.
        return new AimMcpProxyFlowExecution()
            .mode(AimMcpProxyFlowExecution.ModeEnum.fromValue(mode.name()))
            .matchRequired(execution.isMatchRequired());
    }

    @Nullable
    static List<AimMcpProxyFlow> toWireFlows(List<Flow> flows) {
        // flows must not be null; unlike toFlows, an empty list maps to null instead of an empty
        // list.
        return flows.isEmpty() ? null : flows.stream().map(McpProxyFlowWire::toWireFlow).toList();
    }

    static AimMcpProxyFlow toWireFlow(Flow flow) {
        // Selectors are set only when present and non-empty, so an empty stored list reads back as
        // absent.
        AimMcpProxyFlow wire = new AimMcpProxyFlow().name(flow.getName()).enabled(flow.isEnabled());
        if (flow.getSelectors() != null && !flow.getSelectors().isEmpty()) {
            wire.selectors(flow.getSelectors().stream().map(McpProxyFlowWire::toWireSelector).toList());
        }
        wire.request(toWireSteps(flow.getRequest()));
        wire.response(toWireSteps(flow.getResponse()));
        Set<String> tags = flow.getTags();
        // Tags are copied in set iteration order into an immutable list, and an empty set becomes
        // null.
        wire.tags(tags == null || tags.isEmpty() ? null : List.copyOf(tags));
        return wire;
    }

    static AimMcpProxyFlowSelector toWireSelector(Selector selector) {
        return switch (selector) {
            // Methods are copied into an immutable list, and a null set becomes an empty list.
            case McpSelector mcp -> new AimMcpProxyMcpFlowSelector().methods(mcp.getMethods() == null ? List.of() : List.copyOf(mcp.getMethods()));
            case ConditionSelector condition -> new AimMcpProxyConditionFlowSelector().condition(condition.getCondition());
            default -> throw new IllegalStateException("Unsupported stored selector type [" + selector.getClass().getSimpleName() + "]");
        };
    }

    private static @Nullable List<AimMcpProxyFlowStep> toWireSteps(@Nullable List<Step> steps) {
        // Null and empty step lists both become null; toSteps turns a null list into an empty one,
        // so the two directions do not mirror each other exactly.
        return steps == null || steps.isEmpty() ? null : steps.stream().map(McpProxyFlowWire::toWireStep).toList();
    }

    static AimMcpProxyFlowStep toWireStep(Step step) {
        return new AimMcpProxyFlowStep()
            .name(step.getName())
            .description(step.getDescription())
            .enabled(step.isEnabled())
            .policy(step.getPolicy())
            .condition(step.getCondition())
            ._configuration(toConfigurationObject(step.getConfiguration()));
    }

    private static @Nullable Map<String, Object> toConfigurationObject(@Nullable String configuration) {
        // Blank strings, such as whitespace only, are treated like null.
        if (configuration == null || configuration.isBlank()) {
            return null;
        }
        try {
            // Reading into Map<String, Object> requires a JSON object at the top level, so a
            // stored array or malformed text fails here.
            return JSON.readValue(configuration, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            // Unreadable stored data surfaces as IllegalStateException, distinct from the
            // IllegalArgumentException raised on the inbound path.
            throw new IllegalStateException("Stored step configuration is not a JSON object: " + e.getOriginalMessage(), e);
        }
    }
}
