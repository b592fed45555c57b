package com.mineza.gamma.module.aim.rest.resource.dto;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/** Body of an API key expiry update. */
public record SetApiKeyExpiryRequest(@Nullable Instant expireAt) {}
