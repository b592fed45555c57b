/*
 * Builds the runtime bundle for one workflow tool in an environment. It loads the tool and rejects
 * its draft Arazzo if validation fails, then reads the workflow id and source references from the
 * draft. Each source reference is resolved to an OpenAPI source document, and the auth profiles
 * the tool points at are loaded. These are then handed to the header resolver, which produces one
 * backend-auth entry per base URL. Every failure along the way surfaces as a
 * ValidationDomainException, so a bundle is returned only when every step succeeds.
 */
package com.mineza.gamma.module.aim.core.workflow.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowBackendAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoBundlePort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowOpenApiSourcePort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

@DomainService
@RequiredArgsConstructor
public class WorkflowArazzoBundleAssembler implements WorkflowArazzoBundlePort {

    private static final Logger log = NodeLoggerFactory.getLogger(WorkflowArazzoBundleAssembler.class);

    private final WorkflowToolRepository workflowToolRepository;
    private final AuthProfileRepository authProfileRepository;
    private final WorkflowOpenApiSourcePort openApiSourcePort;
    private final WorkflowArazzoDocumentReader documentReader;
    private final WorkflowAuthHeaderResolver authHeaderResolver;
    private final LinearArazzoValidator linearArazzoValidator;

    @Override
    public WorkflowArazzoBundle assemble(String organizationId, String environmentId, UUID workflowToolId) {
        // The lookup is scoped by environment, so a tool id from another environment is reported
        // as not found.
        WorkflowTool tool = workflowToolRepository.findById(environmentId, workflowToolId)
            .orElseThrow(() -> new ValidationDomainException("Workflow tool not found: " + workflowToolId));

        // Validation runs before the document is read, so a structurally invalid draft fails with
        // every issue at once; two issues with paths a and b become "Workflow Arazzo is invalid:
        // a: msgA; b: msgB".
        LinearArazzoValidator.ValidationResult validation = linearArazzoValidator.validate(tool.draftArazzo());
        if (!validation.valid()) {
            String issues = validation.issues().stream()
                .map(issue -> issue.path() + ": " + issue.message())
                .collect(Collectors.joining("; "));
            throw new ValidationDomainException("Workflow Arazzo is invalid: " + issues);
        }

        // The reader parses the same draft text again and keeps only the first workflow's id and
        // the source references.
        WorkflowArazzoDocumentReader.ParsedDocument parsed = documentReader.read(tool.draftArazzo());
        // Sources are resolved before auth because the resolver keys each credential on the
        // source's gateway base URL.
        List<WorkflowSourceDocument> sources = resolveSources(organizationId, environmentId, parsed.sources());
        // Profiles are loaded up front so the resolver works from this map and does no repository
        // lookups of its own.
        Map<UUID, AuthProfile> profilesById = loadAuthProfiles(environmentId, tool.sourceAuth());
        List<WorkflowBackendAuth> stepAuth = authHeaderResolver.resolveBackendAuth(tool.sourceAuth(), sources, profilesById);

        // The bundle carries the raw draft text unchanged alongside the resolved pieces.
        return new WorkflowArazzoBundle(parsed.workflowId(), tool.draftArazzo(), sources, stepAuth);
    }

    private List<WorkflowSourceDocument> resolveSources(
        String organizationId,
        String environmentId,
        List<WorkflowArazzoDocumentReader.SourceRef> sourceRefs
    ) {
        ArrayList<WorkflowSourceDocument> resolved = new ArrayList<>();
        // Sources are resolved in the order the document lists them, and the first one the port
        // cannot supply aborts the whole assembly with its API id and source name.
        for (WorkflowArazzoDocumentReader.SourceRef sourceRef : sourceRefs) {
            WorkflowSourceDocument document = openApiSourcePort
                .resolve(organizationId, environmentId, sourceRef.name(), sourceRef.apiId())
                .orElseThrow(() ->
                    new ValidationDomainException("Missing OpenAPI source for API " + sourceRef.apiId()
                        + " (source " + sourceRef.name() + ")")
                );
            resolved.add(document);
        }
        // The returned list is unmodifiable.
        return List.copyOf(resolved);
    }

    /**
     * Returns profiles keyed by id for every sourceAuth entry that names one; a null list gives an
     * empty map, and entries with a null id are skipped.
     */
    private Map<UUID, AuthProfile> loadAuthProfiles(String environmentId, List<WorkflowSourceAuth> sourceAuth) {
        Map<UUID, AuthProfile> profiles = new HashMap<>();
        if (sourceAuth == null) {
            return profiles;
        }
        for (WorkflowSourceAuth entry : sourceAuth) {
            // Each distinct id is fetched once, even when several entries share it.
            if (entry.authProfileId() != null && !profiles.containsKey(entry.authProfileId())) {
                profiles.put(
                    entry.authProfileId(),
                    authProfileRepository.findById(environmentId, entry.authProfileId())
                        .orElseThrow(() -> {
                            // The profile id goes only to the log; the exception message stays
                            // generic.
                            log.warn("Workflow tool references a credential that no longer exists: authProfileId={}", entry.authProfileId());
                            return new ValidationDomainException("A credential this workflow tool uses no longer exists");
                        })
                );
            }
        }
        return profiles;
    }
}
