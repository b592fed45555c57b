/*
 * Two-way mapping between the wire form of a response template and the core
 * DeployableResponseTemplate. from copies a core template in, and toDeployableResponseTemplate
 * copies it back out, field for field and in the same order. Every field except
 * propagateErrorKeyToLogs may be null.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public record ResponseTemplate(
        @Nullable String key,
        @Nullable String mediaType,
        @Nullable Integer statusCode,
        @Nullable Map<String, String> headers,
        @Nullable String body,
        boolean propagateErrorKeyToLogs) {

    public static ResponseTemplate from(DeployableResponseTemplate template) {
        return new ResponseTemplate(template.key(), template.mediaType(), template.statusCode(),
                template.headers(), template.body(), template.propagateErrorKeyToLogs());
    }

    public DeployableResponseTemplate toDeployableResponseTemplate() {
        return new DeployableResponseTemplate(key, mediaType, statusCode, headers, body, propagateErrorKeyToLogs);
    }
}
