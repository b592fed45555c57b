// Stand-in for the host's user service: users kept in memory, keyed by id; the host server adds the users who sign in.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.NewExternalUserEntity;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

@Component
public class InMemoryUserService implements UserService {

    private final Map<String, UserEntity> users = new ConcurrentHashMap<>();

    /** Adds a user of the host known by name only: id and display name, found from every organization. */
    public void add(String name) {
        UserEntity user = new UserEntity();
        user.setId(name);
        users.put(name, user);
    }

    @Override
    public UserEntity findById(ExecutionContext executionContext, String id) {
        UserEntity user = users.get(id);
        if (user == null) {
            throw new UserNotFoundException(id);
        }
        return user;
    }

    @Override
    public Set<UserEntity> findByIds(ExecutionContext executionContext, Collection<String> ids, boolean withUserMetadata) {
        Set<UserEntity> found = ids.stream().map(users::get).filter(Objects::nonNull).collect(Collectors.toSet());
        if (found.isEmpty() && !ids.isEmpty()) {
            throw new UserNotFoundException(String.join(",", ids));
        }
        return found;
    }

    @Override
    public Set<UserEntity> findByIds(ExecutionContext executionContext, Collection<String> ids) {
        return findByIds(executionContext, ids, false);
    }

    @Override
    public UserEntity findBySource(String organizationId, String source, String sourceId, boolean loadRoles) {
        return users
            .values()
            .stream()
            .filter(u -> Objects.equals(u.getOrganizationId(), organizationId))
            .filter(u -> Objects.equals(u.getSource(), source) && Objects.equals(u.getSourceId(), sourceId))
            .findFirst()
            .orElseThrow(() -> new UserNotFoundException(sourceId));
    }

    @Override
    public java.util.List<UserEntity> search(ExecutionContext executionContext, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        return users
            .values()
            .stream()
            .filter(u -> u.getOrganizationId() == null || u.getOrganizationId().equals(executionContext.getOrganizationId()))
            .filter(u -> (u.getDisplayName() + " " + u.getEmail()).toLowerCase(java.util.Locale.ROOT).contains(q))
            .sorted(java.util.Comparator.comparing(UserEntity::getDisplayName))
            .toList();
    }

    @Override
    public UserEntity create(ExecutionContext executionContext, NewExternalUserEntity newUser, boolean addDefaultRole) {
        UserEntity user = new UserEntity();
        user.setId(UUID.randomUUID().toString());
        user.setOrganizationId(executionContext.getOrganizationId());
        user.setFirstname(newUser.getFirstname());
        user.setLastname(newUser.getLastname());
        user.setEmail(newUser.getEmail());
        user.setSource(newUser.getSource());
        user.setSourceId(newUser.getSourceId());
        user.setPicture(newUser.getPicture());
        users.put(user.getId(), user);
        return user;
    }
}
