/*
 * Turns YAML front matter text into plain Java objects with snakeyaml-engine, and wraps any engine
 * error in InvalidYamlException carrying the engine's message.
 */
package com.mineza.gamma.module.aim.infra.service_provider.skill;

import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillFrontmatterParser;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.exceptions.YamlEngineException;
import org.springframework.stereotype.Component;

/** Parses a skill manifest's YAML front matter with snakeyaml-engine (bounded, no duplicate keys). */
@Component
public class SnakeYamlFrontmatterParser implements SkillFrontmatterParser {

    /**
     * Duplicate keys are rejected, input is capped at 256 × 1024 = 262144 code points, and at most
     * 50 aliases may be expanded into collections; a breach surfaces as a YamlEngineException.
     */
    private static final LoadSettings SETTINGS = LoadSettings.builder()
        .setAllowDuplicateKeys(false)
        .setCodePointLimit(256 * 1024)
        .setMaxAliasesForCollections(50)
        .build();

    @Override
    public Object parse(String content) {
        try {
            // A new Load is built on each call and only the settings are shared.
            return new Load(SETTINGS).loadFromString(content);
        } catch (YamlEngineException e) {
            throw new InvalidYamlException("Invalid YAML front matter: " + e.getMessage(), e);
        }
    }
}
