package com.mineza.gamma.module.aim.core.workflow.domain_service;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * Central, safe YAML parsing for Arazzo drafts. Every draft-YAML entry point must go
 * through {@link #load} so parsing is bounded, alias-expansion-capped and rejects
 * duplicate keys — protecting against malicious forms (alias bombs or oversized
 * documents) that could exhaust memory.
 */
final class ArazzoYaml {

    /**
     * 512 * 1024 = 524,288 code points. Longer input is refused by the engine while loading, and
     * parse turns that into an issue.
     */
    private static final int CODE_POINT_LIMIT = 512 * 1024;
    private static final int MAX_ALIASES = 50;

    private static final LoadSettings SETTINGS = LoadSettings.builder()
        .setAllowDuplicateKeys(false)
        .setCodePointLimit(CODE_POINT_LIMIT)
        .setMaxAliasesForCollections(MAX_ALIASES)
        .build();

    private ArazzoYaml() {}

    /** Parses a single YAML document into nested maps/lists/scalars. */
    static Object load(String yaml) {
        // A new Load is built on each call, so SETTINGS is the only object shared between callers.
        return new Load(SETTINGS).loadFromString(yaml);
    }
}
