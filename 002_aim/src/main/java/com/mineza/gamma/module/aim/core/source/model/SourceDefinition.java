/*
 * Closed set of source definition kinds, written and read as JSON whose "type" property names the
 * kind. Jackson uses that name to choose which record to build. The sealed permits list and the
 * subtype table name the same seven records, so adding a kind needs an entry in both.
 */
package com.mineza.gamma.module.aim.core.source.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The mechanism-specific definition of a source. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    {
        // These names are the wire values of "type"; renaming one stops JSON written with the old
        // name from being read.
        @JsonSubTypes.Type(value = ManualSourceDef.class, name = "manual"),
        @JsonSubTypes.Type(value = McpRegistrySourceDef.class, name = "mcp-registry"),
        @JsonSubTypes.Type(value = McpGatewaySourceDef.class, name = "mcp-gateway"),
        @JsonSubTypes.Type(value = LlmProviderSourceDef.class, name = "llm-provider"),
        @JsonSubTypes.Type(value = ApimApiSourceDef.class, name = "apim-api"),
        @JsonSubTypes.Type(value = AzureFoundrySourceDef.class, name = "azure-foundry"),
        @JsonSubTypes.Type(value = AimWorkflowSourceDef.class, name = "aim-workflow"),
    }
)
public sealed interface SourceDefinition
    permits
        ManualSourceDef,
        McpRegistrySourceDef,
        McpGatewaySourceDef,
        LlmProviderSourceDef,
        ApimApiSourceDef,
        AzureFoundrySourceDef,
        AimWorkflowSourceDef {}
