/*
 * Stores auth profiles in one table, named by the given prefix plus aim_auth_profiles, and maps
 * each AuthProfile field to a column and back. Every lookup, update and delete is scoped by both
 * id and environment id. save runs an update-then-insert inside one transaction. The paged search
 * runs its count and its page query in another transaction. Credentials are written and read
 * exactly as the profile holds them; nothing here encrypts or decrypts them.
 */
package com.mineza.gamma.module.aim.infra.repository.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileOrigin;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcLike;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/** JDBC adapter for {@link AuthProfileRepository}: one row per profile, credentials stay encrypted. */
public class JdbcAuthProfileRepository implements AuthProfileRepository {

    /**
     * Order matters: the INSERT binds its twelve values in this order, while read fetches columns
     * by name.
     */
    private static final String COLUMNS = "id, environment_id, name, strategy, encrypted_credentials, owner, expires_at, origin, " +
        "created_at, updated_at, credentials_rotated_at, service_id";

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final AimJdbcPaging paging;
    private final String tableName;

    public JdbcAuthProfileRepository(JdbcTemplate jdbcTemplate, TransactionTemplate transactionTemplate, AimJdbcPaging paging, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.transactionTemplate = transactionTemplate;
        this.paging = paging;
        this.tableName = tablePrefix + "aim_auth_profiles";
    }

    @Override
    public AuthProfile save(AuthProfile p) {
        // Inserts only when the UPDATE matched no row with this id and environment together, so an
        // id that exists only under another environment goes to the INSERT. p.id() and
        // p.strategy() must be non-null because toString and name are called on them; a null
        // origin or timestamp is stored as SQL NULL.
        return transactionTemplate.execute(status -> {
            int updated = jdbcTemplate.update(
                "UPDATE " + tableName + " SET name = ?, strategy = ?, encrypted_credentials = ?, owner = ?, expires_at = ?, origin = ?, " +
                    "created_at = ?, updated_at = ?, credentials_rotated_at = ?, service_id = ? WHERE id = ? AND environment_id = ?",
                p.name(), p.strategy().name(), p.encryptedCredentials(), p.owner(), timestamp(p.expiresAt()), p.origin() == null ? null : p.origin().name(),
                timestamp(p.createdAt()), timestamp(p.updatedAt()), timestamp(p.credentialsRotatedAt()), p.serviceId(), p.id().toString(), p.environmentId()
            );
            if (updated == 0) {
                jdbcTemplate.update(
                    "INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    p.id().toString(), p.environmentId(), p.name(), p.strategy().name(), p.encryptedCredentials(), p.owner(), timestamp(p.expiresAt()),
                    p.origin() == null ? null : p.origin().name(), timestamp(p.createdAt()), timestamp(p.updatedAt()), timestamp(p.credentialsRotatedAt()),
                    p.serviceId()
                );
            }
            return p;
        });
    }

    @Override
    public Optional<AuthProfile> findById(String environmentId, UUID id) {
        return jdbcTemplate
            .query("SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?", this::read, id.toString(), environmentId)
            .stream()
            .findFirst();
    }

    /** Pages are 1-based; a query matches names containing it, whatever the case. */
    @Override
    public Page findByEnvironment(String environmentId, @Nullable String query, int page, int perPage) {
        // The filter is built as text, with positional arguments kept in args in the same order,
        // so environmentId is always the first bound value.
        String where = " WHERE environment_id = ?";
        List<Object> args = new ArrayList<>(List.of(environmentId));
        if (query != null && !query.isBlank()) {
            where += " AND LOWER(name) LIKE LOWER(?) ESCAPE '!'";
            // The query is trimmed, and the pattern from AimJdbcLike.contains is compared with '!'
            // declared as its escape character.
            args.add(AimJdbcLike.contains(query.trim()));
        }
        // Copied into a variable that is never reassigned, because the lambda below can capture
        // only effectively final locals and where is reassigned above.
        String filter = where;
        return transactionTemplate.execute(status -> {
            Long total = jdbcTemplate.queryForObject("SELECT COUNT(1) FROM " + tableName + filter, Long.class, args.toArray());
            // Ordering by name and then id keeps pages stable when names repeat. page is clamped
            // to at least 1, so page 0 acts as page 1, and page 3 with perPage 20 skips 40 rows.
            List<AuthProfile> content = jdbcTemplate.query(
                "SELECT " + COLUMNS + " FROM " + tableName + filter + " ORDER BY name ASC, id ASC " + paging.clause(perPage, (Math.max(page, 1) - 1) * perPage),
                this::read,
                args.toArray()
            );
            // A null count is treated as zero.
            return new Page(content, total == null ? 0L : total);
        });
    }

    @Override
    public void deleteById(String environmentId, UUID id) {
        // Deleting a row that is missing, or that belongs to another environment, changes nothing
        // and raises no error.
        jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?", id.toString(), environmentId);
    }

    /**
     * Unknown strategy or origin text makes valueOf throw IllegalArgumentException, while a NULL
     * origin or timestamp column becomes null.
     */
    private AuthProfile read(ResultSet rs, int rowNum) throws SQLException {
        String origin = rs.getString("origin");
        return new AuthProfile(
            UUID.fromString(rs.getString("id")),
            rs.getString("environment_id"),
            rs.getString("name"),
            AuthProfileStrategy.valueOf(rs.getString("strategy")),
            rs.getString("encrypted_credentials"),
            rs.getString("owner"),
            instant(rs.getTimestamp("expires_at")),
            origin == null ? null : AuthProfileOrigin.valueOf(origin),
            instant(rs.getTimestamp("created_at")),
            instant(rs.getTimestamp("updated_at")),
            instant(rs.getTimestamp("credentials_rotated_at")),
            rs.getString("service_id")
        );
    }

    private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    private static @Nullable Instant instant(@Nullable Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }
}
