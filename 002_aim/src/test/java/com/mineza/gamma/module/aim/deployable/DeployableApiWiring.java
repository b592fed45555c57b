package com.mineza.gamma.module.aim.deployable;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableGoLiveDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployablePromotionGuardDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableResponseTemplateSupport;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableResponseTemplatesValidator;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableGenericNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeployDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditEventTypesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableAuditLogUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableImageUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableNotificationsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePromotionContextUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableResponseTemplatesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.RequestDeployablePromotionUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.RollbackDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.StartStopDeployableUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableAnalyticsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableCorsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableFailoverUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableGeneralUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableGroupsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableImageUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePortalNotificationUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployablePropertiesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableResourcesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableResponseTemplatesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableSubscriptionSettingsUseCase;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableResponseTemplatesAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimPromotionAdapter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** The deployable jobs on the API itself, with the APIM adapters, as the module's scans register them (no kind extension: a plain API). */
@Configuration
@Import({
    ApimDeployableAdapter.class,
    ApimDeployableResponseTemplatesAdapter.class,
    ApimPromotionAdapter.class,
    com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableGroupsAdapter.class,
    com.mineza.gamma.module.aim.core.deployable.use_case.GetGroupInheritedMembersUseCase.class,
    DeployableKindExtensionsDomainService.class,
    DeployableGoLiveDomainService.class,
    DeployableResponseTemplateSupport.class,
    DeployableResponseTemplatesValidator.class,
    DeployablePromotionGuardDomainService.class,
    GetDeployableGeneralUseCase.class,
    UpdateDeployableGeneralUseCase.class,
    UpdateDeployableGroupsUseCase.class,
    StartStopDeployableUseCase.class,
    DeployDeployableUseCase.class,
    RollbackDeployableUseCase.class,
    GetDeployableImageUseCase.class,
    UpdateDeployableImageUseCase.class,
    GetDeployablePropertiesUseCase.class,
    UpdateDeployablePropertiesUseCase.class,
    UpdateDeployableAnalyticsUseCase.class,
    GetDeployableCorsUseCase.class,
    UpdateDeployableCorsUseCase.class,
    UpdateDeployableFailoverUseCase.class,
    UpdateDeployableResourcesUseCase.class,
    UpdateDeployableSubscriptionSettingsUseCase.class,
    GetDeployableResponseTemplatesUseCase.class,
    UpdateDeployableResponseTemplatesUseCase.class,
    GetDeployableNotificationsUseCase.class,
    UpdateDeployablePortalNotificationUseCase.class,
    CreateDeployableGenericNotificationUseCase.class,
    DeleteDeployableGenericNotificationUseCase.class,
    GetDeployableAuditLogUseCase.class,
    GetDeployableAuditEventTypesUseCase.class,
    GetDeployablePromotionContextUseCase.class,
    RequestDeployablePromotionUseCase.class,
})
public class DeployableApiWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : DeployableApiWiring.class.getName();
    }
}
