/*
 * Applies an export envelope to an existing MCP proxy, which must have a Gamma record of the same
 * mode. prepare reads and validates the file, loads that record, refuses a mode change and
 * composes studio files, and preview returns only that result. updateFromImport then writes in
 * order: the APIM definition, the Gamma identity fields and, for a studio proxy, the APIM
 * specification and the Gamma copy of it. Each write that succeeds is remembered. On failure,
 * restore reverses exactly those writes and the original exception is rethrown. The returned
 * record is re-read after all writes succeed.
 */
package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidImportEnvelopeException;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;
import com.mineza.gamma.module.aim.core.mcp.exception.McpProxyNotFoundException;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportEnvelope;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyImportPreview;
import com.mineza.gamma.module.aim.core.mcp.model.ResolvedMcpProxyDefinition;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Redefines an existing MCP proxy from an export envelope.
 *
 * <p>Shares only the read half ({@link McpProxyImportDomainService#readAndValidate}) with the
 * import; everything that writes lives here.
 *
 * <p><b>Rollback choreography.</b> The replaced APIM definition is captured by the first write and
 * written back if any later step fails, together with the replaced studio specification and the
 * Gamma record's identity.
 */
@DomainService
@AllArgsConstructor
public class McpProxyImportUpdateDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(McpProxyImportUpdateDomainService.class);

    /**
     * Used only for its readAndValidate step.
     */
    private final McpProxyImportDomainService importDomainService;
    private final McpStudioComposeDomainService composer;
    private final ApimMcpWriterPort apimWriter;
    private final ApimMcpStudioWriterPort studioWriter;
    private final GammaMcpProxyRepository gammaRepository;
    private final Clock clock;

    public McpProxyGammaRecord updateFromImport(String apiId, String envelopeJson, ExecutionContext ctx, String userId) {
        String environmentId = ctx.getEnvironmentId();
        // Every check and the studio composition happen here, before any write, so these failures
        // leave APIM and Gamma untouched.
        Prepared prepared = prepare(apiId, envelopeJson, ctx);
        McpProxyGammaRecord target = prepared.target();
        McpStudioComposeDomainService.Composed composed = prepared.composed();
        ResolvedMcpProxyDefinition forward = ResolvedMcpProxyDefinition.from(prepared.envelope());

        // This write sits outside the try: if it fails nothing has been replaced yet, so there is
        // nothing to restore. It returns the definition it replaced, which restore writes back.
        ResolvedMcpProxyDefinition rollback = apimWriter.updateFromImport(apiId, forward, ctx, userId);
        // These stay null until the matching write succeeds; restore treats null as "not replaced"
        // and skips that step.
        ApimMcpStudioWriterPort.ReplacedSpecification replacedSpecification = null;
        McpProxyGammaRecord replacedIdentity = null;
        try {
            gammaRepository.updateFromImport(
                apiId,
                forward.name(),
                forward.description(),
                forward.contextPath(),
                forward.serverUrl(),
                forward.upstreamAuth(),
                environmentId
            );
            // The record's identity was replaced; from here on a failure writes the previous one back.
            replacedIdentity = target;
            // composed is set only for a studio envelope.
            if (composed != null) {
                // The assignment happens only when the call returns, so if it throws, restore does
                // not try to put back a specification that was never replaced.
                replacedSpecification = studioWriter.updateSpecification(
                    apiId,
                    composed.backends(),
                    composed.enrichedSpec(),
                    ctx,
                    userId
                );
                // If this Gamma write fails, the APIM specification has already been replaced, so
                // restore writes it back.
                gammaRepository.updateStudioSpecification(
                    apiId,
                    composed.enrichedSpecJson(),
                    composed.backends(),
                    environmentId,
                    clock.instant()
                );
            }
        } catch (RuntimeException e) {
            // restore catches the RuntimeExceptions from its own steps and attaches them to e as
            // suppressed, so e is what the caller receives.
            restore(apiId, rollback, replacedSpecification, replacedIdentity, ctx, userId, e);
            throw e;
        }

        // The record is re-read because target still holds the values from before the update.
        return gammaRepository
            .findById(apiId, environmentId)
            .orElseThrow(() -> new McpProxyNotFoundException(apiId));
    }

    /**
     * What {@link #updateFromImport} would change, without changing it.
     */
    public McpProxyImportPreview preview(String apiId, String envelopeJson, ExecutionContext ctx) {
        // The whole of prepare runs, including studio composition, so a preview fails wherever the
        // apply would fail before writing.
        return McpProxyImportPreview.of(prepare(apiId, envelopeJson, ctx).envelope());
    }

    /**
     * Everything an update needs before it writes anything — and therefore all that a preview does.
     *
     * <p>A studio file is composed here as well, so a preview fails where the apply would.
     */
    private Prepared prepare(String apiId, String envelopeJson, ExecutionContext ctx) {
        String environmentId = ctx.getEnvironmentId();
        // IGNORED differs from the REQUIRED mode used for a new import; the existing proxy's plans
        // are not rebuilt from the file.
        McpProxyImportEnvelope envelope = importDomainService.readAndValidate(
            envelopeJson,
            PlanRecovery.IGNORED,
            environmentId
        );

        McpProxyGammaRecord target = gammaRepository
            .findById(apiId, environmentId)
            .orElseThrow(() ->
                new InvalidMcpProxyRequestException(
                    "This MCP proxy was not created in AI Management, so a file cannot be applied to it." +
                        " Import the file as a new proxy instead."
                )
            );
        // Example: a studio file applied to a direct-to-upstream proxy is refused here, before any
        // composition or write.
        if (target.mode() != envelope.mode()) {
            throw new InvalidImportEnvelopeException(
                InvalidImportEnvelopeException.Code.INVALID_ENVELOPE_VALUE,
                "The file describes a " +
                    envelope.mode() +
                    " proxy but '" +
                    target.name() +
                    "' is a " +
                    target.mode() +
                    " proxy; a mode change is not an update. Import the file as a new proxy instead."
            );
        }

        // Composition uses the caller's organization and environment, matching the new-import
        // path.
        McpStudioComposeDomainService.Composed composed = envelope instanceof McpProxyImportEnvelope.Studio studio
            ? composer.compose(studio.command(), ctx.getOrganizationId(), environmentId)
            : null;
        return new Prepared(envelope, target, composed);
    }

    /**
     * Writes back the studio specification, the APIM definition and the Gamma record's identity,
     * in that order, each only if it was replaced. A failing step is logged and attached to the
     * original failure, which stays the one the caller sees.
     */
    private void restore(
        String apiId,
        ResolvedMcpProxyDefinition rollback,
        ApimMcpStudioWriterPort.@Nullable ReplacedSpecification replacedSpecification,
        @Nullable McpProxyGammaRecord replacedIdentity,
        ExecutionContext ctx,
        String userId,
        RuntimeException origin
    ) {
        // The specification is put back first, and a failure there does not stop the remaining
        // steps.
        if (replacedSpecification != null) {
            try {
                studioWriter.restoreSpecification(apiId, replacedSpecification, ctx, userId);
            } catch (RuntimeException restoreEx) {
                log.error(
                    "[AIM] Rollback of MCP studio API '{}' failed after the import update error;" +
                        " the deployed API serves the imported tool catalogue while the Gamma record" +
                        " still describes the previous one. Original failure: {}",
                    apiId,
                    origin.getMessage(),
                    restoreEx
                );
                origin.addSuppressed(restoreEx);
            }
        }
        // This step is unconditional because restore is only reached after the first APIM write
        // succeeded.
        try {
            apimWriter.updateFromImport(apiId, rollback, ctx, userId);
        } catch (RuntimeException rollbackEx) {
            log.error(
                "[AIM] Rollback of MCP proxy API '{}' failed after the import update error; the deployed" +
                    " API carries the imported definition while the Gamma record still describes the" +
                    " previous one. Original failure: {}",
                apiId,
                origin.getMessage(),
                rollbackEx
            );
            // Each failed step is both logged and attached, so the caller's exception records
            // every restore that did not complete.
            origin.addSuppressed(rollbackEx);
        }
        // The identity is written back only if the forward Gamma identity update succeeded.
        if (replacedIdentity != null) {
            try {
                // The environment id comes from the target record, which was looked up with the
                // context's environment id, so the same record is addressed.
                gammaRepository.updateFromImport(
                    apiId,
                    replacedIdentity.name(),
                    replacedIdentity.description(),
                    replacedIdentity.contextPath(),
                    replacedIdentity.serverUrl(),
                    replacedIdentity.upstreamAuth(),
                    replacedIdentity.environmentId()
                );
            } catch (RuntimeException identityEx) {
                log.error(
                    "[AIM] Rollback of the Gamma record for MCP proxy '{}' failed after the import update error;" +
                        " the record describes the imported proxy while the deployed API was put back." +
                        " Original failure: {}",
                    apiId,
                    origin.getMessage(),
                    identityEx
                );
                origin.addSuppressed(identityEx);
            }
        }
    }

    /**
     * Carries everything prepare established, so updateFromImport does not repeat any lookup or
     * composition.
     */
    private record Prepared(
        McpProxyImportEnvelope envelope,
        McpProxyGammaRecord target,
        // Null for a direct-to-upstream proxy.
        McpStudioComposeDomainService.@Nullable Composed composed
    ) {}
}
