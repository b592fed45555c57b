/*
 * Returns the environment's catalog source of kind `aim.workflow`. When the lookup finds none, it
 * builds and saves one first. The caller gets only the source's id as a string and its kind,
 * whether the source was found or just created.
 */
package com.mineza.gamma.module.aim.infra.repository.workflow;

import com.mineza.gamma.module.aim.core.source.model.AimWorkflowSourceDef;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.AimWorkflowSourceWriter;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Resolves (lazily creating on first use) the [CatalogSource] of kind `aim.workflow` of an
 * environment, created with an [AimWorkflowSourceDef] as its definition.
 */
@Component
@RequiredArgsConstructor
public class CatalogAimWorkflowSourceWriter implements AimWorkflowSourceWriter {

    private static final String AIM_WORKFLOW_PLUGIN_TYPE = "aim.workflow";

    private final CatalogSourceRepository catalogSourceRepository;

    @Override
    public AimWorkflowSource resolveOrCreate(String environmentId, String organizationId) {
        CatalogSource source = catalogSourceRepository.findBySourceKind(environmentId, AIM_WORKFLOW_PLUGIN_TYPE)
            .orElseGet(() -> createSource(environmentId, organizationId));
        return new AimWorkflowSource(source.id().toString(), source.sourceKind());
    }

    /**
     * Both timestamps take the same `Instant`, so a new source starts with equal created and
     * updated times.
     */
    private CatalogSource createSource(String environmentId, String organizationId) {
        Instant now = Instant.now();
        CatalogSource source = new CatalogSource(
            UUID.randomUUID(),
            AIM_WORKFLOW_PLUGIN_TYPE,
            environmentId,
            organizationId,
            now,
            now,
            new AimWorkflowSourceDef("AIM Workflows"));
        // Returns whatever the repository's save yields, so the id and kind reported by
        // `resolveOrCreate` come from the stored record.
        return catalogSourceRepository.save(source);
    }
}
