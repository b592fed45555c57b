/*
 * Serves workspace audit queries from APIM's API product audit search. search scopes the filters
 * to the context's organization and environment, runs the use case once, then maps each returned
 * AuditEntity into a WorkspaceAudit. Display names for the actor and for property values come from
 * the single metadata map in that same output, keyed through
 * SearchAuditDomainService.nameMetadataKey. listEvents is independent of search and reads only
 * enum constants.
 */
package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAudit;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditReaderPort;

import io.gravitee.apim.core.api_product.model.ApiProductAuditQueryFilters;
import io.gravitee.apim.core.audit.domain_service.SearchAuditDomainService;
import io.gravitee.apim.core.audit.model.AuditEntity;
import io.gravitee.apim.core.audit.model.AuditProperties;
import io.gravitee.apim.core.audit.model.event.ApiProductAuditEvent;
import io.gravitee.apim.core.audit.model.event.MembershipAuditEvent;
import io.gravitee.apim.core.audit.model.event.PlanAuditEvent;
import io.gravitee.apim.core.audit.model.event.SubscriptionAuditEvent;
import io.gravitee.apim.core.audit.use_case.SearchApiProductAuditUseCase;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspaceAuditReaderPort} backed by APIM's
 * {@link SearchApiProductAuditUseCase}: searches the audit trail of an AI
 * workspace, resolving actor names and property labels through the use-case
 * metadata, and lists the event catalogue of the audit domains a workspace
 * can emit.
 */
@Component
@AllArgsConstructor
public class AiWorkspaceAuditReader implements AiWorkspaceAuditReaderPort {

    private final SearchApiProductAuditUseCase searchApiProductAuditUseCase;

    /**
     * The workspace id goes straight into the product-id position of the filters, matching
     * AiWorkspaceAuditRecorder, which writes its logs with apiProductId set to the workspace id.
     */
    @Override
    public Page search(
        ExecutionContext ctx,
        String aiWorkspaceId,
        Set<String> events,
        Optional<Long> from,
        Optional<Long> to,
        int page,
        int perPage
    ) {
        SearchApiProductAuditUseCase.Output output = searchApiProductAuditUseCase.execute(
            new SearchApiProductAuditUseCase.Input(
                new ApiProductAuditQueryFilters(aiWorkspaceId, ctx.getOrganizationId(), ctx.getEnvironmentId(), from, to, events),
                new PageableImpl(page, perPage)
            )
        );

        List<WorkspaceAudit> entries = output.data().stream().map(audit -> toWorkspaceAudit(audit, output.metadata())).toList();
        // The total from the use case is kept instead of counting the mapped entries, which only
        // cover the requested page.
        return new Page(entries, output.total());
    }

    @Override
    public List<String> listEvents() {
        // Names from the four event enums are merged and sorted by natural String order; nothing
        // removes duplicates, so a name present in two enums would be listed twice.
        return Stream.of(
            Stream.of(ApiProductAuditEvent.values()),
            Stream.of(PlanAuditEvent.values()),
            Stream.of(SubscriptionAuditEvent.values()),
            Stream.of(MembershipAuditEvent.values())
        )
            .flatMap(events -> events.map(Enum::name))
            .sorted()
            .toList();
    }

    /**
     * Builds one workspace entry from a stored audit, reusing the page's metadata map for every
     * lookup.
     */
    private static WorkspaceAudit toWorkspaceAudit(AuditEntity audit, java.util.Map<String, String> metadata) {
        List<WorkspaceAudit.Property> properties = audit
            .getProperties()
            .entrySet()
            .stream()
            .map(entry -> toWorkspaceProperty(entry.getKey(), entry.getValue(), metadata))
            .toList();

        // The actor's display name is read under the "USER" metadata key for the audit's user id,
        // and is null when the metadata has no entry for it.
        return new WorkspaceAudit(
            audit.getId(),
            audit.getCreatedAt(),
            audit.getUser(),
            metadata.get(SearchAuditDomainService.nameMetadataKey("USER", audit.getUser())),
            audit.getEvent(),
            properties,
            audit.getPatch()
        );
    }

    /**
     * Renames one property key and attaches its label. For example, key "API_PRODUCT" with value
     * "w1" becomes property key "AI_WORKSPACE" with value "w1", labelled by the metadata entry for
     * nameMetadataKey("API_PRODUCT", "w1").
     */
    private static WorkspaceAudit.Property toWorkspaceProperty(String key, String value, java.util.Map<String, String> metadata) {
        // API_PRODUCT properties are exposed under the AI_WORKSPACE key; the label lookup keeps the stored key.
        String workspaceKey = AuditProperties.API_PRODUCT.name().equals(key) ? "AI_WORKSPACE" : key;
        return new WorkspaceAudit.Property(workspaceKey, value, metadata.get(SearchAuditDomainService.nameMetadataKey(key, value)));
    }
}
