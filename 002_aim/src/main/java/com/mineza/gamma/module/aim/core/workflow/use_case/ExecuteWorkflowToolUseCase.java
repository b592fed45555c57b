/*
 * Runs a stored workflow tool on demand. It loads the tool in its environment, rejects archived
 * tools and Arazzo drafts that fail linear validation, then parses the draft for its workflow id
 * and source references. Each reference is resolved to an OpenAPI document, and each auth profile
 * named by the tool's source auth is loaded once; both feed the header resolver, which groups
 * headers by gateway base URL. The runner port then executes the draft with the caller's inputs,
 * and its result is returned unchanged.
 */
package com.mineza.gamma.module.aim.core.workflow.use_case;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.workflow.domain_service.LinearArazzoValidator;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowArazzoDocumentReader;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowAuthHeaderResolver;
import com.mineza.gamma.module.aim.core.workflow.exception.WorkflowToolNotFoundException;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowExecutionResult;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceDocument;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoRunnerPort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowOpenApiSourcePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@UseCase
public class ExecuteWorkflowToolUseCase {

    private final WorkflowToolRepository workflowToolRepository;
    private final AuthProfileRepository authProfileRepository;
    private final WorkflowOpenApiSourcePort openApiSourcePort;
    private final WorkflowArazzoRunnerPort arazzoRunnerPort;
    private final LinearArazzoValidator linearArazzoValidator;
    private final WorkflowArazzoDocumentReader documentReader;
    private final WorkflowAuthHeaderResolver authHeaderResolver;

    public ExecuteWorkflowToolUseCase(
        WorkflowToolRepository workflowToolRepository,
        AuthProfileRepository authProfileRepository,
        WorkflowOpenApiSourcePort openApiSourcePort,
        WorkflowArazzoRunnerPort arazzoRunnerPort,
        LinearArazzoValidator linearArazzoValidator,
        WorkflowArazzoDocumentReader documentReader,
        WorkflowAuthHeaderResolver authHeaderResolver
    ) {
        this.workflowToolRepository = workflowToolRepository;
        this.authProfileRepository = authProfileRepository;
        this.openApiSourcePort = openApiSourcePort;
        this.arazzoRunnerPort = arazzoRunnerPort;
        this.linearArazzoValidator = linearArazzoValidator;
        this.documentReader = documentReader;
        this.authHeaderResolver = authHeaderResolver;
    }

    /**
     * Tool lookup is scoped by environmentId, while organizationId is only passed on to source
     * resolution; a null inputs map is run as an empty map.
     */
    public record Input(
        String organizationId,
        String environmentId,
        UUID workflowToolId,
        @Nullable Map<String, Object> inputs
    ) {}

    public record Output(WorkflowExecutionResult result) {}

    public Output execute(Input input) {
        WorkflowTool tool = workflowToolRepository
            .findById(input.environmentId(), input.workflowToolId())
            .orElseThrow(() -> new WorkflowToolNotFoundException(input.workflowToolId()));
        // Only ARCHIVED is rejected here and any other status proceeds; the draft Arazzo is what
        // gets validated and run.
        if (tool.status() == WorkflowToolStatus.ARCHIVED) {
            throw new ValidationDomainException("Cannot execute archived workflow tool");
        }

        // Validation runs before parsing, so the reader only receives drafts that passed. All
        // issues are joined into one message; for example, two issues give "Workflow Arazzo is
        // invalid: a: x; b: y".
        var validation = linearArazzoValidator.validate(tool.draftArazzo());
        if (!validation.valid()) {
            String allIssues = validation.issues().stream()
                .map(i -> i.path() + ": " + i.message())
                .collect(Collectors.joining("; "));
            throw new ValidationDomainException("Workflow Arazzo is invalid: " + allIssues);
        }

        // The parsed result supplies the workflow id handed to the runner and the source
        // references resolved next.
        var parsed = documentReader.read(tool.draftArazzo());
        var sources = resolveSources(input.organizationId(), input.environmentId(), parsed.sources());
        var profilesById = loadAuthProfiles(input.environmentId(), tool.sourceAuth());
        // The resolver receives the resolved documents as well as the loaded profiles, and maps
        // each gateway base URL to its header map.
        Map<String, Map<String, String>> authByGateway = authHeaderResolver.resolveByGatewayBaseUrl(tool.sourceAuth(), sources, profilesById);

        // Passes the same draft YAML that was validated, together with the parsed workflow id.
        var result = arazzoRunnerPort.execute(new WorkflowArazzoRunnerPort.Command(
            tool.draftArazzo(),
            parsed.workflowId(),
            input.inputs() != null ? input.inputs() : Map.of(),
            sources,
            authByGateway
        ));

        return new Output(result);
    }

    /**
     * Resolves every source reference, in order, to its OpenAPI document. The first one that
     * cannot be found aborts the run with a ValidationDomainException naming the API id and the
     * source name. An empty reference list yields an empty list.
     */
    private List<WorkflowSourceDocument> resolveSources(
        String organizationId,
        String environmentId,
        List<WorkflowArazzoDocumentReader.SourceRef> sourceRefs
    ) {
        var resolved = new ArrayList<WorkflowSourceDocument>();
        for (var sourceRef : sourceRefs) {
            WorkflowSourceDocument document = openApiSourcePort
                .resolve(organizationId, environmentId, sourceRef.name(), sourceRef.apiId())
                .orElseThrow(() ->
                    new ValidationDomainException(
                        "Missing OpenAPI source for API " + sourceRef.apiId() + " (source " + sourceRef.name() + ")"
                    )
                );
            resolved.add(document);
        }
        // Returns an unmodifiable copy, so the command carries a fixed list.
        return List.copyOf(resolved);
    }

    /**
     * Builds an id-to-profile map for the source auth entries, loading each distinct profile
     * within the environment.
     */
    private Map<UUID, AuthProfile> loadAuthProfiles(String environmentId, List<WorkflowSourceAuth> sourceAuth) {
        var profiles = new HashMap<UUID, AuthProfile>();
        // A tool with no source auth list gets an empty map rather than an error.
        if (sourceAuth == null) {
            return profiles;
        }
        for (var entry : sourceAuth) {
            // Entries without a profile id are skipped, and repeated ids are fetched only once;
            // for example, entries naming A, A and null cause a single lookup for A.
            if (entry.authProfileId() == null || profiles.containsKey(entry.authProfileId())) {
                continue;
            }
            // A referenced profile missing from the environment fails the run before the runner is
            // called.
            AuthProfile profile = authProfileRepository
                .findById(environmentId, entry.authProfileId())
                .orElseThrow(() ->
                    new ValidationDomainException("Auth profile not found: " + entry.authProfileId())
                );
            profiles.put(entry.authProfileId(), profile);
        }
        return profiles;
    }
}
