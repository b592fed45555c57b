package com.mineza.gamma.module.aim.catalog.def;

import java.util.List;

/**
 * A skill: named, versioned and tagged, with its content and a package reference.
 */
public record SkillDefinition(
    String name, String description, String version, List<String> tags, String content, String packageRef) {}
