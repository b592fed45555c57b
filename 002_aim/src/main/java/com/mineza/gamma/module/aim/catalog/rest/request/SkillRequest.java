/*
 * Request payload with a skill's name, description, tag list and string metadata.
 */
package com.mineza.gamma.module.aim.catalog.rest.request;

import java.util.List;
import java.util.Map;

public record SkillRequest(String name, String description, List<String> tags, Map<String, String> metadata) {}
