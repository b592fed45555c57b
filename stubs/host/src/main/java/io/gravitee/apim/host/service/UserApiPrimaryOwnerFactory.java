// Stand-in for the host's primary-owner rule: the user who creates an API owns it.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.membership.domain_service.ApiPrimaryOwnerFactory;
import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;
import org.springframework.stereotype.Component;

@Component
public class UserApiPrimaryOwnerFactory implements ApiPrimaryOwnerFactory {

    @Override
    public PrimaryOwnerEntity createForNewApi(String organizationId, String environmentId, String userId) {
        // The host's factory follows the primary-owner mode, which can make a group the owner.
        return PrimaryOwnerEntity.builder().id(userId).displayName(userId).type(PrimaryOwnerEntity.Type.USER).build();
    }
}
