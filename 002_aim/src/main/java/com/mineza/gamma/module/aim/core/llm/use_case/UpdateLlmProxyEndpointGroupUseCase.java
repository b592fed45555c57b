/*
 * Applies one change to one named endpoint group of an LLM proxy: either a rename or a replacement
 * of its connection settings. execute checks that the proxy is found for the user, validates the
 * requested name and ensures adoption. It then reads the deployed groups to find the target. A
 * settings change goes straight to the writer. A rename is first checked against other proxies'
 * entity ids, then written to the deployed groups and mirrored into the stored entity id; if
 * storing the id fails, the deployed rename is undone.
 */
package com.mineza.gamma.module.aim.core.llm.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.exception.EndpointGroupNotFoundException;
import com.mineza.gamma.module.aim.core.llm.exception.InvalidEndpointGroupNameException;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroupChange;
import com.mineza.gamma.module.aim.core.llm.model.UpdateLlmProxyEndpointGroupCommand;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Renames one endpoint group of an LLM proxy, or replaces its connection settings; both can't change in the same
 * save.
 *
 * <p>Renaming to a name another proxy already uses in the environment is rejected before any write. If storing the
 * new entity id fails after the rename, the rename is reverted.
 */
@UseCase
@AllArgsConstructor
public class UpdateLlmProxyEndpointGroupUseCase {

    private final LlmProxyLookupDomainService lookupService;
    private final LlmProxyAdoptionDomainService adoptionService;
    private final LlmProxyApimWriterPort apimWriter;
    private final LlmProxyRepository llmProxyRepository;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // The looked-up proxy is discarded. The call exists so that a proxy the lookup doesn't
        // return for this user fails with LlmProxyNotFoundException before any validation or
        // write.
        lookupService
            .findById(ctx, input.user(), input.llmProxyId())
            .orElseThrow(() -> new LlmProxyNotFoundException(input.llmProxyId()));
        // The name is validated even for a settings-only change, because the settings branch
        // compares it with the deployed name.
        var name = validName(input.command().name());
        // The returned proxy carries the stored entity id that is compared after a rename.
        var stored = adoptionService.ensureAdopted(input.llmProxyId(), ctx, input.user().id());
        var groups = apimWriter.readLlmProxyEndpointGroups(input.llmProxyId(), ctx);
        // The group is matched on input.groupName exactly, without trimming, unlike the validated
        // name.
        var deployed = groups
            .stream()
            .filter(group -> group.name().equals(input.groupName()))
            .findFirst()
            .orElseThrow(() -> new EndpointGroupNotFoundException(input.groupName()));
        var settings = input.command().sharedConfiguration();
        if (settings != null) {
            // A name that differs only by surrounding spaces passes this check: groupName "main"
            // with name " main " trims to "main".
            if (!name.equals(deployed.name())) {
                throw new ValidationDomainException(
                    "Rename an endpoint group and change its connection settings in separate saves"
                );
            }
            // Settings of the first group are also taken over by the providers
            var providersTakeThem = groups.getFirst().name().equals(deployed.name());
            return new Output(
                apimWriter.changeLlmProxyEndpointGroup(
                    input.llmProxyId(),
                    input.groupName(),
                    new LlmProxyEndpointGroupChange.ReplaceSettings(settings, providersTakeThem),
                    ctx,
                    input.user().id()
                )
            );
        }
        // Only a real rename is checked against existing entity ids; keeping the same name skips
        // the repository call.
        if (!name.equals(deployed.name()) && llmProxyRepository.existsByEntityId(name, ctx.getEnvironmentId())) {
            throw InvalidEndpointGroupNameException.alreadyUsedByAnotherProxy(name);
        }
        var updated = apimWriter.changeLlmProxyEndpointGroup(
            input.llmProxyId(),
            input.groupName(),
            new LlmProxyEndpointGroupChange.Rename(name),
            ctx,
            input.user().id()
        );
        try {
            // The stored entity id is rewritten only when it differs from the new name.
            if (!name.equals(stored.entityId())) {
                llmProxyRepository.updateEntityId(input.llmProxyId(), name, ctx.getEnvironmentId());
            }
        } catch (RuntimeException storeFailure) {
            try {
                // Renames the deployed group from the new name back to its old one, so the
                // deployment matches the stored id again.
                apimWriter.changeLlmProxyEndpointGroup(
                    input.llmProxyId(),
                    name,
                    new LlmProxyEndpointGroupChange.Rename(deployed.name()),
                    ctx,
                    input.user().id()
                );
            } catch (RuntimeException rollbackFailure) {
                // A rollback failure is attached as suppressed, so the caller still sees the
                // original store failure.
                storeFailure.addSuppressed(rollbackFailure);
            }
            throw storeFailure;
        }
        return new Output(updated);
    }

    /**
     * Null counts as blank, and the name is trimmed before the checks, so " a:b " is rejected as
     * containing the separator.
     */
    private static String validName(String name) {
        var trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            throw InvalidEndpointGroupNameException.blank();
        }
        if (trimmed.contains(":")) {
            throw InvalidEndpointGroupNameException.containsSeparator(trimmed);
        }
        return trimmed;
    }

    public record Input(
        ExecutionContext executionContext,
        User user,
        String llmProxyId,
        String groupName,
        UpdateLlmProxyEndpointGroupCommand command
    ) {}

    public record Output(LlmProxyEndpointGroup endpointGroup) {}
}
