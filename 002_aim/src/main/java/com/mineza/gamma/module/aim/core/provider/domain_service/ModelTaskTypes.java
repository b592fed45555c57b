package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;

import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Best-effort inference of a model's {@link ModelTaskType}, first from the vendor's capability hints
 * and then from the model name. {@code null} is a valid outcome when nothing matches.
 */
public final class ModelTaskTypes {

    /** Ordered name markers; the first contained in the lowercased name decides the task type. */
    private static final List<Marker> NAME_MARKERS = List.of(
        new Marker("embed", ModelTaskType.EMBEDDING),
        new Marker("rerank", ModelTaskType.RERANK),
        new Marker("text-to-speech", ModelTaskType.TEXT_TO_SPEECH),
        new Marker("tts", ModelTaskType.TEXT_TO_SPEECH),
        new Marker("speech-to-text", ModelTaskType.SPEECH_TO_TEXT),
        new Marker("whisper", ModelTaskType.SPEECH_TO_TEXT),
        new Marker("transcribe", ModelTaskType.SPEECH_TO_TEXT),
        new Marker("dall-e", ModelTaskType.IMAGE),
        new Marker("image", ModelTaskType.IMAGE)
    );

    private ModelTaskTypes() {}

    /**
     * Vendor hints win over the name, and the first hint that maps decides. With no hints or no
     * recognized hint, the name markers are tried, and null is returned when none of them match.
     */
    public static @Nullable ModelTaskType infer(String name, List<String> vendorHints) {
        for (var hint : vendorHints) {
            var fromVendor = fromVendorHint(hint);
            if (fromVendor != null) {
                return fromVendor;
            }
        }
        var lowered = name.toLowerCase(Locale.ROOT);
        // List order decides overlaps: a name containing both "embed" and "image" gives EMBEDDING.
        for (var marker : NAME_MARKERS) {
            if (lowered.contains(marker.text())) {
                return marker.taskType();
            }
        }
        return null;
    }

    /**
     * Maps a vendor capability hint, lowercased and stripped of dashes and underscores, to a task type;
     * unrecognized hints yield {@code null}.
     */
    private static @Nullable ModelTaskType fromVendorHint(String hint) {
        // Removing dashes and underscores lets "speech-to-text", "SPEECH_TO_TEXT" and
        // "speechToText" all reach "speechtotext".
        String h = hint.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        if (h.contains("embed")) return ModelTaskType.EMBEDDING;
        if (h.contains("rerank")) return ModelTaskType.RERANK;
        // This must stay before the bare "speech" check, because "speechtotext" also contains
        // "speech" and would otherwise map to TEXT_TO_SPEECH.
        if (h.contains("transcription") || h.contains("speechtotext")) return ModelTaskType.SPEECH_TO_TEXT;
        if (h.contains("speech") || h.contains("audiogeneration")) return ModelTaskType.TEXT_TO_SPEECH;
        if (h.contains("image")) return ModelTaskType.IMAGE;
        return null;
    }

    private record Marker(String text, ModelTaskType taskType) {}
}
