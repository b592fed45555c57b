package com.mineza.gamma.module.aim.core.provider.exception;

/**
 * Marks a refusal settled before any outbound call to the provider.
 */
public interface ProviderPreEgressRefusal {}
