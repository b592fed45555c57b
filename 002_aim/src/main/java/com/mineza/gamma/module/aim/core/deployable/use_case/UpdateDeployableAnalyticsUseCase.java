/*
 * Validates analytics settings for a deployable, then has the port persist them and returns what
 * the port hands back. Validation throws InvalidDeployableAnalyticsException at the first problem
 * found, so nothing reaches the port unless every check passes.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableAnalyticsException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

@UseCase
public class UpdateDeployableAnalyticsUseCase {

    private final ApimDeployablePort apimDeployablePort;

    public UpdateDeployableAnalyticsUseCase(ApimDeployablePort apimDeployablePort) {
        this.apimDeployablePort = apimDeployablePort;
    }

    public Output execute(Input input) {
        validate(input.analytics());
        var analytics = apimDeployablePort.updateAnalytics(input.apiId(), input.analytics(), input.executionContext(), input.userId());
        return new Output(analytics);
    }

    // Reject incomplete sampling and redaction settings before they are persisted.
    private static void validate(DeployableAnalytics analytics) {
        // A null sampling block is allowed. Only a present block whose type is null, empty or
        // whitespace fails.
        if (analytics.sampling() != null && isBlank(analytics.sampling().type())) {
            throw new InvalidDeployableAnalyticsException("Sampling requires a type.");
        }
        var tracing = analytics.tracing();
        // Without tracing or a redaction block there are no rules to check, so validation ends
        // here.
        if (tracing == null || tracing.redaction() == null) {
            return;
        }
        // Rules are checked in list order and the first bad one stops the loop. For example, if
        // rule one has a blank pattern, that error is reported even when rule two also lacks a
        // masking type.
        for (DeployableAnalytics.Tracing.Rule rule : tracing.redaction().rules()) {
            if (isBlank(rule.attributeNamePattern())) {
                throw new InvalidDeployableAnalyticsException("A redaction rule requires an attributeNamePattern.");
            }
            // A missing masking strategy is fine, and only a present one with no type is rejected.
            // Unlike the pattern, this type is checked for null only.
            if (rule.maskingStrategy() != null && rule.maskingStrategy().type() == null) {
                throw new InvalidDeployableAnalyticsException("A masking strategy requires a type.");
            }
        }
    }

    /**
     * Treats null, empty and whitespace-only strings alike, so "  " counts as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public record Input(String apiId, DeployableAnalytics analytics, ExecutionContext executionContext, String userId) {}

    public record Output(DeployableAnalytics analytics) {}
}
