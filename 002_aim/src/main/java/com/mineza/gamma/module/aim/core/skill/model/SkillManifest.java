/*
 * Values read from a skill package's manifest, with the full frontmatter kept as a map.
 */
package com.mineza.gamma.module.aim.core.skill.model;

import java.util.Map;

public record SkillManifest(
    String name,
    String description,
    String version,
    String content,
    Map<String, Object> frontmatter
) {}
