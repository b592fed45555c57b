/*
 * Nested analytics settings of a deployable. They cover logging (which modes, phases and content
 * are logged, under optional conditions), tracing with attribute redaction rules, OpenTelemetry
 * logs, and sampling. Every nested block may be absent, so readers must handle a null logging,
 * tracing, otelLogs or sampling.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

/** Analytics settings of a deployable; also the HTTP request and response body. */
public record DeployableAnalytics(
    boolean enabled,
    @Nullable Logging logging,
    @Nullable Tracing tracing,
    @Nullable OtelLogs otelLogs,
    @Nullable Sampling sampling
) {
    public record Logging(
        @Nullable Mode mode,
        @Nullable Phase phase,
        @Nullable Content content,
        @Nullable String condition,
        @Nullable String messageCondition
    ) {
        /**
         * Flags choosing whether entrypoint traffic, endpoint traffic or both are logged.
         */
        public record Mode(boolean entrypoint, boolean endpoint) {}

        public record Phase(boolean request, boolean response) {}

        /**
         * Separate switches for plain headers and payload and for their message-level
         * counterparts, plus message metadata.
         */
        public record Content(boolean headers, boolean messageHeaders, boolean payload, boolean messagePayload, boolean messageMetadata) {}
    }

    public record Tracing(boolean enabled, boolean verbose, @Nullable Redaction redaction) {
        public record Redaction(@Nullable String defaultReplacement, List<Rule> rules) {}

        /**
         * A rule can match by attribute name pattern, by value pattern or by both. Each rule
         * carries its own masking, and any of these parts may be null.
         */
        public record Rule(@Nullable String attributeNamePattern, @Nullable String valuePattern, @Nullable Masking maskingStrategy) {}

        public record Masking(@Nullable MaskingType type, @Nullable String replacement, @Nullable Integer prefixLength, @Nullable Integer suffixLength) {}

        /**
         * The masking strategies a rule may choose, read from Masking.type.
         */
        public enum MaskingType {
            REPLACE,
            HASH,
            PARTIAL,
        }
    }

    public record OtelLogs(boolean enabled) {}

    public record Sampling(@Nullable String type, @Nullable String value) {}
}
