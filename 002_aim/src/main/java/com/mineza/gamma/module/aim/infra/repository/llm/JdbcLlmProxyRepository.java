/*
 * Stores LLM proxy definitions in relational tables through Spring JDBC: one row per proxy, child
 * rows per provider and per model, and a separate table of provider ids recorded at deployment.
 * Writes turn the domain command into positional column arguments and JSON strings inside a
 * TransactionTemplate, and most of them end by reading the proxy back through findById so callers
 * get what the database holds. Reads fetch proxy rows first, then load all providers and models
 * for those ids in two queries and attach models to providers by the provider's position. Every
 * query on the proxy table filters by environment id, and child rows are reached through a proxy
 * id. The deployed-provider set is kept apart from the saved provider intent and is replaced by
 * diffing under a row lock, with a bounded retry.
 */
package com.mineza.gamma.module.aim.infra.repository.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyAlreadyExistsException;
import com.mineza.gamma.module.aim.core.llm.exception.LlmProxyNotFoundException;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointPath;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.LlmRouting;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyCriteria;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;
import com.mineza.gamma.module.aim.infra.repository.llm.jdbc.LlmProxyJdbcJson;

import io.gravitee.common.data.domain.Page;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcLlmProxyRepository implements LlmProxyRepository {

    /**
     * Values of the kind column that tell the three provider variants apart; toProvider compares
     * against them on read, and any other value is read as an inline provider.
     */
    private static final String INLINE = "INLINE";
    private static final String CATALOG = "CATALOG";
    private static final String MANAGED = "MANAGED";
    /**
     * Number of times recordDeployed calls swapDeployed before a lock failure is passed to the
     * caller.
     */
    static final int RECORD_ATTEMPTS = 3;

    /**
     * Column order shared by every proxy insert and select: 16 columns, so insert placeholders and
     * argument lists must follow this exact order.
     */
    private static final String PROXY_COLUMNS =
        "id, entity_id, name, version, description, type, context_path, track_tokens_in_stream, " +
        "inject_token_usage_headers, entrypoint_paths, entrypoint_options, created_at, updated_at, " +
        "environment_id, organization_id, primary_owner_user_id";

    /**
     * 12 columns, filled positionally by the arrays that providerArguments builds; the insert in
     * insertProviders has 12 placeholders to match.
     */
    private static final String PROVIDER_COLUMNS =
        "llm_proxy_id, sort_order, kind, name, request_format, target, authentication, " +
        "provider_configuration, catalog_source_id, credentials, governance, provider_id";

    /**
     * 11 columns, filled positionally by the arrays that modelArguments builds.
     */
    private static final String MODEL_COLUMNS =
        "llm_proxy_id, provider_sort_order, sort_order, name, input_price, output_price, " +
        "cache_read_price, cache_write_price, catalog_id, aliases, parameters_override";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final AimJdbcPaging paging;

    /**
     * Full table names, built once in the constructor and concatenated into the SQL text.
     */
    private final String proxies;
    private final String providers;
    private final String models;
    private final String deployedProviders;

    public JdbcLlmProxyRepository(
        JdbcTemplate jdbcTemplate,
        TransactionTemplate transactionTemplate,
        ObjectMapper objectMapper,
        Clock clock,
        AimJdbcPaging paging,
        String tablePrefix
    ) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = transactionTemplate;
        this.objectMapper = objectMapper;
        this.clock = clock;
        this.paging = paging;
        // The prefix is prepended as given, so prefix "gm_" yields "gm_aim_llm_proxies" and an
        // empty prefix yields the bare name.
        this.proxies = tablePrefix + "aim_llm_proxies";
        this.providers = tablePrefix + "aim_llm_proxy_providers";
        this.models = tablePrefix + "aim_llm_proxy_models";
        this.deployedProviders = tablePrefix + "aim_llm_proxy_deployed_providers";
    }

    /**
     * Uses the entity id carried by the command itself.
     */
    @Override
    public LlmProxyDetail save(String id, CreateLlmProxyCommand command, String environmentId, String organizationId, String primaryOwnerUserId) {
        return save(id, command.entityId(), command, environmentId, organizationId, primaryOwnerUserId);
    }

    @Override
    public LlmProxyDetail save(String id, String entityId, CreateLlmProxyCommand command, String environmentId, String organizationId, String primaryOwnerUserId) {
        // The instant is read once, so created_at and updated_at of a new row are equal.
        Instant now = clock.instant();
        return transactionTemplate.execute(status -> {
            try {
                jdbcTemplate.update(
                    "INSERT INTO " + proxies + " (" + PROXY_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    id, entityId, command.name(), command.version(), command.description(), command.type().name(),
                    command.entrypointConfig().contextPath(), command.entrypointConfig().trackTokensInStream(),
                    command.entrypointConfig().injectTokenUsageHeaders(), entrypointPathsJson(command.entrypointConfig()), entrypointOptionsJson(command.entrypointConfig()),
                    Timestamp.from(now), Timestamp.from(now), environmentId, organizationId, primaryOwnerUserId
                );
            } catch (DuplicateKeyException e) {
                // Any duplicate key on the proxy insert is reported as an existing entity id;
                // throwing out of the callback makes the TransactionTemplate roll back.
                throw new LlmProxyAlreadyExistsException(entityId);
            }
            // Child rows are written after the parent row so that they carry the new proxy id.
            insertProviders(id, command.providers());
            // Reading back inside the same transaction returns the detail as stored, including
            // providers and models in their saved order.
            return findById(id, environmentId).orElseThrow();
        });
    }

    @Override
    public LlmProxyDetail duplicate(String sourceApiId, String newApiId, String newEntityId, String newContextPath, String newVersion, String environmentId, String organizationId, String primaryOwnerUserId) {
        Instant now = clock.instant();
        return transactionTemplate.execute(status -> {
            // The source is loaded first, so a missing source fails with not-found before anything
            // is inserted.
            LlmProxyDetail source = findById(sourceApiId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(sourceApiId));
            try {
                // INSERT ... SELECT copies name, description, type and the two token flags from
                // the source row; entrypoint_paths and entrypoint_options are set to NULL, so the
                // copy reads back as a single path built from the new context path.
                jdbcTemplate.update(
                    "INSERT INTO " + proxies + " (" + PROXY_COLUMNS + ") " +
                        "SELECT ?, ?, name, ?, description, type, ?, track_tokens_in_stream, inject_token_usage_headers, NULL, NULL, ?, ?, environment_id, ?, ? FROM " + proxies + " WHERE id = ? AND environment_id = ?",
                    newApiId, newEntityId, newVersion, newContextPath, Timestamp.from(now), Timestamp.from(now), organizationId, primaryOwnerUserId, sourceApiId, environmentId
                );
            } catch (DuplicateKeyException e) {
                throw new LlmProxyAlreadyExistsException(newEntityId);
            }
            // Providers are copied from the loaded detail rather than by SQL and are re-inserted
            // at positions 0..n-1 in the same order; deployed-provider rows are not copied.
            insertProviders(newApiId, source.providers());
            return findById(newApiId, environmentId).orElseThrow();
        });
    }

    @Override
    public Optional<LlmProxyDetail> findById(String id, String environmentId) {
        List<ProxyRow> rows = jdbcTemplate.query(
            "SELECT " + PROXY_COLUMNS + " FROM " + proxies + " WHERE id = ? AND environment_id = ?",
            (rs, rowNum) -> readRow(rs), id, environmentId
        );
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        ProxyRow row = rows.get(0);
        // A proxy with no provider rows is absent from the loaded map and gets an empty provider
        // list.
        return Optional.of(toDetail(row, loadProviders(List.of(id)).getOrDefault(id, List.of())));
    }

    @Override
    public Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int perPage) {
        // A null id list means no id restriction; an empty list matches nothing and returns at
        // once, since "IN ()" is not valid SQL.
        var ids = criteria.ids();
        if (ids != null && ids.isEmpty()) {
            return new Page<>(List.of(), page, 0, 0);
        }
        // For ids [a, b] the filter is " WHERE environment_id = ? AND id IN (?, ?)" and the
        // arguments are [env, a, b], environment first to match the placeholder order.
        String filter = " WHERE environment_id = ?" + (ids == null ? "" : " AND id IN (" + placeholders(ids.size()) + ")");
        Object[] arguments = ids == null ? new Object[] { criteria.environmentId() } : arguments(criteria.environmentId(), ids);

        // The count uses the same filter without paging, so total covers every match and not only
        // this page.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM " + proxies + filter, Long.class, arguments);
        // Sorting is case-insensitive on name; the offset is page * perPage, so page 2 with
        // perPage 10 skips the first 20 rows.
        List<ProxyRow> rows = jdbcTemplate.query(
            "SELECT " + PROXY_COLUMNS + " FROM " + proxies + filter + " ORDER BY LOWER(name) " + paging.clause(perPage, page * perPage),
            (rs, rowNum) -> readRow(rs), arguments
        );
        // Providers are loaded only for the proxies on this page.
        Map<String, List<LlmProvider>> providersByProxyId = loadProviders(rows.stream().map(ProxyRow::id).toList());
        List<LlmProxy> items = rows.stream().map(row -> toListItem(row, providersByProxyId.getOrDefault(row.id(), List.of()))).toList();
        // The third argument is the size of this page, not perPage; a null count becomes 0.
        return new Page<>(items, page, items.size(), total == null ? 0 : total);
    }

    /**
     * Returns each proxy in the environment that has at least one model row whose catalog_id
     * equals the UUID's string form, once per proxy thanks to DISTINCT.
     */
    private List<String> proxyIdsServingCatalogModel(UUID catalogModelId, String environmentId) {
        return jdbcTemplate.queryForList(
            "SELECT DISTINCT m.llm_proxy_id FROM " + models + " m JOIN " + proxies + " p ON p.id = m.llm_proxy_id " +
                "WHERE m.catalog_id = ? AND p.environment_id = ?",
            String.class, catalogModelId.toString(), environmentId
        );
    }

    @Override
    public boolean existsByCatalogModelId(UUID catalogModelId, String environmentId) {
        return !proxyIdsServingCatalogModel(catalogModelId, environmentId).isEmpty();
    }

    @Override
    public List<LlmProxyDetail> findByCatalogModelId(UUID catalogModelId, String environmentId) {
        return loadDetails(proxyIdsServingCatalogModel(catalogModelId, environmentId), environmentId);
    }

    @Override
    public Set<String> findIdsByProviderIds(Collection<UUID> providerIds, String environmentId) {
        // An empty id collection returns at once, since the query would otherwise have an empty IN
        // list.
        if (providerIds.isEmpty()) {
            return Set.of();
        }
        // Proxies referencing the providers either in their saved intent or in their last deployment
        var ids = savedIdsByProviderIds(providerIds, environmentId);
        // The result is the union of proxies that list a provider in their saved intent and those
        // whose last recorded deployment used it; the HashSet drops ids found in both.
        ids.addAll(proxyIdsJoining(deployedProviders, providerIds, environmentId));
        return ids;
    }

    /**
     * Covers only the saved provider rows, not the deployed-provider table.
     */
    private Set<String> savedIdsByProviderIds(Collection<UUID> providerIds, String environmentId) {
        return proxyIdsJoining(providers, providerIds, environmentId);
    }

    /**
     * The table argument is either the saved providers table or the deployed-providers table; both
     * are joined on llm_proxy_id and filtered on provider_id. Arguments are the provider ids
     * followed by the environment id, matching the IN list and then the environment placeholder.
     */
    private Set<String> proxyIdsJoining(String table, Collection<UUID> providerIds, String environmentId) {
        var args = new ArrayList<>(providerIds.size() + 1);
        providerIds.forEach(providerId -> args.add(providerId.toString()));
        args.add(environmentId);
        return new HashSet<>(
            jdbcTemplate.queryForList(
                "SELECT DISTINCT p.id FROM " + table + " pr JOIN " + proxies + " p ON p.id = pr.llm_proxy_id " +
                    "WHERE pr.provider_id IN (" + placeholders(providerIds.size()) + ") AND p.environment_id = ?",
                String.class, args.toArray()
            )
        );
    }

    @Override
    public List<LlmProxyDetail> findByProviderId(UUID providerId, String environmentId) {
        // Only the saved intent is searched here, so a proxy that uses the provider only in its
        // last deployment is not returned, though existsByProviderId counts it.
        return loadDetails(savedIdsByProviderIds(List.of(providerId), environmentId), environmentId);
    }

    /**
     * Builds full details for a batch of ids with one proxy query and two child queries; the proxy
     * query has no ORDER BY, so result order is whatever the database returns.
     */
    private List<LlmProxyDetail> loadDetails(Collection<String> ids, String environmentId) {
        if (ids.isEmpty()) {
            return List.of();
        }
        List<ProxyRow> rows = jdbcTemplate.query(
            "SELECT " + PROXY_COLUMNS + " FROM " + proxies + " WHERE environment_id = ? AND id IN (" + placeholders(ids.size()) + ")",
            (rs, rowNum) -> readRow(rs), arguments(environmentId, ids)
        );
        // Providers are loaded for every requested id; only those that match a returned proxy row
        // are used.
        Map<String, List<LlmProvider>> providersByProxyId = loadProviders(ids);
        return rows.stream().map(row -> toDetail(row, providersByProxyId.getOrDefault(row.id(), List.of()))).toList();
    }

    @Override
    public boolean existsByProviderId(UUID providerId, String environmentId) {
        // Checks both the saved intent and the last recorded deployment.
        return !findIdsByProviderIds(List.of(providerId), environmentId).isEmpty();
    }

    @Override
    public Set<UUID> recordDeployed(String environmentId, String apiId, List<? extends LlmProvider> deployedProviderIntent) {
        // Only Managed providers carry a provider id, so inline and catalog providers add nothing;
        // Set.copyOf gives an unmodifiable set with duplicates removed.
        Set<UUID> recorded = Set.copyOf(managedProviderIds(deployedProviderIntent));
        Optional<Set<UUID>> current = findDeployed(environmentId, apiId);
        // When the stored set already equals the new one, the call returns without writing, so
        // deployed_recorded_at keeps its earlier value. Set equality ignores order.
        if (current.isPresent() && current.get().equals(recorded)) {
            return current.get();
        }
        // Retry when the transaction loses a deadlock, up to RECORD_ATTEMPTS times
        for (int attempt = 1;; attempt++) {
            try {
                return swapDeployed(environmentId, apiId, recorded);
            } catch (PessimisticLockingFailureException deadlockLoser) {
                if (attempt == RECORD_ATTEMPTS) {
                    throw deadlockLoser;
                }
            }
        }
    }

    /**
     * Replaces the recorded deployed providers of one proxy and returns the set that was recorded
     * before.
     */
    private Set<UUID> swapDeployed(String environmentId, String apiId, Set<UUID> recorded) {
        return transactionTemplate.execute(status -> {
            // Stamping deployed_recorded_at both marks the proxy as having a recorded deployment
            // and locks its row, so concurrent swaps for the same proxy run one after another;
            // this update is where a deadlock failure can arise.
            int locked = jdbcTemplate.update(
                "UPDATE " + proxies + " SET deployed_recorded_at = ? WHERE id = ? AND environment_id = ?",
                Timestamp.from(clock.instant()), apiId, environmentId
            );
            // When no proxy matches in this environment nothing is written and an empty set is
            // returned, the same result as a proxy whose earlier set was empty.
            if (locked == 0) {
                return Set.of();
            }
            // The previous set is read after the lock is held, so the diff is computed against the
            // state no other swap can change until commit.
            Set<UUID> previous = deployedIdsOf(apiId);
            // Only the difference is written: with previous {A, B} and recorded {B, C}, A is
            // deleted, C is inserted, and {A, B} is returned.
            jdbcTemplate.batchUpdate(
                "DELETE FROM " + deployedProviders + " WHERE llm_proxy_id = ? AND provider_id = ?",
                previous.stream()
                    .filter(providerId -> !recorded.contains(providerId))
                    .map(providerId -> new Object[] { apiId, providerId.toString() })
                    .toList()
            );
            jdbcTemplate.batchUpdate(
                "INSERT INTO " + deployedProviders + " (llm_proxy_id, provider_id) VALUES (?, ?)",
                recorded.stream()
                    .filter(providerId -> !previous.contains(providerId))
                    .map(providerId -> new Object[] { apiId, providerId.toString() })
                    .toList()
            );
            return previous;
        });
    }

    @Override
    public Optional<Set<UUID>> findDeployed(String environmentId, String apiId) {
        List<Optional<Timestamp>> recordedAt = jdbcTemplate.query(
            "SELECT deployed_recorded_at FROM " + proxies + " WHERE id = ? AND environment_id = ?",
            (rs, rowNum) -> Optional.ofNullable(rs.getTimestamp(1)),
            apiId, environmentId
        );
        // An empty Optional means either no proxy row or a null deployed_recorded_at, that is,
        // never recorded; a recorded empty set comes back as Optional.of of an empty set.
        if (recordedAt.isEmpty() || recordedAt.getFirst().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(deployedIdsOf(apiId));
    }

    /**
     * Filters by proxy id only, with no environment check; both callers have already matched the
     * proxy in its environment. A stored value that is not a UUID makes UUID.fromString throw.
     */
    private Set<UUID> deployedIdsOf(String apiId) {
        return jdbcTemplate
            .queryForList("SELECT provider_id FROM " + deployedProviders + " WHERE llm_proxy_id = ?", String.class, apiId)
            .stream()
            .map(UUID::fromString)
            .collect(Collectors.toUnmodifiableSet());
    }

    private static Set<UUID> managedProviderIds(List<? extends LlmProvider> providerIntent) {
        // LinkedHashSet keeps the first occurrence of each id in intent order and drops repeats.
        var ids = new LinkedHashSet<UUID>();
        providerIntent.stream().filter(LlmProvider.Managed.class::isInstance).map(provider -> ((LlmProvider.Managed) provider).providerId()).forEach(ids::add);
        return ids;
    }

    @Override
    public boolean existsByEntityId(String entityId, String environmentId) {
        Long count = jdbcTemplate.queryForObject(
            "SELECT COUNT(1) FROM " + proxies + " WHERE environment_id = ? AND entity_id = ?",
            Long.class, environmentId, entityId
        );
        // A null count is read as not existing.
        return count != null && count > 0;
    }

    @Override
    public LlmProxyDetail updateProviders(String llmProxyId, List<? extends LlmProvider> providerIntent, String environmentId) {
        Instant now = clock.instant();
        return transactionTemplate.execute(status -> {
            // Touching updated_at also serves as the existence check: zero rows updated means no
            // proxy with this id in this environment.
            int updated = jdbcTemplate.update(
                "UPDATE " + proxies + " SET updated_at = ? WHERE id = ? AND environment_id = ?",
                Timestamp.from(now), llmProxyId, environmentId
            );
            if (updated == 0) {
                throw new LlmProxyNotFoundException(llmProxyId);
            }
            // Children are replaced wholesale, so positions are rewritten 0..n-1 from the new
            // list; the deployed-provider table is left as it is.
            deleteChildren(llmProxyId);
            insertProviders(llmProxyId, providerIntent);
            return findById(llmProxyId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
        });
    }

    @Override
    public Optional<StoredIntent> findIntent(String id, String environmentId) {
        // Returns the stored entity id together with a command rebuilt from the stored rows.
        List<ProxyRow> rows = jdbcTemplate.query(
            "SELECT " + PROXY_COLUMNS + " FROM " + proxies + " WHERE id = ? AND environment_id = ?",
            (rs, rowNum) -> readRow(rs), id, environmentId
        );
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        ProxyRow row = rows.get(0);
        return Optional.of(new StoredIntent(row.entityId(), toIntentCommand(row, loadProviders(List.of(id)).getOrDefault(id, List.of()))));
    }

    @Override
    public LlmProxyDetail updateFromImport(String llmProxyId, CreateLlmProxyCommand command, String environmentId) {
        Instant now = clock.instant();
        return transactionTemplate.execute(status -> {
            // Only name, version, description, context path, the two token flags and updated_at
            // are overwritten; entity_id, type, entrypoint_paths, entrypoint_options and ownership
            // keep their stored values.
            int updated = jdbcTemplate.update(
                "UPDATE " + proxies + " SET name = ?, version = ?, description = ?, context_path = ?, " +
                    "track_tokens_in_stream = ?, inject_token_usage_headers = ?, updated_at = ? " +
                    "WHERE id = ? AND environment_id = ?",
                command.name(), command.version(), command.description(), command.entrypointConfig().contextPath(),
                command.entrypointConfig().trackTokensInStream(), command.entrypointConfig().injectTokenUsageHeaders(),
                Timestamp.from(now), llmProxyId, environmentId
            );
            if (updated == 0) {
                throw new LlmProxyNotFoundException(llmProxyId);
            }
            // As in updateProviders, providers and models are deleted and inserted again from the
            // imported command.
            deleteChildren(llmProxyId);
            insertProviders(llmProxyId, command.providers());
            return findById(llmProxyId, environmentId).orElseThrow(() -> new LlmProxyNotFoundException(llmProxyId));
        });
    }

    @Override
    public Optional<LlmEntrypointConfig> findEntrypointConfig(String llmProxyId, String environmentId) {
        // Returns an empty Optional when the proxy is not in this environment; otherwise the
        // stored JSON columns are expanded by toEntrypointConfig.
        return jdbcTemplate
            .query(
                "SELECT context_path, track_tokens_in_stream, inject_token_usage_headers, entrypoint_paths, entrypoint_options FROM " + proxies +
                    " WHERE id = ? AND environment_id = ?",
                (rs, rowNum) -> toEntrypointConfig(rs.getString("context_path"), rs.getBoolean("track_tokens_in_stream"), rs.getBoolean("inject_token_usage_headers"), rs.getString("entrypoint_paths"), rs.getString("entrypoint_options")),
                llmProxyId,
                environmentId
            )
            .stream()
            .findFirst();
    }

    @Override
    public void updateEntityId(String llmProxyId, String entityId, String environmentId) {
        // Zero rows updated means the proxy is not in this environment, reported as not found.
        int updated = jdbcTemplate.update(
            "UPDATE " + proxies + " SET entity_id = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
            entityId, Timestamp.from(clock.instant()), llmProxyId, environmentId
        );
        if (updated == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }
    }

    @Override
    public void updateEntrypointConfig(String llmProxyId, LlmEntrypointConfig entrypointConfig, String environmentId) {
        Instant now = clock.instant();
        // Writes the context path alongside the JSON columns, so a config with a single plain path
        // keeps only context_path and stores NULL JSON.
        int updated = jdbcTemplate.update(
            "UPDATE " + proxies + " SET context_path = ?, track_tokens_in_stream = ?, inject_token_usage_headers = ?," +
                " entrypoint_paths = ?, entrypoint_options = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
            entrypointConfig.contextPath(), entrypointConfig.trackTokensInStream(), entrypointConfig.injectTokenUsageHeaders(),
            entrypointPathsJson(entrypointConfig), entrypointOptionsJson(entrypointConfig),
            Timestamp.from(now), llmProxyId, environmentId
        );
        if (updated == 0) {
            throw new LlmProxyNotFoundException(llmProxyId);
        }
    }

    // A single plain path is already stored in context_path, so no JSON is kept for it
    private @Nullable String entrypointPathsJson(LlmEntrypointConfig config) {
        var paths = config.paths();
        // One path "/llm" with no host and no access override returns null; two paths, or one path
        // with a host, store the full list as JSON.
        if (paths.size() <= 1 && paths.stream().noneMatch(p -> p.hasHost() || p.overrideAccess())) {
            return null;
        }
        return toJson(config.paths().stream().map(p -> new LlmProxyJdbcJson.EntrypointPath(p.path(), p.host(), p.overrideAccess())).toList());
    }

    private @Nullable String entrypointOptionsJson(LlmEntrypointConfig config) {
        var options = config.options();
        // Null or empty options are stored as NULL and read back as null.
        return options == null || options.isEmpty() ? null : toJson(options);
    }

    /**
     * Inverse of the two JSON writers: NULL or an empty stored list becomes a single path built
     * from context_path, otherwise the stored list is used as is.
     */
    private LlmEntrypointConfig toEntrypointConfig(String contextPath, boolean trackTokensInStream, boolean injectTokenUsageHeaders, @Nullable String pathsJson, @Nullable String optionsJson) {
        var stored = fromJson(pathsJson, new TypeReference<List<LlmProxyJdbcJson.EntrypointPath>>() {});
        List<LlmEntrypointPath> rows = stored == null || stored.isEmpty()
            ? List.of(LlmEntrypointPath.of(contextPath))
            : stored.stream().map(p -> new LlmEntrypointPath(p.path(), p.host(), p.overrideAccess())).toList();
        // A NULL options column passes a null map to the config.
        Map<String, Object> options = fromJson(optionsJson, new TypeReference<Map<String, Object>>() {});
        return new LlmEntrypointConfig(rows, trackTokensInStream, injectTokenUsageHeaders, options);
    }

    @Override
    public void delete(String id, String environmentId) {
        // The proxy row is deleted first; if none matches, not-found is thrown and the transaction
        // rolls back before any child row is touched.
        transactionTemplate.executeWithoutResult(status -> {
            int deleted = jdbcTemplate.update("DELETE FROM " + proxies + " WHERE id = ? AND environment_id = ?", id, environmentId);
            if (deleted == 0) {
                throw new LlmProxyNotFoundException(id);
            }
            // Child and deployed-provider rows go in the same transaction, so a failure leaves all
            // tables as they were.
            deleteChildren(id);
            jdbcTemplate.update("DELETE FROM " + deployedProviders + " WHERE llm_proxy_id = ?", id);
        });
    }

    /**
     * Removes saved providers and models of one proxy, but not its deployed-provider rows; used by
     * both update paths and by delete.
     */
    private void deleteChildren(String llmProxyId) {
        jdbcTemplate.update("DELETE FROM " + models + " WHERE llm_proxy_id = ?", llmProxyId);
        jdbcTemplate.update("DELETE FROM " + providers + " WHERE llm_proxy_id = ?", llmProxyId);
    }

    /**
     * Each provider's list index becomes its sort_order, and its models carry that index as
     * provider_sort_order so loadProviders can join them again. Providers [P0 with m0, m1; P1 with
     * m0] yield provider rows 0 and 1 and model rows (0,0), (0,1), (1,0); an empty list runs two
     * empty batches.
     */
    private void insertProviders(String llmProxyId, List<? extends LlmProvider> providerIntent) {
        var providerRows = new ArrayList<Object[]>(providerIntent.size());
        var modelRows = new ArrayList<Object[]>();
        for (int position = 0; position < providerIntent.size(); position++) {
            LlmProvider provider = providerIntent.get(position);
            providerRows.add(providerArguments(llmProxyId, position, provider));
            modelRows.addAll(modelArguments(llmProxyId, position, provider));
        }
        jdbcTemplate.batchUpdate("INSERT INTO " + providers + " (" + PROVIDER_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", providerRows);
        jdbcTemplate.batchUpdate("INSERT INTO " + models + " (" + MODEL_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", modelRows);
    }

    private Object[] providerArguments(String llmProxyId, int position, LlmProvider provider) {
        // Governance is serialized for every kind and always fills the governance column.
        String governance = toJson(toJsonGovernance(provider.governance()));
        return switch (provider) {
            // Inline fills name, request format, target, authentication and provider
            // configuration; the request format is stored by getValue and read back with
            // fromValue.
            case LlmProvider.Inline inline -> new Object[] {
                llmProxyId, position, INLINE, inline.name(), inline.provider().getValue(), inline.target(),
                toJson(toJsonAuth(inline.authentication())), toJson(toJsonProviderConfig(inline.providerConfiguration())),
                null, null, governance, null
            };
            // Catalog fills only catalog_source_id and a JSON map of credentials.
            case LlmProvider.Catalog catalog -> new Object[] {
                llmProxyId, position, CATALOG, null, null, null,
                null, null, catalog.catalogSourceId().toString(), toJson(catalog.credentials()),
                governance, null
            };
            // Managed fills only provider_id, which the deployed-provider logic and provider-id
            // searches use.
            case LlmProvider.Managed managed -> new Object[] {
                llmProxyId, position, MANAGED, null, null, null,
                null, null, null, null, governance, managed.providerId().toString()
            };
        };
    }

    private List<Object[]> modelArguments(String llmProxyId, int providerPosition, LlmProvider provider) {
        // Position is the model's index within its provider; prices are stored only for inline
        // models, catalog models keep catalog_id without a name, and managed models keep a name
        // without prices.
        return switch (provider) {
            case LlmProvider.Inline inline -> indexed(inline.models(), (position, model) -> new Object[] {
                llmProxyId, providerPosition, position, model.name(),
                model.inputPrice(), model.outputPrice(), model.cacheReadPrice(), model.cacheWritePrice(),
                null, toJson(model.aliases()), model.parametersOverride()
            });
            case LlmProvider.Catalog catalog -> indexed(catalog.models(), (position, model) -> new Object[] {
                llmProxyId, providerPosition, position, null,
                null, null, null, null,
                model.catalogId().toString(), toJson(model.aliases()), model.parametersOverride()
            });
            case LlmProvider.Managed managed -> indexed(managed.models(), (position, model) -> new Object[] {
                llmProxyId, providerPosition, position, model.name(),
                null, null, null, null,
                null, toJson(model.aliases()), model.parametersOverride()
            });
        };
    }

    /**
     * Returns the provider intent per proxy id; proxies with no provider rows are absent, which is
     * why callers use getOrDefault.
     */
    private Map<String, List<LlmProvider>> loadProviders(Collection<String> proxyIds) {
        if (proxyIds.isEmpty()) {
            return Map.of();
        }
        String placeholders = placeholders(proxyIds.size());
        Object[] arguments = proxyIds.toArray();

        // Nested map of proxy id to provider position to models, each list in model sort_order.
        var modelsByProxyAndProvider = new LinkedHashMap<String, Map<Integer, List<ModelRow>>>();
        // Models are read first so that each provider row can pick up its models as the provider
        // rows stream past.
        jdbcTemplate.query("SELECT " + MODEL_COLUMNS + " FROM " + models + " WHERE llm_proxy_id IN (" + placeholders + ") ORDER BY sort_order", (RowCallbackHandler) rs -> {
            ModelRow row = readModelRow(rs);
            modelsByProxyAndProvider
                .computeIfAbsent(row.llmProxyId(), key -> new LinkedHashMap<>())
                .computeIfAbsent(row.providerSortOrder(), key -> new ArrayList<>())
                .add(row);
        }, arguments);

        var providersByProxy = new LinkedHashMap<String, List<LlmProvider>>();
        // ORDER BY sort_order spans all proxies, but each proxy's list is appended separately, so
        // every list ends up in that proxy's provider order.
        jdbcTemplate.query("SELECT " + PROVIDER_COLUMNS + " FROM " + providers + " WHERE llm_proxy_id IN (" + placeholders + ") ORDER BY sort_order", (RowCallbackHandler) rs -> {
            ProviderRow row = readProviderRow(rs);
            // A provider with no model rows gets an empty model list.
            var providerModels = modelsByProxyAndProvider.getOrDefault(row.llmProxyId(), Map.of()).getOrDefault(row.sortOrder(), List.of());
            providersByProxy.computeIfAbsent(row.llmProxyId(), key -> new ArrayList<>()).add(toProvider(row, providerModels));
        }, arguments);
        return providersByProxy;
    }

    private LlmProvider toProvider(ProviderRow row, List<ModelRow> providerModels) {
        // Governance is decoded before the kind dispatch; a NULL column gives the default
        // governance.
        ModelGovernance governance = toDomainGovernance(fromJson(row.governance(), LlmProxyJdbcJson.Governance.class));
        if (MANAGED.equals(row.kind())) {
            // A NULL provider_id, or a NULL name on any of its models, throws
            // IllegalStateException naming the column.
            return new LlmProvider.Managed(
                UUID.fromString(requireNonNull(row.providerId(), "provider_id")),
                providerModels
                    .stream()
                    .map(model ->
                        new LlmProvider.Managed.Model(
                            requireNonNull(model.name(), "name"),
                            readAliases(model.aliases()),
                            model.parametersOverride()
                        )
                    )
                    .toList(),
                governance
            );
        }
        if (CATALOG.equals(row.kind())) {
            // NULL credentials become an empty map.
            Map<String, String> credentials = fromJson(row.credentials(), new TypeReference<Map<String, String>>() {});
            return new LlmProvider.Catalog(
                UUID.fromString(requireNonNull(row.catalogSourceId(), "catalog_source_id")),
                credentials == null ? Map.of() : credentials,
                providerModels
                    .stream()
                    .map(model ->
                        new LlmProvider.Catalog.Model(
                            UUID.fromString(requireNonNull(model.catalogId(), "catalog_id")),
                            readAliases(model.aliases()),
                            model.parametersOverride()
                        )
                    )
                    .toList(),
                governance
            );
        }
        // Reached for INLINE and for any kind not matched above; name, request_format and target
        // are required, and a NULL authentication column becomes no authentication.
        return new LlmProvider.Inline(
            null,
            requireNonNull(row.name(), "name"),
            LlmRequestFormat.fromValue(requireNonNull(row.requestFormat(), "request_format")),
            requireNonNull(row.target(), "target"),
            toDomainAuth(fromJson(row.authentication(), LlmProxyJdbcJson.Auth.class)),
            providerModels
                .stream()
                .map(model ->
                    new LlmModel(
                        requireNonNull(model.name(), "name"),
                        model.inputPrice(),
                        model.outputPrice(),
                        model.cacheReadPrice(),
                        model.cacheWritePrice(),
                        readAliases(model.aliases()),
                        model.parametersOverride()
                    )
                )
                .toList(),
            governance,
            toDomainProviderConfig(fromJson(row.providerConfiguration(), LlmProxyJdbcJson.ProviderConfig.class))
        );
    }

    private LlmProxyDetail toDetail(ProxyRow row, List<LlmProvider> providerIntent) {
        // Routing, status, visibility and the 0 are fixed values here, not read from the row; the
        // model count is summed from the loaded providers and the owner carries only the user id.
        return new LlmProxyDetail(
            row.id(), row.entityId(), row.name(), row.description(), LlmType.valueOf(row.type()), LlmRouting.RANDOM,
            providerIntent, LlmStatus.RUNNING, 0, countModels(providerIntent), row.contextPath(), row.version(),
            LlmProxyDetail.Visibility.PUBLIC, row.createdAt(), row.updatedAt(), new LlmProxyDetail.PrimaryOwner(row.primaryOwnerUserId(), null, null)
        );
    }

    private static CreateLlmProxyCommand toIntentCommand(ProxyRow row, List<LlmProvider> providerIntent) {
        // The entrypoint config is rebuilt from context_path and the two flags only, so stored
        // paths and options are not part of the returned intent.
        return new StoredIntentCommand(
            row.name(),
            row.version(),
            row.description(),
            LlmType.valueOf(row.type()),
            row.entityId(),
            providerIntent,
            new LlmEntrypointConfig(row.contextPath(), row.trackTokensInStream(), row.injectTokenUsageHeaders())
        );
    }

    /**
     * Read-only CreateLlmProxyCommand built from stored rows, so stored intent can be handled like
     * an incoming command.
     */
    private record StoredIntentCommand(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        @Nullable String storedEntityId,
        List<LlmProvider> providers,
        LlmEntrypointConfig entrypointConfig
    )
        implements CreateLlmProxyCommand {
        @Override
        public String entityId() {
            // Derived through ProxyEntityId.LLM from the stored entity id and the name.
            return ProxyEntityId.LLM.orFromName(storedEntityId, name);
        }

        @Override
        public List<? extends CreateLlmProxyPlanCommand> plans() {
            // Plans are not stored in these tables, so the rebuilt command has none.
            return List.of();
        }

        @Override
        public boolean deploy() {
            // A rebuilt command never asks for deployment.
            return false;
        }
    }

    /**
     * Row builder that is given the item's index, which becomes a sort_order column.
     */
    @FunctionalInterface
    private interface PositionedRow<T> {
        Object[] apply(int position, T item);
    }

    private LlmProxy toListItem(ProxyRow row, List<LlmProvider> providerIntent) {
        // List items use the same fixed routing, status and 0 as toDetail, with an empty list in
        // the eleventh argument and null before it.
        return new LlmProxy(
            row.id(), row.name(), LlmType.valueOf(row.type()), LlmRouting.RANDOM, providerIntent,
            LlmStatus.RUNNING, 0, countModels(providerIntent), row.contextPath(), null, List.of(), row.updatedAt()
        );
    }

    private static int countModels(List<LlmProvider> providerIntent) {
        // Sums each provider's modelCount across the intent.
        return providerIntent.stream().mapToInt(LlmProvider::modelCount).sum();
    }

    private static LlmProxyJdbcJson.Auth toJsonAuth(LlmProviderAuth auth) {
        return switch (auth) {
            case LlmProviderAuth.None ignored -> new LlmProxyJdbcJson.Auth("NONE", null, null, null, null);
            case LlmProviderAuth.ApiKey apiKey -> new LlmProxyJdbcJson.Auth("API_KEY", apiKey.headerName(), apiKey.apiKey(), null, null);
            case LlmProviderAuth.Bearer bearer -> new LlmProxyJdbcJson.Auth("BEARER", null, null, bearer.bearer(), null);
            case LlmProviderAuth.ServiceAccount serviceAccount -> new LlmProxyJdbcJson.Auth("SERVICE_ACCOUNT", null, null, null, serviceAccount.serviceAccountKey());
        };
    }

    private static LlmProviderAuth toDomainAuth(LlmProxyJdbcJson.@Nullable Auth auth) {
        // A NULL column and any unrecognized tag both read back as no authentication.
        if (auth == null) {
            return new LlmProviderAuth.None();
        }
        return switch (auth.type()) {
            case "API_KEY" -> new LlmProviderAuth.ApiKey(auth.headerName(), auth.apiKey());
            case "BEARER" -> new LlmProviderAuth.Bearer(auth.bearer());
            case "SERVICE_ACCOUNT" -> new LlmProviderAuth.ServiceAccount(auth.serviceAccountKey());
            default -> new LlmProviderAuth.None();
        };
    }

    private static LlmProxyJdbcJson.Governance toJsonGovernance(ModelGovernance governance) {
        // The mode tag decides the variant on read; RegisteredOnly stores a null glob and
        // AcceptUnregistered stores aliasOnly as false.
        return switch (governance) {
            case ModelGovernance.RegisteredOnly registered ->
                new LlmProxyJdbcJson.Governance("REGISTERED_ONLY", registered.prefixPolicy().name(), registered.aliasOnly(), null);
            case ModelGovernance.AcceptUnregistered unregistered ->
                new LlmProxyJdbcJson.Governance("ACCEPT_UNREGISTERED", unregistered.prefixPolicy().name(), false, unregistered.glob());
        };
    }

    private static ModelGovernance toDomainGovernance(LlmProxyJdbcJson.@Nullable Governance governance) {
        if (governance == null) {
            return ModelGovernance.defaultGovernance();
        }
        // valueOf throws when the stored prefix policy name does not match an enum constant.
        var prefixPolicy = ModelGovernance.PrefixPolicy.valueOf(governance.prefixPolicy());
        // Any mode other than ACCEPT_UNREGISTERED is read as RegisteredOnly.
        return "ACCEPT_UNREGISTERED".equals(governance.mode())
            ? new ModelGovernance.AcceptUnregistered(prefixPolicy, governance.glob())
            : new ModelGovernance.RegisteredOnly(prefixPolicy, governance.aliasOnly());
    }

    private static LlmProxyJdbcJson.@Nullable ProviderConfig toJsonProviderConfig(@Nullable ProviderConfiguration configuration) {
        // The null case lets a missing configuration serialize to a NULL column rather than fail
        // the switch.
        return switch (configuration) {
            case null -> null;
            case ProviderConfiguration.VertexAi vertexAi ->
                new LlmProxyJdbcJson.ProviderConfig("VERTEX_AI", vertexAi.projectId(), vertexAi.location(), vertexAi.publisher().name());
        };
    }

    private static @Nullable ProviderConfiguration toDomainProviderConfig(LlmProxyJdbcJson.@Nullable ProviderConfig configuration) {
        if (configuration == null) {
            return null;
        }
        // A configuration stored without a publisher is read as GOOGLE.
        var publisher = configuration.publisher() == null ? Publisher.GOOGLE : Publisher.valueOf(configuration.publisher());
        return new ProviderConfiguration.VertexAi(configuration.projectId(), configuration.location(), publisher);
    }

    private List<String> readAliases(@Nullable String storedJson) {
        List<String> aliases = fromJson(storedJson, new TypeReference<List<String>>() {});
        // A NULL aliases column becomes an empty list.
        return aliases == null ? List.of() : aliases;
    }

    private static String placeholders(int count) {
        // placeholders(3) gives "?, ?, ?"; a count of 0 gives an empty string, which callers avoid
        // by returning early on empty inputs.
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static Object[] arguments(String environmentId, Collection<String> ids) {
        // Puts the environment id first, matching filters that test environment_id before the id
        // IN list.
        return Stream.concat(Stream.of(environmentId), ids.stream()).toArray();
    }

    private static <T> List<Object[]> indexed(List<T> items, PositionedRow<T> row) {
        var rows = new ArrayList<Object[]>(items.size());
        for (int position = 0; position < items.size(); position++) {
            rows.add(row.apply(position, items.get(position)));
        }
        return rows;
    }

    /**
     * Names the column in the message so a row inconsistent with its kind is easy to trace.
     */
    private static <T> T requireNonNull(@Nullable T value, String column) {
        if (value == null) {
            throw new IllegalStateException("Column " + column + " must not be null for this provider kind");
        }
        return value;
    }

    private static ProxyRow readRow(ResultSet rs) throws SQLException {
        // Columns are read by name, so the order of PROXY_COLUMNS does not matter here.
        return new ProxyRow(
            rs.getString("id"),
            rs.getString("entity_id"),
            rs.getString("name"),
            rs.getString("version"),
            rs.getString("description"),
            rs.getString("type"),
            rs.getString("context_path"),
            rs.getBoolean("track_tokens_in_stream"),
            rs.getBoolean("inject_token_usage_headers"),
            rs.getTimestamp("created_at").toInstant(),
            rs.getTimestamp("updated_at").toInstant(),
            rs.getString("primary_owner_user_id")
        );
    }

    private static ProviderRow readProviderRow(ResultSet rs) throws SQLException {
        return new ProviderRow(
            rs.getString("llm_proxy_id"),
            rs.getInt("sort_order"),
            rs.getString("kind"),
            rs.getString("name"),
            rs.getString("request_format"),
            rs.getString("target"),
            rs.getString("authentication"),
            rs.getString("provider_configuration"),
            rs.getString("catalog_source_id"),
            rs.getString("credentials"),
            rs.getString("governance"),
            rs.getString("provider_id")
        );
    }

    private static ModelRow readModelRow(ResultSet rs) throws SQLException {
        return new ModelRow(
            rs.getString("llm_proxy_id"),
            rs.getInt("provider_sort_order"),
            rs.getInt("sort_order"),
            rs.getString("name"),
            nullableDouble(rs, "input_price"),
            nullableDouble(rs, "output_price"),
            nullableDouble(rs, "cache_read_price"),
            nullableDouble(rs, "cache_write_price"),
            rs.getString("catalog_id"),
            rs.getString("aliases"),
            rs.getString("parameters_override")
        );
    }

    private static @Nullable Double nullableDouble(ResultSet rs, String column) throws SQLException {
        // getDouble returns 0 for SQL NULL, so wasNull is checked to tell a stored 0.0 apart from
        // no price.
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    private @Nullable String toJson(@Nullable Object value) {
        // A null value is stored as SQL NULL rather than the JSON literal null.
        if (value == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Write failures raise IllegalArgumentException, while read failures below raise
            // IllegalStateException.
            throw new IllegalArgumentException("Unable to serialize an llm proxy json column", e);
        }
    }

    /**
     * Class-based overload for non-generic JSON types; the TypeReference overload below keeps
     * generic element types such as List<String>.
     */
    private <T> @Nullable T fromJson(@Nullable String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to deserialize an llm proxy json column", e);
        }
    }

    private <T> @Nullable T fromJson(@Nullable String json, TypeReference<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to deserialize an llm proxy json column", e);
        }
    }

    /**
     * One proxy table row; entrypoint JSON columns are not part of it and are read only by
     * findEntrypointConfig.
     */
    private record ProxyRow(
        String id,
        String entityId,
        String name,
        String version,
        @Nullable String description,
        String type,
        String contextPath,
        boolean trackTokensInStream,
        boolean injectTokenUsageHeaders,
        Instant createdAt,
        Instant updatedAt,
        String primaryOwnerUserId
    ) {}

    /**
     * One provider row; which nullable columns are filled depends on kind, as laid out in
     * providerArguments.
     */
    private record ProviderRow(
        String llmProxyId,
        int sortOrder,
        String kind,
        @Nullable String name,
        @Nullable String requestFormat,
        @Nullable String target,
        @Nullable String authentication,
        @Nullable String providerConfiguration,
        @Nullable String catalogSourceId,
        @Nullable String credentials,
        String governance,
        @Nullable String providerId
    ) {}

    /**
     * One model row, joined to its provider by llmProxyId and providerSortOrder.
     */
    private record ModelRow(
        String llmProxyId,
        int providerSortOrder,
        int sortOrder,
        @Nullable String name,
        @Nullable Double inputPrice,
        @Nullable Double outputPrice,
        @Nullable Double cacheReadPrice,
        @Nullable Double cacheWritePrice,
        @Nullable String catalogId,
        @Nullable String aliases,
        @Nullable String parametersOverride
    ) {}
}
