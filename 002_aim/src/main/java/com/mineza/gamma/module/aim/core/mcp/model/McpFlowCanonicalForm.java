/*
 * Turns a Gravitee V4 flow into immutable records that compare by value. `of(Flow)` maps each
 * selector through `selector`, and each request or response step through `step`, which parses its
 * configuration with the shared mapper. Null lists become empty lists. `ExecutionForm` separately
 * normalises a flow execution block.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.definition.model.v4.flow.execution.FlowMode;
import io.gravitee.definition.model.v4.flow.selector.ConditionSelector;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.Selector;
import io.gravitee.definition.model.v4.flow.step.Step;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Diff-relevant projection of a V4 MCP-proxy {@link Flow}: its name, enabled flag, selectors, request/response
 * steps, and tags.
 */
public record McpFlowCanonicalForm(
    @Nullable String name,
    boolean enabled,
    List<SelectorForm> selectors,
    List<StepForm> request,
    List<StepForm> response,
    Set<String> tags
) {
    /**
     * The mapper is built once and shared by every `configuration` call; a configured Jackson
     * mapper can be used from several threads for `readTree`.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    /**
     * The interface is sealed, so callers can switch over its three forms exhaustively without a
     * default branch.
     */
    public sealed interface SelectorForm permits McpSelectorForm, ConditionSelectorForm, OtherSelectorForm {}

    public record McpSelectorForm(Set<String> methods) implements SelectorForm {}

    public record ConditionSelectorForm(@Nullable String condition) implements SelectorForm {}

    public record OtherSelectorForm(String type) implements SelectorForm {}

    public record StepForm(
        @Nullable String name,
        @Nullable String description,
        @Nullable String policy,
        boolean enabled,
        @Nullable String condition,
        @Nullable JsonNode configuration
    ) {}

    /**
     * A null execution and a null mode both become `DEFAULT`, so an absent block equals an
     * explicit `DEFAULT` block with `matchRequired` false.
     */
    public record ExecutionForm(FlowMode mode, boolean matchRequired) {
        public static ExecutionForm of(@Nullable FlowExecution execution) {
            if (execution == null) {
                return new ExecutionForm(FlowMode.DEFAULT, false);
            }
            return new ExecutionForm(execution.getMode() == null ? FlowMode.DEFAULT : execution.getMode(), execution.isMatchRequired());
        }
    }

    /**
     * Tags go through `Set.copyOf`, so duplicates collapse and order is ignored. A null tag
     * element would make `Set.copyOf` throw.
     */
    public static McpFlowCanonicalForm of(Flow flow) {
        return new McpFlowCanonicalForm(
            flow.getName(),
            flow.isEnabled(),
            nullSafe(flow.getSelectors()).stream().map(McpFlowCanonicalForm::selector).toList(),
            nullSafe(flow.getRequest()).stream().map(McpFlowCanonicalForm::step).toList(),
            nullSafe(flow.getResponse()).stream().map(McpFlowCanonicalForm::step).toList(),
            flow.getTags() == null ? Set.of() : Set.copyOf(flow.getTags())
        );
    }

    /**
     * A null flow list yields an empty list; otherwise the input order is kept.
     */
    public static List<McpFlowCanonicalForm> of(@Nullable List<Flow> flows) {
        return nullSafe(flows).stream().map(McpFlowCanonicalForm::of).toList();
    }

    private static SelectorForm selector(Selector selector) {
        return switch (selector) {
            // Null methods become an empty set. Set equality ignores order, so methods `[a, b]`
            // and `[b, a]` give equal forms.
            case McpSelector mcp -> new McpSelectorForm(
                mcp.getMethods() == null ? Set.<String>of() : new LinkedHashSet<>(mcp.getMethods())
            );
            case ConditionSelector condition -> new ConditionSelectorForm(condition.getCondition());
            // Any other selector is reduced to its type's enum name, or to its class's simple name
            // when the type is null.
            default -> new OtherSelectorForm(selector.getType() == null ? selector.getClass().getSimpleName() : selector.getType().name());
        };
    }

    private static StepForm step(Step step) {
        return new StepForm(
            step.getName(),
            step.getDescription(),
            step.getPolicy(),
            step.isEnabled(),
            step.getCondition(),
            configuration(step.getConfiguration())
        );
    }

    /**
     * Best-effort JSON-tree form of a step configuration, so two steps with the same {@code policy} but
     * different configuration compare unequal. An unparseable configuration falls back to its raw string.
     * An absent, blank, or empty-object ({@code "{}"}) configuration collapses to {@code null}.
     */
    private static @Nullable JsonNode configuration(@Nullable String configuration) {
        // Null, empty and whitespace-only text such as "  " all give null.
        if (configuration == null || configuration.isBlank()) {
            return null;
        }
        try {
            JsonNode node = JSON.readTree(configuration);
            // `"{}"` gives null, `{"a":1}` gives an object node, and `"[]"` stays an empty array
            // node because it is not an object.
            return node.isObject() && node.isEmpty() ? null : node;
        } catch (JsonProcessingException ignored) {
            // Text that fails to parse, such as `abc{`, is kept as a text node holding the raw
            // string.
            return TextNode.valueOf(configuration);
        }
    }

    /**
     * A non-null list is returned as is, not copied.
     */
    private static <T> List<T> nullSafe(@Nullable List<T> values) {
        return values == null ? List.of() : values;
    }
}
