package com.mineza.gamma.module.aim.ai_workspace;

import com.mineza.gamma.module.aim.infra.service_provider.ai_workspace.ApimAiWorkspaceReader;
import com.mineza.gamma.module.aim.infra.service_provider.ai_workspace.ApimAiWorkspaceWriter;
import com.mineza.gamma.module.aim.infra.service_provider.ai_workspace.ApimPolicyCatalog;
import com.mineza.gamma.module.aim.infra.service_provider.ai_workspace.BudgetApimWriter;
import com.mineza.gamma.module.aim.infra.service_provider.ai_workspace.BudgetWorkspaceRouter;
import com.mineza.gamma.module.aim.infra.service_provider.settings.LicensedModuleFeatures;
import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.UseCase;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;

/**
 * The workspace and module-settings beans as AimCoreConfiguration (core scan) and AimInfraConfiguration (infra
 * components) declare them, for the tests while that wiring waits for other areas. Lazy: a test builds only the
 * use cases it takes, so the ones whose ports wait for other areas stay unbuilt.
 */
@Configuration
@Import(
    {
        ApimAiWorkspaceReader.class,
        ApimAiWorkspaceWriter.class,
        BudgetApimWriter.class,
        BudgetWorkspaceRouter.class,
        ApimPolicyCatalog.class,
        LicensedModuleFeatures.class,
    }
)
@ComponentScan(
    basePackages = { "com.mineza.gamma.module.aim.core.ai_workspace", "com.mineza.gamma.module.aim.core.settings" },
    useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = { UseCase.class, DomainService.class }),
    lazyInit = true
)
public class WorkspaceWiring {}
