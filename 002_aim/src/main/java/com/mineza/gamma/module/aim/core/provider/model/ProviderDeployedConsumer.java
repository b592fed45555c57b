package com.mineza.gamma.module.aim.core.provider.model;

/** An API that points at the provider and is currently deployed. */
public record ProviderDeployedConsumer(String id, String name) {}
