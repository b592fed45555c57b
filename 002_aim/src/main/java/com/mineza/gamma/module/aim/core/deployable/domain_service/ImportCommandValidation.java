package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Validates an import command's Jakarta constraints and throws a typed {@code InvalidImportEnvelopeException}.
 * Validation is caller-driven — each use case invokes it explicitly.
 */
public final class ImportCommandValidation {

    /**
     * Validates {@code command} and returns it; throws the supplied {@code code} (and a message built by
     * {@code message} from the collected violations) if it is invalid.
     */
    public static <T> T requireValid(
        final Validator validator,
        final T command,
        final InvalidImportEnvelopeException.Code code,
        final UnaryOperator<String> message
    ) {
        // Validates the default group only. Each use case calls this itself before acting on the
        // command.
        final Set<ConstraintViolation<T>> violations = validator.validate(command);
        if (!violations.isEmpty()) {
            // The message function receives the sorted violation text, e.g. "name must not be
            // blank; version must not be null".
            throw new InvalidImportEnvelopeException(code, message.apply(describe(violations)));
        }
        // Returns the same instance, so a call can validate and assign in one expression.
        return command;
    }

    /**
     * Renders constraint violations as "propertyPath message" entries joined by "; ", sorted so the message is
     * deterministic regardless of the validator's set-iteration order.
     */
    public static String describe(final Set<? extends ConstraintViolation<?>> violations) {
        // Sorted on the full "path message" string, so entries group by property path. An empty
        // set renders as "".
        return violations
            .stream()
            .map(v -> v.getPropertyPath() + " " + v.getMessage())
            .sorted()
            .collect(Collectors.joining("; "));
    }

    private ImportCommandValidation() {}
}
