/*
 * Wires the deployable feature into Spring: one adapter bean wraps the APIM REST services behind
 * ApimDeployablePort, and each use-case bean receives that port through its constructor. @Bean
 * methods produce singletons by default, so every use case here shares the same adapter instance,
 * and any state the adapter keeps is shared across all of them. Deletion is the one path that also
 * needs a second port, the record port built from the LLM, MCP and A2A proxy repositories. Beans
 * are resolved by type, so a second ApimDeployablePort in the context, unless marked primary,
 * would make these injections ambiguous and stop startup.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableGammaRecordPort;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeployDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditEventTypesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditLogUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableNotificationsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.StartStopDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePortalNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.GammaDeployableRecordCleaner;

import io.gravitee.apim.core.audit.query_service.AuditEventQueryService;
import io.gravitee.apim.core.audit.use_case.SearchApiAuditUseCase;
import io.gravitee.rest.api.service.GenericNotificationConfigService;
import io.gravitee.rest.api.service.GroupService;
import io.gravitee.rest.api.service.MembershipService;
import io.gravitee.rest.api.service.NotifierService;
import io.gravitee.rest.api.service.PortalNotificationConfigService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeployableConfiguration {

    /**
     * Spring fills all ten parameters by type from the context, so each of these APIM services
     * must already be a bean. If any one is absent, startup fails at this method rather than at
     * the first request.
     */
    @Bean
    public ApimDeployablePort apimDeployablePort(
        ApiService apiService,
        ApiSearchService apiSearchService,
        ApiStateService apiStateService,
        PortalNotificationConfigService portalNotificationConfigService,
        GenericNotificationConfigService genericNotificationConfigService,
        NotifierService notifierService,
        GroupService groupService,
        MembershipService membershipService,
        SearchApiAuditUseCase searchApiAuditUseCase,
        AuditEventQueryService auditEventQueryService
    ) {
        // The arguments are passed by position and must follow the order of the adapter's
        // constructor.
        return new ApimDeployableAdapter(apiService, apiSearchService, apiStateService,
            portalNotificationConfigService, genericNotificationConfigService, notifierService,
            groupService, membershipService, searchApiAuditUseCase, auditEventQueryService);
    }

    /**
     * The get and update use cases below each take this same port and nothing else. General
     * settings, properties, CORS and notifications therefore all reach APIM only through the one
     * shared adapter.
     */
    @Bean
    public GetDeployableGeneralUseCase getDeployableGeneralUseCase(ApimDeployablePort port) {
        return new GetDeployableGeneralUseCase(port);
    }

    @Bean
    public UpdateDeployableGeneralUseCase updateDeployableGeneralUseCase(ApimDeployablePort port) {
        return new UpdateDeployableGeneralUseCase(port);
    }

    @Bean
    public GetDeployablePropertiesUseCase getDeployablePropertiesUseCase(ApimDeployablePort port) {
        return new GetDeployablePropertiesUseCase(port);
    }

    @Bean
    public UpdateDeployablePropertiesUseCase updateDeployablePropertiesUseCase(ApimDeployablePort port) {
        return new UpdateDeployablePropertiesUseCase(port);
    }

    @Bean
    public GetDeployableCorsUseCase getDeployableCorsUseCase(ApimDeployablePort port) {
        return new GetDeployableCorsUseCase(port);
    }

    @Bean
    public UpdateDeployableCorsUseCase updateDeployableCorsUseCase(ApimDeployablePort port) {
        return new UpdateDeployableCorsUseCase(port);
    }

    @Bean
    public GetDeployableNotificationsUseCase getDeployableNotificationsUseCase(ApimDeployablePort port) {
        return new GetDeployableNotificationsUseCase(port);
    }

    @Bean
    public UpdateDeployablePortalNotificationUseCase updateDeployablePortalNotificationUseCase(ApimDeployablePort port) {
        return new UpdateDeployablePortalNotificationUseCase(port);
    }

    @Bean
    public CreateDeployableGenericNotificationUseCase createDeployableGenericNotificationUseCase(ApimDeployablePort port) {
        return new CreateDeployableGenericNotificationUseCase(port);
    }

    @Bean
    public DeleteDeployableGenericNotificationUseCase deleteDeployableGenericNotificationUseCase(ApimDeployablePort port) {
        return new DeleteDeployableGenericNotificationUseCase(port);
    }

    /**
     * Gathers the three proxy repositories into one DeployableGammaRecordPort. The delete flow
     * then reaches all three kinds of stored record through a single dependency instead of three.
     */
    @Bean
    public DeployableGammaRecordPort deployableGammaRecordPort(
        LlmProxyRepository llmProxyRepository,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        GammaA2aProxyRepository gammaA2aProxyRepository
    ) {
        return new GammaDeployableRecordCleaner(llmProxyRepository, gammaMcpProxyRepository, gammaA2aProxyRepository);
    }

    /**
     * This is the only use case here that takes two ports: the APIM port for the deployable itself
     * and the record port for the module's own records. The order in which it calls them is
     * decided inside the use case, not by this wiring.
     */
    @Bean
    public DeleteDeployableUseCase deleteDeployableUseCase(
        ApimDeployablePort apimDeployablePort,
        DeployableGammaRecordPort deployableGammaRecordPort
    ) {
        return new DeleteDeployableUseCase(apimDeployablePort, deployableGammaRecordPort);
    }

    @Bean
    public StartStopDeployableUseCase startDeployableUseCase(ApimDeployablePort port) {
        return new StartStopDeployableUseCase(port);
    }

    @Bean
    public DeployDeployableUseCase deployDeployableUseCase(ApimDeployablePort port) {
        return new DeployDeployableUseCase(port);
    }

    /**
     * The adapter received SearchApiAuditUseCase and AuditEventQueryService when it was built.
     * These two audit use cases reach audit data only through the port and never hold those
     * services directly.
     */
    @Bean
    public GetDeployableAuditLogUseCase getDeployableAuditLogUseCase(ApimDeployablePort port) {
        return new GetDeployableAuditLogUseCase(port);
    }

    @Bean
    public GetDeployableAuditEventTypesUseCase getDeployableAuditEventTypesUseCase(ApimDeployablePort port) {
        return new GetDeployableAuditEventTypesUseCase(port);
    }
}
