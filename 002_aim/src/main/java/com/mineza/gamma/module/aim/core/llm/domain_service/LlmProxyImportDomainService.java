package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.domain_service.ImportCommandValidation;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.Validator;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Imports a deployable LLM proxy envelope: reads the document into a
 * {@link CreateLlmProxyCommand} via {@link LlmProxyImportReaderPort}, validates the bean
 * constraints and then the cross-field create-time rules
 * ({@link LlmProxyCreateValidationDomainService}), and refuses when the entity id already exists.
 * Persists by delegating to {@link LlmProxyWriteDomainService#create}.
 *
 * <p>The read runs <em>before</em> the existence guard, so a malformed envelope is rejected
 * before anything is looked up or written.
 */
@DomainService
@AllArgsConstructor
public class LlmProxyImportDomainService {

    private final LlmProxyImportReaderPort reader;
    private final LlmProxyWriteDomainService writeDomainService;
    private final LlmProxyRepository llmProxyRepository;
    private final Validator validator;
    // Scopes which managed providers the importing user may link.
    private final ManagedLlmProviderAccessDomainService managedProviderAccess;

    public LlmProxyDetail importProxy(String envelopeJson, ExecutionContext ctx, User user) {
        String environmentId = ctx.getEnvironmentId();
        // List::of supplies no current providers, so a fresh import gets no already-authorized
        // references, unlike an update from import.
        CreateLlmProxyCommand command = readAndValidate(
            envelopeJson,
            environmentId,
            managedProviderAccess.linkScope(user, List::of),
            PlanRecovery.REQUIRED
        );
        String entityId = command.entityId();
        // The entity id comes from the envelope and is checked only within the caller's
        // environment.
        if (llmProxyRepository.existsByEntityId(entityId, environmentId)) {
            throw new LlmProxyAlreadyExistsException(entityId);
        }
        // Only this call writes; everything before it can fail without side effects.
        return writeDomainService.create(command, ctx, user.id());
    }

    /**
     * Reads the envelope and runs bean + cross-field validation <strong>without</strong> writing.
     * Shared by {@link #importProxy} and {@link LlmProxyImportUpdateDomainService}; each caller
     * applies its own guards and persistence.
     */
    public CreateLlmProxyCommand readAndValidate(
        String envelopeJson,
        String environmentId,
        ProviderLinkScope linkScope,
        PlanRecovery planRecovery
    ) {
        // The link scope and plan recovery mode are passed through to the reader unchanged.
        CreateLlmProxyCommand command = reader.read(envelopeJson, environmentId, linkScope, planRecovery);
        validate(command);
        return command;
    }

    /**
     * Throws on the first failing stage. Bean constraints run before the cross-field rules, so
     * those rules only see a command that meets its constraints.
     */
    private void validate(CreateLlmProxyCommand command) {
        // Intrinsic bean constraints first.
        ImportCommandValidation.requireValid(
            validator,
            command,
            InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
            details -> "The imported envelope is not a valid LLM proxy definition: " + details + "."
        );
        // Cross-field create-time rules, shared with create.
        LlmProxyCreateValidationDomainService.validate(command);
    }
}
