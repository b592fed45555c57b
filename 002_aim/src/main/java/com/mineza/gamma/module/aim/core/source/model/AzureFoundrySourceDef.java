/*
 * Azure AI Foundry source, identified by subscription, resource group and account; apiVersion and
 * inferenceEndpoint may be null.
 */
package com.mineza.gamma.module.aim.core.source.model;

import org.jspecify.annotations.Nullable;

public record AzureFoundrySourceDef(
    String subscriptionId,
    String resourceGroup,
    String accountName,
    @Nullable String apiVersion,
    @Nullable String inferenceEndpoint
) implements SourceDefinition {}
