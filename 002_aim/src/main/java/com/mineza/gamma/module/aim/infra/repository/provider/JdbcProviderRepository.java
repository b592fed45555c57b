/*
 * Persists providers in a relational table as a JSON document column beside plain columns that the
 * SQL filters and sorts on. Reads select only the document column and rebuild the Provider through
 * read(), so the extra columns exist for lookups and save must keep them in step with the JSON.
 * Visibility to a viewer and the text search run in Java after the environment's rows are loaded,
 * and a page is then cut from that in-memory list. Every statement is scoped by environment_id.
 */
package com.mineza.gamma.module.aim.infra.repository.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderSlugAlreadyUsedException;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores each provider as a JSON document in {@code aim_providers}, with the columns it is looked up by (environment,
 * slug, name, auth profile) beside it. The slug is unique per environment.
 */
public class JdbcProviderRepository implements ProviderRepository {

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactions;
    private final ObjectMapper mapper;
    private final String table;

    /** The visibility filter runs on the read rows, so pages are cut after it and {@code paging} is not needed. */
    public JdbcProviderRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactions, AimJdbcPaging paging, ObjectMapper mapper, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactions = transactions;
        this.mapper = mapper;
        // The table name is built once from the configured prefix and concatenated into each
        // statement; only the values are bound as parameters.
        this.table = tablePrefix + "aim_providers";
    }

    @Override
    public Provider save(Provider provider) {
        // Serializing before the transaction starts means a JSON failure surfaces as
        // TechnicalDomainException without touching the database.
        String document = write(provider);
        String authProfileId = provider.authProfileId() == null ? null : provider.authProfileId().toString();
        try {
            transactions.executeWithoutResult(status -> {
                // Update-then-insert in one transaction: a row for this id and environment is
                // rewritten, and a new row is inserted only when none matched.
                int updated = jdbcTemplate.update(
                    "UPDATE " + table + " SET slug = ?, name = ?, auth_profile_id = ?, document = ? WHERE id = ? AND environment_id = ?",
                    provider.slug(), provider.name(), authProfileId, document, provider.id().toString(), provider.environmentId()
                );
                if (updated == 0) {
                    jdbcTemplate.update(
                        "INSERT INTO " + table + " (id, environment_id, slug, name, auth_profile_id, document) VALUES (?, ?, ?, ?, ?, ?)",
                        provider.id().toString(), provider.environmentId(), provider.slug(), provider.name(), authProfileId, document
                    );
                }
            });
        } catch (DuplicateKeyException e) {
            // A unique-key violation from either statement arrives as DuplicateKeyException and is
            // reported as the slug already being used in this environment.
            throw new ProviderSlugAlreadyUsedException(provider.environmentId(), provider.slug());
        }
        return provider;
    }

    @Override
    public Optional<Provider> findById(String environmentId, UUID providerId) {
        return first("SELECT document FROM " + table + " WHERE environment_id = ? AND id = ?", environmentId, providerId.toString());
    }

    @Override
    public Optional<Provider> findBySlug(String environmentId, String slug) {
        return first("SELECT document FROM " + table + " WHERE environment_id = ? AND slug = ?", environmentId, slug);
    }

    /** The providers the viewer may see whose name or slug holds the query, by name, one page (0-based). */
    @Override
    public Page findByEnvironment(String environmentId, ProviderViewer viewer, @Nullable String query, int page, int perPage) {
        // A null query stays null and a blank one trims to empty; both skip the text filter.
        // Matching is case-insensitive under Locale.ROOT, so it does not depend on the default
        // locale.
        String needle = query == null ? null : query.trim().toLowerCase(Locale.ROOT);
        List<Provider> visible = findAllByEnvironment(environmentId, viewer)
            .stream()
            .filter(p -> needle == null || needle.isEmpty() || contains(p.name(), needle) || contains(p.slug(), needle))
            .toList();
        // Example: page 2, perPage 10 and 25 visible providers give from 10 and rows 10 to 19;
        // page 0 or below starts at 0, and a page past the end clamps from to the size and yields
        // an empty list.
        int from = Math.min(Math.max(0, page - 1) * perPage, visible.size()); // pages are 1-based
        // The total is the count after visibility and text filtering, not the number of rows in
        // the table.
        return new Page(visible.subList(from, Math.min(from + perPage, visible.size())), visible.size());
    }

    @Override
    public boolean existsByAuthProfileId(String environmentId, UUID authProfileId) {
        Integer count = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM " + table + " WHERE environment_id = ? AND auth_profile_id = ?", Integer.class, environmentId, authProfileId.toString()
        );
        // A null count is treated as no match.
        return count != null && count > 0;
    }

    @Override
    public List<Provider> findByAuthProfileId(String environmentId, UUID authProfileId) {
        // LOWER(name) sorts case-insensitively; unlike findAllByEnvironment, no visibility check
        // is applied.
        return list("SELECT document FROM " + table + " WHERE environment_id = ? AND auth_profile_id = ? ORDER BY LOWER(name)", environmentId, authProfileId.toString());
    }

    @Override
    public List<Provider> findAllByEnvironment(String environmentId, ProviderViewer viewer) {
        // Every provider of the environment is loaded and parsed before the visibility check, so
        // the cost grows with the environment, not with what the viewer may see.
        return list("SELECT document FROM " + table + " WHERE environment_id = ? ORDER BY LOWER(name)", environmentId)
            .stream()
            .filter(p -> p.isVisibleTo(viewer))
            .toList();
    }

    @Override
    public void deleteById(String environmentId, UUID providerId) {
        jdbcTemplate.update("DELETE FROM " + table + " WHERE environment_id = ? AND id = ?", environmentId, providerId.toString());
    }

    private Optional<Provider> first(String sql, Object... args) {
        // The id and the slug are unique per environment: at most one row.
        return list(sql, args).stream().findFirst();
    }

    private List<Provider> list(String sql, Object... args) {
        // Each row is parsed from its document column; one row that fails to parse aborts the
        // whole query with TechnicalDomainException.
        return jdbcTemplate.query(sql, (rs, rowNum) -> read(rs.getString("document")), args);
    }

    private static boolean contains(@Nullable String value, String needle) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private String write(Provider provider) {
        try {
            return mapper.writeValueAsString(provider);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to store provider " + provider.id(), e);
        }
    }

    private Provider read(String document) {
        try {
            return mapper.readValue(document, Provider.class);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unreadable stored provider", e);
        }
    }
}
