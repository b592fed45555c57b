/*
 * Deletes a Provider after confirming the viewer can see it and that no consumer still uses its
 * models. The deletion is then recorded in the audit trail, using the provider as it was loaded
 * before removal.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderInUseException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderModelsUsagePort;

import io.gravitee.apim.core.UseCase;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/** Deletes a visible Provider, unless its models are still in use. */
@UseCase
@RequiredArgsConstructor
public class DeleteProviderUseCase {

    private final ProviderRepository repository;
    private final ProviderModelsUsagePort usagePort;
    private final ProviderAuditPort audit;

    /**
     * A provider that exists but is hidden from the viewer raises the same not-found error as a
     * missing one.
     */
    public void execute(Input input) {
        final Provider provider = repository
                .findById(input.environmentId(), input.providerId())
                .filter(p -> p.isVisibleTo(input.viewer()))
                .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
        // delete guard — blocked while consumers still use the provider's models
        final List<String> consumers = usagePort.consumerNamesOf(input.environmentId(), input.providerId());
        // The consumer names are fetched, not just a yes/no answer, so the refusal can list who
        // still depends on the provider.
        if (!consumers.isEmpty()) {
            throw new ProviderInUseException(input.providerId(), consumers);
        }
        // Deletion happens before auditing, so a failing audit call leaves the provider already
        // removed. The user on the event comes from the viewer.
        repository.deleteById(input.environmentId(), input.providerId());
        audit.providerDeleted(
                new AuditContext(input.organizationId(), input.environmentId(), input.viewer().userId()), provider);
    }

    public record Input(String organizationId, String environmentId, ProviderViewer viewer, UUID providerId) {}
}
