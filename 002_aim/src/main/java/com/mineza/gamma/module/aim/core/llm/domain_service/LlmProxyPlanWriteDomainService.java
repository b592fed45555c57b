package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.PlanDetails;
import com.mineza.gamma.module.aim.core.deployable.model.PlanStatus;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.PlanLifecycleWriterPort;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlan;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyApimWriterPort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Writes the plans of an existing LLM proxy through {@link LlmProxyApimWriterPort}.
 *
 * <p>No ownership or access check is performed here.
 */
@DomainService
@AllArgsConstructor
public class LlmProxyPlanWriteDomainService {

    private final LlmProxyApimWriterPort apimWriter;
    private final PlanLifecycleWriterPort planLifecycleWriter;
    private final Clock clock;

    /**
     * Creates a single plan and returns it as a staging plan built from the command.
     *
     * @param llmProxyId the proxy receiving the new plan
     * @param command    the plan to create
     * @param ctx        the execution context
     * @param userId     the calling principal
     */
    public LlmProxyPlan createPlan(String llmProxyId, CreatePlanCommand command, ExecutionContext ctx, String userId) {
        // Only the plan id is taken from APIM; the rest of the returned plan is built from the
        // command, not read back.
        LlmProxyApimWriterPort.CreatedPlan created = apimWriter.createPlan(llmProxyId, command, ctx, userId);
        return toStagingPlan(llmProxyId, created.planId(), command);
    }

    /**
     * Creates every declared plan on APIM and publishes each, sequentially in command order.
     * A failure aborts the loop: plans created so far stay created.
     */
    public void createAndPublishAll(String apiId, List<? extends CreateLlmProxyPlanCommand> plans, ExecutionContext ctx, String userId) {
        // An empty list does nothing. Each plan is published right after it is created, so a
        // failed publish leaves that plan created but unpublished, and later plans are not
        // attempted.
        for (CreateLlmProxyPlanCommand plan : plans) {
            LlmProxyApimWriterPort.CreatedPlan created = apimWriter.createPlan(apiId, plan, ctx, userId);
            planLifecycleWriter.publishPlan(apiId, created.planId(), ctx, userId);
        }
    }

    /**
     * createdAt comes from the injected clock, not from APIM, so it can differ from the stored
     * creation time.
     */
    private LlmProxyPlan toStagingPlan(String llmProxyId, String planId, CreatePlanCommand command) {
        // The new plan is STAGING, built from the requested command; createdAt is the current instant.
        return new LlmProxyPlan(
            planId,
            command.name(),
            command.description(),
            llmProxyId,
            command.security(),
            PlanStatus.STAGING,
            command.characteristics(),
            command.validation(),
            command.commentRequired(),
            clock.instant(),
            null,
            null,
            null,
            PlanDetails.requested(command)
        );
    }
}
