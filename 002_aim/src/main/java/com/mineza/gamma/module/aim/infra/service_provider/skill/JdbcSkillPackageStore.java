/*
 * Stores skill package bytes as rows of a table named by the prefix plus aim_skill_packages, keyed
 * by a random UUID string ref. store buffers the upload, inserts one row with name, type, size,
 * bytes and the clock's current time, and returns the ref. load reads the content column back and
 * delete removes the row by ref.
 */
package com.mineza.gamma.module.aim.infra.service_provider.skill;

import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.StoredSkillPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.Clock;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/** Skill package zips kept as bytes in the {@code <prefix>aim_skill_packages} table. */
public class JdbcSkillPackageStore implements SkillPackageStore {

    private final JdbcTemplate jdbcTemplate;
    private final Clock clock;
    private final String table;

    public JdbcSkillPackageStore(JdbcTemplate jdbcTemplate, Clock clock, String prefix) {
        this.jdbcTemplate = jdbcTemplate;
        this.clock = clock;
        this.table = prefix + "aim_skill_packages";
    }

    @Override
    public StoredSkillPackage store(InputStream content, String filename, String contentType) {
        byte[] bytes;
        try {
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new InvalidSkillPackageException("Failed to read skill package content", e);
        }
        // A fresh random UUID is drawn on each call, so storing the same bytes twice gives two
        // rows with different refs.
        String ref = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO " + table + " (ref, filename, content_type, size, content, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            ref, filename, contentType, bytes.length, bytes, Timestamp.from(clock.instant()));
        return new StoredSkillPackage(ref, filename, contentType, bytes.length);
    }

    @Override
    public Optional<InputStream> load(String ref) {
        // No matching row gives an empty list and so an empty Optional; a found package is held
        // whole in memory and served from a byte array.
        return jdbcTemplate.query("SELECT content FROM " + table + " WHERE ref = ?", (rs, i) -> rs.getBytes(1), ref)
            .stream().findFirst().map(ByteArrayInputStream::new);
    }

    @Override
    public void delete(String ref) {
        // An unknown ref deletes zero rows and raises no error.
        jdbcTemplate.update("DELETE FROM " + table + " WHERE ref = ?", ref);
    }
}
