package com.mineza.gamma.authorization.api;

import com.mineza.gamma.authorization.core.scim.model.ScimAuthType;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncScope;

/** What the audit log keeps of a SCIM connection: its settings, never its secret. */
public record AuthzScimConnectionAuditSnapshot(
    String id,
    String name,
    String slug,
    String baseUrl,
    ScimAuthType authType,
    String authPrincipal,
    String tokenEndpoint,
    ScimSyncScope scope,
    String cron,
    boolean enabled,
    boolean deactivateAbsent,
    int syncLimit
) {
    public static AuthzScimConnectionAuditSnapshot of(ScimConnection c) {
        return c == null ? null : new AuthzScimConnectionAuditSnapshot(
            c.id(), c.name(), c.slug(), c.baseUrl(), c.authType(), c.authPrincipal(), c.tokenEndpoint(), c.scope(), c.cron(), c.enabled(), c.deactivateAbsent(), c.syncLimit()
        );
    }
}
