package com.mineza.gamma.module.aim.rest.resource.dto;

import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

/**
 * Per-proxy model-governance policy as exposed by this API. JSON-bound
 * subset of {@link ModelGovernance}.
 *
 * <p>{@code modelPattern = ""} (or {@code null}) selects the
 * {@code RegisteredOnly} variant; non-blank selects
 * {@code AcceptUnregistered}. {@code aliasOnly} is meaningful only on
 * the registered branch — written as {@code false} on the unregistered
 * branch and ignored there on input.
 */
public record ModelGovernanceDto(
        boolean aliasOnly,
        @NotNull @Valid PrefixPolicyDto prefixPolicy,
        @Nullable String modelPattern
) {

    public ModelGovernance toCore() {
        // A whitespace-only pattern counts as blank, so it also selects RegisteredOnly.
        if (modelPattern == null || modelPattern.isBlank()) {
            return new ModelGovernance.RegisteredOnly(prefixPolicy.policy(), aliasOnly);
        }
        // aliasOnly is dropped here because AcceptUnregistered does not carry it.
        return new ModelGovernance.AcceptUnregistered(prefixPolicy.policy(), modelPattern);
    }

    public static ModelGovernanceDto fromCore(ModelGovernance governance) {
        return switch (governance) {
            // The pattern is written as an empty string so this DTO maps back to RegisteredOnly
            // through toCore.
            case ModelGovernance.RegisteredOnly registered -> new ModelGovernanceDto(registered.aliasOnly(), new PrefixPolicyDto(registered.prefixPolicy()), "");
            // aliasOnly is always false on this branch.
            case ModelGovernance.AcceptUnregistered unregistered -> new ModelGovernanceDto(false, new PrefixPolicyDto(unregistered.prefixPolicy()), unregistered.glob());
        };
    }

    /** Wrapped to keep @NotNull out of the core type. */
    public record PrefixPolicyDto(@NotNull ModelGovernance.PrefixPolicy policy) {}
}
