/*
 * The kinds of task a model can perform. ofSubmitted maps free text onto one of them.
 */
package com.mineza.gamma.module.aim.core.provider.model;

import java.util.Locale;
import java.util.Optional;

public enum ModelTaskType {
    CHAT,
    EMBEDDING,
    IMAGE,
    RERANK,
    SPEECH_TO_TEXT,
    TEXT_TO_SPEECH;

    public static Optional<ModelTaskType> ofSubmitted(String submitted) {
        // Trims, uppercases with Locale.ROOT and turns hyphens into underscores. So "
        // speech-to-text " matches SPEECH_TO_TEXT, and unknown or empty text gives an empty
        // Optional. A null argument throws.
        String name = submitted.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (ModelTaskType type : values()) {
            if (type.name().equals(name)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
