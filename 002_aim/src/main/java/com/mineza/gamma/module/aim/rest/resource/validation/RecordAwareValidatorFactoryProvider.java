package com.mineza.gamma.module.aim.rest.resource.validation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.ReaderInterceptor;
import jakarta.ws.rs.ext.ReaderInterceptorContext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;

/**
 * JAX-RS {@link jakarta.ws.rs.ext.ReaderInterceptor} that validates request DTOs using Hibernate
 * Validator with record-style property resolution.
 *
 * <p>By default, the validator only calls {@code getXxx()}/{@code isXxx()} getters. Java records
 * expose fields via accessor methods like {@code name()} instead, so bean-validation constraints
 * placed on record component accessors are silently ignored. This provider uses a validator
 * configured with {@link RecordStyleGetterPropertySelectionStrategy}
 * so that both record accessors and JavaBeans-style getters participate in validation.
 *
 * <p>Validation failures are thrown as a {@link ConstraintViolationException}.
 */
@Provider
public class RecordAwareValidatorFactoryProvider implements ReaderInterceptor {

    private final Validator validator;

    /**
     * The factory is built once per provider, so every request reuses the same Validator. A
     * Hibernate Validator Validator may be shared across concurrent requests.
     */
    public RecordAwareValidatorFactoryProvider() {
        ValidatorFactory factory = Validation.byProvider(HibernateValidator.class)
                .configure()
                .getterPropertySelectionStrategy(new RecordStyleGetterPropertySelectionStrategy())
                .buildValidatorFactory();
        validator = factory.getValidator();
    }

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        // proceed() must run first because it invokes the remaining interceptors and the body
        // reader. The entity exists only after that call.
        Object entity = context.proceed();
        // A null entity, such as from an absent body, is returned without validation.
        if (entity != null) {
            // With no groups given, only the Default group is checked, and nested objects are
            // checked only where marked @Valid.
            Set<ConstraintViolation<Object>> violations = validator.validate(entity);
            if (!violations.isEmpty()) {
                throw new ConstraintViolationException(new HashSet<>(violations));
            }
        }
        return entity;
    }
}
