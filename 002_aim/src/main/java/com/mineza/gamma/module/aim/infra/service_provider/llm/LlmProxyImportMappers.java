/*
 * Converts values read from an import envelope back into Aim LLM model records: auth, governance
 * and prefix policies, request formats, inline models and Vertex AI provider configuration. Most
 * converters check the raw value first and throw InvalidImportEnvelopeException with code
 * INVALID_ENVELOPE_VALUE when a required value is null or a name matches no known option, so
 * callers see one exception type for every bad input. Envelope governance goes through the strict
 * private toPrefixPolicy, while classic governance goes through toPrefixPolicyOrConnectorDefault,
 * which falls back to the default governance policy for an absent name. The optional provider
 * configuration and publisher return null for null input instead of throwing.
 */
package com.mineza.gamma.module.aim.infra.service_provider.llm;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException.Code;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;
import com.mineza.gamma.module.aim.core.llm.model.export.LlmProxyExport;

import org.jspecify.annotations.Nullable;

/**
 * Maps the export/portable value types back onto the Aim model records, translating a missing or
 * malformed value into {@link InvalidImportEnvelopeException}
 * ({@link InvalidImportEnvelopeException.Code#INVALID_ENVELOPE_VALUE invalid_envelope_value}).
 */
final class LlmProxyImportMappers {

    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private LlmProxyImportMappers() {}

    /**
     * Unwraps the export Auth record and delegates to the string overload; a null record gets the
     * same missing-type message as a null type field.
     */
    static LlmProviderAuth toAuth(LlmProxyExport.@Nullable Auth auth) {
        if (auth == null) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "The envelope is missing the provider auth type."
            );
        }
        return toAuth(auth.type(), auth.headerName(), auth.secret());
    }

    static LlmProviderAuth toAuth(
        @Nullable String type,
        @Nullable String headerName,
        @Nullable String secret
    ) {
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException instead of the envelope exception.
        if (type == null) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "The envelope is missing the provider auth type."
            );
        }
        // Type names are matched case-sensitively, e.g. "API_KEY" builds ApiKey but "api_key"
        // falls to default and is rejected; headerName is used only by ApiKey, and None uses
        // neither headerName nor secret.
        return switch (type) {
            case "API_KEY" -> new LlmProviderAuth.ApiKey(headerName, secret);
            case "BEARER" -> new LlmProviderAuth.Bearer(secret);
            case "NONE" -> new LlmProviderAuth.None();
            case "SERVICE_ACCOUNT" -> new LlmProviderAuth.ServiceAccount(secret);
            default -> throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "Unknown provider auth type '" + type + "' in the envelope."
            );
        };
    }

    /**
     * The prefix policy is converted before the mode is inspected, so an envelope with both a bad
     * policy and an unknown mode reports the policy.
     */
    static ModelGovernance toEnvelopeGovernance(LlmProxyExport.@Nullable Governance governance) {
        if (governance == null || governance.mode() == null) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "The envelope is missing the provider governance mode."
            );
        }
        ModelGovernance.PrefixPolicy prefixPolicy = toPrefixPolicy(governance.prefixPolicy());
        // glob reaches only AcceptUnregistered and aliasOnly reaches only RegisteredOnly; the
        // other field is dropped for each mode.
        return switch (governance.mode()) {
            case "ACCEPT_UNREGISTERED" ->
                new ModelGovernance.AcceptUnregistered(prefixPolicy, governance.glob());
            case "REGISTERED_ONLY" ->
                new ModelGovernance.RegisteredOnly(prefixPolicy, governance.aliasOnly());
            default -> throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "Unknown provider governance mode '" + governance.mode() + "' in the envelope."
            );
        };
    }

    /**
     * The classic governance input: the prefix policy name, the alias-only flag and an optional model
     * pattern.
     */
    record ClassicGovernance(@Nullable String prefixPolicy, boolean aliasOnly,
                             @Nullable String modelPattern) {}

    /**
     * Classic governance: a present prefix policy name maps to its Aim value (rejected if unknown), a
     * missing one falls back to the default governance's policy; a non-blank model pattern becomes
     * {@link ModelGovernance.AcceptUnregistered}, otherwise {@link ModelGovernance.RegisteredOnly}
     * with the given alias-only flag.
     */
    static ModelGovernance toClassicGovernance(ClassicGovernance governance) {
        ModelGovernance.PrefixPolicy prefixPolicy =
            toPrefixPolicyOrConnectorDefault(governance.prefixPolicy());
        String modelPattern = governance.modelPattern();
        if (modelPattern != null && !modelPattern.isBlank()) {
            return new ModelGovernance.AcceptUnregistered(prefixPolicy, modelPattern);
        }
        // Reached for a null or blank pattern, e.g. "  "; when a pattern is present the aliasOnly
        // flag is ignored.
        return new ModelGovernance.RegisteredOnly(prefixPolicy, governance.aliasOnly());
    }

    /**
     * Absent-tolerant translation of a prefix-policy name (see {@link #toClassicGovernance}): a
     * {@code null} name falls back to {@link ModelGovernance#defaultGovernance()}'s policy rather than
     * going through {@link #toPrefixPolicy}'s "explicitly present" requirement.
     */
    static ModelGovernance.PrefixPolicy toPrefixPolicyOrConnectorDefault(
        @Nullable String prefixPolicy
    ) {
        if (prefixPolicy == null) {
            return ModelGovernance.defaultGovernance().prefixPolicy();
        }
        return toPrefixPolicy(prefixPolicy);
    }

    static LlmRequestFormat toFormat(@Nullable String format) {
        if (format == null) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "The envelope is missing the provider format."
            );
        }
        // Any IllegalArgumentException from fromValue is rewrapped so an unrecognized format
        // surfaces as an envelope error naming the offending value.
        try {
            return LlmRequestFormat.fromValue(format);
        } catch (IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "Unknown provider format '" + format + "' in the envelope."
            );
        }
    }

    /**
     * Copies each field as read, with no checks of its own, so unlike the other converters it
     * never throws an envelope exception itself.
     */
    static LlmModel toModel(LlmProxyExport.InlineModel model) {
        return new LlmModel(
            model.name(),
            model.inputPrice(),
            model.outputPrice(),
            model.cacheReadPrice(),
            model.cacheWritePrice(),
            model.aliases(),
            model.parametersOverride()
        );
    }

    /**
     * Maps the export's portable {@link LlmProxyExport.ProviderConfig}, rejecting an unknown type or
     * publisher as an invalid envelope value the same way an unknown enum elsewhere is.
     */
    static @Nullable ProviderConfiguration toProviderConfiguration(
        LlmProxyExport.@Nullable ProviderConfig config
    ) {
        // An absent provider configuration is allowed and yields null, unlike the required auth
        // and format.
        if (config == null) {
            return null;
        }
        // VERTEX_AI is the only accepted type and is matched case-sensitively; a null type also
        // fails this test and is reported as unknown with "null" in the message.
        if (!"VERTEX_AI".equals(config.type())) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "Unknown providerConfiguration type '" + config.type() + "' in the envelope."
            );
        }
        // projectId and location are passed as read; only the publisher is converted and may
        // itself reject the envelope.
        return new ProviderConfiguration.VertexAi(
            config.projectId(),
            config.location(),
            toPublisher(config.publisher())
        );
    }

    /** Matches a portable publisher name against the {@link Publisher} enum by name or value. */
    static @Nullable Publisher toPublisher(@Nullable String value) {
        // A missing publisher is allowed and stays null in the resulting configuration.
        if (value == null) {
            return null;
        }
        for (Publisher publisher : Publisher.values()) {
            // Both the constant name and its getValue() string are compared ignoring case, so
            // either form in any case is accepted; the first constant in declaration order that
            // matches wins.
            if (publisher.name().equalsIgnoreCase(value) || publisher.getValue().equalsIgnoreCase(value)) {
                return publisher;
            }
        }
        // Reached only when no constant matches by name or value.
        throw new InvalidImportEnvelopeException(
            Code.INVALID_ENVELOPE_VALUE,
            "Unknown Vertex AI publisher '" + value + "' in the envelope."
        );
    }

    /**
     * Strict lookup used by envelope governance: valueOf needs the exact constant name, so e.g. a
     * lowercase spelling is rejected as unknown.
     */
    private static ModelGovernance.PrefixPolicy toPrefixPolicy(@Nullable String prefixPolicy) {
        if (prefixPolicy == null) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "The envelope is missing the provider governance prefixPolicy."
            );
        }
        try {
            return ModelGovernance.PrefixPolicy.valueOf(prefixPolicy);
        } catch (IllegalArgumentException e) {
            throw new InvalidImportEnvelopeException(
                Code.INVALID_ENVELOPE_VALUE,
                "Unknown governance prefixPolicy '" + prefixPolicy + "' in the envelope."
            );
        }
    }
}
