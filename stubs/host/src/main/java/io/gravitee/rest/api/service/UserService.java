// Stand-in for the host's type: the platform's user service.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;
import java.util.Set;

public interface UserService {
    /** @throws io.gravitee.rest.api.service.exceptions.UserNotFoundException when there is no such user */
    UserEntity findById(ExecutionContext executionContext, String id);

    /** @throws io.gravitee.rest.api.service.exceptions.UserNotFoundException when none of them is known */
    Set<UserEntity> findByIds(ExecutionContext executionContext, Collection<String> ids, boolean withUserMetadata);

    /** The known users among the ids, without their metadata. */
    Set<UserEntity> findByIds(ExecutionContext executionContext, Collection<String> ids);

    /** @throws io.gravitee.rest.api.service.exceptions.UserNotFoundException when there is no such user */
    UserEntity findBySource(String organizationId, String source, String sourceId, boolean loadRoles);

    /** Users whose name or e-mail contains the text, whatever its case. */
    java.util.List<UserEntity> search(ExecutionContext executionContext, String query);

    UserEntity create(ExecutionContext executionContext, NewExternalUserEntity newUser, boolean addDefaultRole);
}
