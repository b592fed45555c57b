package com.mineza.gamma.module.aim.core.source.model;

/** The mechanism-specific definition of a source. */
public sealed interface SourceDefinition
    permits
        ManualSourceDef,
        McpRegistrySourceDef,
        McpGatewaySourceDef,
        LlmProviderSourceDef,
        ApimApiSourceDef,
        AzureFoundrySourceDef,
        AimWorkflowSourceDef {}
