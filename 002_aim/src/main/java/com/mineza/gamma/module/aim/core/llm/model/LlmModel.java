/*
 * Model entry of a provider with optional non-negative prices, aliases without ':' and an optional
 * parameters override string. The compact constructor turns aliases into an immutable list, and
 * the explicit accessors repeat the constraint annotations.
 */
package com.mineza.gamma.module.aim.core.llm.model;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import org.jspecify.annotations.Nullable;

public record LlmModel(
        @NotBlank String name,
        @DecimalMin("0.0") @Nullable Double inputPrice,
        @DecimalMin("0.0") @Nullable Double outputPrice,
        @DecimalMin("0.0") @Nullable Double cacheReadPrice,
        @DecimalMin("0.0") @Nullable Double cacheWritePrice,
        List<@Pattern(regexp = "^[^:]+$", message = "alias must not contain ':'") String> aliases,
        @Nullable String parametersOverride) {
    public LlmModel {
        // Null aliases become an empty list; List.copyOf rejects null elements and keeps later
        // changes to the caller's list out.
        aliases = aliases == null ? List.of() : List.copyOf(aliases);
    }

    /**
     * Shorthand for a priced model with no cache prices, aliases or override.
     */
    public LlmModel(String name, @Nullable Double inputPrice, @Nullable Double outputPrice) {
        this(name, inputPrice, outputPrice, null, null, List.of(), null);
    }

    public @NotBlank String name() {
        return name;
    }

    public @DecimalMin("0.0") @Nullable Double inputPrice() {
        return inputPrice;
    }

    public @DecimalMin("0.0") @Nullable Double outputPrice() {
        return outputPrice;
    }

    public @DecimalMin("0.0") @Nullable Double cacheReadPrice() {
        return cacheReadPrice;
    }

    public @DecimalMin("0.0") @Nullable Double cacheWritePrice() {
        return cacheWritePrice;
    }
}
