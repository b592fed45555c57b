/*
 * Derives proxy entity ids of the form typeToken.slug for the three proxy kinds from names, with a
 * fallback to a given id or name.
 */
package com.mineza.gamma.module.aim.core.shared;

import com.mineza.gamma.module.aim.core.shared.exception.InvalidProxyNameException;

import io.gravitee.gamma.definition.entityid.EntityId;
import io.gravitee.gamma.definition.entityid.EntitySlug;

import org.jspecify.annotations.Nullable;

public final class ProxyEntityId {

    public static final ProxyEntityId LLM = new ProxyEntityId("llm-proxy");
    public static final ProxyEntityId MCP = new ProxyEntityId("mcp-proxy");
    public static final ProxyEntityId A2A = new ProxyEntityId("a2a-proxy");

    private final String typeToken;
    private final String canonicalPattern;

    private ProxyEntityId(String typeToken) {
        this.typeToken = typeToken;
        // The canonical form for LLM is "llm-proxy." followed by one or more lowercase letters,
        // digits, underscores or hyphens.
        this.canonicalPattern = "^" + typeToken + "\\.[a-z0-9_-]+$";
    }

    public String fromName(@Nullable String name) {
        var slug = name == null ? null : EntitySlug.toSlug(name);
        // A null name, or one that yields no slug, throws InvalidProxyNameException.
        if (slug == null) {
            throw new InvalidProxyNameException(typeToken, name);
        }
        return new EntityId(typeToken, slug).value();
    }

    public String orFromName(@Nullable String entityId, String name) {
        // A blank entity id counts as absent, so the name is used instead.
        return entityId != null && !entityId.isBlank() ? entityId : fromName(name);
    }

    public String fromNameOr(@Nullable String name, String fallback) {
        var slug = name == null ? null : EntitySlug.toSlug(name);
        // The fallback goes through fromName, so it throws when the fallback also yields no slug.
        return slug != null ? new EntityId(typeToken, slug).value() : fromName(fallback);
    }

    public String canonicalPattern() {
        return canonicalPattern;
    }
}
