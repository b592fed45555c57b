/*
 * Assembles the dynamic property poll scheduler and exposes it through the schedule coordinator
 * port. This configuration is not tied to a persistence backend, so it takes whichever
 * DynamicPropertyProviderConfigRepository bean the active JDBC or Mongo configuration supplies.
 */
package com.mineza.gamma.module.aim.infra.config.deployable;

import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.CronScheduleClient;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DynamicPropertyScheduleCoordinator;
import com.mineza.gamma.module.aim.core.deployable.use_case.PollDynamicPropertyProviderUseCase;
import com.mineza.gamma.module.aim.infra.initializer.DynamicPropertyPollScheduler;
import com.mineza.gamma.module.aim.infra.service_provider.deployable.ApiExecutionContextResolver;

import io.gravitee.node.api.cluster.ClusterManager;

import java.time.Clock;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring wiring for the dynamic property poll scheduler, exposed as the {@code DynamicPropertyScheduleCoordinator}
 * port. Backend-specific repository beans live in {@link DeployableJdbcConfiguration} /
 * {@link DeployableMongoConfiguration}.
 */
@Configuration
public class DeployableConfiguration {

	@Bean
	public DynamicPropertyScheduleCoordinator dynamicPropertyScheduleCoordinator(
			DynamicPropertyProviderConfigRepository dynamicPropertyProviderConfigRepository,
			CronScheduleClient cronScheduleClient,
			ApiExecutionContextResolver apiExecutionContextResolver,
			PollDynamicPropertyProviderUseCase pollDynamicPropertyProviderUseCase,
			ObjectProvider<ClusterManager> clusterManager,
			Clock clock) {
		// getIfAvailable yields null when no ClusterManager bean exists, so the scheduler receives
		// null in that case, and it throws if several candidates exist. Each submitted poll task
		// runs on its own new virtual thread, named from a counter starting at 0, e.g.
		// aim-dynamic-property-poll-0, then aim-dynamic-property-poll-1.
		return new DynamicPropertyPollScheduler(
				dynamicPropertyProviderConfigRepository,
				cronScheduleClient,
				apiExecutionContextResolver,
				pollDynamicPropertyProviderUseCase,
				clusterManager.getIfAvailable(),
				clock,
				Executors.newThreadPerTaskExecutor(
						Thread.ofVirtual().name("aim-dynamic-property-poll-", 0L).factory()));
	}
}
