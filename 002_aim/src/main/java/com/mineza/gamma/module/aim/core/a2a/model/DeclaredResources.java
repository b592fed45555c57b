package com.mineza.gamma.module.aim.core.a2a.model;

import java.util.Set;

/**
 * Outcome of reading the declared resources of an A2A proxy.
 */
public sealed interface DeclaredResources
        permits DeclaredResources.ProxyNotVisible, DeclaredResources.DefinitionUnreadable, DeclaredResources.Names {

    /** The proxy is not visible to the caller. */
    record ProxyNotVisible() implements DeclaredResources {}

    /** The definition could not be read. */
    record DefinitionUnreadable() implements DeclaredResources {}

    /**
     * An empty set is a valid result, distinct from the two failure outcomes.
     */
    record Names(Set<String> values) implements DeclaredResources {}
}
