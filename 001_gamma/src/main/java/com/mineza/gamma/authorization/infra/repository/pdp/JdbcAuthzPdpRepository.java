/*
 * Stores PDPs in a relational table named from a prefix plus authz_pdps. Every read, update and
 * delete matches both the id and the environment id. save upserts by trying an UPDATE first and
 * INSERTing only when no row matched, and read maps a result row back to the domain record.
 */
package com.mineza.gamma.authorization.infra.repository.pdp;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;

/** JDBC {@link AuthzPdpRepository}: one row per PDP in {@code authz_pdps}. */
public class JdbcAuthzPdpRepository implements AuthzPdpRepository {

    /**
     * The order here must match the eight INSERT placeholders and the argument order passed with
     * them.
     */
    private static final String COLUMNS = "id, name, target_pdp_id, tag, environment_id, status, created_at, updated_at";

    private final JdbcTemplate jdbcTemplate;
    private final String tableName;

    public JdbcAuthzPdpRepository(JdbcTemplate jdbcTemplate, String tablePrefix) {
        this.jdbcTemplate = jdbcTemplate;
        // With prefix "gio_" the table is "gio_authz_pdps". The name is concatenated into the SQL
        // text rather than bound as a parameter.
        this.tableName = tablePrefix + "authz_pdps";
    }

    @Override
    public AuthzPdp save(AuthzPdp pdp) {
        // The UPDATE leaves id, environment_id and created_at untouched, so a later save keeps the
        // first creation time.
        int updated = jdbcTemplate.update(
            "UPDATE " + tableName + " SET name = ?, target_pdp_id = ?, tag = ?, status = ?, updated_at = ? WHERE id = ? AND environment_id = ?",
            pdp.name(), pdp.targetPdpId(), pdp.tag(), pdp.status(), Timestamp.from(pdp.updatedAt()), pdp.id(), pdp.environmentId()
        );
        // Zero rows means no PDP with this id exists in this environment, so the record is
        // inserted with both timestamps.
        if (updated == 0) {
            jdbcTemplate.update("INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                pdp.id(), pdp.name(), pdp.targetPdpId(), pdp.tag(), pdp.environmentId(), pdp.status(),
                Timestamp.from(pdp.createdAt()), Timestamp.from(pdp.updatedAt()));
        }
        return pdp;
    }

    @Override
    public Optional<AuthzPdp> findById(String environmentId, String id) {
        // Empty when no row matches the id within the given environment.
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName + " WHERE id = ? AND environment_id = ?", (rs, n) -> read(rs), id, environmentId)
            .stream().findFirst();
    }

    @Override
    public List<AuthzPdp> findAll(String environmentId) {
        // Sorted by creation time, with the id breaking ties, so rows created at the same instant
        // keep a fixed order.
        return jdbcTemplate.query("SELECT " + COLUMNS + " FROM " + tableName + " WHERE environment_id = ? ORDER BY created_at, id", (rs, n) -> read(rs), environmentId);
    }

    @Override
    public boolean deleteById(String environmentId, String id) {
        // True only when a row was removed; an unknown id or another environment gives false.
        return jdbcTemplate.update("DELETE FROM " + tableName + " WHERE id = ? AND environment_id = ?", id, environmentId) > 0;
    }

    /**
     * Both timestamp columns must be non-null, because getTimestamp returns null for SQL NULL and
     * toInstant would then throw.
     */
    private static AuthzPdp read(ResultSet rs) throws SQLException {
        return new AuthzPdp(
            rs.getString("id"), rs.getString("name"), rs.getString("target_pdp_id"), rs.getString("tag"), rs.getString("environment_id"),
            rs.getString("status"), rs.getTimestamp("created_at").toInstant(), rs.getTimestamp("updated_at").toInstant()
        );
    }
}
