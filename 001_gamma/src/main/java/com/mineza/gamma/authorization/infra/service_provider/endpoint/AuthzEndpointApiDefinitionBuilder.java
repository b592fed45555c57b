/*
 * Assembles the NewHttpApi for an AuthZ endpoint: a private AUTHZ-type API with version 1.0.0, one
 * HTTP listener that carries every given path and a single authzen entrypoint configured for the
 * target PDP, and one mock endpoint group. The ObjectMapper is used only to build the JSON
 * configuration strings.
 */
package com.mineza.gamma.authorization.infra.service_provider.endpoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.apim.core.api.model.Api;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.endpointgroup.Endpoint;
import io.gravitee.definition.model.v4.endpointgroup.EndpointGroup;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class AuthzEndpointApiDefinitionBuilder {

    private static final String AUTHZEN_ENTRYPOINT_TYPE = "authzen";
    private static final String MOCK_TYPE = "mock";
    private static final String EMPTY_JSON = "{}";

    private final ObjectMapper objectMapper;

    /**
     * A null or blank tag gives an empty tag set; otherwise the API gets exactly that one tag.
     */
    NewHttpApi build(String name, List<String> paths, String targetPdpId, String tag) {
        return NewHttpApi.builder()
            .name(name)
            .apiVersion("1.0.0")
            .type(ApiType.AUTHZ)
            .visibility(Api.Visibility.PRIVATE)
            .tags(tag != null && !tag.isBlank() ? Set.of(tag) : Set.of())
            .listeners(List.of(buildListener(paths, targetPdpId)))
            .endpointGroups(List.of(buildMockEndpointGroup()))
            .build();
    }

    /**
     * All paths share the one listener and entrypoint, in the order given; for example, the
     * endpoint path and its well-known path both route to the same target PDP.
     */
    private HttpListener buildListener(List<String> paths, String targetPdpId) {
        return HttpListener.builder()
            .paths(paths.stream().map(path -> Path.builder().path(path).build()).toList())
            .entrypoints(
                List.of(
                    Entrypoint.builder()
                        .type(AUTHZEN_ENTRYPOINT_TYPE)
                        // Target PDP, plus the behaviour when no snapshot is available.
                        .configuration(entrypointConfiguration(targetPdpId))
                        .build()
                )
            )
            .build();
    }

    /**
     * For target "pdp-1" this gives
     * {"targetPdpId":"pdp-1","noSnapshotPolicy":"DENY","coldStartStatus":503}, with keys in
     * insertion order.
     */
    private String entrypointConfiguration(String targetPdpId) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("targetPdpId", targetPdpId);
        node.put("noSnapshotPolicy", "DENY");
        node.put("coldStartStatus", 503);
        return node.toString();
    }

    /**
     * The group's shared configuration is the empty JSON object, and it holds the single mock
     * endpoint.
     */
    private EndpointGroup buildMockEndpointGroup() {
        // Placeholder mock endpoint group.
        return EndpointGroup.builder()
            .name("Default Group")
            .type(MOCK_TYPE)
            .sharedConfiguration(EMPTY_JSON)
            .endpoints(List.of(buildMockEndpoint()))
            .build();
    }

    /**
     * The endpoint inherits the group's configuration and also carries its own, which serializes
     * as {"messageInterval":1000,"messageContent":"unused"}.
     */
    private Endpoint buildMockEndpoint() {
        ObjectNode config = objectMapper.createObjectNode();
        config.put("messageInterval", 1000);
        config.put("messageContent", "unused");
        return Endpoint.builder()
            .name("Default")
            .type(MOCK_TYPE)
            .inheritConfiguration(true)
            .configuration(config.toString())
            .build();
    }
}
