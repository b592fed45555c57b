/*
 * Holds attribute mapping settings separately for users and groups, each kind naming excluded
 * default attributes and attribute-to-path rules.
 */
package com.mineza.gamma.authorization.rest.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record ScimAttributeMappingSettings(Kind users, Kind groups) {

    @Schema(name = "ScimAttributeMappingKind")
    public record Kind(List<String> excludedDefaults, List<Rule> rules) {}

    @Schema(name = "ScimAttributeMappingRule")
    public record Rule(String attribute, String path) {}
}
