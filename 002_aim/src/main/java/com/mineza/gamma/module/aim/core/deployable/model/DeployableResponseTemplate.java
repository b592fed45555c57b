package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.Map;
import org.jspecify.annotations.Nullable;

/** The response sent for one error key and media type. */
public record DeployableResponseTemplate(
    String key,
    String mediaType,
    @Nullable Integer statusCode,
    @Nullable Map<String, String> headers,
    @Nullable String body,
    boolean propagateErrorKeyToLogs
) {}
