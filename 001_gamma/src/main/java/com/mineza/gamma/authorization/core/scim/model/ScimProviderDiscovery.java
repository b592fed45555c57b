package com.mineza.gamma.authorization.core.scim.model;

import com.mineza.gamma.authorization.api.AuthzValidators;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A SCIM source's discovery state: the capabilities last discovered from the provider and when
 * they were discovered, the timestamp of the last attempt whatever its outcome, and a summary of
 * that attempt.
 *
 * <p>The config and the discovered timestamp are either both present or both absent. A
 * DISCOVERED outcome always carries a config. A failed attempt keeps the previous config and its
 * timestamp untouched.
 *
 * @param config        the last discovered capabilities (set with {@code discoveredAt})
 * @param discoveredAt  when those capabilities were fetched from the provider
 * @param attemptedAt   when discovery last ran, whatever its outcome
 * @param outcome       what that attempt resolved to
 * @param detail        a short summary of the outcome — absent for a successful discovery
 */
public record ScimProviderDiscovery(
        @Nullable ScimProviderConfig config,
        @Nullable Instant discoveredAt,
        @NotNull Instant attemptedAt,
        @NotNull ScimDiscoveryOutcome outcome,
        @Nullable String detail) {

    public ScimProviderDiscovery {
        AuthzValidators.validateCtor(ScimProviderDiscovery.class, config, discoveredAt, attemptedAt, outcome, detail);
        // Either both are set or both are null. A config without discoveredAt is rejected, and so
        // is the reverse.
        if ((config == null) != (discoveredAt == null)) {
            throw new IllegalArgumentException("config and discoveredAt go together");
        }
        // Together with the check above, a DISCOVERED state always has both config and
        // discoveredAt.
        if (outcome == ScimDiscoveryOutcome.DISCOVERED && config == null) {
            throw new IllegalArgumentException("a DISCOVERED outcome carries a config");
        }
    }

    /**
     * The state a new attempt with {@code outcome} leads to. A discovered attempt replaces the
     * config with the one just read and stamps both times with {@code attemptedAt}; a failed one
     * keeps what is held and only advances {@code attemptedAt}.
     */
    public static ScimProviderDiscovery from(
            @Nullable ScimProviderDiscovery previous,
            ScimDiscoveryOutcome outcome,
            @Nullable ScimProviderConfig config,
            @Nullable String detail,
            Instant attemptedAt) {
        if (outcome == ScimDiscoveryOutcome.DISCOVERED) {
            // Any detail passed is dropped. A null config here fails the constructor's DISCOVERED
            // check.
            return new ScimProviderDiscovery(config, attemptedAt, attemptedAt, outcome, null);
        }
        // A config passed with a non-DISCOVERED outcome is ignored. With no previous state, both
        // config and discoveredAt stay null, which keeps the pairing valid.
        return new ScimProviderDiscovery(
                previous == null ? null : previous.config,
                previous == null ? null : previous.discoveredAt,
                attemptedAt,
                outcome,
                detail);
    }

    /**
     * Whether {@code other} has the same outcome, capabilities and summary. The attempt and
     * discovery times are not compared.
     */
    public boolean sameReadAs(@Nullable ScimProviderDiscovery other) {
        // Two attempts with the same result a minute apart match here, while equals() tells them
        // apart by attemptedAt.
        return other != null
                && outcome == other.outcome
                && Objects.equals(config, other.config)
                && Objects.equals(detail, other.detail);
    }

    public boolean hasConfig() {
        return config != null;
    }

    /**
     * Declared explicitly so the accessor carries NotNull.
     */
    public @NotNull Instant attemptedAt() {
        return attemptedAt;
    }

    public @NotNull ScimDiscoveryOutcome outcome() {
        return outcome;
    }
}
