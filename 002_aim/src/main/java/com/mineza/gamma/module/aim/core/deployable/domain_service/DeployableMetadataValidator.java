package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableMetadataException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;

import io.gravitee.apim.core.DomainService;

import org.jspecify.annotations.Nullable;

/**
 * Validates a deployable's metadata rows: {@code name} is required and bounded,
 * {@code format} is required, and {@code value} is required, bounded, and conforms to its format.
 *
 * <p>A value that starts with the expression prefix is accepted only when the format allows
 * an expression at all ({@link DeployableMetadataFormat#supportsExpression()}), and then
 * only as a well-formed expression — a closing brace must follow the prefix. Any other
 * value must satisfy {@link DeployableMetadataFormat#accepts(String)}. Nothing is resolved
 * here.
 */
@DomainService
public class DeployableMetadataValidator {

    private static final String EXPRESSION_PREFIX = "${";

    private static final String EXPRESSION_SUFFIX = "}";

    /**
     * The name limit is tied to the key generated from the name, as the error message states;
     * changing it affects that key's limit.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_VALUE_LENGTH = 1024;

    /**
     * @throws InvalidDeployableMetadataException when the name is missing or longer than 64
     *     characters, when the format is missing, or when the value is missing, longer than
     *     1024 characters, not a well-formed expression, or not valid for its format
     */
    public void validate(@Nullable String name, @Nullable DeployableMetadataFormat format, @Nullable String value) {
        if (isBlank(name)) {
            throw new InvalidDeployableMetadataException("Metadata name is required.");
        }
        // name cannot be null here because isBlank already rejected null.
        if (name.length() > MAX_NAME_LENGTH) {
            throw new InvalidDeployableMetadataException(
                "Metadata name must be " +
                String.valueOf(MAX_NAME_LENGTH) +
                " characters or fewer, so the key generated from it fits its own limit."
            );
        }
        if (format == null) {
            throw new InvalidDeployableMetadataException("Metadata format is required.");
        }
        // Blank rather than empty is rejected, so a whitespace-only value fails even when the
        // format would accept it.
        if (isBlank(value)) {
            throw new InvalidDeployableMetadataException("Metadata value is required.");
        }
        if (value.length() > MAX_VALUE_LENGTH) {
            throw new InvalidDeployableMetadataException(
                "Metadata value must be " + String.valueOf(MAX_VALUE_LENGTH) + " characters or fewer."
            );
        }
        // The expression branch returns before accepts(), so an expression is never checked
        // against its format. For example "${x}" passes for any format that supports expressions.
        if (value.startsWith(EXPRESSION_PREFIX)) {
            if (!format.supportsExpression()) {
                throw new InvalidDeployableMetadataException(format.expressionUnsupportedMessage());
            }
            if (!isWellFormedExpression(value)) {
                throw new InvalidDeployableMetadataException(
                    "Metadata value must be a well-formed expression: \"" +
                    EXPRESSION_PREFIX +
                    "\" needs a matching closing \"" +
                    EXPRESSION_SUFFIX +
                    "\" with something in between."
                );
            }
            return;
        }
        if (!format.accepts(value)) {
            throw new InvalidDeployableMetadataException(format.invalidValueMessage());
        }
    }

    /** A closing brace exists after the prefix, leaving the expression body non-empty. */
    private static boolean isWellFormedExpression(String value) {
        // The length must exceed 3 ("${" plus "}"), so "${}" is rejected and "${a}" passes. Only
        // the last character is checked, so "${a}b}" also passes, while "${a" fails.
        return value.endsWith(EXPRESSION_SUFFIX) && value.length() > EXPRESSION_PREFIX.length() + EXPRESSION_SUFFIX.length();
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.isBlank();
    }
}
