/*
 * Mirrors a gateway Flow as a Jackson record so that flows can be exchanged as JSON in the studio
 * wire format. fromCoreFlow copies each field and converts the selectors through StudioSelector.
 * toWireFlows applies it to a list and turns the result into a JsonNode tree, and toCoreFlow
 * rebuilds a Flow from the record. Null fields are left out of the written JSON, and unknown JSON
 * properties are ignored on read.
 */
package com.mineza.gamma.module.aim.infra.adapter.wire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.step.Step;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StudioFlow(
    @Nullable String id,
    @Nullable String name,
    @Nullable Boolean enabled,
    @Nullable List<StudioSelector> selectors,
    @Nullable List<Step> request,
    @Nullable List<Step> response,
    @Nullable List<Step> subscribe,
    @Nullable List<Step> publish,
    @Nullable Set<String> tags
) {

    /**
     * The flows list must be non-null; an empty list yields an empty JSON array.
     */
    public static JsonNode toWireFlows(List<Flow> flows, ObjectMapper objectMapper) {
        return objectMapper.valueToTree(flows.stream().map(StudioFlow::fromCoreFlow).toList());
    }

    /**
     * Selectors are mapped one by one, so a null entry in the selector list makes
     * StudioSelector.fromCoreSelector throw IllegalStateException for the whole flow.
     */
    public static StudioFlow fromCoreFlow(Flow flow) {
        return new StudioFlow(
            flow.getId(),
            flow.getName(),
            flow.isEnabled(),
            flow.getSelectors() == null
                ? null
                : flow.getSelectors().stream().map(StudioSelector::fromCoreSelector).toList(),
            flow.getRequest(),
            flow.getResponse(),
            flow.getSubscribe(),
            flow.getPublish(),
            flow.getTags()
        );
    }

    /**
     * Only enabled, request and response are set conditionally, so when they are absent the
     * builder keeps whatever value it holds for them. The other fields are passed even when null.
     */
    public Flow toCoreFlow() {
        var builder = Flow.builder()
            .id(id)
            .name(name)
            .selectors(selectors == null ? null : selectors.stream().map(StudioSelector::toCoreSelector).toList())
            .subscribe(subscribe)
            .publish(publish)
            .tags(tags);
        if (enabled != null) {
            builder.enabled(enabled);
        }
        if (request != null) {
            builder.request(request);
        }
        if (response != null) {
            builder.response(response);
        }
        return builder.build();
    }
}
