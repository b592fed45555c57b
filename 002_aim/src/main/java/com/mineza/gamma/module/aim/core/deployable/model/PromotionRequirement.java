/*
 * Something a promotion needs first, which is only ever a named provider.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record PromotionRequirement(Type type, String name) {
    public enum Type {
        PROVIDER,
    }
}
