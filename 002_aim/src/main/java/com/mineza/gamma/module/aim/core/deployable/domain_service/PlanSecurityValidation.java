package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.OnPlanCreate;

import io.gravitee.apim.core.exception.ValidationDomainException;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.groups.Default;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Programmatic bean-validation of the polymorphic plan security union.
 */
public final class PlanSecurityValidation {

    /**
     * Built once and shared by all calls; a Jakarta Validator may be used concurrently.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private PlanSecurityValidation() {}

    /**
     * Validates {@code security} against the {@link Default} + {@link OnPlanCreate} groups. Throws
     * {@link ValidationDomainException} with the joined violation messages.
     */
    public static void validateOnCreate(final Object security) {
        // Constraints declared without a group belong to Default, so both they and the
        // OnPlanCreate constraints are checked.
        final Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(security, Default.class, OnPlanCreate.class);
        if (!violations.isEmpty()) {
            throw new ValidationDomainException(joinMessages(violations));
        }
    }

    /**
     * Joins messages only, without property paths. Identical messages appear once, separated by
     * single spaces.
     */
    private static String joinMessages(final Set<? extends ConstraintViolation<?>> violations) {
        // Sorted so the multi-violation message is deterministic.
        return violations.stream().map(ConstraintViolation::getMessage).distinct().sorted(Comparator.naturalOrder()).collect(Collectors.joining(" "));
    }
}
