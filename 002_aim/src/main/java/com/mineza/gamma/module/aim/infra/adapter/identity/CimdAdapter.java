/*
 * Turns the map form of a client ID metadata document into a CimdMetadata. The map is first
 * converted to a Jackson tree so that text and array fields can be read the same way, and that
 * tree is also kept whole as the last argument.
 */
package com.mineza.gamma.module.aim.infra.adapter.identity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.model.CimdMetadata;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Reads a client ID metadata document, as AM validated it, into {@link CimdMetadata}. */
public final class CimdAdapter {

    private CimdAdapter() {}

    public static CimdMetadata toCimdMetadata(Map<String, Object> document, ObjectMapper objectMapper) {
        JsonNode raw = objectMapper.valueToTree(document);
        String scope = text(raw, "scope");
        return new CimdMetadata(
            text(raw, "client_name"),
            list(raw, "redirect_uris"),
            list(raw, "grant_types"),
            list(raw, "response_types"),
            scope == null || scope.isBlank() ? List.of() : Arrays.asList(scope.trim().split("\\s+")),
            text(raw, "token_endpoint_auth_method"),
            text(raw, "application_type"),
            text(raw, "jwks_uri"),
            raw
        );
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // A missing field and a JSON null both give null. Any other node, such as a number or
        // boolean, is returned as its text form.
        return value == null || value.isNull() ? null : value.asText();
    }

    private static List<String> list(JsonNode node, String field) {
        List<String> out = new ArrayList<>();
        JsonNode value = node.get(field);
        // A field that is missing or is not an array gives an empty list. Each element is read as
        // text.
        if (value != null && value.isArray()) {
            value.forEach(v -> out.add(v.asText()));
        }
        return out;
    }
}
