/*
 * Reads an MCP proxy export envelope, validates its command with Bean Validation, checks that the
 * name and context path are free, and then creates either a direct-to-upstream proxy or a composed
 * studio proxy. importProxy and preview run the same sequence: readAndValidate with
 * PlanRecovery.REQUIRED, then requireAvailable, then the checks for the envelope's variant. Only
 * importProxy goes on to write, and preview stops just before that point. The switches over the
 * envelope have no default, so the envelope type must be sealed to its Proxy and Studio cases.
 * readAndValidate is public so that updating an existing proxy from a file can reuse the read step
 * with its own plan recovery mode.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.domain_service.ImportCommandValidation;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;
import com.mineza.gamma.module.aim.core.deployable.model.PathVerificationResult;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportEnvelope;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportPreview;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import jakarta.validation.Validator;

import java.time.Clock;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Imports an MCP proxy from an export envelope.
 *
 * <p>Commands are checked with {@link ImportCommandValidation}, turning Bean Validation failures
 * into a structured {@code INVALID_PROXY_DEFINITION} error.
 */
@DomainService
@AllArgsConstructor
public class McpProxyImportDomainService {

    /**
     * Turns the JSON text into a Proxy or Studio envelope, given a plan recovery mode and the
     * environment id.
     */
    private final McpProxyImportReaderPort reader;
    private final McpProxyWriteDomainService proxyWriteDomainService;
    private final McpStudioWriteDomainService studioWriteDomainService;
    private final McpStudioComposeDomainService composer;
    private final GammaMcpProxyRepository gammaRepository;
    private final DeployablePathVerifierPort pathVerifier;
    private final Validator validator;
    private final Clock clock;

    /**
     * Imports the envelope as a new proxy, either direct-to-upstream or studio.
     */
    public McpProxyGammaRecord importProxy(String envelopeJson, ExecutionContext ctx, String userId) {
        // Validation comes before any repository or verifier lookup, so a malformed file is
        // rejected without touching either.
        McpProxyImportEnvelope envelope = readAndValidate(
            envelopeJson,
            PlanRecovery.REQUIRED,
            ctx.getEnvironmentId()
        );
        // The availability check is shared by both variants and runs before any per-variant check
        // or write.
        requireAvailable(envelope, ctx.getEnvironmentId());
        return switch (envelope) {
            case McpProxyImportEnvelope.Proxy proxy -> {
                // Protocol versions and plan security are checked before the create call, so a
                // rejected command writes nothing.
                requireCreatable(proxy.command());
                yield proxyWriteDomainService.create(proxy.command(), ctx, userId, clock.instant());
            }
            case McpProxyImportEnvelope.Studio studio -> {
                // Composition completes before the studio write starts, so a compose failure
                // leaves nothing behind.
                McpStudioComposeDomainService.Composed composed = compose(studio, ctx);
                yield studioWriteDomainService.create(
                    composed.command(),
                    composed.enrichedSpec(),
                    composed.enrichedSpecJson(),
                    ctx,
                    userId,
                    clock.instant()
                );
            }
        };
    }

    /**
     * What {@link #importProxy} would create, without writing anything.
     *
     * <p>A preview runs every check the import would — the same verifier, the same compose — so it
     * does not report success for a file the apply then rejects.
     */
    public McpProxyImportPreview preview(String envelopeJson, ExecutionContext ctx) {
        // The same recovery mode as importProxy is used, so the preview reads the file exactly as
        // the import would.
        McpProxyImportEnvelope envelope = readAndValidate(
            envelopeJson,
            PlanRecovery.REQUIRED,
            ctx.getEnvironmentId()
        );
        requireAvailable(envelope, ctx.getEnvironmentId());
        return switch (envelope) {
            case McpProxyImportEnvelope.Proxy proxy -> {
                requireCreatable(proxy.command());
                yield McpProxyImportPreview.of(envelope);
            }
            case McpProxyImportEnvelope.Studio studio -> {
                // The composed result is discarded; the call is made only so that a compose
                // failure surfaces here as it would on import.
                compose(studio, ctx);
                yield McpProxyImportPreview.of(envelope);
            }
        };
    }

    /**
     * Declines an envelope whose name or context path is already taken.
     */
    private void requireAvailable(McpProxyImportEnvelope envelope, String environmentId) {
        // The entity id is derived from the envelope's name, so two names that map to the same id
        // collide even when the names differ.
        String entityId = ProxyEntityId.MCP.fromName(envelope.name());
        if (gammaRepository.existsByEntityId(entityId, environmentId)) {
            throw new McpProxyAlreadyExistsException(entityId);
        }
        // Only the envelope's single context path is submitted; when it is refused, the verifier's
        // reason is quoted in the error.
        PathVerificationResult paths = pathVerifier.verify(
            null,
            List.of(new PathToVerify(envelope.contextPath(), null, false))
        );
        if (!paths.ok()) {
            throw new InvalidMcpProxyRequestException(
                "The context path [" +
                envelope.contextPath() +
                "] is not available: " +
                paths.reason() +
                ". Change it in the file, or apply the file to the existing proxy instead."
            );
        }
    }

    /**
     * A studio with no plans is rejected before the composer is called.
     */
    private McpStudioComposeDomainService.Composed compose(McpProxyImportEnvelope.Studio studio, ExecutionContext ctx) {
        McpPlanSecurityValidator.requireAtLeastOnePlan(studio.command().plans());
        return composer.compose(studio.command(), ctx.getOrganizationId(), ctx.getEnvironmentId());
    }

    /**
     * Checks that a direct-to-upstream proxy can be created: servable protocol versions on both
     * sides and valid plan security.
     */
    private static void requireCreatable(CreateMcpProxyCommand command) {
        // The entrypoint and endpoint version lists are checked separately, each labelled with its
        // own field name.
        McpProtocolVersionPolicy.requireServable("supportedProtocolVersions", command.entrypointProtocolVersions());
        McpProtocolVersionPolicy.requireServable("endpointProtocolVersions", command.endpointProtocolVersions());
        McpPlanSecurityValidator.validatePlans(command.plans());
    }

    /**
     * Reads the envelope and validates its command without persisting anything — the first half of
     * {@link #importProxy}, of {@link #preview} and of updating an existing proxy from a file.
     */
    public McpProxyImportEnvelope readAndValidate(
        String envelopeJson,
        PlanRecovery planRecovery,
        String environmentId
    ) {
        // The plan recovery mode comes from the caller: REQUIRED for a new import, a different
        // mode for updating an existing proxy.
        McpProxyImportEnvelope envelope = reader.read(envelopeJson, planRecovery, environmentId);
        // The two cases differ only in which command they validate; both report failures under
        // INVALID_PROXY_DEFINITION.
        switch (envelope) {
            case McpProxyImportEnvelope.Proxy proxy -> ImportCommandValidation.requireValid(
                validator,
                proxy.command(),
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                v -> v
            );
            case McpProxyImportEnvelope.Studio studio -> ImportCommandValidation.requireValid(
                validator,
                studio.command(),
                InvalidImportEnvelopeException.Code.INVALID_PROXY_DEFINITION,
                v -> v
            );
        }
        // The envelope is returned exactly as the reader produced it; validation only throws and
        // never alters it.
        return envelope;
    }
}
