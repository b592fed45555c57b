/*
 * Converts flat response template rows to the definition's two-level map, keyed first by error key
 * and then by media type, and flattens that map back into rows. Both directions keep insertion
 * order through LinkedHashMap and list order. A null input in either direction gives an empty,
 * modifiable result.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import io.gravitee.definition.model.ResponseTemplate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Maps response template rows to the v4 definition's map (error key → media type → template) and back. */
public final class ResponseTemplateDefinitionMapper {

    /** The status a template without one answers with. */
    private static final int DEFAULT_STATUS = 500;

    private ResponseTemplateDefinitionMapper() {}

    public static Map<String, Map<String, ResponseTemplate>> toDefinition(@Nullable List<DeployableResponseTemplate> rows) {
        var definition = new LinkedHashMap<String, Map<String, ResponseTemplate>>();
        if (rows == null) {
            return definition;
        }
        for (DeployableResponseTemplate row : rows) {
            // Rows are grouped by key. A later row with the same key and media type replaces the
            // earlier one, so rows (K, json, 400) then (K, json, 404) leave one template with
            // status 404.
            definition.computeIfAbsent(row.key(), key -> new LinkedHashMap<>()).put(row.mediaType(), ResponseTemplate.builder()
                .status(row.statusCode() == null ? DEFAULT_STATUS : row.statusCode())
                .headers(row.headers())
                .body(row.body())
                .propagateErrorKeyToLogs(row.propagateErrorKeyToLogs())
                .build());
        }
        return definition;
    }

    public static List<DeployableResponseTemplate> toRows(@Nullable Map<String, Map<String, ResponseTemplate>> definition) {
        var rows = new ArrayList<DeployableResponseTemplate>();
        if (definition == null) {
            return rows;
        }
        // Rows come out key by key and then media type by media type, in map order. Each
        // template's stored status, headers, body and log flag are copied over as they are.
        definition.forEach((key, byMediaType) -> byMediaType.forEach((mediaType, template) -> rows.add(new DeployableResponseTemplate(
            key, mediaType, template.getStatus(), template.getHeaders(), template.getBody(), template.isPropagateErrorKeyToLogs()
        ))));
        return rows;
    }
}
