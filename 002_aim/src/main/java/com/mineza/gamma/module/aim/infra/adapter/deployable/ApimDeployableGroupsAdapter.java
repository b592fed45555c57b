/*
 * Lists the environment's groups as id-name options and, for chosen group ids, returns each group
 * with its members, their roles and display names. getGroupMembers fetches the groups in one call,
 * then for each known group reads its member-to-role map and resolves that group's user names in
 * one lookup through names. Members whose name can't be resolved show their id instead, and both
 * lists sort by name ignoring case.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.GroupMemberInfo;
import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;
import com.mineza.gamma.module.aim.core.deployable.model.GroupWithMembers;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableGroupsPort;
import io.gravitee.rest.api.model.GroupEntity;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.GroupService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/** The environment's groups, and the members an API inherits through its groups. */
@Component
@RequiredArgsConstructor
public class ApimDeployableGroupsAdapter implements ApimDeployableGroupsPort {

    private final GroupService groupService;
    private final UserService userService;

    @Override
    public List<GroupOption> listGroups(ExecutionContext executionContext) {
        // Sorting ignores case, so "alpha" comes before "Beta", which a plain string order would
        // reverse.
        return groupService.findAll(executionContext).stream()
            .map(g -> new GroupOption(g.getId(), g.getName()))
            .sorted(Comparator.comparing(GroupOption::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    /** Groups come in the order asked; unknown group ids are left out. */
    @Override
    public List<GroupWithMembers> getGroupMembers(List<String> groupIds, ExecutionContext executionContext) {
        // Indexed by id so the loop below keeps the caller's order and can drop ids the service
        // did not return; an id repeated in groupIds yields that group twice.
        Map<String, GroupEntity> groups = groupService.findByIds(groupIds).stream().collect(Collectors.toMap(GroupEntity::getId, Function.identity()));
        return groupIds.stream().filter(groups::containsKey).map(id -> {
            // Keys are member user ids and values their role names.
            Map<String, String> roles = groupService.findMembers(id);
            Map<String, String> names = names(executionContext, roles.keySet());
            List<GroupMemberInfo> members = roles.entrySet().stream()
                .map(e -> new GroupMemberInfo(e.getKey(), names.getOrDefault(e.getKey(), e.getKey()), e.getValue()))
                .sorted(Comparator.comparing(GroupMemberInfo::displayName, String.CASE_INSENSITIVE_ORDER))
                .toList();
            return new GroupWithMembers(id, groups.get(id).getName(), members);
        }).toList();
    }

    /**
     * Resolves display names for a whole set of users in one call. An empty set skips the call,
     * and a UserNotFoundException yields no names at all, so every member of that group falls back
     * to its id.
     */
    private Map<String, String> names(ExecutionContext executionContext, Set<String> userIds) {
        if (userIds.isEmpty()) {
            return Map.of();
        }
        try {
            return userService.findByIds(executionContext, userIds, false).stream().collect(Collectors.toMap(UserEntity::getId, UserEntity::getDisplayName));
        } catch (UserNotFoundException e) {
            return Map.of();
        }
    }
}
