package com.mineza.gamma.module.aim.deployable;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableKindExtensionsDomainService;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableUseCase;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyCredentialGrants;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableAdapter;
import com.mineza.gamma.module.aim.infra.service_provider.GammaDeployableRecordCleaner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Deleting a deployable: the APIM adapter and the cleaner of the module's own proxy records (with the auth-profile wiring for the LLM credential grants). */
@Configuration
@Import({ ApimDeployableAdapter.class, GammaDeployableRecordCleaner.class, LlmProxyCredentialGrants.class, DeployableKindExtensionsDomainService.class, DeleteDeployableUseCase.class })
public class DeleteWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : DeleteWiring.class.getName() + "," + com.mineza.gamma.module.aim.authprofile.AuthProfileWiring.class.getName();
    }
}
