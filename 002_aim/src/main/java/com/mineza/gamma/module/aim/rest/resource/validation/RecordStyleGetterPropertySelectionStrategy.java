/*
 * Tells Hibernate Validator which zero-argument, non-void methods are property getters and which
 * property each one names. This lets constraints on record accessors be validated along with
 * get/is/has getters.
 */
package com.mineza.gamma.module.aim.rest.resource.validation;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.hibernate.validator.spi.properties.ConstrainableExecutable;
import org.hibernate.validator.spi.properties.GetterPropertySelectionStrategy;

/**
 * Hibernate Validator {@link GetterPropertySelectionStrategy} that supports Java records
 * and JavaBeans getter conventions.
 */
public class RecordStyleGetterPropertySelectionStrategy implements GetterPropertySelectionStrategy {

    /**
     * Excluded so that the no-argument methods of Object itself are not taken as record-style
     * properties.
     */
    private static final Set<String> OBJECT_METHODS = Set.of(
            "toString", "hashCode", "getClass", "clone", "wait", "notify", "notifyAll");

    @Override
    public Optional<String> getProperty(ConstrainableExecutable executable) {
        if (executable.getParameterTypes().length != 0 || executable.getReturnType() == void.class) {
            return Optional.empty();
        }

        String name = executable.getName();

        if (OBJECT_METHODS.contains(name)) {
            return Optional.empty();
        }

        // The get prefix is stripped for any return type, so getName maps to name. A bare get
        // falls through and becomes property get.
        if (name.startsWith("get") && name.length() > 3) {
            return Optional.of(decapitalize(name.substring(3)));
        }

        Class<?> returnType = executable.getReturnType();
        boolean isBooleanReturn = returnType == boolean.class || returnType == Boolean.class;
        // The is and has prefixes count only for boolean returns, so isActive() returning boolean
        // gives active, while isActive() returning String stays isActive.
        if (isBooleanReturn) {
            if (name.startsWith("is") && name.length() > 2) {
                return Optional.of(decapitalize(name.substring(2)));
            }
            if (name.startsWith("has") && name.length() > 3) {
                return Optional.of(decapitalize(name.substring(3)));
            }
        }

        // Any remaining name is a record accessor named after its property, so name() maps to
        // name.
        return Optional.of(name);
    }

    @Override
    public List<String> getGetterMethodNameCandidates(String propertyName) {
        // Reverse lookup: active yields active, getActive, isActive, hasActive.
        String pascal = capitalize(propertyName);
        return List.of(propertyName, "get" + pascal, "is" + pascal, "has" + pascal);
    }

    private static String capitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String decapitalize(String s) {
        if (s.isEmpty()) return s;
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
