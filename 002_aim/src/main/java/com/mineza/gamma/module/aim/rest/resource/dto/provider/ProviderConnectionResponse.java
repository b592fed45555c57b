/*
 * Reports a provider's connection back to clients. It has a field for header names but none for
 * header values, and it leaves every null field out of the JSON.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ProviderConnectionResponse(
    String type,
    String targetUri,
    @Nullable String apiVersion,
    @Nullable String deploymentName,
    List<String> headerNames,
    @Nullable String projectId,
    @Nullable String region,
    ProviderConnection.VertexAi.@Nullable Publisher publisher) {

    /**
     * Builds a response for connections without a project, region or publisher. Those three fields
     * stay null and so are absent from the output.
     */
    public ProviderConnectionResponse(String type, String targetUri, @Nullable String apiVersion,
                                      @Nullable String deploymentName, List<String> headerNames) {
        this(type, targetUri, apiVersion, deploymentName, headerNames, null, null, null);
    }
}
