/*
 * Lists all environments, then runs the publish use case once per environment id and sums its
 * published, up-to-date and unpublished counts into a SweepOutcome. If listing fails, an all-zero
 * outcome comes back, with no environment counted as swept or failed.
 */
package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.core.authprofile.use_case.PublishAuthProfilesToGatewayUseCase;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EnvironmentRepository;
import io.gravitee.repository.management.model.Environment;

import java.util.Set;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Runs one full credential-gateway sync across every Gravitee environment.
 *
 * <p>For each environment it publishes the auth profiles to the gateway. One environment failing
 * must not block the others, so the sweep isolates each environment and counts the failures
 * instead of throwing.
 */
@Component
public class AuthProfileGatewaySweep {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthProfileGatewaySweep.class);

    private final EnvironmentRepository environmentRepository;
    private final PublishAuthProfilesToGatewayUseCase publishUseCase;

    public AuthProfileGatewaySweep(
        EnvironmentRepository environmentRepository,
        PublishAuthProfilesToGatewayUseCase publishUseCase
    ) {
        this.environmentRepository = environmentRepository;
        this.publishUseCase = publishUseCase;
    }

    /** Per-environment tallies summed across the whole sync. */
    public record SweepOutcome(int published, int upToDate, int unpublished, int sweptEnvironments, int failedEnvironments) {}

    /**
     * sweptEnvironments plus failedEnvironments equals the number of listed environments. With
     * three environments where the second throws, the result has swept 2 and failed 1, and its
     * counts are the sums from the first and third only.
     */
    public SweepOutcome sweep() {
        Set<Environment> environments;
        try {
            environments = environmentRepository.findAll();
        } catch (TechnicalException | RuntimeException e) {
            log.error("Credential gateway sync could not list environments, nothing was published", e);
            return new SweepOutcome(0, 0, 0, 0, 0);
        }

        int published = 0;
        int upToDate = 0;
        int unpublished = 0;
        int swept = 0;
        int failed = 0;

        for (Environment environment : environments) {
            try {
                PublishAuthProfilesToGatewayUseCase.Output output =
                    publishUseCase.execute(new PublishAuthProfilesToGatewayUseCase.Input(environment.getId()));
                // Counts are added only after execute returns, so a throwing environment
                // contributes nothing to the published, up-to-date or unpublished totals.
                published += output.published();
                upToDate += output.upToDate();
                unpublished += output.unpublished();
                swept += 1;
            } catch (RuntimeException e) {
                failed += 1;
                log.warn("Credential gateway sync failed for environment {}, skipping", environment.getId(), e);
            }
        }

        return new SweepOutcome(published, upToDate, unpublished, swept, failed);
    }
}
