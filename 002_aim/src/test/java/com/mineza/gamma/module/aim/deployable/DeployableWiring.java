package com.mineza.gamma.module.aim.deployable;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DeployableMetadataValidator;
import com.mineza.gamma.module.aim.core.deployable.use_case.AddDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.CreateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.DeleteDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMembersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.GetDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListApiRolesUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListBroadcastRecipientsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.ListGroupsUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SearchDeployableUsersUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.SendDeployableBroadcastUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.TransferOwnershipUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMemberUseCase;
import com.mineza.gamma.module.aim.core.deployable.use_case.UpdateDeployableMetadataUseCase;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableGroupsAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableMembersAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableMessagesAdapter;
import com.mineza.gamma.module.aim.infra.adapter.deployable.ApimDeployableMetadataAdapter;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** The deployable settings jobs that do not read the API itself, as the module's scans register them, for the tests while the root resource waits for other areas. */
@Configuration
@Import({
    DeployableMetadataValidator.class,
    ApimDeployableMetadataAdapter.class,
    ApimDeployableMembersAdapter.class,
    ApimDeployableGroupsAdapter.class,
    ApimDeployableMessagesAdapter.class,
    GetDeployableMetadataUseCase.class,
    CreateDeployableMetadataUseCase.class,
    UpdateDeployableMetadataUseCase.class,
    DeleteDeployableMetadataUseCase.class,
    GetDeployableMembersUseCase.class,
    AddDeployableMemberUseCase.class,
    UpdateDeployableMemberUseCase.class,
    DeleteDeployableMemberUseCase.class,
    TransferOwnershipUseCase.class,
    ListApiRolesUseCase.class,
    SearchDeployableUsersUseCase.class,
    ListGroupsUseCase.class,
    ListBroadcastRecipientsUseCase.class,
    SendDeployableBroadcastUseCase.class,
})
public class DeployableWiring {

    /** This wiring, while the module's own configurations are not loaded by the host (its root resource is not mounted). */
    public static String unlessMounted() {
        boolean mounted = java.util.ServiceLoader.load(io.gravitee.apim.plugin.gamma.api.GammaModule.class).stream().anyMatch(m -> m.type().getName().endsWith(".AIManagementModule"));
        return mounted ? "" : DeployableWiring.class.getName();
    }
}
