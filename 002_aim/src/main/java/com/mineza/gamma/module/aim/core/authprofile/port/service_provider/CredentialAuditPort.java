package com.mineza.gamma.module.aim.core.authprofile.port.service_provider;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;

import org.jspecify.annotations.Nullable;

/** Records credential lifecycle events. */
public interface CredentialAuditPort {
    void created(AuditContext context, AuthProfile authProfile);

    /**
     * before is the state as read, after the state as saved.
     */
    void updated(AuditContext context, AuthProfile before, AuthProfile after);

    void rotated(AuditContext context, AuthProfile before, AuthProfile after);

    void deleted(AuditContext context, AuthProfile authProfile);

    /**
     * previousOwner is null when there was none, as at creation, where created is passed as
     * true.
     */
    void ownerChanged(AuditContext context, AuthProfile authProfile, @Nullable String previousOwner, boolean created);
}
