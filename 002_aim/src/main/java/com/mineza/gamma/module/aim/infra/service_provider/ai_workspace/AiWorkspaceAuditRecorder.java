/*
 * Turns each workspace change notification into one API product audit log through a shared record
 * step. Model additions and removals are tagged with an AI_WORKSPACE_COMPONENT of the form
 * provider:model. Provider updates use the bare provider key under the same property, and
 * workspace-wide settings are tagged with API_PRODUCT set to the workspace id. The caller's old
 * and new values go into the log unchanged, and the timestamp comes from the injected clock.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.ProviderTrail;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceConnectionSettings;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditPort;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.audit.model.ApiProductAuditLogEntity;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.audit.model.AuditProperties;
import io.gravitee.apim.core.audit.model.event.ApiProductAuditEvent;
import io.gravitee.definition.model.v4.analytics.Analytics;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspaceAuditPort} backed by APIM's {@link AuditDomainService}: records
 * every workspace configuration change as an API_PRODUCT_UPDATED audit log on the
 * workspace's API product.
 */
@Component
@AllArgsConstructor
public class AiWorkspaceAuditRecorder implements AiWorkspaceAuditPort {

    private final AuditDomainService auditService;
    /**
     * Source of createdAt; a fixed clock makes audit timestamps deterministic.
     */
    private final Clock clock;

    @Override
    public void modelAdded(ExecutionContext ctx, String actorId, String aiWorkspaceId, String providerKey, String modelKey) {
        String component = componentOf(providerKey, modelKey);
        // An addition has no old value. For provider "p1" and model "m1", the log gets old null
        // and new {component: "p1:m1"}, tagged AI_WORKSPACE_COMPONENT "p1:m1".
        record(ctx, actorId, aiWorkspaceId, modelProperties(component), null, java.util.Map.of("component", component));
    }

    @Override
    public void modelRemoved(ExecutionContext ctx, String actorId, String aiWorkspaceId, String providerKey, String modelKey) {
        String component = componentOf(providerKey, modelKey);
        // The mirror of modelAdded: the component map is the old value and the new value is null,
        // which marks a removal.
        record(ctx, actorId, aiWorkspaceId, modelProperties(component), java.util.Map.of("component", component), null);
    }

    @Override
    public void providerUpdated(
        ExecutionContext ctx,
        String actorId,
        String aiWorkspaceId,
        String providerKey,
        @Nullable ProviderTrail previous,
        @Nullable ProviderTrail current
    ) {
        // The component property holds the provider key alone here, for example "p1" rather than
        // "p1:m1", so provider-level and model-level entries can be told apart by the colon.
        record(ctx, actorId, aiWorkspaceId, modelProperties(providerKey), previous, current);
    }

    @Override
    public void connectionSettingsUpdated(
        ExecutionContext ctx,
        String actorId,
        String aiWorkspaceId,
        @Nullable WorkspaceConnectionSettings previous,
        @Nullable WorkspaceConnectionSettings current
    ) {
        // Map.of rejects nulls, so a null workspace id throws here before anything is recorded.
        record(ctx, actorId, aiWorkspaceId, java.util.Map.of(AuditProperties.API_PRODUCT, aiWorkspaceId), previous, current);
    }

    @Override
    public void entrypointsUpdated(
        ExecutionContext ctx,
        String actorId,
        String aiWorkspaceId,
        @Nullable LlmEntrypointConfig previous,
        @Nullable LlmEntrypointConfig current
    ) {
        record(ctx, actorId, aiWorkspaceId, java.util.Map.of(AuditProperties.API_PRODUCT, aiWorkspaceId), previous, current);
    }

    @Override
    public void analyticsUpdated(
        ExecutionContext ctx,
        String actorId,
        String aiWorkspaceId,
        List<String> apiIds,
        @Nullable Analytics previous,
        @Nullable Analytics current
    ) {
        // Only the previous and current analytics are recorded, tagged like the other
        // workspace-wide changes.
        record(ctx, actorId, aiWorkspaceId, java.util.Map.of(AuditProperties.API_PRODUCT, aiWorkspaceId), previous, current);
    }

    /**
     * Builds the "provider:model" component key.
     */
    private static String componentOf(String providerKey, String modelKey) {
        // The keys are joined verbatim with no escaping, so a ':' inside either key carries into
        // the result.
        return providerKey + ":" + modelKey;
    }

    private Map<AuditProperties, String> modelProperties(String component) {
        // Map.of rejects null values, so a null provider key passed through providerUpdated would
        // throw here; componentOf never produces null.
        return Map.of(AuditProperties.AI_WORKSPACE_COMPONENT, component);
    }

    /**
     * Single write path for every public method: the event type is always API_PRODUCT_UPDATED, and
     * oldValue or newValue may be null to mark a creation or a removal.
     */
    private void record(
        ExecutionContext ctx,
        String actorId,
        String aiWorkspaceId,
        Map<AuditProperties, String> properties,
        @Nullable Object oldValue,
        @Nullable Object newValue
    ) {
        // Organization, environment and actor are all taken from the factory result rather than
        // read from ctx directly.
        AuditInfo auditInfo = AuditInfoFactory.of(ctx, actorId);
        // createdAt uses ZonedDateTime.now(clock), so it carries the clock's zone.
        auditService.createApiProductAuditLog(
            ApiProductAuditLogEntity.builder()
                .organizationId(auditInfo.organizationId())
                .environmentId(auditInfo.environmentId())
                .actor(auditInfo.actor())
                .apiProductId(aiWorkspaceId)
                .event(ApiProductAuditEvent.API_PRODUCT_UPDATED)
                .properties(properties)
                .oldValue(oldValue)
                .newValue(newValue)
                .createdAt(ZonedDateTime.now(clock))
                .build()
        );
    }
}
