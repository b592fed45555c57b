// Stand-in for the host's type: the groups of users.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.GroupEntity;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;
import java.util.Set;

public interface GroupService {
    Set<GroupEntity> findByIds(Collection<String> groupIds);

    Set<GroupEntity> findAll(ExecutionContext executionContext);

    /** The group's members: user id -> the API role they get through the group. */
    java.util.Map<String, String> findMembers(String groupId);
}
