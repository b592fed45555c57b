// Stand-in for the host's type: decides who owns a new API.
package io.gravitee.apim.core.membership.domain_service;

import io.gravitee.apim.core.membership.model.PrimaryOwnerEntity;

public interface ApiPrimaryOwnerFactory {
    PrimaryOwnerEntity createForNewApi(String organizationId, String environmentId, String userId);
}
