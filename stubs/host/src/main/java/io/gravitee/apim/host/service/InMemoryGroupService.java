// Stand-in for the host's groups: kept in memory per environment, with their members and the API role each has.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.GroupEntity;
import io.gravitee.rest.api.service.GroupService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGroupService implements GroupService {

    private final Map<String, GroupEntity> groups = new ConcurrentHashMap<>();
    private final Map<String, String> environments = new ConcurrentHashMap<>();
    /** group id -> (user id -> API role name) */
    private final Map<String, Map<String, String>> members = new ConcurrentHashMap<>();

    public GroupEntity create(ExecutionContext executionContext, String name) {
        GroupEntity group = new GroupEntity(UUID.randomUUID().toString(), name);
        groups.put(group.getId(), group);
        environments.put(group.getId(), executionContext.getEnvironmentId());
        members.put(group.getId(), new ConcurrentHashMap<>());
        return group;
    }

    public void addMember(String groupId, String userId, String apiRoleName) {
        members.get(groupId).put(userId, apiRoleName);
    }

    @Override
    public Map<String, String> findMembers(String groupId) {
        return Map.copyOf(members.getOrDefault(groupId, Map.of()));
    }

    @Override
    public Set<GroupEntity> findByIds(Collection<String> groupIds) {
        return groupIds.stream().map(groups::get).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public Set<GroupEntity> findAll(ExecutionContext executionContext) {
        return groups.values().stream().filter(g -> executionContext.getEnvironmentId().equals(environments.get(g.getId()))).collect(Collectors.toSet());
    }
}
