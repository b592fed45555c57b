/*
 * Exposes the shared slug conversion under this module's own package.
 */
package com.mineza.gamma.module.aim.core.shared;

import io.gravitee.gamma.definition.entityid.EntitySlug;

public final class EntityIdSlug {

    private EntityIdSlug() {}

    public static String toSlug(String value) {
        return EntitySlug.toSlug(value);
    }
}
