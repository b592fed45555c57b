/*
 * Creates, starts and deletes the APIM API behind an AuthZ endpoint. createApi first checks
 * whether the AuthZEN well-known path derived from the endpoint path is unused in the environment.
 * It then creates an AUTHZ HTTP API on the endpoint path, adding the well-known path when it is
 * free. If the path is taken in between, it retries once without it. Finally it creates and
 * publishes a keyless plan. Each operation builds its execution and audit context from the
 * caller's organization, environment and user.
 */
package com.mineza.gamma.authorization.infra.service_provider.endpoint;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.api.ApimAuthzEndpointWriterPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.endpoint.model.AuthzenWellKnownPath;

import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.exception.InvalidPathsException;
import io.gravitee.apim.core.api.model.NewHttpApi;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.audit.model.AuditActor;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.definition.model.DefinitionVersion;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.definition.model.v4.plan.PlanMode;
import io.gravitee.definition.model.v4.plan.PlanSecurity;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.common.UuidString;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.PlanService;

import java.util.List;

import org.slf4j.Logger;

/**
 * Creates an AuthZ endpoint through the APIM use cases: an API running the
 * {@code authzen} entrypoint on the owned listener path and one published
 * keyless plan. Starting and deleting the API are separate operations.
 */
public class ApimAuthzEndpointWriter implements ApimAuthzEndpointWriterPort {

    private static final Logger log = NodeLoggerFactory.getLogger(ApimAuthzEndpointWriter.class);

    /**
     * Security type string written into the plan definition.
     */
    private static final String KEYLESS_SECURITY = "key-less";

    /**
     * Built in the constructor from the injected ObjectMapper.
     */
    private final AuthzEndpointApiDefinitionBuilder definitionBuilder;
    private final CreateHttpApiUseCase createHttpApiUseCase;
    private final CreatePlanUseCase createPlanUseCase;
    private final PlanService planService;
    private final ApiStateService apiStateService;
    private final ApiService apiService;
    private final VerifyApiPathDomainService verifyApiPath;

    public ApimAuthzEndpointWriter(
        ObjectMapper objectMapper,
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase createPlanUseCase,
        PlanService planService,
        ApiStateService apiStateService,
        ApiService apiService,
        VerifyApiPathDomainService verifyApiPath
    ) {
        this.definitionBuilder = new AuthzEndpointApiDefinitionBuilder(objectMapper);
        this.createHttpApiUseCase = createHttpApiUseCase;
        this.createPlanUseCase = createPlanUseCase;
        this.planService = planService;
        this.apiStateService = apiStateService;
        this.apiService = apiService;
        this.verifyApiPath = verifyApiPath;
    }

    @Override
    public CreatedApi createApi(String name, String path, String targetPdpId, String tag, AuthzCallerContext caller) {
        // Built once and shared by both creation attempts and by the plan creation.
        AuditInfo auditInfo = auditInfo(caller);
        // The endpoint is reachable under its own API path and, when no other
        // API already owns it, under its AuthZEN well-known path as well.
        String wellKnownPath = AuthzenWellKnownPath.of(path);
        // A taken well-known path does not abort creation; the API is then created on its own path
        // only.
        boolean wellKnownFree = isFree(caller, wellKnownPath);
        if (!wellKnownFree) {
            warnWithoutWellKnownPath(path, wellKnownPath);
        }

        String apiId;
        try {
            apiId = createHttpApi(name, wellKnownFree ? List.of(path, wellKnownPath) : List.of(path), targetPdpId, tag, auditInfo);
        } catch (InvalidPathsException e) {
            // The freeness pre-check above is racy (another API can claim the
            // path in between): retry without the well-known path only when
            // that path is now taken. Any other rejection propagates.
            if (!wellKnownFree || isFree(caller, wellKnownPath)) {
                throw e;
            }
            // Clearing the flag makes the returned CreatedApi report no well-known path. This
            // second attempt is not guarded, so any exception it throws propagates.
            wellKnownFree = false;
            warnWithoutWellKnownPath(path, wellKnownPath);
            apiId = createHttpApi(name, List.of(path), targetPdpId, tag, auditInfo);
        }

        // The plan is created only after the API id exists; both lambdas ignore their api
        // argument, and the second returns an empty list.
        CreatePlanUseCase.Output plan = createPlanUseCase.execute(
            new CreatePlanUseCase.Input(apiId, api -> keylessPlan(), api -> List.of(), auditInfo)
        );
        // The plan is built in STAGING status, so this publish is the step that makes it
        // published.
        planService.publish(executionContext(caller), plan.id());

        // A null well-known path tells the caller that only the endpoint path was attached.
        return new CreatedApi(apiId, wellKnownFree ? wellKnownPath : null);
    }

    private String createHttpApi(String name, List<String> paths, String targetPdpId, String tag, AuditInfo auditInfo) {
        NewHttpApi newApi = definitionBuilder.build(name, paths, targetPdpId, tag);
        return createHttpApiUseCase.execute(new CreateHttpApiUseCase.Input(newApi, auditInfo)).api().getId();
    }

    // A non-empty severe list means the path is already taken in the environment.
    private boolean isFree(AuthzCallerContext caller, String wellKnownPath) {
        var input = new VerifyApiPathDomainService.Input(
            caller.environmentId(),
            null,
            List.of(Path.builder().path(wellKnownPath).build())
        );
        // Only the severe findings count; any other result from validateAndSanitize does not make
        // the path count as taken.
        return verifyApiPath.validateAndSanitize(input).severe().isEmpty();
    }

    private static void warnWithoutWellKnownPath(String path, String wellKnownPath) {
        log.warn(
            "PDP endpoint {} is created without {}: another API already uses an overlapping path, so its metadata is only served under {}",
            path,
            wellKnownPath,
            path
        );
    }

    @Override
    public void startApi(String apiId, AuthzCallerContext caller) {
        // createApi does not start the API; starting happens only through this call.
        apiStateService.start(executionContext(caller), apiId, caller.userId());
    }

    @Override
    public void deleteApi(String apiId, AuthzCallerContext caller) {
        // The same context is used for both the stop and the delete.
        ExecutionContext ctx = executionContext(caller);
        // The API may already be stopped.
        try {
            apiStateService.stop(ctx, apiId, caller.userId());
        } catch (RuntimeException ignored) {
            // best effort
        }
        apiService.delete(ctx, apiId, true);
    }

    /**
     * Each call generates a new random plan definition id, with standard mode and automatic
     * validation.
     */
    private io.gravitee.apim.core.plan.model.Plan keylessPlan() {
        var planDefinition = new io.gravitee.definition.model.v4.plan.Plan();
        planDefinition.setId(UuidString.generateRandom());
        var security = new PlanSecurity();
        security.setType(KEYLESS_SECURITY);
        planDefinition.setSecurity(security);
        planDefinition.setMode(PlanMode.STANDARD);
        // Kept in STAGING here because createApi publishes the plan right after creating it.
        planDefinition.setStatus(PlanStatus.STAGING);
        return io.gravitee.apim.core.plan.model.Plan.builder()
            .name("Default")
            .definitionVersion(DefinitionVersion.V4)
            .planDefinitionHttpV4(planDefinition)
            .validation(io.gravitee.apim.core.plan.model.Plan.PlanValidationType.AUTO)
            .apiType(ApiType.AUTHZ)
            .build();
    }

    /**
     * Uses only the caller's organization and environment; the user id is passed separately to the
     * state service calls.
     */
    private ExecutionContext executionContext(AuthzCallerContext caller) {
        return new ExecutionContext(caller.organizationId(), caller.environmentId());
    }

    /**
     * The audit actor is identified only by the caller's user id.
     */
    private AuditInfo auditInfo(AuthzCallerContext caller) {
        return AuditInfo.builder()
            .organizationId(caller.organizationId())
            .environmentId(caller.environmentId())
            .actor(AuditActor.builder().userId(caller.userId()).build())
            .build();
    }
}
