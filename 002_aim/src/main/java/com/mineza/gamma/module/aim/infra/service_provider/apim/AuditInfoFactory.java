/*
 * Builds the audit record that APIM use cases take, copying the organization and environment ids
 * from the execution context and naming the given user as the actor.
 */
package com.mineza.gamma.module.aim.infra.service_provider.apim;

import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.rest.api.service.common.ExecutionContext;

/** The audit info of an action a user does in an environment. */
public final class AuditInfoFactory {

    private AuditInfoFactory() {}

    /**
     * Both ids are read from the context on each call, so the record follows whichever context the
     * caller passes.
     */
    public static AuditInfo of(ExecutionContext ctx, String userId) {
        return AuditInfo.builder()
            .organizationId(ctx.getOrganizationId())
            .environmentId(ctx.getEnvironmentId())
            .actor(AuditActor.builder().userId(userId).build())
            .build();
    }
}
