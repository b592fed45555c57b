package com.mineza.gamma.authorization.core.am.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.am.exception.AmSyncException;
import com.mineza.gamma.authorization.core.am.model.AmGroup;
import com.mineza.gamma.authorization.core.am.model.AmUser;
import com.mineza.gamma.authorization.core.am.service_provider.AmDirectoryClient;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.model.BulkUpsertOutcome;
import com.mineza.gamma.authorization.core.entity.model.CreateOrReplaceAuthzEntityCommand;
import com.mineza.gamma.authorization.core.entity.model.SourceOwnership;
import com.mineza.gamma.authorization.core.entity.model.TypeConflicts;
import com.mineza.gamma.authorization.core.entity.model.UnchangedRows;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.AuthzEntitySource;
import com.mineza.gamma.authorization.domain.EntityRef;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;

/** Copies the identity server's groups and users (with their group memberships) into principal entities. */
@UseCase
@AllArgsConstructor
public class SyncAmUsersUseCase {

    static final String USER_TYPE = "User";
    static final String GROUP_TYPE = "Group";

    private final AmDirectoryClient directoryClient;
    private final EntityBulkUpsertDomainService bulkUpsert;
    private final SyncConfig config;

    public record SyncConfig(int maxEntities, int pageSize, int batchSize) {}

    public record Input(AuthzCallerContext caller, AmConnection connection) {}

    public record Output(long users, long groups, long written, long unchanged, long skipped) {}

    public Output execute(Input input) {
        List<AmGroup> groups;
        List<AmUser> users;
        Map<String, Set<String>> groupIdsByUserId = new LinkedHashMap<>();
        try (AmDirectoryClient.Session session = directoryClient.openSession(input.connection())) {
            groups = readAll((offset, limit) -> session.fetchGroups(offset, limit), page -> page.groups(), page -> page.totalCount());
            for (AmGroup group : groups) {
                List<String> members = readAll(
                    (offset, limit) -> session.fetchGroupMembers(group.id(), offset, limit),
                    page -> page.memberUserIds(),
                    page -> page.totalCount()
                );
                members.forEach(userId -> groupIdsByUserId.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(group.id()));
            }
            users = readAll((offset, limit) -> session.fetchUsers(offset, limit), page -> page.users(), page -> page.totalCount());
        }

        List<CreateOrReplaceAuthzEntityCommand> commands = new ArrayList<>();
        String environmentId = input.caller().environmentId();
        for (AmGroup group : groups) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("amId", group.id());
            putIfSet(attributes, "name", group.name());
            commands.add(command(environmentId, group.id(), GROUP_TYPE, attributes, List.of()));
        }
        for (AmUser user : users) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            attributes.put("amId", user.id());
            attributes.put("enabled", user.enabled());
            putIfSet(attributes, "username", user.username());
            putIfSet(attributes, "displayName", user.displayName());
            putIfSet(attributes, "email", user.email());
            List<EntityRef> parents = groupIdsByUserId.getOrDefault(user.id(), Set.of()).stream().map(id -> new EntityRef(GROUP_TYPE, id)).toList();
            commands.add(command(environmentId, user.id(), USER_TYPE, attributes, parents));
        }

        long written = 0;
        long unchanged = 0;
        long skipped = 0;
        int batchSize = Math.max(1, config.batchSize());
        for (int from = 0; from < commands.size(); from += batchSize) {
            BulkUpsertOutcome outcome = bulkUpsert.upsert(
                input.caller(),
                commands.subList(from, Math.min(commands.size(), from + batchSize)),
                TypeConflicts.SKIP,
                SourceOwnership.RESPECT,
                UnchangedRows.SKIP
            );
            written += outcome.written().size();
            unchanged += outcome.unchanged().size();
            skipped += outcome.skipped().size();
        }
        return new Output(users.size(), groups.size(), written, unchanged, skipped);
    }

    private CreateOrReplaceAuthzEntityCommand command(
        String environmentId,
        String entityId,
        String type,
        Map<String, Object> attributes,
        List<EntityRef> parents
    ) {
        return new CreateOrReplaceAuthzEntityCommand(
            environmentId,
            entityId,
            AuthzEntityKind.PRINCIPAL,
            type,
            attributes,
            parents,
            AuthzEntitySource.AM,
            Set.of(),
            true
        );
    }

    private static void putIfSet(Map<String, Object> attributes, String key, String value) {
        if (value != null && !value.isBlank()) {
            attributes.put(key, value);
        }
    }

    /** Pages through one listing; the whole sync stops when the directory holds more than maxEntities. */
    private <P, T> List<T> readAll(BiFunction<Integer, Integer, P> fetch, Function<P, List<T>> items, Function<P, Long> total) {
        int pageSize = Math.max(1, config.pageSize());
        List<T> all = new ArrayList<>();
        for (int offset = 0; ; offset += pageSize) {
            P page = fetch.apply(offset, pageSize);
            List<T> got = items.apply(page);
            all.addAll(got);
            if (all.size() > config.maxEntities()) {
                throw new AmSyncException(
                    "The identity server holds more than " + config.maxEntities() + " entries, the most a sync may import",
                    null
                );
            }
            if (got.isEmpty() || all.size() >= total.apply(page)) {
                return all;
            }
        }
    }
}
